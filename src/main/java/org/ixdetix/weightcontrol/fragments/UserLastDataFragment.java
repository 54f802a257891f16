/*
 * Shows the most recent measurement: weight and body-fat percentage, their changes coloured green,
 * red or white, and a body-mass index computed from a stored height. onCreateView inflates the
 * layout into m_cFragmentView, and onResume calls UpdateValues, which reads preferences, takes the
 * first measurement from MedidasManager and fills the views. UpdateValues needs onCreateView to
 * have run first. The ShowValueType preference chooses between trend values and raw values for
 * weight, fat and their changes, while the index always uses the raw weight.
 */
package org.ixdetix.weightcontrol.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UnitUtils;
import org.ixdetix.weightcontrol.data.MedidaPeso;

public class UserLastDataFragment extends TitledFragment {

	private View m_cFragmentView = null;
	/**
	 * Always formats with exactly one decimal digit, e.g. 72 as 72.0 and 22.857 as 22.9.
	 */
	private DecimalFormat m_cDecimalFormat = null;
	
	public UserLastDataFragment ()
	{
		super();
		m_cFragmentView = null;
		
		m_cDecimalFormat = new DecimalFormat();
		m_cDecimalFormat.setMaximumFractionDigits(1);
		m_cDecimalFormat.setMinimumFractionDigits(1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) 
	{
		
		m_sTitle = getString(R.string.strUltimosDatos);
		
		// Kept so UpdateValues can find each text view; inflated without a parent.
		m_cFragmentView = inflater.inflate(R.layout.user_last_data_fragment, null);

		return m_cFragmentView;
	}

	@Override
	public void onResume() {

		// Data is re-read on every resume, before the base class resume runs.
		UpdateValues();
		
		super.onResume();
	}
	
	public void UpdateValues()
	{
		// The title is rebuilt from the base string on every call, so the date suffix added below
		// does not pile up across refreshes.
		m_sTitle = getString(R.string.strUltimosDatos);
		
		SharedPreferences settings =  getActivity().getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
		
		// Only the stored string "0", which is also the default when unset, selects trend values;
		// any other integer selects raw values.
		boolean bShowEstimation = Integer.parseInt(settings.getString("ShowValueType", "0")) == 0;
		
		TextView txtLastDataPesoTitle = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPesoTitle);
		TextView txtLastDataPesoValue = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPesoValue);
		TextView txtLastDataPesoValueUnit = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPesoValueUnit);
		TextView txtLastDataPesoVar = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPesoVar);
		TextView txtLastDataPesoVarUnit = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPesoVarUnit);
		TextView txtLastDataPorcTitle = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPorcTitle);
		TextView txtLastDataPorcValue = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPorcValue);
		TextView txtLastDataPorcValueUnit = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPorcValueUnit);
		TextView txtLastDataPorcVar = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPorcVar);
		TextView txtLastDataPorcVarUnit = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataPorcVarUnit);
		TextView txtLastDataImcTitle = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataImcTitle);
		TextView txtLastDataImcValue = (TextView)m_cFragmentView.findViewById(R.id.txtLastDataImcValue);

		MedidaPeso cLastMedida = null;
		
		if (MedidasManager.getInstance().getMedidas().size() > 0)
		{
			cLastMedida = MedidasManager.getInstance().getMedidas().get(0);

			// With at least one measurement, the title gains that measurement's date in the
			// locale's short format, wrapped in brackets; with none, the title stays plain.
			m_sTitle += " [" + SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(cLastMedida.getDate()) + "]";
		}
		
		// Hide all
		txtLastDataPesoTitle.setVisibility(View.INVISIBLE);
		txtLastDataPesoValue.setVisibility(View.INVISIBLE);
		txtLastDataPesoValueUnit.setVisibility(View.INVISIBLE);
		txtLastDataPesoVar.setVisibility(View.INVISIBLE);
		txtLastDataPesoVarUnit.setVisibility(View.INVISIBLE);
		txtLastDataPesoVarUnit.setVisibility(View.INVISIBLE);
		txtLastDataPorcTitle.setVisibility(View.INVISIBLE);
		txtLastDataPorcValue.setVisibility(View.INVISIBLE);
		txtLastDataPorcValueUnit.setVisibility(View.INVISIBLE);
		txtLastDataPorcVar.setVisibility(View.INVISIBLE);
		txtLastDataPorcVarUnit.setVisibility(View.INVISIBLE);
		txtLastDataImcTitle.setVisibility(View.INVISIBLE);
		txtLastDataImcValue.setVisibility(View.INVISIBLE);
		
		String sUnitPeso = UnitUtils.IsUseMetrics() ? getResources().getString(R.string.strMetricUnitPeso) : getResources().getString(R.string.strImperialUnitPeso);
		
		// Si hay datos
		if (cLastMedida != null)
		{	
			// With no measurement, every view stays hidden from the step above.
			txtLastDataPesoTitle.setVisibility(View.VISIBLE);
			txtLastDataPesoValue.setVisibility(View.VISIBLE);
			txtLastDataPesoValueUnit.setVisibility(View.VISIBLE);
			txtLastDataPesoVar.setVisibility(View.VISIBLE);
			txtLastDataPesoVarUnit.setVisibility(View.VISIBLE);
			txtLastDataPesoVarUnit.setVisibility(View.VISIBLE);
			txtLastDataPorcTitle.setVisibility(View.VISIBLE);
			txtLastDataPorcValue.setVisibility(View.VISIBLE);
			txtLastDataPorcValueUnit.setVisibility(View.VISIBLE);
			txtLastDataPorcVar.setVisibility(View.VISIBLE);
			txtLastDataPorcVarUnit.setVisibility(View.VISIBLE);
			
			// Se usa la medida de peso estimada o la medida actual
			float fPesoToShow = bShowEstimation ? cLastMedida.getTendenciaPeso() : cLastMedida.getPeso();
			
			// Peso
			txtLastDataPesoValue.setText(m_cDecimalFormat.format(fPesoToShow));
			txtLastDataPesoValueUnit.setText(sUnitPeso);
			
			// Si la variación es negativa, hay pérdida (usamos la estimada o la real)
			float fVariacionToShow = bShowEstimation ? cLastMedida.getVariacionTendenciaPeso() : cLastMedida.getVariacionPeso();
			
			// Pinta en verde
			if (fVariacionToShow <= -0.05f)
			{
				// Changes of −0.05 or less count as a loss and print as-is, with the minus sign
				// coming from the formatter; for example, −0.3 shows as -0.3 in green.
				txtLastDataPesoVar.setText(m_cDecimalFormat.format(fVariacionToShow));
				txtLastDataPesoVarUnit.setText(sUnitPeso);
				
				txtLastDataPesoVar.setTextColor(Color.GREEN);
				txtLastDataPesoVarUnit.setTextColor(Color.GREEN);
			}
			// Si la variación es positiva, hay ganancia (usamos la estimada o la real)
			// Pinta en rojo
			else if (fVariacionToShow >= 0.05f)
			{
				// Gains of 0.05 or more get an explicit plus sign, since the formatter writes
				// none; for example, 0.4 becomes +0.4 in red.
				txtLastDataPesoVar.setText("+" + m_cDecimalFormat.format(fVariacionToShow));
				txtLastDataPesoVarUnit.setText(sUnitPeso);
				
				txtLastDataPesoVar.setTextColor(Color.RED);
				txtLastDataPesoVarUnit.setTextColor(Color.RED);
			}
			// En cualquier otro caso, no hay cambio
			else
			{
				// Anything strictly between −0.05 and 0.05 is shown as 0.0 in white, so a tiny
				// change such as −0.04 is not printed as a rounded -0.0.
				txtLastDataPesoVar.setText(m_cDecimalFormat.format(0.0));
				txtLastDataPesoVarUnit.setText(sUnitPeso);
				
				txtLastDataPesoVar.setTextColor(Color.WHITE);
				txtLastDataPesoVarUnit.setTextColor(Color.WHITE);
			}
			
			// Se usa la medida de porcentaje de grasa estimada o la medida actual
			float fPorcGrasaToShow = bShowEstimation ? cLastMedida.getTendenciaPorcGrasa() : cLastMedida.getPorcGrasa();
			
			// Porcentaje de grasa
			txtLastDataPorcValue.setText(m_cDecimalFormat.format(fPorcGrasaToShow));
			
			// Si la variación es negativa, hay pérdida (usamos la estimada o la real)
			float fVariacionPorcToShow = bShowEstimation ? cLastMedida.getVariacionTendenciaPorcGrasa() : cLastMedida.getVariacionPorcGrasa();
			
			// Pinta en verde
			if (fVariacionPorcToShow <= -0.05f)
			{
				// Same thresholds and colours as the weight change, but only the unit view's
				// colour is set here and its text is left unchanged.
				txtLastDataPorcVar.setText(m_cDecimalFormat.format(fVariacionPorcToShow));
				
				txtLastDataPorcVar.setTextColor(Color.GREEN);
				txtLastDataPorcVarUnit.setTextColor(Color.GREEN);
			}
			// Si la variación es positiva, hay ganancia (usamos la estimada o la real)
			// Pinta en rojo
			else if (fVariacionPorcToShow >= 0.05f)
			{
				txtLastDataPorcVar.setText("+" + m_cDecimalFormat.format(fVariacionPorcToShow));
				
				txtLastDataPorcVar.setTextColor(Color.RED);
				txtLastDataPorcVarUnit.setTextColor(Color.RED);
			}
			// En cualquier otro caso, no hay cambio
			else
			{
				txtLastDataPorcVar.setText(m_cDecimalFormat.format(0.0));
				
				txtLastDataPorcVar.setTextColor(Color.WHITE);
				txtLastDataPorcVarUnit.setTextColor(Color.WHITE);
			}
			
			// Por último el IMC
			String sEstatura = settings.getString("DatosEstatura", "");
			
			// The index is only attempted when a height is stored; otherwise its two views stay
			// hidden.
			if (sEstatura.equals("") == false)
			{
				try {					
					// Parsing comes before the views are shown, so a non-numeric height throws
					// here and leaves the index hidden.
					float fEstatura = Float.parseFloat(sEstatura);
					// The raw weight is used even when trend values are shown above.
					float fPeso = cLastMedida.getPeso();
					
					txtLastDataImcTitle.setVisibility(View.VISIBLE);
					txtLastDataImcValue.setVisibility(View.VISIBLE);
					
					// Convertimos los valores de estatura y peso si procede
					if (!UnitUtils.IsUseMetrics())
					{
						// In imperial mode, both values go through the UnitUtils converters so the
						// metric formula below applies.
						fPeso = UnitUtils.lbsTokg(fPeso);
						fEstatura = UnitUtils.ftTom(fEstatura);
					}
					
					// Weight divided by height squared; for example, 70 and 1.75 give 70 / 3.0625
					// = 22.857, shown as 22.9. A height of 0 does not throw, because float
					// division yields infinity.
					float fIMC = (fPeso / (fEstatura * fEstatura));
							
					txtLastDataImcValue.setText(m_cDecimalFormat.format(fIMC));
					
					// Si el IMC está en un rango normal, lo pintamos en verde, si no en rojo
					if (fIMC >= 18.5f && fIMC < 25.0f) {
						// From 18.5 up to but not including 25 is green; everything else,
						// including exactly 25.0, is red.
						txtLastDataImcValue.setTextColor(Color.GREEN);	
					}
					else
					{
						txtLastDataImcValue.setTextColor(Color.RED);
					}
					
				}
				catch (Exception ex)
				{
					//Nothing to do here
				}
				
			}
		}
	}
}
