package org.ixdetix.weightcontrol.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.ixdetix.weightcontrol.R;

public class Ruler extends HorizontalScrollView 
{
	//Interfaces		
	public interface OnRulerListener
	{
		public void onRulerChange(float fValue, boolean bEnd);
	}
	
	/**
	 * Regla (medida maxima)
	 */
	private static final float MAX_VALUE = 150f;
	private OnRulerListener m_cListener = null;
	private int m_iTotalSize = 0;
	private RulerView m_cRulerView = null;
	private int m_iBorderOffset = 0; 
	private float m_fScrollPos = 0; //Posicion actual
	private float m_fMaxValue = MAX_VALUE;
	/**
	 * -1 means no snap is pending; onScrollChanged clears a snap on arrival.
	 */
	private int m_iSnapTarget = -1; //Allow the ruler be scrolled smoothly, especially to a specific point
	
	//<<Timer>>
	private Timer m_cTimer = null;
	private boolean m_bTimerEnabled = false;
	private int m_iLastScrollPos = 0;
	//<</Timer>>
	
	private TimerTask m_cTimerTask = new TimerTask()
	{
		public void run()
		{
			// The timer thread must not touch the view, so the work is posted to the UI thread.
			post(new Runnable()
			{
				public void run()
				{
					// Snapping only runs after a finger lift (m_bTimerEnabled) and while no
					// programmatic snap is pending, so a user drag is never interrupted.
					if(m_iSnapTarget == -1 && m_bTimerEnabled)
					{
						final int iScrollX = getScrollX();
						
						// A fling counts as finished only when two ticks 100 ms apart see the same
						// offset. Only then is the ruler snapped to the nearest tenth.
						if(iScrollX == m_iLastScrollPos)
						{
							// Converts the settled scroll offset to tenths of a unit. Pixels per
							// unit is m_iTotalSize/m_fMaxValue, which RulerView.init sets to 500,
							// so 50 px per tenth. Example: scrollX 3725 gives 3725/500*10 = 74.5
							// tenths.
							float fScroll = iScrollX/(m_iTotalSize/m_fMaxValue)*10;
							// Maps the nearest tenth back to pixels. An offset that falls
							// between two tenths no longer matches iScrollX, and that mismatch
							// triggers the snap below.
							int iScroll = (int)((float)Math.round(fScroll)/10*(m_iTotalSize/m_fMaxValue));
							float fRound = (float)Math.round(fScroll)/10;
							m_fScrollPos = fScroll/10;
							m_bTimerEnabled = false;

							if(iScroll != iScrollX)
							{
								// Example: 74.5 tenths rounds to 75, so fRound is 7.5 and the
								// target is 7.5*500 = 3750 px. onScrollChanged clears the target
								// and fires the final callback when the scroll lands there.
								m_iSnapTarget = (int)(fRound*(m_iTotalSize/m_fMaxValue));
								smoothScrollTo(m_iSnapTarget, getScrollY());
							}
							else if(m_cListener != null) m_cListener.onRulerChange(m_fScrollPos, true);
						}
							
						m_iLastScrollPos = iScrollX;
					}
				}
			});
		}
	};
	
	public Ruler(Context context)
	{
		super(context);
		init();
	}
	
	public Ruler(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray cArray = context.obtainStyledAttributes(attrs, R.styleable.ruler);
		// Index 0 is the first attribute of the ruler styleable. MAX_VALUE is used when it is
		// absent.
		m_fMaxValue = cArray.getFloat(0,MAX_VALUE);
		cArray.recycle();
		init();
    }
	
	public void setOnRulerListener(OnRulerListener cListener){m_cListener = cListener;}
		
	@Override
	protected void onLayout(boolean bChanged, int iPosLeft, int iPosTop, int iPosRight, int iPosBottom)
	{
		// Half the visible width is padded on both sides so that value 0 and the maximum value can
		// both reach the centre marker.
		m_iBorderOffset = (iPosRight - iPosLeft)/2;
		super.onLayout(bChanged, iPosLeft, iPosTop, iPosRight, iPosBottom);
		ViewGroup.LayoutParams cParams = m_cRulerView.getLayoutParams();
		// The child width is fixed here because m_iTotalSize is only known after RulerView.init,
		// which runs after the layout params were first built with size 0.
		cParams.width = m_iTotalSize + 2*m_iBorderOffset;
		m_cRulerView.setLayoutParams(cParams);
	}

