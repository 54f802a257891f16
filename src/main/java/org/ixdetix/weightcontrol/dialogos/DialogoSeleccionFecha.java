package org.ixdetix.weightcontrol.dialogos;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog initialised from a given Calendar and reporting the chosen day to a listener.
 */
public class DialogoSeleccionFecha extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private OnChangeDateListener m_cListener = null;
	private Calendar           m_cCalendar = null;
	
	
	// DECLARACION del interfaz de llamada (externa) al fragmento del DatePickerDialog
	public interface OnChangeDateListener {
		public void onChangeDate(Date cDate);
	}

	/**
	 * Must be called before the dialog is shown; after recreation these fields are null again, and
	 * onCreateDialog then starts on today.
	 */
	public void init(Calendar cCalendar, OnChangeDateListener cListener) {
		m_cCalendar = cCalendar;
		m_cListener = cListener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the date of the given calendar as the default date in the picker
        if (m_cCalendar == null)
            m_cCalendar = Calendar.getInstance();
        final int iYear = m_cCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, matching what DatePickerDialog expects.
        final int iMonth = m_cCalendar.get(Calendar.MONTH);
        final int iDay = m_cCalendar.get(Calendar.DAY_OF_MONTH);
        
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, iYear, iMonth, iDay);
    }
	
    public void onDateSet(DatePicker view, int iYear, int iMonth, int iDay) {
		if(m_cListener != null) {
			// Date's constructor takes year minus 1900 and a 0-based month; the result is midnight
			// local time.
			@SuppressWarnings("deprecation")
			Date cDate = new Date(iYear - 1900, iMonth, iDay);
			
			m_cListener.onChangeDate(cDate);
		}
    }
}
