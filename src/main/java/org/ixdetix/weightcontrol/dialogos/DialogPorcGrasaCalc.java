/*
 * Shows a dialog that estimates body-fat percentage from neck, waist, hip and height measurements
 * and a sex selector. onCreateView finds the views and fills them from the logged-in user's last
 * saved measurements and height. It then runs calcularValores, which runs again on every IME
 * action in a field and every spinner change, re-parsing all fields and refreshing both the result
 * label and m_fPorcGrasa. Cancelling the dialog re-parses neck, waist and hip, stores them as last
 * values through DBAdapter, and only then notifies the listener set with setCloseEvent. The view
 * fields are shared between these callbacks, so calcularValores and onCancel need onCreateView to
 * have run first.
 */
package org.ixdetix.weightcontrol.dialogos;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.ixdetix.weightcontrol.DBAdapter;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UnitUtils;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.data.LastValues;

public class DialogPorcGrasaCalc extends DialogFragment {
	/**
	 * Single callback, fired from onCancel after the measurements are saved; it is held in a plain
	 * field, so a recreated fragment has none until setCloseEvent is called again.
	 */
	private onDialogCloseEvent m_cListener   = null;
	
	/**
	 * Row holding the hip field; it is hidden for spinner position 0 because the men's formula has
	 * no hip term.
	 */
	private LinearLayout       lytCadera     = null;
	
	// CONTROLES DEL DIALOGO
	private TextView  m_cTxtCuello     = null;
	private TextView  m_cTxtCadera     = null;
	private TextView  m_cTxtCintura    = null;
	private TextView  m_cTxtPorcGrasa  = null;
	/**
	 * Height field, read by calcularValores as centimetres, or inches in imperial.
	 */
	private TextView  m_cTxtAltura     = null;
	
	/**
	 * Position 0 selects the men's formula and any other position the women's.
	 */
	private Spinner   m_cSpnSexo       = null;
	
	// FORMATTERS
	private DecimalFormat	m_cDecimalFormat = new DecimalFormat();
	/**
	 * Parsing format whose decimal separator is forced to '.', paired with the ',' to '.'
	 * replacement done before every parse; m_cDecimalFormat keeps the default locale and is used
	 * only for display.
	 */
	private DecimalFormat	m_cDecimalFormatParse = new DecimalFormat();
	
	// DATOS QUE SE DEVUELVEN
	private float  m_fPorcGrasa = 0;
	
	/**
	 * Implemented by the caller to learn that the dialog was cancelled and its measurements
	 * stored.
	 */
	public interface onDialogCloseEvent {
		void onDialogClose();
	}
	
