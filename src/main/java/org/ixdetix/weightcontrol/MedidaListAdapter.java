/*
 * Supplies a ListView with the categorized measurement list from the MedidasManager singleton,
 * reading that list afresh on each call rather than keeping a copy. Each position holds either a
 * MedidaPeso, shown in a measurement row, or a MedidaMensual or MedidaAnual, shown in a header
 * row. Both layouts come back through the same recycled views, so each view carries its own holder
 * in its tag. Drawing a row also reads the SHOWVALUETYPE preference, the process-wide UnitUtils
 * unit flag and the parent ListView's checked positions, and colors each variation green for a
 * drop, red for a rise and neutral in between.
 */
package org.ixdetix.weightcontrol;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.ixdetix.weightcontrol.data.MedidaAnual;
import org.ixdetix.weightcontrol.data.MedidaMensual;
import org.ixdetix.weightcontrol.data.MedidaPeso;

public class MedidaListAdapter extends BaseAdapter {
	private LayoutInflater m_cInflater = null;
	private Context m_cContext = null;
	private DecimalFormat m_cDecimalFormat = new DecimalFormat();
	/**
	 * Used only for measurement rows; header rows build their own month/year or year formats.
	 */
	private SimpleDateFormat m_cDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	
	public MedidaListAdapter(Context p_cContext) {
		m_cContext = p_cContext;
		m_cInflater = (LayoutInflater) m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Fixing both limits at one gives exactly one decimal, so 72 shows as "72.0" and 72.46 as
		// "72.5".
		m_cDecimalFormat.setMaximumFractionDigits(1);
		m_cDecimalFormat.setMinimumFractionDigits(1);
	}
	
	@Override
	public int getCount() {
		// The manager's list size is read on each call, so it stays in step with the positions
		// getView indexes.
		return MedidasManager.getInstance().getListaCategorizada().size();
	}

	@Override
	public Object getItem(int index) {
		// Out-of-range indexes such as -1 or size() give null instead of an exception.
		return ((index >= 0) && (index < MedidasManager.getInstance().getListaCategorizada().size()) ? MedidasManager.getInstance().getListaCategorizada().get(index) : null);
	}

