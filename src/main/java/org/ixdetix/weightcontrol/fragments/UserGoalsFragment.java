/*
 * Shows the user's weight and body-fat goals, read from the private "Preferences" store, each with
 * an estimated date for reaching it. onCreateView inflates the layout and keeps it in
 * m_cFragmentView. onResume then calls UpdateValues, which combines the goal strings, the first
 * measurement held by MedidasManager, and the manager's A and B parameters and adjust date to fill
 * the text views. UpdateValues looks views up through m_cFragmentView, so it must not run before
 * onCreateView. Both goals go through the same steps: hide, parse, show, then estimate.
 */
package org.ixdetix.weightcontrol.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UnitUtils;
import org.ixdetix.weightcontrol.data.MedidaPeso;

public class UserGoalsFragment extends TitledFragment {

	private View m_cFragmentView = null;
	/**
	 * Shared formatter that always prints exactly one decimal digit, so a goal of 75 appears as
	 * 75.0 with the locale's decimal separator.
	 */
	private DecimalFormat m_cNumberFormat = null;
	
	public UserGoalsFragment ()
	{
		super();
		m_cFragmentView = null;
		
		m_cNumberFormat = new DecimalFormat();
		m_cNumberFormat.setMaximumFractionDigits(1);
		m_cNumberFormat.setMinimumFractionDigits(1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) 
	{
		
		// Sets the inherited title before the view is returned; UpdateValues sets it again on each
		// refresh.
		m_sTitle = getString(R.string.strObjetivos);
		
		// The inflated view is kept because UpdateValues finds every text view through it; with a
		// null parent, no layout parameters from container are applied.
		m_cFragmentView = inflater.inflate(R.layout.user_goals_fragment, null);

		return m_cFragmentView;
	}

	@Override
	public void onResume() {

		// Runs before the base class resume, so goals and measurements are re-read each time the
		// fragment resumes.
		UpdateValues();
		
		super.onResume();
	}
	
	public void UpdateValues()
	{
		m_sTitle = getString(R.string.strObjetivos);
		
		SharedPreferences settings =  getActivity().getSharedPreferences("Preferences", Activity.MODE_PRIVATE);

		TextView txtGoalPesoTitle = (TextView)m_cFragmentView.findViewById(R.id.txtGoalPesoTitle);
		TextView txtGoalPesoValue = (TextView)m_cFragmentView.findViewById(R.id.txtGoalPesoValue);
		TextView txtGoalPesoValueUnit = (TextView)m_cFragmentView.findViewById(R.id.txtGoalPesoValueUnit);
		TextView txtGoalPesoDate = (TextView)m_cFragmentView.findViewById(R.id.txtGoalPesoDate);
		TextView txtGoalPorcTitle = (TextView)m_cFragmentView.findViewById(R.id.txtGoalPorcTitle);
		TextView txtGoalPorcValue = (TextView)m_cFragmentView.findViewById(R.id.txtGoalPorcValue);
		TextView txtGoalPorcValueUnit = (TextView)m_cFragmentView.findViewById(R.id.txtGoalPorcValueUnit);
		TextView txtGoalPorcDate = (TextView)m_cFragmentView.findViewById(R.id.txtGoalPorcDate);
		
		String sTargetPeso = settings.getString("TargetPeso", "");
		String sTargetPorcGrasa = settings.getString("TargetPorcGrasa", "");
		MedidaPeso cLastMedida = null;
		
		// Only index 0 is used, treated as the latest measurement whose date bounds the estimates;
		// with an empty list it stays null and no date can be estimated.
		if (MedidasManager.getInstance().getMedidas().size() > 0)
		{
			cLastMedida = MedidasManager.getInstance().getMedidas().get(0);
		}
		
		// Hide all
		txtGoalPesoTitle.setVisibility(View.INVISIBLE);
		txtGoalPesoValue.setVisibility(View.INVISIBLE);
		txtGoalPesoValueUnit.setVisibility(View.INVISIBLE);
		txtGoalPesoDate.setVisibility(View.INVISIBLE);
		
		txtGoalPorcTitle.setVisibility(View.INVISIBLE);
		txtGoalPorcValue.setVisibility(View.INVISIBLE);
		txtGoalPorcValueUnit.setVisibility(View.INVISIBLE);
		txtGoalPorcDate.setVisibility(View.INVISIBLE);
		
		String sUnitPeso = UnitUtils.IsUseMetrics() ? getResources().getString(R.string.strMetricUnitPeso) : getResources().getString(R.string.strImperialUnitPeso);
		
		// Si hay algun target
		if (sTargetPeso.equals("") == false || sTargetPorcGrasa.equals("") == false)
		{
			// Si tiene valor el objetivo de peso
			float fTargetPeso = 0.0f;
			
			// An empty or non-numeric string makes parseFloat throw, and the catch leaves the goal
			// at 0. A goal of 0 counts as "no goal", so a stored target of exactly 0 is hidden
			// too.
			try {
				fTargetPeso = Float.parseFloat(sTargetPeso);
			}
			catch (Exception ex)
			{
				// Nothing to do here
			}
			
			// INVISIBLE keeps the hidden views' space in the layout, unlike GONE.
			txtGoalPesoTitle.setVisibility(fTargetPeso != 0.0f ? View.VISIBLE : View.INVISIBLE);
			txtGoalPesoValue.setVisibility(fTargetPeso != 0.0f ? View.VISIBLE : View.INVISIBLE);
			txtGoalPesoValueUnit.setVisibility(fTargetPeso != 0.0f ? View.VISIBLE : View.INVISIBLE);
			txtGoalPesoDate.setVisibility(fTargetPeso != 0.0f ? View.VISIBLE : View.INVISIBLE);
			
			Date cDate = MedidasManager.getInstance().getAdjustDate();
			if (fTargetPeso != 0.0f)
			{
				
				txtGoalPesoValue.setText(m_cNumberFormat.format(fTargetPeso));
				txtGoalPesoValueUnit.setText(sUnitPeso);
				
				// Calculamos la fecha
				
				String sFecha = getString(R.string.strFechaEstimadaInvalida);
				// Ya tenemos establecido el parametro A y B -> se puede calcular
				if (cLastMedida != null && cDate != null && !Float.isNaN(MedidasManager.getInstance().getParameterAPeso()) && !Float.isNaN(MedidasManager.getInstance().getParameterBPeso()))
				{
					// Ahora calcule la fecha
					long EstimateTime = (long)((fTargetPeso - MedidasManager.getInstance().getParameterBPeso()) / MedidasManager.getInstance().getParameterAPeso());
					
					// Establezca ahora la fecha
					Calendar calendar = Calendar.getInstance();
					
					// La fecha sera la del ajuste + la estimada
					calendar.setTimeInMillis(cDate.getTime() + EstimateTime);
					
					// Si la fecha es mas grande que la última medida, está OK
					if (calendar.getTimeInMillis() >= cLastMedida.getDate().getTime())
					{
						// Reached only when both A and B are not NaN and both dates exist. The
						// offset is (target − B) / A milliseconds after the adjust date; for
						// example, target 75, B 80 and A −0.000001 give 5,000,000 ms. A result
						// earlier than the latest measurement keeps the invalid-date text.
						sFecha = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(calendar.getTime());
					}
				}
				
				// Always written, even when no estimate was possible, so the view never keeps a
				// date from an earlier refresh.
				txtGoalPesoDate.setText(sFecha);
				
			}
			
			// Objetivo del porcentaje de grasa
			float fTargetPorcGrasa = 0.0f;
			
			try {
				// Same parsing rule as the weight goal: a parse failure or a value of 0 hides the
				// body-fat row.
				fTargetPorcGrasa = Float.parseFloat(sTargetPorcGrasa);
			}
			catch (Exception ex)
			{
				// Nothing to do here
			}
			
			txtGoalPorcTitle.setVisibility(fTargetPorcGrasa != 0.0f ? View.VISIBLE : View.INVISIBLE);
			txtGoalPorcValue.setVisibility(fTargetPorcGrasa != 0.0f ? View.VISIBLE : View.INVISIBLE);
			txtGoalPorcValueUnit.setVisibility(fTargetPorcGrasa != 0.0f ? View.VISIBLE : View.INVISIBLE);
			txtGoalPorcDate.setVisibility(fTargetPorcGrasa != 0.0f ? View.VISIBLE : View.INVISIBLE);
			
			if (fTargetPorcGrasa != 0.0f)
			{
				
				// Unlike the weight row, no unit text is set here.
				txtGoalPorcValue.setText(m_cNumberFormat.format(fTargetPorcGrasa));
				
				// Calculamos la fecha
				
				String sFecha = getString(R.string.strFechaEstimadaInvalida);
				// Ya tenemos establecido el parametro A y B -> se puede calcular
				if (cLastMedida != null && cDate != null && !Float.isNaN(MedidasManager.getInstance().getParameterAPorcGrasa()) && !Float.isNaN(MedidasManager.getInstance().getParameterBPorGrasa()))
				{
					// Ahora calcule la fecha
					long EstimateTime = (long)((fTargetPorcGrasa - MedidasManager.getInstance().getParameterBPorGrasa()) / MedidasManager.getInstance().getParameterAPorcGrasa());
					
					// Establezca ahora la fecha
					Calendar calendar = Calendar.getInstance();
					
					// La fecha sera la del ajuste + la estimada
					calendar.setTimeInMillis(cDate.getTime() + EstimateTime);
					
					// Si la fecha es mas grande que la última medida, está OK
					if (calendar.getTimeInMillis() >= cLastMedida.getDate().getTime())
					{
						// Same estimate as for weight, but using the body-fat A and B parameters
						// with the same adjust date and latest-measurement check.
						sFecha = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(calendar.getTime());
					}
				}
				
				txtGoalPorcDate.setText(sFecha);
			}
		}
	}
}
