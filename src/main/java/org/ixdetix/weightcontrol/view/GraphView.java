/*
 * Plots the body measurements held by the MedidasManager singleton against time, as a line per
 * measurement plus optional circle marks, over a background of day and week columns, value grid
 * lines, a fitted trend line, a target line and, in weight mode, BMI band lines. The visible time
 * window is the span m_lDomainSize * m_fZoomX centred on m_lCenterX. onTouch, doPan, doZoom,
 * setTimeDomain and setGraphMode change these fields and call invalidate. onDraw then rebuilds
 * every scale from them, from the manager's data and from the "Preferences" shared preferences on
 * each pass. Pan and zoom state lives in fields between touch events, so a pinch depends on the
 * ACTION_DOWN that came before it.
 */
package org.ixdetix.weightcontrol.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.data.MedidaPeso;

/**
 * Acts as its own touch listener, so the gesture fields and the drawing fields are shared state
 * between onTouch and onDraw. The view keeps no copy of the measurements; each draw fetches them
 * again.
 */
public class GraphView extends View implements View.OnTouchListener {
	
	// Datos de configuracion de la grafica
	public static final int GRAPH_MODE_PESO = 1;
	/**
	 * Modes for percent fat, lean mass and fat mass. onDraw compares m_iGraphMode against these
	 * four values only. Any other value gives a zero vertical range, and no measurement points are
	 * plotted.
	 */
	public static final int GRAPH_MODE_PORC_GRASA = 2;
	public static final int GRAPH_MODE_PESO_MAGRO = 3;
	public static final int GRAPH_MODE_PESO_GRASA = 4;

	/**
	 * DRAG_PAN is set by a single-finger down. DRAG_ZOOM is reached only from DRAG_PAN when a
	 * second finger lands at least 5 px away horizontally. Any up event returns to DRAG_NONE.
	 */
	private static final int DRAG_NONE = 0;
	private static final int DRAG_PAN = 1;
	private static final int DRAG_ZOOM = 2;

	/**
	 * The day loop in onDraw and the domain sizes use this fixed span rather than calendar days.
	 */
	private static long MILLSEC_DAY = 1000*60*60*24; // 86'400'000

	// Dimensiones de la grecta
	private int m_iLeftPad;
	/**
	 * The plot area is the view size minus these four pads. The values set at the start of init
	 * are replaced by dimension resources later in init.
	 */
	private int m_iRightPad;
	private int m_iTopPad;
	private int m_iBottomPad;
	
	/**
	 * m_fMarkSize is the radius of each measurement circle. m_fDomainMarkSize is the height of the
	 * tick marks along the time axis.
	 */
	private float m_fMarkSize; 
	private float m_fDomainMarkSize;

	/**
	 * Configured in init for exactly one fractional digit, so a grid value of 72 is labelled as
	 * 72.0 with the locale's decimal separator.
	 */
	private DecimalFormat m_cNumberFormat;
	
	// Variables que se usan durante el dibujado
	private Rect m_cAuxRect;
	/**
	 * m_cInitTimeCal holds the left edge of the window. m_cAuxTimeCal is reused for the day
	 * rounding and for each day's fields, so no calendar is allocated per frame.
	 */
	private GregorianCalendar m_cInitTimeCal;
	private GregorianCalendar m_cAuxTimeCal;
	private Path m_cPath;
	/**
	 * m_cLinePath is used only by drawLine. m_cPath collects the measurement polyline and is reset
	 * at the start of that stage of each draw.
	 */
	private Path m_cLinePath;
	/**
	 * Receives the bounds of the BMI band labels before each is positioned.
	 */
	private Rect textBounds;

	// Variables para temas de tiempo
	private SimpleDateFormat m_cDateFormat;
	/**
	 * At zoom 1 the visible span is m_iDiasMostrar days. For example, 11 days gives m_lDomainSize
	 * = 950,400,000 ms, and m_lCenterX is epoch milliseconds at the horizontal middle of the plot.
	 */
	private int m_iDiasMostrar;   // Dias que se muestran en el dominio 
	private long m_lDomainSize;   // Tamano del dominio en milisegundos
	private long m_lCenterX;      // Centro del dominio en milisegundos
	
	// Posicion del dedo en los motion events
	private PointF m_cFirstPoint;
	/**
	 * Both points are set on touch and cleared on any up. m_lLastTap stores the event time of the
	 * last ACTION_DOWN, and a new down within 350 ms of it counts as a double tap.
	 */
	private PointF m_cSecondPoint;
	private int m_iDragMode;	
	private long m_lLastTap;
	
	// Datos de centrado para el pinch zoom
	private float m_fDragCenterGraphX;
	/**
	 * m_fDragCenterGraphX is the time under the pinch midpoint at pinch start, and
	 * m_iDragCenterDeviceX is that midpoint's pixel. doZoom keeps that time under that pixel.
	 */
	private int m_iDragCenterDeviceX;

	/**
	 * The centre at pan start. doPan offsets from it using the total finger movement, so no error
	 * builds up across move events.
	 */
	private long m_lInitPanCenter;
	
	// Escala inicial y variacion de escala (en X) de la grafica
	private float m_fInitialZoomX;
	/**
	 * m_fZoomX multiplies the domain size, so values above 1 show more time and values below 1
	 * show less. m_fInitialZoomX and m_fInitXDistance record the zoom and the horizontal finger
	 * gap when the pinch began.
	 */
	private float m_fZoomX;
	private float m_fInitXDistance;

	// Pens que se utilizan para dibujar
	private Paint m_cAdjustPaint;
	/**
	 * All paints are created and styled once in init so onDraw allocates none. Only m_cTextPaint's
	 * alignment is changed during a draw, and it is put back before the draw ends.
	 */
	private Paint m_cPaint;
	private Paint m_cPointPaint;
	private Paint m_cTextPaint;
	private Paint m_cTextAuxPaint;
	private Paint m_cLinePaint;
	private Paint m_cTipoObesidadPaint;
	private Paint m_cTipoObesidadTextPaint;
	private Paint m_cTargetPaint;
	private Paint m_cLineGridPaint;
	private Paint m_cWeekPaint;

	// Modo en que se muestran los datos de la grafica (Peso, % grasa, masa magra
	private int m_iGraphMode;

	/**
	 * Every constructor ends in init, so all fields are ready before the first measure or draw.
	 */
	public GraphView(Context context) {
		super(context);
		this.init();
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}
	