	@Override
	public long getItemId(int index) {
		// The id is the position itself, so ids shift whenever entries are inserted or removed
		// earlier in the list.
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHeaderHolder cHeaderHolder = null;
		ViewMedidaHolder cMedidaHolder = null;
		MedidaPeso cMedida = null; 
		// Indexes the manager's list directly and relies on the ListView passing only positions
		// below getCount().
		Object cItem = MedidasManager.getInstance().getListaCategorizada().get(position);
		// The value is stored as a string and re-read for every row, defaulting to "0"; a
		// non-numeric value throws NumberFormatException here. 0 selects trend-based values and
		// any other number selects raw values.
		int nShowValueType = Integer.parseInt(m_cContext.getSharedPreferences(Preferences.PREFERENCES_APP, Context.MODE_PRIVATE).getString(Preferences.SHOWVALUETYPE, "0"));
		
		if(cItem instanceof MedidaPeso) {
			cMedida = (MedidaPeso)cItem;
			// A fresh row gets its holder filled once, so later reuse of this view skips every
			// findViewById lookup.
			if (convertView == null) {
				convertView = m_cInflater.inflate(R.layout.medida_list_row, null);
				
				cMedidaHolder = new ViewMedidaHolder();
				cMedidaHolder.m_cImgSelected = (ImageView) convertView.findViewById(R.id.imgSelectId);
				cMedidaHolder.m_cTxtFechaLabel = (TextView) convertView.findViewById(R.id.medidaRowFechaId);
				cMedidaHolder.m_cTxtPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowPesoId);
				cMedidaHolder.m_cTxtPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowPorGrasaId);
				cMedidaHolder.m_cTxtTendenciaPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowTencendiaPesoValue);
				cMedidaHolder.m_cTxtTendenciaPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowTencendiaPorcGrasaValue);
				cMedidaHolder.m_cTxtVariacionPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowVariacionPesoValue);
				cMedidaHolder.m_cTxtVariacionPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowVariacionPorcGrasaValue);
				 
				convertView.setTag(cMedidaHolder);

			} else if(convertView.getTag() instanceof ViewMedidaHolder) {
				cMedidaHolder = (ViewMedidaHolder)convertView.getTag();
				
			} else {
				// The recycled view was a header row, so its layout cannot show a measurement and
				// a new row is inflated.
				convertView = m_cInflater.inflate(R.layout.medida_list_row, null);
				
				cMedidaHolder = new ViewMedidaHolder();
				cMedidaHolder.m_cImgSelected = (ImageView) convertView.findViewById(R.id.imgSelectId);
				cMedidaHolder.m_cTxtFechaLabel = (TextView) convertView.findViewById(R.id.medidaRowFechaId);
				cMedidaHolder.m_cTxtPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowPesoId);
				cMedidaHolder.m_cTxtPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowPorGrasaId);
				cMedidaHolder.m_cTxtTendenciaPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowTencendiaPesoValue);
				cMedidaHolder.m_cTxtTendenciaPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowTencendiaPorcGrasaValue);
				cMedidaHolder.m_cTxtVariacionPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowVariacionPesoValue);
				cMedidaHolder.m_cTxtVariacionPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowVariacionPorcGrasaValue);
				 
				convertView.setTag(cMedidaHolder);
			}

			// The result is used without a null check, so the parent must be a ListView with a
			// choice mode that tracks checked positions.
			SparseBooleanArray cCheckedItemPositions = ((ListView) parent).getCheckedItemPositions();
			String strUnidadPeso;
			
			// The unit label follows the static UnitUtils flag, not a preference read here, so it
			// changes as soon as setUseMetrics is called.
			if(UnitUtils.IsUseMetrics())
				strUnidadPeso = convertView.getResources().getString(R.string.strMetricUnitPeso);
			else
				strUnidadPeso = convertView.getResources().getString(R.string.strImperialUnitPeso);
			// INVISIBLE keeps the checkmark's space in the layout, so unchecked rows keep the same
			// column positions as checked ones.
			cMedidaHolder.m_cImgSelected.setVisibility(cCheckedItemPositions.get(position) ? View.VISIBLE : View.INVISIBLE);
			cMedidaHolder.m_cTxtFechaLabel.setText(m_cDateFormat.format(cMedida.getDate()));
			cMedidaHolder.m_cTxtPesoLabel.setText(m_cDecimalFormat.format(cMedida.getPeso()) + " " + strUnidadPeso);
			cMedidaHolder.m_cTxtPorcGrasaLabel.setText(m_cDecimalFormat.format(cMedida.getPorcGrasa()) + " %");
			cMedidaHolder.m_cTxtTendenciaPesoLabel.setText(m_cDecimalFormat.format(cMedida.getTendenciaPeso()) + " " + strUnidadPeso);
			cMedidaHolder.m_cTxtTendenciaPorcGrasaLabel.setText(m_cDecimalFormat.format(cMedida.getTendenciaPorcGrasa()) + " %");
			
			float fltVariacionPeso;
			// With value type 0 the change shown is the trend's variation; any other type shows
			// the raw weight variation.
			if(nShowValueType == 0)
				fltVariacionPeso = cMedida.getVariacionTendenciaPeso();
			else
				fltVariacionPeso = cMedida.getVariacionPeso();
			// Values between -0.05 and 0.05 would round to "0.0" or "-0.0", so they fall to the
			// neutral case; -0.3 shows "-0.3" in green and 0.07 shows "+0.1" in red.
			if(fltVariacionPeso <= -0.05f) {	//	redondeo a un solo decimal
				cMedidaHolder.m_cTxtVariacionPesoLabel.setText(m_cDecimalFormat.format(fltVariacionPeso) + " " + strUnidadPeso);
				cMedidaHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.GREEN);
			} else if(fltVariacionPeso >= 0.05f) {
				// The explicit "+" marks increases, since the formatter adds a sign only to
				// negatives.
				cMedidaHolder.m_cTxtVariacionPesoLabel.setText("+" + m_cDecimalFormat.format(fltVariacionPeso) + " " + strUnidadPeso);
				cMedidaHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.RED);
				
			} else {
				// A literal is written so a tiny negative such as -0.02 never shows as "-0.0".
				cMedidaHolder.m_cTxtVariacionPesoLabel.setText("0.0 " + strUnidadPeso);
				cMedidaHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.WHITE);

			}
			
			float fltVariacionPorcGrasa;
			
			// The fat variation follows the same value-type choice as the weight variation above.
			if(nShowValueType == 0)
				fltVariacionPorcGrasa = cMedida.getVariacionTendenciaPorcGrasa();
			else
				fltVariacionPorcGrasa = cMedida.getVariacionPorcGrasa();
			
			if(fltVariacionPorcGrasa <= -0.05f) {	//	redondeo a un solo decimal
				cMedidaHolder.m_cTxtVariacionPorcGrasaLabel.setText(m_cDecimalFormat.format(fltVariacionPorcGrasa) + " %");
				cMedidaHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.GREEN);
				
			} else if(fltVariacionPorcGrasa >= 0.05f) {
				cMedidaHolder.m_cTxtVariacionPorcGrasaLabel.setText("+" + m_cDecimalFormat.format(fltVariacionPorcGrasa) + " %");
				cMedidaHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.RED);
				
			} else {
				cMedidaHolder.m_cTxtVariacionPorcGrasaLabel.setText("0.0 %");
				cMedidaHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.WHITE);
				
			}
		} else if(cItem instanceof MedidaMensual || cItem instanceof MedidaAnual) {
			boolean bMonth = (cItem instanceof MedidaMensual);
			String strUnidadPeso;

			if (convertView == null) {
				convertView = m_cInflater.inflate(R.layout.medida_header_list_row, null);
				
				cHeaderHolder = new ViewHeaderHolder();
				cHeaderHolder.m_cTxtFechaLabel = (TextView) convertView.findViewById(R.id.medidaRowFechaId);
				cHeaderHolder.m_cTxtTendenciaPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowTendenciaPesoValue);
				cHeaderHolder.m_cTxtTendenciaPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowTendenciaPorcGrasaValue);
				cHeaderHolder.m_cTxtVariacionPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowVariacionPesoValue);
				cHeaderHolder.m_cTxtVariacionPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowVariacionPorcGrasaValue);
				 
				convertView.setTag(cHeaderHolder);

			} else if(convertView.getTag() instanceof ViewHeaderHolder) {
				cHeaderHolder = (ViewHeaderHolder)convertView.getTag();
				
			} else {
				convertView = m_cInflater.inflate(R.layout.medida_header_list_row, null);
				
				cHeaderHolder = new ViewHeaderHolder();
				cHeaderHolder.m_cTxtFechaLabel = (TextView) convertView.findViewById(R.id.medidaRowFechaId);
				cHeaderHolder.m_cTxtTendenciaPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowTendenciaPesoValue);
				cHeaderHolder.m_cTxtTendenciaPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowTendenciaPorcGrasaValue);
				cHeaderHolder.m_cTxtVariacionPesoLabel = (TextView) convertView.findViewById(R.id.medidaRowVariacionPesoValue);
				cHeaderHolder.m_cTxtVariacionPorcGrasaLabel = (TextView) convertView.findViewById(R.id.medidaRowVariacionPorcGrasaValue);
				 
				convertView.setTag(cHeaderHolder);
			}

			if(UnitUtils.IsUseMetrics())
				strUnidadPeso = convertView.getResources().getString(R.string.strMetricUnitPeso);
			else
				strUnidadPeso = convertView.getResources().getString(R.string.strImperialUnitPeso);
			
			// Monthly summaries take the value type, so their start and end figures follow the
			// same trend-or-raw choice as measurement rows.
			if(bMonth) {
				MedidaMensual cMedidaMensual = (MedidaMensual)cItem;
				float fltVariacionPeso;
				float fltVariacionPorcGrasa;

				cHeaderHolder.m_cTxtFechaLabel.setText(new SimpleDateFormat("MM/yyyy", Locale.getDefault()).format(cMedidaMensual.getFecha()));
				cHeaderHolder.m_cTxtTendenciaPesoLabel.setText(m_cDecimalFormat.format(cMedidaMensual.getPesoFinal(nShowValueType)) + " " + strUnidadPeso);
				cHeaderHolder.m_cTxtTendenciaPorcGrasaLabel.setText(m_cDecimalFormat.format(cMedidaMensual.getPorcGrasaFinal(nShowValueType)) + " %");

				// The change over the month is the final figure minus the initial one, for example
				// 78.6 - 80.0 = -1.4, shown as "-1.4" in green.
				fltVariacionPeso = (cMedidaMensual.getPesoFinal(nShowValueType) - cMedidaMensual.getPesoInicial(nShowValueType));
				
				if(fltVariacionPeso <= -0.05f) {	//	redondeo a un solo decimal
					cHeaderHolder.m_cTxtVariacionPesoLabel.setText(m_cDecimalFormat.format(fltVariacionPeso) + " " + strUnidadPeso);
					cHeaderHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.GREEN);	
				} else if(fltVariacionPeso >= 0.05f) {
					cHeaderHolder.m_cTxtVariacionPesoLabel.setText("+" + m_cDecimalFormat.format(fltVariacionPeso) + " " + strUnidadPeso);
					cHeaderHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.RED);
				} else {
					cHeaderHolder.m_cTxtVariacionPesoLabel.setText("0.0 " + strUnidadPeso);
					// Header rows use black for no change where measurement rows use white.
					cHeaderHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.BLACK);
				}
				
				fltVariacionPorcGrasa = (cMedidaMensual.getPorcGrasaFinal(nShowValueType) - cMedidaMensual.getPorcGrasaInicial(nShowValueType));
				
				if(fltVariacionPorcGrasa <= -0.05f) {	//	redondeo a un solo decimal
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setText(m_cDecimalFormat.format(fltVariacionPorcGrasa) + " %");
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.GREEN);
					
				} else if(fltVariacionPorcGrasa >= 0.05f) {
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setText("+" + m_cDecimalFormat.format(fltVariacionPorcGrasa) + " %");
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.RED);
					
				} else {
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setText("0.0 %");
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.BLACK);
				}		
			} else if(cItem instanceof MedidaAnual) {
				MedidaAnual cMedidaAnual = (MedidaAnual)cItem;
				float fltVariacionPeso;
				float fltVariacionPorcGrasa;

				cHeaderHolder.m_cTxtFechaLabel.setText(new SimpleDateFormat("yyyy", Locale.getDefault()).format(cMedidaAnual.getFecha()));
				cHeaderHolder.m_cTxtTendenciaPesoLabel.setText(m_cDecimalFormat.format(cMedidaAnual.getPesoFinal()) + " " + strUnidadPeso);
				cHeaderHolder.m_cTxtTendenciaPorcGrasaLabel.setText(m_cDecimalFormat.format(cMedidaAnual.getPorcGrasaFinal()) + " %");

				// The change is computed as for months, for example 75.2 - 74.0 = 1.2, shown as
				// "+1.2" in red.
				fltVariacionPeso = (cMedidaAnual.getPesoFinal() - cMedidaAnual.getPesoInicial());
				
				if(fltVariacionPeso <= -0.05f) {	//	redondeo a un solo decimal
					cHeaderHolder.m_cTxtVariacionPesoLabel.setText(m_cDecimalFormat.format(fltVariacionPeso) + " " + strUnidadPeso);
					cHeaderHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.GREEN);	
				} else if(fltVariacionPeso >= 0.05f) {
					cHeaderHolder.m_cTxtVariacionPesoLabel.setText("+" + m_cDecimalFormat.format(fltVariacionPeso) + " " + strUnidadPeso);
					cHeaderHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.RED);
				} else {
					cHeaderHolder.m_cTxtVariacionPesoLabel.setText("0.0 " + strUnidadPeso);
					cHeaderHolder.m_cTxtVariacionPesoLabel.setTextColor(Color.BLACK);
				}
				
				fltVariacionPorcGrasa = (cMedidaAnual.getPorcGrasaFinal() - cMedidaAnual.getPorcGrasaInicial());
				
				if(fltVariacionPorcGrasa <= -0.05f) {	//	redondeo a un solo decimal
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setText(m_cDecimalFormat.format(fltVariacionPorcGrasa) + " %");
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.GREEN);
					
				} else if(fltVariacionPorcGrasa >= 0.05f) {
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setText("+" + m_cDecimalFormat.format(fltVariacionPorcGrasa) + " %");
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.RED);
					
				} else {
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setText("0.0 %");
					cHeaderHolder.m_cTxtVariacionPorcGrasaLabel.setTextColor(Color.BLACK);
				}				
			}		
		}

		
		// For an item that is neither a measurement nor a summary, the incoming convertView is
		// returned unchanged, possibly null.
		return convertView;
	}
	
	/**
	 * Stored in a measurement row's tag so the row's eight views are looked up only once per
	 * inflation.
	 */
	static class ViewMedidaHolder {
		public ImageView 	m_cImgSelected = null;
		public TextView m_cTxtFechaLabel = null;
		public TextView m_cTxtPesoLabel = null;
		public TextView m_cTxtPorcGrasaLabel = null;
		public TextView m_cTxtTendenciaPesoLabel = null;
		public TextView m_cTxtTendenciaPorcGrasaLabel = null;
		public TextView m_cTxtVariacionPesoLabel = null;
		public TextView m_cTxtVariacionPorcGrasaLabel = null;
		
	
	};
	
	/**
	 * Header rows have no checkmark and no separate current-value labels; the trend labels show
	 * each period's final figures.
	 */
	static class ViewHeaderHolder {
		public TextView m_cTxtFechaLabel = null;
		public TextView m_cTxtTendenciaPesoLabel = null;
		public TextView m_cTxtTendenciaPorcGrasaLabel = null;
		public TextView m_cTxtVariacionPesoLabel = null;
		public TextView m_cTxtVariacionPorcGrasaLabel = null;
		
	
	};	

}