	public void init()
	{
		setHorizontalScrollBarEnabled(false);
		LinearLayout cLinearLayout = new LinearLayout(getContext());
		cLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT));
		cLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(cLinearLayout);
		m_cRulerView = new RulerView(getContext());
		m_cRulerView.setLayoutParams(new FrameLayout.LayoutParams(m_iTotalSize+m_iBorderOffset*2,FrameLayout.LayoutParams.WRAP_CONTENT));
		cLinearLayout.addView(m_cRulerView);
		m_cTimer = new Timer();
		// Polls every 100 ms for the end of a fling. The timer is cancelled in
		// onDetachedFromWindow.
		m_cTimer.scheduleAtFixedRate(m_cTimerTask, 0, 100);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		m_cRulerView.draw(canvas);
	}
	
	@Override
    protected void onScrollChanged(int iScrollX, int iScrollY, int iOldX, int iOldY)
    {
		final int iScrollXPos = getScrollX();
		// Reports the value rounded to one decimal, for example 3725 px gives 7.5 (74.5 tenths
		// rounds to 75), while the scroll is in progress.
		float fValue = iScrollXPos/(m_iTotalSize/m_fMaxValue)*10;
		float fRoundValue = (float)Math.round(fValue)/10;
		m_fScrollPos = fRoundValue;
		
		if(m_cListener != null) m_cListener.onRulerChange(m_fScrollPos, false);
		
		// Reaching the pending snap target ends the gesture, so listeners get bEnd = true exactly
		// once for it.
		if(iScrollXPos == m_iSnapTarget)
		{
			m_iSnapTarget = -1;
			if(m_cListener != null) m_cListener.onRulerChange(m_fScrollPos, true);
		}
		
        super.onScrollChanged(iScrollX, iScrollY, iOldX, iOldY);
	    invalidate();
    }
	
	public void scrollTo(float fValue)
	{
		// Rounds to one decimal so the target pixel lands on a tick, for example 7.46 becomes 7.5
		// and then 3750 px.
		fValue = (float)Math.round(fValue*10)/10;
		m_iSnapTarget = (int)(fValue*(m_iTotalSize/m_fMaxValue));
		m_bTimerEnabled = false;
		
		smoothScrollTo(m_iSnapTarget, getScrollY());
	}
	
	public void moveTo(float fValue)
	{
		fValue = (float)Math.round(fValue*10)/10;
		m_iSnapTarget = (int)(fValue*(m_iTotalSize/m_fMaxValue));
		m_bTimerEnabled = false;
		
		// Jumps without animation. m_iSnapTarget stays set, so onScrollChanged still sends the end
		// callback when the offset matches.
		scrollTo(m_iSnapTarget, getScrollY());
	}
	
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Lifting the finger arms the timer's settle check. Touching again cancels both the check
		// and any pending snap.
		if(ev.getAction() == MotionEvent.ACTION_UP)
			m_bTimerEnabled = true;
		else if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			m_bTimerEnabled = false;
			m_iSnapTarget = -1;
		}

		return super.onTouchEvent(ev);
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		// Children are never drawn by the normal pass. The ruler is drawn only through onDraw,
		// which delegates to RulerView.draw.
		return false;
	}
	
	@Override
    protected void onDetachedFromWindow()
    {
		m_cTimer.cancel();
		m_cTimer.purge();
        super.onDetachedFromWindow();
    }
	
	private class RulerView extends View
	{
		private static final int TEXT_COLOR = Color.WHITE;
		private static final int SHADOW_COLOR = Color.BLACK;
		private static final float SHADOW_OFFSET_DISTANCE = 1f;
		
		private float m_fBigMark = 0;
		private float m_fMediumMark = 0;
		private float m_fLittleMark = 0;
		
		//Painters
	    private Paint m_cRulerPainter = new Paint();
	    private Paint m_cRulerShadowPainter = new Paint();
	    private Paint m_cRulerText1Painter = new Paint();
	    private Paint m_cRulerText2Painter = new Paint();
		private Paint m_cMarkPainter = new Paint();
		private Paint m_cMarkShadowPainter = new Paint();
	    
	    private Rect m_cAuxRect = new Rect();
	    private Rect m_cAuxTextRect = new Rect();
	    private DecimalFormat m_cDecimal = new DecimalFormat();

		public RulerView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}

		public RulerView(Context context)
		{
			super(context);
			init();
		}
		
		private void init()
		{
			//Calculo de los tamaños de las marcas
			m_fLittleMark = getResources().getDimension(R.dimen.dimRulerLitteMark);
			m_fMediumMark = getResources().getDimension(R.dimen.dimRulerMediumMark);
			m_fBigMark = getResources().getDimension(R.dimen.dimRulerBigMark);
			
			//Calculo del tamaño total de la regla (en pixels)
			//Cada medida tiene una proporcional en pixels, notar que el tamaño de cada medida es en decimas
			//lo que significa 1/10. Precedido de eso las medidas estan representadas por entero, lo que
			//significa que cada una tiene X decimas, el ultimo valor es el valor maximo multiplicado
			//por 10 (1 entero = 10 decimas).
			
			final float fMaxValueWithTenthWeight = m_fMaxValue*10f; //Se trabaja con Decimas (Shifting decimal 1 punto a la derecha).
			// 10 tenths per unit at 50 px each, so the default 150 gives 1500*50 = 75000 px.
			m_iTotalSize = (int)(fMaxValueWithTenthWeight*50f); //El tamaño total es en proporcion a las medidas multiplicado por la longitud (50) de cada una
				
			//Painters
			m_cRulerPainter.setColor(TEXT_COLOR); //Pintar regla
			m_cRulerPainter.setTextAlign(Paint.Align.CENTER);
			
			m_cRulerShadowPainter.setColor(SHADOW_COLOR); //Pintar sombra de regla
			m_cRulerShadowPainter.setTextAlign(Paint.Align.CENTER);
			m_cRulerShadowPainter.setAntiAlias(true);
			
			m_cRulerText1Painter.setColor(TEXT_COLOR); //Pintar texto
			m_cRulerText1Painter.setTextAlign(Paint.Align.CENTER);
			m_cRulerText1Painter.setTextSize(getResources().getDimension(R.dimen.dimRulerBigNumber));
			m_cRulerText1Painter.setAntiAlias(true);
			
			m_cRulerText2Painter.setColor(TEXT_COLOR); //Pintar texto chiquito
			m_cRulerText2Painter.setTextAlign(Paint.Align.CENTER);
			m_cRulerText2Painter.setTextSize(getResources().getDimension(R.dimen.dimRulerLitteNumber));
			m_cRulerText2Painter.setAntiAlias(true);
			
			m_cMarkPainter.setColor(Color.RED); //Marcador
			m_cMarkPainter.setStyle(Paint.Style.STROKE);
			
			m_cMarkShadowPainter.setColor(SHADOW_COLOR); //Marcador
			m_cMarkShadowPainter.setStyle(Paint.Style.STROKE);
			m_cMarkShadowPainter.setAntiAlias(true);
			
			//Decimal
			m_cDecimal.setMinimumFractionDigits(1);
			m_cDecimal.setMaximumFractionDigits(1);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			//Obtencion de las distancias y posiciones, offset y demas calculos
			getLocalVisibleRect(m_cAuxRect);
			
			final float fVisibleWidth = m_cAuxRect.right - m_cAuxRect.left;
			// The scrollable width minus the visible width (the two half-width borders) divided by
			// the number of tenths, which is 50 px per tenth by construction.
			float fPixelsPerTenth = (getWidth()-fVisibleWidth)/(m_fMaxValue*10f);
			float fCurrentPos = m_cAuxRect.left;
			// Index of the first tenth at or left of the visible left edge. The border offset is
			// subtracted so tenth 0 sits under the centre marker at scroll 0.
			float fExtremeOffset = (float)Math.floor((fCurrentPos - fVisibleWidth/2)/fPixelsPerTenth);
			// Only the first two characters are measured. This gives a height for placing labels
			// under the marks.
			m_cRulerText1Painter.getTextBounds("120", 0, 2, m_cAuxTextRect);
			float fTextHeight = m_cAuxTextRect.height();
			m_cRulerText2Painter.getTextBounds("120", 0, 2, m_cAuxTextRect);
			float fTextHeightLittle = m_cAuxTextRect.height();
			fCurrentPos = fExtremeOffset*fPixelsPerTenth + fVisibleWidth/2;
			int iInteger = (int)fExtremeOffset;
			
			/**
			 * Dibujar los numeros
			 */
			while(fCurrentPos <= m_cAuxRect.right)
			{
				// Ticks before 0 or past the maximum fall inside the padding and are skipped. The
				// loop still advances through them.
				if((iInteger >= 0) && (iInteger <= m_fMaxValue*10))
				{
					// Whole units get the big mark and large label. Halves (5) get the medium
					// mark, and every other tenth gets the little mark.
					if(iInteger%10==0)
					{
						//Sombra
						canvas.drawLine(fCurrentPos+2f, SHADOW_OFFSET_DISTANCE, fCurrentPos+2f, m_fBigMark+SHADOW_OFFSET_DISTANCE, m_cRulerShadowPainter);
						canvas.drawLine(fCurrentPos-1f, 0, fCurrentPos-1f, m_fBigMark, m_cRulerPainter);
						canvas.drawLine(fCurrentPos, 0, fCurrentPos, m_fBigMark, m_cRulerPainter);
						canvas.drawLine(fCurrentPos+1f, 0, fCurrentPos+1f, m_fBigMark, m_cRulerPainter);
						//Sombra para texto
						m_cRulerText1Painter.setColor(Color.BLACK);
						canvas.drawText(m_cDecimal.format((double)iInteger/10), fCurrentPos+1f, m_fBigMark+fTextHeight+SHADOW_OFFSET_DISTANCE+5f, m_cRulerText1Painter); //Sombra de texto
						//Texto principal
						m_cRulerText1Painter.setColor(Color.WHITE);
						canvas.drawText(m_cDecimal.format((double)iInteger/10), fCurrentPos, m_fBigMark+fTextHeight+5f, m_cRulerText1Painter);
					}
					else if(iInteger%5==0)
					{
						//Sombra
						canvas.drawLine(fCurrentPos+SHADOW_OFFSET_DISTANCE, SHADOW_OFFSET_DISTANCE, fCurrentPos+SHADOW_OFFSET_DISTANCE, m_fMediumMark+SHADOW_OFFSET_DISTANCE, m_cRulerShadowPainter);
						//Marca principal
						canvas.drawLine(fCurrentPos, 0, fCurrentPos, m_fMediumMark, m_cRulerPainter);
						//Sombra para texto
						m_cRulerText2Painter.setColor(Color.BLACK);
						canvas.drawText(m_cDecimal.format((double)iInteger/10), fCurrentPos+SHADOW_OFFSET_DISTANCE, m_fMediumMark+fTextHeightLittle+SHADOW_OFFSET_DISTANCE+5f, m_cRulerText2Painter); //Sombra de texto
						//Texto principal
						m_cRulerText2Painter.setColor(Color.WHITE);
						canvas.drawText(m_cDecimal.format((double)iInteger/10), fCurrentPos, m_fMediumMark+fTextHeightLittle+5f, m_cRulerText2Painter);
					}
					else
					{
						//Sombra
						canvas.drawLine(fCurrentPos+SHADOW_OFFSET_DISTANCE, SHADOW_OFFSET_DISTANCE, fCurrentPos+SHADOW_OFFSET_DISTANCE, m_fLittleMark+SHADOW_OFFSET_DISTANCE, m_cRulerShadowPainter);
						//Marca principal
						canvas.drawLine(fCurrentPos, 0, fCurrentPos, m_fLittleMark, m_cRulerPainter);
						//Sombra para texto
						m_cRulerText2Painter.setColor(Color.BLACK);
						canvas.drawText(m_cDecimal.format((double)iInteger/10), fCurrentPos+SHADOW_OFFSET_DISTANCE, m_fLittleMark+fTextHeightLittle+SHADOW_OFFSET_DISTANCE+5f, m_cRulerText2Painter); //Sombra de texto
						//Texto principal
						m_cRulerText2Painter.setColor(Color.WHITE);
						canvas.drawText(m_cDecimal.format((double)iInteger/10), fCurrentPos, m_fLittleMark+fTextHeightLittle+5f, m_cRulerText2Painter);
					}
				}
				
				//Siguiente valor
				++iInteger;
				fCurrentPos = fCurrentPos + fPixelsPerTenth;
			}
			
			/**
			 * Dibujar el marcador
			 * El marcador es estatico en el centro de la zona visible, lo que se mueve es la regla contra el marcador
			 */
			canvas.drawRect(m_cAuxRect.left+fVisibleWidth/2-2f, 0, m_cAuxRect.left+fVisibleWidth/2+2f, getHeight(), m_cMarkPainter);
		}
	}
}