	/**
	 * Inicializa los campos de la clase
	 */
	private void init()
	{
		// Inicializa los objetos del espacio de memoria para agilizar el rendimiento durante el OnDraw
		this.m_cNumberFormat = new DecimalFormat();
		this.m_cLinePath = new Path();
		
		this.m_fMarkSize = 3;
		
		// Provisional pads, overwritten further down by the dimension resources once the paints
		// are configured.
		this.m_iLeftPad    = 60;
		this.m_iRightPad   = 10;
		this.m_iTopPad     = 10;
		this.m_iBottomPad  = 30;
		
		this.m_cAuxRect       = new Rect(); 
		this.m_cInitTimeCal   = new GregorianCalendar();
		this.m_cAuxTimeCal    = new GregorianCalendar();
		this.m_cPath          = new Path();
		this.textBounds       = new Rect();
		
		this.m_fDomainMarkSize = 3;
		
		this.m_cPaint      = new Paint();
		this.m_cPointPaint = new Paint();
		this.m_cTextPaint  = new Paint();
		this.m_cTextAuxPaint = new Paint();
		this.m_cLinePaint = new Paint();
		this.m_cAdjustPaint = new Paint();
		this.m_cTipoObesidadPaint = new Paint();
		this.m_cTipoObesidadTextPaint = new Paint();
		this.m_cTargetPaint = new Paint();
		this.m_cLineGridPaint = new Paint();
		this.m_cWeekPaint = new Paint();

		this.m_cDateFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
		
		this.m_cPaint.setColor(Color.WHITE);
		
		this.m_cTextAuxPaint.setColor(Color.WHITE);
		this.m_cTextAuxPaint.setStyle(Paint.Style.STROKE);
		
		this.m_cTextPaint.setColor(Color.WHITE);
		this.m_cTextPaint.setTextAlign(Paint.Align.CENTER);
		this.m_cTextPaint.setStyle(Paint.Style.FILL);
		// The custom typeface is skipped in the layout editor preview.
		if(!this.isInEditMode())
		{
			Typeface typeface = Typeface.create("Helvetica",Typeface.BOLD);
			this.m_cTextPaint.setTypeface( typeface );
		}
		// The same text size drives the "99/99" measurement in onDraw. That measurement sets both
		// the spacing of date labels and the spacing of value labels.
		this.m_cTextPaint.setTextSize( this.getResources().getDimension(R.dimen.dimGraphText) );
		this.m_cTextPaint.setAntiAlias(true);
		
		this.m_cPointPaint.setColor(Color.RED);
		this.m_cPointPaint.setStyle(Paint.Style.STROKE);

		this.m_cLineGridPaint.setColor(Color.DKGRAY);
		this.m_cLineGridPaint.setStrokeWidth(1.0f);
		// Dashes of 5 px drawn and 5 px skipped, starting with no phase offset.
		this.m_cLineGridPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
		
		this.m_cLinePaint.setColor(Color.GREEN);
		this.m_cLinePaint.setAntiAlias(true);
		this.m_cLinePaint.setStrokeWidth(3.0f);
		this.m_cLinePaint.setStyle(Paint.Style.STROKE);
		
		// Half-transparent dark gray, so shaded weeks darken the background without hiding grid
		// lines drawn over them.
		this.m_cWeekPaint.setColor( Color.argb(128, 50, 50, 50) );
		this.m_cWeekPaint.setStyle(Paint.Style.FILL);
	
		this.m_cAdjustPaint.setColor(Color.BLUE);
		this.m_cAdjustPaint.setAntiAlias(true);
		this.m_cAdjustPaint.setStrokeWidth(2.0f);
		this.m_cAdjustPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
		this.m_cAdjustPaint.setStyle(Paint.Style.STROKE);
		
		this.m_cTipoObesidadPaint.setColor(Color.YELLOW);
		this.m_cTipoObesidadPaint.setAntiAlias(true);
		this.m_cTipoObesidadPaint.setStrokeWidth(1.0f);
		this.m_cTipoObesidadPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
		this.m_cTipoObesidadPaint.setStyle(Paint.Style.STROKE);
		
		this.m_cTipoObesidadTextPaint.setColor(Color.YELLOW);
		this.m_cTipoObesidadTextPaint.setAntiAlias(true);
		this.m_cTipoObesidadTextPaint.setTextSize( this.getResources().getDimension(R.dimen.dimGraphText) );
		this.m_cTipoObesidadTextPaint.setStrokeWidth(1.0f);
		
		this.m_cTargetPaint.setColor(Color.RED);
		this.m_cTargetPaint.setAntiAlias(true);
		this.m_cTargetPaint.setStrokeWidth(1.0f);
		this.m_cTargetPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
		this.m_cTargetPaint.setStyle(Paint.Style.STROKE);	
		
		// onTouch returns true for every event, so this view consumes all touches it receives.
		this.setOnTouchListener(this);
		
		// getDimension returns pixels for the current density as a float. The cast truncates the
		// fraction for the pads.
		this.m_iLeftPad   = (int) this.getResources().getDimension(R.dimen.dimGraphLeftMargin);
		this.m_iRightPad  = (int) this.getResources().getDimension(R.dimen.dimGraphRightMargin);
		this.m_iTopPad    = (int) this.getResources().getDimension(R.dimen.dimGraphTopMargin);
		this.m_iBottomPad = (int) this.getResources().getDimension(R.dimen.dimGraphBottomMargin);
		this.m_fMarkSize  = this.getResources().getDimension(R.dimen.dimGraphMarkSize);
		this.m_fDomainMarkSize  = this.getResources().getDimension(R.dimen.dimGraphDomainMarkSize);
		
		this.m_cFirstPoint = null;
		this.m_cSecondPoint = null;
		this.m_iDragMode = DRAG_NONE;
		this.m_lLastTap = 0;
		
		// The initial window shows 11 days centred on the current time at zoom 1, the same state a
		// double tap restores.
		this.m_iDiasMostrar = 11;
		this.m_lDomainSize  = m_iDiasMostrar * MILLSEC_DAY;
		this.m_lCenterX     = (new Date()).getTime();
		
		this.m_fInitialZoomX = 1.0f;
		this.m_fZoomX = 1.0f;
		
		this.m_fInitXDistance = 0.0f;
		this.m_fDragCenterGraphX = 0;
		this.m_iDragCenterDeviceX = 0;
		
		this.m_iGraphMode = GRAPH_MODE_PESO;
		
		// Formateador de numeros
		this.m_cNumberFormat.setMaximumFractionDigits(1);
		this.m_cNumberFormat.setMinimumFractionDigits(1);
	}