	public void setCloseEvent(onDialogCloseEvent cListener) {
		m_cListener = cListener;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog cDialog = super.onCreateDialog(savedInstanceState);
		
		// Cancelable, so the back key cancels the dialog and reaches onCancel, the only place the
		// measurements are saved.
		cDialog.setCancelable(true);
		
		cDialog.setTitle(R.string.strDialogPorcGrasaTitle);
		
		return cDialog;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// INFLAR LA VISTA A TRAVES DEL INFLATER DEL LAYOUT
    	View view = inflater.inflate(R.layout.porc_grasa_dlg_layout, container, false);
    	
    	// RECOGER IDS DE OBJETOS
    	m_cTxtCintura     = (TextView)view.findViewById(R.id.txtCinturaId);
    	// Limits typing to digits, '-', ',' and '.'; see DecimalKeyListener.
    	m_cTxtCintura.setKeyListener(new DecimalKeyListener());
    	
    	m_cTxtCintura.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event means the callback came from an IME action such as Done or Next
				// rather than a key press, so the result is recomputed once per action; returning
				// false keeps the default action handling.
				if (event == null) {
					calcularValores();
				}
	        	return false;
			}
        });
    	
    	m_cTxtCadera      = (TextView)view.findViewById(R.id.txtCaderaId);
    	m_cTxtCadera.setKeyListener(new DecimalKeyListener());
    	
    	m_cTxtCadera.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null) {
					calcularValores();
				}
	        	return false;
			}
        });
    	
    	m_cTxtCuello      = (TextView)view.findViewById(R.id.txtCuelloId);
    	m_cTxtCuello.setKeyListener(new DecimalKeyListener());
    	
    	m_cTxtCuello.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null) {
					calcularValores();
				}
	        	return false;
			}
        });
    	
    	m_cTxtAltura      = (TextView)view.findViewById(R.id.txtAlturaId);
    	
    	// Height gets the same recalculation but no DecimalKeyListener.
    	m_cTxtAltura.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null) {
					calcularValores();
				}
	        	return false;
			}
        });
    	
    	m_cSpnSexo        = (Spinner)view.findViewById(R.id.spnSexoId);
    	
    	m_cSpnSexo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				// Switching sex changes both the hip row's visibility and the formula, so the
				// result is recomputed.
				if(m_cSpnSexo.getSelectedItemPosition() == 0){
	        		// Ocultar cadera para hombres
	        		lytCadera.setVisibility(LinearLayout.INVISIBLE);
	        	}
	        	else{
	        		// Mostrar cadera para mujeres
	        		lytCadera.setVisibility(LinearLayout.VISIBLE);
	        	}
	            calcularValores();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
	            calcularValores();
			}
			
        });
    	
    	m_cTxtPorcGrasa   = (TextView)view.findViewById(R.id.txtPorcGrasaId);
    	
    	lytCadera         = (LinearLayout)view.findViewById(R.id.lytCaderaId);
    	
    	// UNIDADES DE LONGITUD SEGUN SISTEMA DE MEDIDA ELEGIDO
    	((TextView)view.findViewById(R.id.txtCuelloUnitId)).setText(UnitUtils.IsUseMetrics()?getString(R.string.strMetricUnitDistanciaCm):getString(R.string.strImperialUnitDistanciaIn));
    	((TextView)view.findViewById(R.id.txtCinturaUnitId)).setText(UnitUtils.IsUseMetrics()?getString(R.string.strMetricUnitDistanciaCm):getString(R.string.strImperialUnitDistanciaIn));
    	((TextView)view.findViewById(R.id.txtCaderaUnitId)).setText(UnitUtils.IsUseMetrics()?getString(R.string.strMetricUnitDistanciaCm):getString(R.string.strImperialUnitDistanciaIn));
    	
    	// Display format with exactly one decimal, so 82 shows as 82.0, using the locale's decimal
    	// separator.
    	m_cDecimalFormat.setMaximumFractionDigits(1);
    	m_cDecimalFormat.setMinimumFractionDigits(1);
    	
    	m_cDecimalFormatParse.setMaximumFractionDigits(1);
    	m_cDecimalFormatParse.setMinimumFractionDigits(1);
    	DecimalFormatSymbols df = m_cDecimalFormatParse.getDecimalFormatSymbols();
    	df.setDecimalSeparator('.');
    	m_cDecimalFormatParse.setDecimalFormatSymbols(df);

    	// SI TENEMOS USUARIO REGISTRADO RELLENAR CAMPOS AUTOMATICAMENTE
    	if(UserManager.getInstance().getLoggedUser() != null) {
	    	// Only non-null stored values are written, so a missing measurement leaves its field
	    	// empty.
	    	LastValues stLastValues = UserManager.getInstance().getLoggedUser().getLastValues();
	    	if(stLastValues != null) {
	    		if(stLastValues.m_fCuello != null)
	    			m_cTxtCuello.setText(m_cDecimalFormat.format(stLastValues.m_fCuello.floatValue()));

	    		if(stLastValues.m_fCintura != null)
	    			m_cTxtCintura.setText(m_cDecimalFormat.format(stLastValues.m_fCintura.floatValue()));

	    		if(stLastValues.m_fCadera != null)
	    			m_cTxtCadera.setText(m_cDecimalFormat.format(stLastValues.m_fCadera.floatValue()));
	    	}
	    	
	    	// The user's height is in metres, or feet in imperial, so 1.75 becomes 175 cm and 6 ft
	    	// becomes 72 in here; 0 means unknown and leaves the field empty.
	    	int iEstaturaCm = 0;
	    	// The int cast truncates, e.g. 1.755 m gives 175.
	    	if(UserManager.getInstance().getLoggedUser().m_fEstatura != null) {
	    		// DE METROS A CM, O DE PIES A PULGADAS
	    		iEstaturaCm = (int)(UserManager.getInstance().getLoggedUser().m_fEstatura * (UnitUtils.IsUseMetrics() ? 100 : 12));
	    	}

	    	// Value 1 shows the hip row and any other value removes it (GONE); the same value is
	    	// then used directly as the spinner position.
	    	int iSexo = UserManager.getInstance().getLoggedUser().m_iSexo;
	    	
	    	// AJUSTAR CONTROLES
	    	lytCadera.setVisibility(iSexo != 1?LinearLayout.GONE:LinearLayout.VISIBLE);
	    	m_cSpnSexo.setSelection(iSexo);
	    	
	    	if(iEstaturaCm != 0) {
	    		m_cTxtAltura.setText(Integer.toString(iEstaturaCm));
	    	}
    	}
    	
    	// INICIALIZAR VALORES DE PORCENTAJE DE GRASA CORPORAL
    	calcularValores();
    	
    	return view;
	}
    
    
    // METODO PARA RECUPERAR EL PORCENTAJE DE GRASA CORPORAL CALCULADO
    public float getPorcGrasa() {
    	// Last result of calcularValores: 0 when a needed field is empty, zero or unparsable, NaN
    	// when the logarithm's argument is negative, otherwise the percentage.
    	return m_fPorcGrasa;
    }
    
    
    /**
     * Re-parses every field on each call, so no result carries over from an earlier call;
     * m_fPorcGrasa is reset first so incomplete input leaves 0.
     */
    private void calcularValores() {
    	
    	m_fPorcGrasa = 0;
    	
    	// INTENTAR RECUPERAR CAMPOS DE ENTRADA Y CALCULAR EL PORCENTAJE DE GRASA CORPORAL
    	float fAlturaM      = 0;
    	float fCuelloCm     = 0;
    	float fCinturaCm    = 0;
    	float fCaderaCm     = 0;
    	
    	
    	String strAltura = m_cTxtAltura.getText().toString();
    	// An empty field keeps 0, which the formula checks below treat as missing.
    	if(strAltura.length() > 0) {
    		strAltura = strAltura.replace(',', '.');
    		
    		// PROTECCION TODO O NADA
    		try {
    			// Commas were turned into dots, so "82,5" and "82.5" both give 82.5; if this parse
    			// throws, Float.parseFloat is tried, and a second failure leaves 0.
    			fAlturaM = m_cDecimalFormatParse.parse(strAltura).floatValue();
    		}
    		catch(Exception ex) {
    			try {
    				fAlturaM = Float.parseFloat(strAltura);
    			}
    			catch(Exception ex1) {
    				fAlturaM = 0;
    			}
    		}
    		
    		// Height is entered in centimetres (or inches in imperial) and divided by 100; the
    		// formulas multiply it back by 100.
    		fAlturaM /= 100.0f;  // PASAR A METROS
    	}
    	
    	int iSexo = m_cSpnSexo.getSelectedItemPosition();
    	
    	String strCintura = m_cTxtCintura.getText().toString();
    	if(strCintura.length() > 0) {
    		strCintura = strCintura.replace(',', '.');
    		
    		// PROTECCION TODO O NADA
    		try {
    			fCinturaCm = m_cDecimalFormatParse.parse(strCintura).floatValue();
    		}
    		catch(Exception ex) {
    			try {
    				fCinturaCm = Float.parseFloat(strCintura);
    			}
    			catch(Exception ex1) {
    				fCinturaCm = 0;
    			}
    		}
    	}
    	
    	String strCadera = m_cTxtCadera.getText().toString();
    	if(strCadera.length() > 0) {
    		strCadera = strCadera.replace(',', '.');
    		
    		// PROTECCION TODO O NADA
    		try {
    			fCaderaCm = m_cDecimalFormatParse.parse(strCadera).floatValue();
    		}
    		catch(Exception ex) {
    			try {
    				fCaderaCm = Float.parseFloat(strCadera);
    			}
    			catch(Exception ex1) {
    				fCaderaCm = 0;
    			}
    		}
    	}
    	
    	String strCuello = m_cTxtCuello.getText().toString();
    	if(strCuello.length() > 0) {
    		strCuello = strCuello.replace(',', '.');
    		
    		// PROTECCION TODO O NADA
    		try {
    			fCuelloCm = m_cDecimalFormatParse.parse(strCuello).floatValue();
    		}
    		catch(Exception ex) {
    			try {
    				fCuelloCm = Float.parseFloat(strCuello);
    			}
    			catch(Exception ex1) {
    				fCuelloCm = 0;
    			}
    		}
    	}
    	
    	
    	// Example, metric man: height 175, waist 90, neck 40 gives fLog1 50, log10(50)*86.01 about
    	// 146.13 and log10(175)*70.041 about 157.10, so 146.13 - 157.10 + 30.3 is about 19.3 %.
    	if(iSexo == 0) {  // HOMBRE
    		
    		float fLog1 = fCinturaCm - fCuelloCm;
    		
    		// fLog1 != 0 keeps 0 away from log10, which would give -Infinity; a neck larger than
    		// the waist makes fLog1 negative, log10 returns NaN and the label shows ---.
    		if(fAlturaM != 0 && fCuelloCm != 0 && fCinturaCm != 0 && fLog1 != 0) {
    			// Height is multiplied back to the entered units; only the constant term differs
    			// between metric and imperial.
    			if(UnitUtils.IsUseMetrics())
    				m_fPorcGrasa = (float)Math.log10(fLog1) * 86.01f - (float)Math.log10(fAlturaM * 100) * 70.041f + 30.3f;
    			else
    				m_fPorcGrasa = (float)Math.log10(fLog1) * 86.01f - (float)Math.log10(fAlturaM * 100) * 70.041f + 36.76f;
    		}
    	}
    	else {  // MUJER
    		
    		// Women's formula uses waist plus hip minus neck, so the hip must be non-zero as well.
    		float fLog1 = fCinturaCm + fCaderaCm - fCuelloCm;
    		
    		if(fAlturaM != 0 && fCuelloCm != 0 && fCinturaCm != 0 && fCaderaCm != 0) {
    			if(UnitUtils.IsUseMetrics())
    				m_fPorcGrasa = (float)Math.log10(fLog1) * 163.205f - (float)Math.log10(fAlturaM * 100) * 97.684f - 104.912f;
    			else
    				m_fPorcGrasa = (float)Math.log10(fLog1) * 163.205f - (float)Math.log10(fAlturaM * 100) * 97.684f - 78.387f;
    		}
    	}
    	
    	// A result of exactly 0 also shows ---, since it cannot be told apart from missing input.
    	if(m_fPorcGrasa == 0 || Float.isNaN(m_fPorcGrasa)) {
    		m_cTxtPorcGrasa.setText("---");
    	}
    	else {
    		m_cTxtPorcGrasa.setText(this.m_cDecimalFormat.format(m_fPorcGrasa) + " %");
    	}
    }
    
    /**
     * Parses neck, waist and hip again, independently of calcularValores; an empty field makes
     * both parse attempts throw and becomes 0. Height and sex are not stored.
     */
    @Override
	public void onCancel(DialogInterface dialog) {
		// GUARDAR DATOS
		// RECUPERAR VALORES DE LA INTERFAZ DE USUARIO
    	
    	String strCintura = m_cTxtCintura.getText().toString();
    	float fCinturaCm = 0;
    	
    	String strCadera = m_cTxtCadera.getText().toString();
    	float fCaderaCm = 0;
    	
    	String strCuello = m_cTxtCuello.getText().toString();
    	float fCuelloCm = 0;
    	
    	// CINTURA
		try {
			// PROTECCION FRENTE A DIFERENTE USO DE SIMBOLOS DEL SEPARADOR DECIMAL
			strCintura = strCintura.replace(',', '.');
			
			fCinturaCm = m_cDecimalFormatParse.parse(strCintura).floatValue();
		}
		catch(Exception ex) {
			// SI CASA EL AUTO DETERMINAR FORMATO SIN TENER EN CUENTA EL IDIOMA
			try {
				fCinturaCm = Float.parseFloat(m_cTxtCintura.getText().toString());
			}
			catch(Exception ex1) {
				fCinturaCm = 0;
			}
		}
    	
		// CADERA
		try {
			// PROTECCION FRENTE A DIFERENTE USO DE SIMBOLOS DEL SEPARADOR DECIMAL
			strCadera = strCadera.replace(',', '.');
			
			fCaderaCm = m_cDecimalFormatParse.parse(strCadera).floatValue();
		}
		catch(Exception ex) {
			// SI CASA EL AUTO DETERMINAR FORMATO SIN TENER EN CUENTA EL IDIOMA
			try {
				fCaderaCm = Float.parseFloat(m_cTxtCadera.getText().toString());
			}
			catch(Exception ex1) {
				fCaderaCm = 0;
			}
		}
		
		
		
		// CUELLO
		try {
			// PROTECCION FRENTE A DIFERENTE USO DE SIMBOLOS DEL SEPARADOR DECIMAL
			strCuello = strCuello.replace(',', '.');
			
			fCuelloCm = m_cDecimalFormatParse.parse(strCuello).floatValue();
		}
		catch(Exception ex) {
			// SI CASA EL AUTO DETERMINAR FORMATO SIN TENER EN CUENTA EL IDIOMA
			try {
				fCuelloCm = Float.parseFloat(m_cTxtCuello.getText().toString());
			}
			catch(Exception ex1) {
				fCuelloCm = 0;
			}
		}
		
    	// Without a logged-in user, as onCreateView allows, new last values are saved.
    	LastValues stLastValues = UserManager.getInstance().getLoggedUser() != null ? UserManager.getInstance().getLoggedUser().getLastValues() : null;
		if(stLastValues == null) {
			stLastValues = new LastValues();
		}

		// Neck and waist are stored even when 0, while a 0 hip is stored as null, matching the
		// null checks used when prefilling.
		stLastValues.m_fCuello = fCuelloCm;
		stLastValues.m_fCintura = fCinturaCm;
		stLastValues.m_fCadera = fCaderaCm!=0?fCaderaCm:null;
		
		// USAR ADAPTADOR PARA GUARDAR LOS DATOS
		DBAdapter cDBAdapter = new DBAdapter(getActivity());
		cDBAdapter.open();
		cDBAdapter.insertLastValues(stLastValues);
		cDBAdapter.close();

		if(m_cListener != null) {
			m_cListener.onDialogClose();
		}
		
		super.onCancel(dialog);
	}
	

    
    /**
     * Key listener for the measurement fields: getAcceptedChars filters typed characters to the
     * set below, and getInputType asks for a phone-class keypad instead of the full text keyboard.
     */
    public class DecimalKeyListener extends DigitsKeyListener {
        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_PHONE;
        }

        private final char[] acceptedCharacters =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', ',', '.'};

        @Override
        protected char[] getAcceptedChars()
        {
            return acceptedCharacters;
        }
    }
    
    
}