	/**
	 * Uses the sizes offered by the parent specs whatever their mode, so the view takes all the
	 * space it is given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measuredWidth, measuredHeight;
		measuredWidth  = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	/**
	 * Dibuja una linea usando el Path que esta como miembro de la clase 
	 * @param canvas El canvas donde se dibuja 
	 * @param x0 La coordenada X del primer punto
	 * @param y0 La coordenada Y del primer punto
	 * @param x1 La coordenada X del segundo punto
	 * @param y1 La coordenada Y del segundo punto
	 * @param paint El objeto Paint con el que se dibuja 
	 */
	private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, Paint paint)
	{
		// Reuses one member Path for every line instead of allocating one per call. The path is
		// reset first so earlier segments are not redrawn.
		this.m_cLinePath.reset();
		m_cLinePath.moveTo(x0, y0);
		m_cLinePath.lineTo(x1, y1);
		canvas.drawPath(m_cLinePath, paint);
	}
	
	/**
	 * Draws in a fixed order: frame, per-mode vertical range, day and week columns with date
	 * labels, value grid, BMI lines, target line, fitted line, measurement polyline and marks.
	 * Each stage runs inside its own save/restore with a different clip, and later stages paint
	 * over earlier ones.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Read on each draw, so changes to targets, height, value type or marks appear on the next
		// invalidate without extra wiring.
		SharedPreferences preferences = this.getContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

		int height = this.getMeasuredHeight();
		int width = this.getMeasuredWidth();

		// Sentinels only; every mode branch below overwrites both.
		float heightMin = Float.MAX_VALUE;
		float heightMax = -Float.MAX_VALUE;
		float heightIntervals;

		float auxValue;

		canvas.save();
		canvas.clipRect(0, 0, width, height);
		// m_cTextAuxPaint is a stroke paint, so this draws a 1 px outline around the whole view
		// rather than filling it.
		canvas.drawRect(0, 0, width - 1, height - 1, m_cTextAuxPaint);

		// In the layout editor only the outline is drawn, and the data manager is not queried.
		if (!this.isInEditMode()) {

			boolean bShowMarks = preferences.getBoolean("ShowGraphMarks", true);

			// For example, a 480 px wide view with pads of 60 and 10 leaves 410 px of plot width.
			int graphWidth  = width - this.m_iLeftPad - this.m_iRightPad;
			int graphHeight = height - this.m_iTopPad - this.m_iBottomPad;
			
			// The range runs from the data minimum to the data maximum, widened to include a
			// non-zero target, with 2 units of margin on each side. For example, data 70 to 75
			// with target 68 gives 66 to 77, an interval of 11 and a midpoint of 71.5.
			if ( this.m_iGraphMode == GRAPH_MODE_PESO )
			{
				float targetValue = 0.0f;
				
				try
				{
					// An empty or unparsable preference leaves the target at 0, which means there
					// is no target. Parse errors are swallowed.
					String buffer = preferences.getString("TargetPeso", "");
					if ( !buffer.equals("") )
						targetValue = Float.parseFloat(buffer);
				}
				catch (Exception e) {}
				
				heightMax = MedidasManager.getInstance().getMaxPeso();
				heightMin = MedidasManager.getInstance().getMinPeso();

				if ( targetValue != 0.0f )
				{
					heightMax = Math.max(heightMax, targetValue);				
					heightMin = Math.min(heightMin, targetValue);				
				}
				
				heightMax = heightMax + 2;
				heightMin = heightMin - 2;
				heightIntervals = heightMax - heightMin;
				auxValue = heightMin + ( heightIntervals / 2.0f );
			}
			else if ( this.m_iGraphMode == GRAPH_MODE_PORC_GRASA )
			{
				float targetValue = 0.0f;

				try
				{
					String buffer = preferences.getString("TargetPorcGrasa", "");
					if ( !buffer.equals("") )
						targetValue = Float.parseFloat(buffer);
				}
				catch (Exception e) {}

				// Same range rule as weight, using the fat percentage extremes and the fat
				// percentage target.
				heightMax = MedidasManager.getInstance().getMaxPorcGrasa();
				heightMin = MedidasManager.getInstance().getMinPorcGrasa();

				if ( targetValue != 0.0f )
				{
					heightMax = Math.max(heightMax, targetValue);				
					heightMin = Math.min(heightMin, targetValue);				
				}
				
				heightMax = heightMax + 2;
				heightMin = heightMin - 2;
				heightIntervals = heightMax - heightMin;
				auxValue = heightMin + ( heightIntervals / 2.0f );
			}
			else if ( this.m_iGraphMode == GRAPH_MODE_PESO_MAGRO )
			{
				// Lean and fat mass have no target, so the range is just the data extremes plus
				// the 2-unit margin.
				heightMax = MedidasManager.getInstance().getMaxPesoMagro();
				heightMin = MedidasManager.getInstance().getMinPesoMagro();
				
				heightMax = heightMax + 2;
				heightMin = heightMin - 2;
				heightIntervals = heightMax - heightMin;
				auxValue = heightMin + ( heightIntervals / 2.0f );
			}
			else if ( this.m_iGraphMode == GRAPH_MODE_PESO_GRASA )
			{
				heightMax = MedidasManager.getInstance().getMaxPesoGraso();
				heightMin = MedidasManager.getInstance().getMinPesoGraso();
				
				heightMax = heightMax + 2;
				heightMin = heightMin - 2;
				heightIntervals = heightMax - heightMin;
				auxValue = heightMin + ( heightIntervals / 2.0f );
			}
			else
			{
				// With a zero interval the vertical scale computed below has no finite value for
				// any plotted item.
				heightMax = 0.0f;
				heightMin = 0.0f;
				heightIntervals = 0.0f;
				auxValue = 0.0f;				
			}
			
			// The visible span in milliseconds. lStartX and lEndX below are the times at the left
			// and right plot edges.
			float timeDomain = this.m_lDomainSize * this.m_fZoomX;
			long timeHalfDomain = (long) (timeDomain / 2.0f);
			
			float fOneWeek = 7 * MILLSEC_DAY;
			long lStartX = this.m_lCenterX - timeHalfDomain;
			long lEndX   = this.m_lCenterX + timeHalfDomain;
			this.m_cInitTimeCal.setTimeInMillis(lStartX);

			// Pasa la fecha a las doce anteriores
			this.m_cAuxTimeCal.setTimeInMillis(0);
			// Copies only the date of the left edge into the helper calendar and sets hour 0, so
			// day lines fall at the start of each day. The calendar then moves back seven days so
			// a shaded week that began before the left edge is still drawn.
			this.m_cAuxTimeCal.set(
						this.m_cInitTimeCal.get(Calendar.YEAR),
						this.m_cInitTimeCal.get(Calendar.MONTH),
						this.m_cInitTimeCal.get(Calendar.DAY_OF_MONTH)
			);
			this.m_cAuxTimeCal.set(Calendar.HOUR_OF_DAY, 0);
			// Pasa a partir una semana antes del domino
			this.m_cAuxTimeCal.add(Calendar.DAY_OF_MONTH, -7);
			long lFirstDay = this.m_cAuxTimeCal.getTimeInMillis();
			
						
			// Pixels per millisecond. For example, 410 px over 11 days is about 4.31e-7, so one
			// day is about 37 px.
			float xRatio = graphWidth / timeDomain;
			// Pixels per value unit. With 300 px of plot height and an interval of 11, each unit
			// is about 27 px.
			float yRatio = graphHeight / heightIntervals;

			// From here heightIntervals holds half the range. Rebuilding min and max from the
			// midpoint yields the same bounds, and later code relies on both the half range and
			// the bounds.
			heightIntervals = heightIntervals / 2;
			heightMax = auxValue + heightIntervals;
			heightMin = auxValue - heightIntervals;

			// Dibuja los dias
			canvas.restore();
			canvas.save();
			// The clip spans the plot width but reaches the bottom of the view, so date labels
			// under the axis stay visible while the left value labels area is excluded.
			canvas.clipRect(this.m_iLeftPad, this.m_iTopPad, width - this.m_iRightPad, height);

			// These pixel widths pick the density. Every day is ticked if a day is wider than 5
			// px, else only Mondays if a week is wider than 5 px. Week shading needs a week wider
			// than 20 px. At 37 px per day all days are ticked.
			int fractionDay = (int) (MILLSEC_DAY * xRatio);
			int fractionWeek = (int) (MILLSEC_DAY * xRatio * 7);

			// "99/99" is measured as a representative date label. Its height is also reused for
			// the value label spacing and centring further down.
			this.m_cTextPaint.getTextBounds("99/99", 0, 5, this.m_cAuxRect);
			// 110% of the width of a "99/99" label. Labels are skipped while their left half would
			// overlap the previous label's right half.
			int labelSlotWidth = this.m_cAuxRect.width() + (int) (this.m_cAuxRect.width() * 0.1f);
			
			// Starting far left lets the first visible day always receive a label.
			int lastXName = -100;
			
			String dateString;
			// Runs from one week before the left edge's day up to the right edge, one fixed day at
			// a time.
			for (long msTempTime = lFirstDay; msTempTime <= lEndX; msTempTime += MILLSEC_DAY) {
				this.m_cAuxTimeCal.setTimeInMillis(msTempTime);

				int dayOfYear = this.m_cAuxTimeCal.get(Calendar.DAY_OF_YEAR);
				int dayOfWeek = this.m_cAuxTimeCal.get(Calendar.DAY_OF_WEEK); // 2-lunes 3-martes
				// DAY_OF_WEEK and WEEK_OF_YEAR follow the default locale's calendar rules, which
				// decide which weeks are even.
				int weekOfYear = this.m_cAuxTimeCal.get(Calendar.WEEK_OF_YEAR);

				float x = this.m_iLeftPad + ((msTempTime - lStartX) * xRatio);

				// Sombrea semanas alternas
				if (fractionWeek > 20 && weekOfYear % 2 == 0 && dayOfWeek == Calendar.MONDAY) {
					float x2 = this.m_iLeftPad + ((msTempTime + fOneWeek - lStartX) * xRatio);

					if (x <= this.getWidth() && x2 >= 0)
						canvas.drawRect(x, this.m_iTopPad, x2, height - this.m_iBottomPad, this.m_cWeekPaint);
				}

				// Days outside the view width get no tick or label, though their week shading
				// above may still be drawn.
				if (x < 0 || x > this.getWidth())
					continue;

				// The first day of a year gets a solid full-height line.
				if (dayOfYear == 1)
					canvas.drawLine(x, this.m_iTopPad, x, height - this.m_iBottomPad, this.m_cTextAuxPaint);

				// Dibuja un simple dia
				if (fractionDay > 5) {
					// A label is drawn only if its left half clears the right half of the last
					// label; otherwise only a tick is drawn. For example, with a 44 px slot and 37
					// px days, a label at x = 100 sets lastXName = 122. The day at 137 fails,
					// since 115 is not above 122, and the day at 174 passes, so every second day
					// is labelled.
					if ((x - (labelSlotWidth/2)) > lastXName)
					{
						dateString = m_cDateFormat.format( this.m_cAuxTimeCal.getTime() );
						// m_cTextPaint is centre-aligned here, so the label is centred on the day
						// line with its baseline 5 px above the bottom.
						canvas.drawText(dateString, x, height - 5, this.m_cTextPaint);

						lastXName = (int) (x + (labelSlotWidth / 2));
						
						// Labelled days get a dashed grid line over the full plot height plus a
						// solid tick. Unlabelled days get only the tick.
						canvas.drawLine(x, height - this.m_iBottomPad, x,  this.m_iTopPad, this.m_cLineGridPaint);
						canvas.drawLine(x, height - this.m_iBottomPad + 1, x, height
									- this.m_iBottomPad - this.m_fDomainMarkSize, this.m_cTextAuxPaint);
					}
					else
					{
						canvas.drawLine(x, height - this.m_iBottomPad, x, height
								- this.m_iBottomPad - this.m_fDomainMarkSize, this.m_cTextAuxPaint);
					}
				}
				else if (fractionWeek > 5) {
					// In the sparser density only Mondays are considered, with the same overlap
					// rule for labels.
					if (dayOfWeek == Calendar.MONDAY) {
						if ((x - (labelSlotWidth/2)) > lastXName)
						{
							dateString = m_cDateFormat.format( this.m_cAuxTimeCal.getTime() );
							canvas.drawText(dateString, x, height - 5, this.m_cTextPaint);
	
							lastXName = (int) (x + (labelSlotWidth / 2));

							canvas.drawLine(x, height - this.m_iBottomPad, x,  this.m_iTopPad, this.m_cLineGridPaint);
							canvas.drawLine(x, height - this.m_iBottomPad + 1, x, height
										- this.m_iBottomPad - this.m_fDomainMarkSize, this.m_cTextAuxPaint);
						}
						else
						{
							canvas.drawLine(x, height - this.m_iBottomPad, x, height
									- this.m_iBottomPad - this.m_fDomainMarkSize, this.m_cTextAuxPaint);
						}
					}
				}
			}

			// Dibuja pesos de referencia

			canvas.restore();
			// The clip now includes the left pad so value labels can be drawn there, but excludes
			// the bottom pad.
			canvas.save();

			canvas.clipRect(0, this.m_iTopPad, width - this.m_iRightPad, height - this.m_iBottomPad);

			// The smallest value step that keeps labels two text heights apart. For example, an
			// 11-unit range in 300 px with 12 px text gives 300 / 24 = 12 slots, so the step is 11
			// / 12, about 0.92.
			float fRefWeight = (heightIntervals * 2)
					/ (int) Math.floor(((float) graphHeight) / (this.m_cAuxRect.height() * 2));

			// Rounds the minimum step to a friendly value depending on the range. With a range of
			// 11 and a minimum of 0.92, the third case applies and the step is 2. A minimum of 1
			// or more with a small range falls through to its floor.
			float fStep;
			if ((heightMax - heightMin) > 100 && fRefWeight < 10.0f)
				fStep = 10.0f;
			else if ((heightMax - heightMin) > 50 && fRefWeight < 5.0f)
				fStep = 5.0f;
			else if ((heightMax - heightMin) > 10 && fRefWeight < 2.0f)
				fStep = 2.0f;
			else if ((heightMax - heightMin) > 5 && fRefWeight < 1.0f)
				fStep = 1.0f;
			else if (fRefWeight < 0.5f)
				fStep = 0.5f;
			else if (fRefWeight < 1.0f)
				fStep = 0.5f;
			else
				fStep = (float) Math.floor(fRefWeight);

			// Labels are right-aligned to end 10 px left of the plot.
			this.m_cTextPaint.setTextAlign(Paint.Align.RIGHT);
			// Starts at the integer part of the minimum and goes one past the maximum. Lines
			// outside the range are removed by the clip. For 66 to 77 with step 2 it draws 66, 68
			// and so on up to 78.
			for (float fTempWeight = (int) heightMin; fTempWeight <= (int) heightMax + 1; fTempWeight += fStep) 
			{
				// The same vertical mapping is used throughout: heightMin sits at the plot bottom
				// and heightMax at the plot top.
				float y = height - (fTempWeight - heightMin) * yRatio - this.m_iBottomPad;
				canvas.drawLine(this.m_iLeftPad, y, width - this.m_iRightPad, y, this.m_cLineGridPaint);

				// Adding half the "99/99" height roughly centres each label on its grid line.
				canvas.drawText(this.m_cNumberFormat.format(fTempWeight), this.m_iLeftPad - 10, y
						+ this.m_cAuxRect.height() / 2, this.m_cTextPaint);
			}
			// Restores centre alignment, which the date labels need on the next draw.
			this.m_cTextPaint.setTextAlign(Paint.Align.CENTER);

			canvas.restore();
			canvas.save();
			
			// Dibuja la linea de ajuste
			canvas.clipRect(this.m_iLeftPad, this.m_iTopPad, width - this.m_iRightPad, height - this.m_iBottomPad);

			// Dibuja las zonas de obesidad correspondientes
			String valueTypeIMC = preferences.getString("DatosEstatura", "");
			if ( !valueTypeIMC.equals("") && (this.m_iGraphMode == GRAPH_MODE_PESO) )
			{
				float fEstaturaM = 0;
				
				try
				{
					fEstaturaM = Float.parseFloat(valueTypeIMC);
					// The square of the stored height. The BMI lines at 18.5, 25, 30, 35, 40 and 50
					// are weight = squared height * BMI, so the stored
					// height must already be in metres. With 1.75 the 25 line is at 76.56.
					float fEstaturaM2 = fEstaturaM * fEstaturaM;

					// Each BMI line is drawn with the name of the band below it at the left, under
					// the line, and the name of the band above it at the right, over the line.
					// With a height of 1.75 the 18.5 line sits at about 56.66.
					float yDelgadez = height - (fEstaturaM2 * 18.5f - heightMin) * yRatio - this.m_iBottomPad;
					String text = this.getContext().getString(R.string.strDelgadez);
					this.m_cTipoObesidadTextPaint.getTextBounds(text, 0, text.length() - 1, textBounds);
					canvas.drawText(this.getContext().getString(R.string.strDelgadez), this.m_iLeftPad + 5, yDelgadez + textBounds.height() + 5, this.m_cTipoObesidadTextPaint);
					
					this.drawLine(canvas, this.m_iLeftPad, yDelgadez, width - this.m_iRightPad, yDelgadez, this.m_cTipoObesidadPaint);
					text = this.getContext().getString(R.string.strNormal);
					this.m_cTipoObesidadTextPaint.getTextBounds(text, 0, text.length() - 1, textBounds);
					canvas.drawText(text, width - this.m_iRightPad - 15 - textBounds.width(), yDelgadez - 5, this.m_cTipoObesidadTextPaint);

					// The 25 line closes the normal band and opens the overweight band, using the
					// same label pattern.
					float yNormal = height - (fEstaturaM2 * 25 - heightMin) * yRatio - this.m_iBottomPad;
					text = this.getContext().getString(R.string.strSobrepeso);
					this.m_cTipoObesidadTextPaint.getTextBounds(text, 0, text.length() - 1, textBounds);
					canvas.drawText(this.getContext().getString(R.string.strNormal), this.m_iLeftPad + 5, yNormal + textBounds.height() + 5, this.m_cTipoObesidadTextPaint);

					this.drawLine(canvas, this.m_iLeftPad, yNormal, width - this.m_iRightPad, yNormal, this.m_cTipoObesidadPaint);
					canvas.drawText(text, width - this.m_iRightPad - 15 - textBounds.width(), yNormal - 5, this.m_cTipoObesidadTextPaint);
					
					// The lines at 30, 35, 40 and 50 follow the same pattern, each naming the band
					// it closes on the left and the one it opens on the right.
					float yObesidadI = height - (fEstaturaM2 * 30 - heightMin) * yRatio - this.m_iBottomPad;
					text = this.getContext().getString(R.string.strObesidadI);
					this.m_cTipoObesidadTextPaint.getTextBounds(text, 0, text.length() - 1, textBounds);
					canvas.drawText(this.getContext().getString(R.string.strSobrepeso), this.m_iLeftPad + 5, yObesidadI + textBounds.height() + 5, this.m_cTipoObesidadTextPaint);

					this.drawLine(canvas, this.m_iLeftPad, yObesidadI, width - this.m_iRightPad, yObesidadI, this.m_cTipoObesidadPaint);
					canvas.drawText(text, width - this.m_iRightPad - 15 - textBounds.width(), yObesidadI - 5, this.m_cTipoObesidadTextPaint);
					
					float yObesidadII = height - (fEstaturaM2 * 35 - heightMin) * yRatio - this.m_iBottomPad;
					text = this.getContext().getString(R.string.strObesidadII);
					this.m_cTipoObesidadTextPaint.getTextBounds(text, 0, text.length() - 1, textBounds);
					canvas.drawText(this.getContext().getString(R.string.strObesidadI), this.m_iLeftPad + 5, yObesidadII + textBounds.height() + 5, this.m_cTipoObesidadTextPaint);

					this.drawLine(canvas, this.m_iLeftPad, yObesidadII, width - this.m_iRightPad, yObesidadII, this.m_cTipoObesidadPaint);
					canvas.drawText(text, width - this.m_iRightPad - 15 - textBounds.width(), yObesidadII - 5, this.m_cTipoObesidadTextPaint);

					float yObesidadIII = height - (fEstaturaM2 * 40 - heightMin) * yRatio - this.m_iBottomPad;
					text = this.getContext().getString(R.string.strObesidadIII);
					this.m_cTipoObesidadTextPaint.getTextBounds(text, 0, text.length() - 1, textBounds);
					canvas.drawText(this.getContext().getString(R.string.strObesidadII), this.m_iLeftPad + 5, yObesidadIII + textBounds.height() + 5, this.m_cTipoObesidadTextPaint);

					this.drawLine(canvas, this.m_iLeftPad, yObesidadIII, width - this.m_iRightPad, yObesidadIII, this.m_cTipoObesidadPaint);
					canvas.drawText(text, width - this.m_iRightPad - 15 - textBounds.width(), yObesidadIII - 5, this.m_cTipoObesidadTextPaint);

					float yObesidadIV = height - (fEstaturaM2 * 50 - heightMin) * yRatio - this.m_iBottomPad;
					text = this.getContext().getString(R.string.strObesidadIV);
					this.m_cTipoObesidadTextPaint.getTextBounds(text, 0, text.length() - 1, textBounds);
					canvas.drawText(this.getContext().getString(R.string.strObesidadIII), this.m_iLeftPad + 5, yObesidadIV + textBounds.height() + 5, this.m_cTipoObesidadTextPaint);

					this.drawLine(canvas, this.m_iLeftPad, yObesidadIV, width - this.m_iRightPad, yObesidadIV, this.m_cTipoObesidadPaint);
					canvas.drawText(text, width - this.m_iRightPad - 15 - textBounds.width(), yObesidadIV - 5, this.m_cTipoObesidadTextPaint);
				}
				catch (Exception e)
				{}
			}
			
			// Dibuja los targets
			if ( this.m_iGraphMode == GRAPH_MODE_PESO )
			{
				float targetValue = 0.0f;
				try
				{
					// An empty preference makes the parse throw, which leaves the target at 0, and
					// no line is drawn.
					targetValue = Float.parseFloat(preferences.getString("TargetPeso", ""));
				}
				catch (Exception e) {}
				
				if ( targetValue != 0.0f )
				{
					// The target line uses the same mapping as the grid, and the range above was
					// widened so it stays inside the plot.
					float y = height - (targetValue - heightMin) * yRatio - this.m_iBottomPad; 
					this.drawLine(canvas, this.m_iLeftPad, y, width - this.m_iRightPad, y, this.m_cTargetPaint);
				}
			}
			else if ( this.m_iGraphMode == GRAPH_MODE_PORC_GRASA )
			{
				float targetValue = 0.0f;
				try
				{
					targetValue = Float.parseFloat(preferences.getString("TargetPorcGrasa", ""));
				}
				catch (Exception e) {}
				
				if ( targetValue != 0.0f )
				{
					float y = height - (targetValue - heightMin) * yRatio - this.m_iBottomPad; 
					this.drawLine(canvas, this.m_iLeftPad, y, width - this.m_iRightPad, y, this.m_cTargetPaint);
				}
			}
			
			// El tipo de valores que va a dibujar
			this.m_cPath.reset();
			// "0" selects the trend values for the line; any other integer selects the raw
			// measurements. This parse is not guarded.
			String valueType = preferences.getString("ShowValueType", "0");
			int iValueType = Integer.parseInt(valueType);
			float fValue = 0.0f;

			ArrayList<MedidaPeso> datos = MedidasManager.getInstance().getMedidas();
			
			if ( datos != null )
			{
				if (datos.size() > 0)
				{
	                float parameterA = 0.0f;
	                float parameterB = 0.0f;
	                
	                // Fit parameters exist only for weight and fat percentage. In the other modes
	                // both stay 0, so the fitted line sits at value 0.
	                if ( this.m_iGraphMode == GRAPH_MODE_PESO )
	                {
	                    parameterA = MedidasManager.getInstance().getParameterAPeso();
	                	parameterB = MedidasManager.getInstance().getParameterBPeso();
	                }
	                else if ( this.m_iGraphMode == GRAPH_MODE_PORC_GRASA )
	                {
	                    parameterA = MedidasManager.getInstance().getParameterAPorcGrasa();
	                	parameterB = MedidasManager.getInstance().getParameterBPorGrasa();	                	
	                }
	                
					// Dibuja le linea de ajuste de peso
	                long msTimestampAdjust = MedidasManager.getInstance().getAdjustDate().getTime();
	                
			        // y = (a0+bx)
			        float a0 = parameterB;
			        float b  = parameterA;

			        float yAdjust = a0 + b * (lStartX - msTimestampAdjust);
			        float xPos1 = this.m_iLeftPad;
	                float yPos1 = height - (yAdjust - heightMin) * yRatio - this.m_iBottomPad;

			        yAdjust = a0 + b * (lEndX - msTimestampAdjust);			                    
	                float xPos2 = width - this.m_iRightPad;
	                float yPos2 = height - (yAdjust - heightMin) * yRatio - this.m_iBottomPad;

	                this.drawLine(canvas, xPos1, yPos1, xPos2, yPos2, this.m_cAdjustPaint);
					
					long msTempTime;
					// xStartPos and yStartPos hold the previous non-zero point. The -1 start means
					// no previous point.
					float xStartPos = -1;
					float yStartPos = 0;
					boolean bFirstPointFound = false;
					for (MedidaPeso medida : datos) {
						msTempTime = medida.getDate().getTime();

						// Lean and fat mass are taken only when both weight and fat percentage are
						// non-zero. Otherwise the value is 0, and the point is skipped below.
						if (this.m_iGraphMode == GRAPH_MODE_PESO)
						{
							if (iValueType == 0)
								fValue = medida.getTendenciaPeso();
							else
								fValue = medida.getPeso();
						}
						else if (this.m_iGraphMode == GRAPH_MODE_PORC_GRASA)
						{
							if (iValueType == 0)
								fValue = medida.getTendenciaPorcGrasa();
							else
								fValue = medida.getPorcGrasa();
						}
						else if (this.m_iGraphMode == GRAPH_MODE_PESO_MAGRO)
						{
							if (iValueType == 0) {
								if (medida.getTendenciaPeso() != 0 && medida.getTendenciaPorcGrasa() != 0)
									fValue = medida.getTendenciaPesoMagro();
								else
									fValue = 0.0f;
							} else {
								if (medida.getPeso() != 0 && medida.getPorcGrasa() != 0)
									fValue = medida.getPesoMagro();
								else
									fValue = 0.0f;
							}
						}
						else if (this.m_iGraphMode == GRAPH_MODE_PESO_GRASA) {
							if (iValueType == 0) {
								if (medida.getTendenciaPeso() != 0 && medida.getTendenciaPorcGrasa() != 0)
									fValue = medida.getTendenciaPesoGraso();
								else
									fValue = 0.0f;
							} else {
								if (medida.getPeso() != 0 && medida.getPorcGrasa() != 0)
									fValue = medida.getPesoGraso();
								else
									fValue = 0.0f;
							}
						}

						// Solo dibuja si el valor es distinto de 0
						if (fValue != 0) {
							float x = this.m_iLeftPad
									+ (msTempTime - lStartX) * xRatio;
							float y = height - (fValue - heightMin) * yRatio
									- this.m_iBottomPad;

							// Points come newest first. When the path comes
							// back from beyond the right edge, or goes out past the left edge, one
							// point outside the view is still connected, so the line reaches the
							// border instead of stopping at the last visible point.
							if (xStartPos > width && x <= width) {
								if (bFirstPointFound == false) {
									this.m_cPath.moveTo(xStartPos, yStartPos);
									bFirstPointFound = true;
								}

								this.m_cPath.lineTo(x, y);
							} else if (x >= 0 && x <= width) {
								if (bFirstPointFound == false) {
									this.m_cPath.moveTo(x, y);
									bFirstPointFound = true;
								} else
									this.m_cPath.lineTo(x, y);
							} else if (xStartPos >= 0 && x < 0) {
								this.m_cPath.lineTo(x, y);
							}

							// Updated for every non-zero point, visible or not, so the edge cases
							// above compare against the true neighbour.
							xStartPos = x;
							yStartPos = y;
						}
					}

					// The whole measurement series is stroked at once.
					canvas.drawPath(this.m_cPath, this.m_cLinePaint);
					
					// Dibuja las marcas de cada medida
					if ( bShowMarks == true ) {
						for (MedidaPeso medida : datos) {
							msTempTime = medida.getDate().getTime();

							if (this.m_iGraphMode == GRAPH_MODE_PESO)
								fValue = medida.getPeso();
							else if (this.m_iGraphMode == GRAPH_MODE_PORC_GRASA)
								fValue = medida.getPorcGrasa();
							else if (this.m_iGraphMode == GRAPH_MODE_PESO_MAGRO)
								fValue = medida.getPesoMagro();
							else if (this.m_iGraphMode == GRAPH_MODE_PESO_GRASA)
								fValue = medida.getPesoGraso();

							if ( fValue != 0 )
							{
								float x = this.m_iLeftPad + ((msTempTime - lStartX) * xRatio);
				
								// Tested against the view width; marks falling in the pads are
								// removed by the plot clip.
								if (x >= 0 && x <= this.getWidth())
									canvas.drawCircle(x, height - ((fValue - heightMin) * yRatio) - this.m_iBottomPad, this.m_fMarkSize, this.m_cPointPaint);
							}
						}
					}
				}
			}
			
			// Balances the save made before the fitted and target lines.
			canvas.restore();
		}
	}

	/**
	 * The pan and zoom states form a small state machine: down starts a pan or resets on a double
	 * tap, a second finger switches to zoom, moves apply the current mode, and any up ends it.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// getX and getY report the first pointer, which is the one tracked for panning.
		PointF currentPoint = new PointF(event.getX(), event.getY());

		// Indica que ha tocado con un solo puntero
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Resets to m_iDiasMostrar days at zoom 1 centred on now, keeping any span chosen by
			// setTimeDomain. The drag mode is not set, so the finger does not pan until the next
			// down. The tap time is stored on every down, so a third quick tap also resets.
			if (event.getEventTime() - this.m_lLastTap < 350) {
				// Ha hecho doble click para resetear el zoom y mover la grafica
				this.m_lDomainSize = m_iDiasMostrar * MILLSEC_DAY;
				this.m_lCenterX = (new Date()).getTime();
				this.m_fZoomX = 1.0f;
				this.invalidate();
			} else {
				// Ha tocado por primera vez
				this.m_cFirstPoint = currentPoint;
				// Pan offsets are applied to the centre captured here.
				this.m_lInitPanCenter = this.m_lCenterX;
				this.m_iDragMode = DRAG_PAN;
			}

			this.m_lLastTap = event.getEventTime();
		} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) // segundo puntero pulsado
		{
			if (this.m_iDragMode == DRAG_PAN) {
				if (this.m_cFirstPoint != null) {
					// Ha tocado un segundo puntero, hay que hacer pinch zoom

					this.m_fInitXDistance = Math.abs(event.getX(0) - event.getX(1));
					if (this.m_fInitXDistance >= 5.0) // pixeles
					{
						// Obtiene la posicion aproximada para centrar el zoom
						// event.getX(0) es el mismo punto que "this.m_cFirstPoint"
						this.m_iDragCenterDeviceX = (int) (Math.min(event.getX(0), event.getX(1)) + (this.m_fInitXDistance / 2));
						this.m_fDragCenterGraphX = this.horizontalDeviceToGraph(this.m_iDragCenterDeviceX);

						this.m_cSecondPoint = currentPoint;
						this.m_iDragMode = DRAG_ZOOM;
						// Later zoom factors are relative to this value, so successive pinches
						// compound.
						this.m_fInitialZoomX = this.m_fZoomX;
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (this.m_iDragMode == DRAG_PAN) {
				if (this.m_cFirstPoint != null) {
					// Hace un movimiento
					this.doPan(currentPoint);
				}
			} else if (this.m_iDragMode == DRAG_ZOOM) {
				if (this.m_cFirstPoint != null && this.m_cSecondPoint != null) {
					// Zoom is applied only while exactly two pointers are down.
					if (event.getPointerCount() == 2) {
						this.doZoom(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP || event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting either finger ends the gesture. A remaining finger does nothing until a new
			// down starts a pan.
			this.m_cFirstPoint = null;
			this.m_cSecondPoint = null;
			this.m_iDragMode = DRAG_NONE;
		}

		// Consumes every event so this view keeps receiving the rest of each gesture.
		return true;
	}

	/**
	 * Realiza el movimiento segun el punto pasado
	 * (el punto donde ha golpeado el usuario)
	 * @param p PunfF con el punto donde se ha tocado
	 */
	private void doPan(PointF p) {
		// Pixeles que hay en el componente
		int maxPixels = this.getMeasuredWidth() - this.m_iLeftPad
				- this.m_iRightPad;

		// Tamano en milisegundos de un pixel
		float scaleX = (this.m_lDomainSize * this.m_fZoomX) / maxPixels;

		// Variacion en X (con - por que se mueve en sentido contrario al dedo)
		float variationX = p.x - this.m_cFirstPoint.x;

		// Actualiza los centros
		this.m_lCenterX = this.m_lInitPanCenter - (long) (variationX * scaleX);

		// The new centre is the pan-start centre minus the finger's horizontal travel converted to
		// milliseconds. Dragging right by 37 px at 37 px per day moves the window one day earlier.
		this.invalidate();
	}

	/**
	 * Pasa de pixeles a coordendas en la grafica
	 * @param x Posicion horizontal en pixeles
	 * @return El valor correspondiente dentro de la grafica
	 */
	private float horizontalDeviceToGraph(float x)
	{
		// The inverse of onDraw's horizontal mapping at the current centre and zoom. The left pad
		// maps to the window's start time, and each further pixel adds 1 / scaleX milliseconds.
		int componentWidth = this.getMeasuredWidth();
		int maxPixels = componentWidth - this.m_iLeftPad - this.m_iRightPad;
		
		float domainLength = this.m_lDomainSize * this.m_fZoomX;
		float startDomain = this.m_lCenterX - (domainLength / 2.0f);
		
		// Pixeles por milisegundo
		float scaleX = maxPixels / domainLength;
		return startDomain + (x -this.m_iLeftPad) / scaleX;
	}
	
	/**
	 * Cuando se hace zoom en pixeles, pasa a tiempo lo que se ha hecho
	 * Si se aleja o se acerca la grafica
	 * @param p1 El primer punto de la grafica 
	 * @param p2 El segundo punto de la grafica 
	 */
	private void doZoom(PointF p1, PointF p2) {
		// Zoom is the starting gap over the current gap times the starting zoom. Spreading from
		// 200 px to 400 px at zoom 1.0 gives 0.5, half the time span. If the fingers meet, the
		// ratio is infinite and the upper clamp applies.
		float distance = Math.abs(p2.x - p1.x);
		this.m_fZoomX = Math.abs(this.m_fInitXDistance / distance) * this.m_fInitialZoomX;

		// si es menor a 0.05 come las etiquetas verticales de la grafica
		if (this.m_fZoomX < 0.05f)
			this.m_fZoomX = 0.05f;

		// The clamps keep the span between 0.05 and 100 times the base domain. For 11 days that is
		// about 13 hours up to 1,100 days.
		if (this.m_fZoomX > 100f) 
			this.m_fZoomX = 100f;

		// Actualiza el centro, calculado segun el punto central 
		int componentWidth = this.getMeasuredWidth();
		int maxPixels = componentWidth - this.m_iLeftPad - this.m_iRightPad;

		// onDraw places time t at pixel leftPad + (t - (centre - len/2)) * scaleX. Solving for the
		// centre with the pinch time and pixel gives the assignment below, which keeps the pinched
		// instant under the fingers.
		float domainLength = this.m_lDomainSize * this.m_fZoomX;
		float scaleX = maxPixels / domainLength;

		// newCenter
		//  Punto en la grafica donde se ha iniciado el zoom mas la mitad del tiempo, por que es donde
		// deberia estar el centro del dominio si se tiene que mantener el zoom en los dos puntos.
		//(m_iDragCenterDeviceX - this.m_iLeftPad) / scaleX -> pasa de pixeles a tiempo
		this.m_lCenterX = (long) ((this.m_fDragCenterGraphX + (domainLength / 2)) - ((this.m_iDragCenterDeviceX - this.m_iLeftPad) / scaleX));

		// Redraws with the new zoom and centre. m_fInitialZoomX is left unchanged until the next
		// pinch starts.
		this.invalidate();
	}

	/**
	 * Stores the mode without checking it. The next draw uses it for the range, targets, fit
	 * parameters and values.
	 */
	public void setGraphMode(int iGraphMode) {
		this.m_iGraphMode = iGraphMode;
		this.invalidate();
	}

	/**
	* Establece el dominio del grafico
	* @param iNumberDays El numero de dias que se pueden ver
	*/
	public void setTimeDomain(int iNumberDays) {
		// The centre is now minus half of iNumberDays, using integer division, and the span is
		// iNumberDays plus 6 days. For 30, the window runs from 33 days ago to 3 days ahead. For
		// 7, it spans 13 days centred 3 days ago.
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(Calendar.DAY_OF_MONTH, -iNumberDays / 2);
		System.out.println(gc.getTime());

		// Stored so a double-tap reset keeps this span, although the reset centres on now.
		this.m_iDiasMostrar = 6 + iNumberDays;
		this.m_lDomainSize = m_iDiasMostrar * MILLSEC_DAY;
		this.m_lCenterX = gc.getTimeInMillis();

		this.m_fZoomX = 1.0f;

		this.invalidate();
	}
}
