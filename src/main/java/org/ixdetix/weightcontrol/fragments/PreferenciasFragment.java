/*
 * Drives the general settings screen, whose values are stored in the shared "Preferences" file.
 * The contact and user-list entries launch other activities, the notification entries show their
 * current values as summaries, and the time entry opens a TimePickerDialog. While the fragment is
 * resumed it listens to the file: the metric flag updates UnitUtils, and notification settings
 * reschedule or cancel one wake-up alarm aimed at WeigthControlAlarmReceiver. SetAlarm re-reads
 * every notification value each time. SetAlarm and CancelAlarm build the same PendingIntent, so
 * each call replaces or removes the earlier alarm.
 */
package org.ixdetix.weightcontrol.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UnitUtils;
import org.ixdetix.weightcontrol.WeigthControlAlarmReceiver;
import org.ixdetix.weightcontrol.activities.ListaUsuariosActivity;

public class PreferenciasFragment extends PreferenceFragment
							  		implements SharedPreferences.OnSharedPreferenceChangeListener{


	/**
	 * Takes no arguments; everything the screen shows is read from the shared file.
	 */
	public static PreferenciasFragment newInstance(){
		
		return new PreferenciasFragment();
				
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      
        super.onCreate(savedInstanceState);
    
        // Must come before addPreferencesFromResource so the inflated preferences persist to the
        // same "Preferences" file the rest of this class reads.
        getPreferenceManager().setSharedPreferencesName("Preferences");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.opciones);
        
        setHasOptionsMenu(true);


        Preference myPref = findPreference("DeveloperContact");
        // Opens a plain-text ACTION_SEND with a fixed recipient and subject. Returning false also
        // leaves the click to the preference's default handling.
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    if (preference.getKey().equals("DeveloperContact")) {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@mail.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Support!");
                        intent.setType("text/plain");
                        startActivity(intent);
                    }

                    return false;
                }
            }
        );

        myPref = findPreference("ListUsers");
        // Opens ListaUsuariosActivity; the false return likewise does not consume the click.
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(getActivity(), ListaUsuariosActivity.class);
                    startActivity(intent);

                    return false;
                }
            }
        );

    }

    
	@Override
	public void onResume(){
		
		super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                "Preferences",
                Context.MODE_PRIVATE);

        // Unparsable values keep the defaults, 0 for the interval and 5 for the weekday; both are
        // used as indexes into the string arrays below.
        int iNotifyInterval = 0;
        try{

            String sNotifyInterval = sharedPrefs.getString("NotificacionInterval", "0");
            iNotifyInterval = Integer.parseInt(sNotifyInterval);
        }
        catch (Exception ex){

        }

        int iNotifyWeeklyday = 5;
        try{

            String sNotifyWeeklyday = sharedPrefs.getString("NotificacionWeeklyDay", "5");
            iNotifyWeeklyday = Integer.parseInt(sNotifyWeeklyday);
        }
        catch (Exception ex){

        }

        // The time is stored as "hour:minute" text without zero padding, e.g. 8:05 is saved as
        // "8:5" by the picker callback below and shown that way in the summary.
        String sNotifyTimeVal = sharedPrefs.getString("NotificacionTime", "8:30");

        Preference activarPref = findPreference("ActivarNotificacion");
        Preference connectionPref = findPreference("NotificacionInterval");
        if (connectionPref != null){

            connectionPref.setSummary(getString(R.string.strPreferenceNotifyIntervalSummary,
                    getResources().getStringArray(R.array.intervalos_notificacion)[iNotifyInterval]));

            // The weekday is enabled only for interval 1, and only while the enable-notification
            // preference is itself enabled. This checks isEnabled, not the preference's checked
            // value.
            findPreference("NotificacionWeeklyDay").setEnabled(iNotifyInterval == 1 && activarPref.isEnabled());
        }

        connectionPref = findPreference("NotificacionWeeklyDay");
        if (connectionPref != null){

            connectionPref.setSummary(getString(R.string.strPreferenceNotifyWeeklyDaySummary,
                getResources().getStringArray(R.array.weekly_day_notificacion)[iNotifyWeeklyday]));
        }

        connectionPref = findPreference("NotificacionTime");
        if (connectionPref != null){

            connectionPref.setSummary(getString(R.string.strPreferenceNotifyTimeSummary, sNotifyTimeVal));
            // The click listener is attached again on every resume, replacing the previous one.
            connectionPref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                                "Preferences",
                                Context.MODE_PRIVATE);
                        String sNotifyTimeVal = sharedPrefs.getString("NotificacionTime", "8:30");

                        // Missing parts fall back to 0: "8" gives 8:00, because reading split[1]
                        // throws and the exception is caught.
                        String[] split = sNotifyTimeVal.split(":");
                        int hour = 0;
                        try{

                            hour = Integer.parseInt(split[0]);
                        }
                        catch (Exception ex){

                        }

                        int minute = 0;
                        try{

                            minute = Integer.parseInt(split[1]);
                        }
                        catch (Exception ex){

                        }

                        TimePickerDialog tmDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                SharedPreferences.Editor prefsPrivateEditor = getActivity().getSharedPreferences(
                                        "Preferences",
                                        Context.MODE_PRIVATE).edit();

                                // Committing triggers onSharedPreferenceChanged for
                                // NotificacionTime while the fragment is resumed; that updates the
                                // summary and reschedules the alarm.
                                String strVal = hourOfDay + ":" + minute;
                                prefsPrivateEditor.putString("NotificacionTime", strVal);
                                prefsPrivateEditor.commit();
                            }

                        }, hour, minute, DateFormat.is24HourFormat(getActivity()));

                        tmDialog.show();
                        return false;
                    }
                }
            );
        }
	}
    
    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so setting changes made while the fragment is
        // paused produce no summary updates or alarm changes.
        super.onPause();
        
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);  
    }
		
	/**
	 * Handles only keys that have side effects and ignores the rest. Changes to interval, weekday
	 * and time all call SetAlarm, which cancels the alarm instead when notifications are off.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences p_cSharedPreferences, String p_sKey) {
				
		
		if (p_sKey.equals("UsarMetrics")){
						
			SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			// An absent flag defaults to metric. The static UnitUtils value is what
			// EditUserFragment reads to choose unit labels.
			boolean bUseMetrics = sharedPrefs.getBoolean(p_sKey, true);
			UnitUtils.setUseMetrics(bUseMetrics);

		}// Habilitar notificaciones.
        else if (p_sKey.equals("ActivarNotificacion")) {

            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

            boolean bActivar = sharedPrefs.getBoolean(p_sKey, false);
            if (bActivar)
                SetAlarm();
            else
                CancelAlarm();
        }
        else if (p_sKey.equals("NotificacionInterval")) {

            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

            int iNotifyInterval = 0;
            try{

                String sNotifyInterval = sharedPrefs.getString("NotificacionInterval", "0");
                iNotifyInterval = Integer.parseInt(sNotifyInterval);
            }
            catch (Exception ex){

            }

            Preference connectionPref = findPreference(p_sKey);
            connectionPref.setSummary(getString(R.string.strPreferenceNotifyIntervalSummary,
                    getResources().getStringArray(R.array.intervalos_notificacion)[iNotifyInterval]));

            Preference activarPref = findPreference("ActivarNotificacion");
            // Same enable rule as onResume, re-applied whenever the interval changes.
            findPreference("NotificacionWeeklyDay").setEnabled(iNotifyInterval == 1 && activarPref.isEnabled());

            SetAlarm();

        }
        else if (p_sKey.equals("NotificacionWeeklyDay")) {

            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

            int iNotifyWeeklyday = 5;
            try{

                String sNotifyWeeklyday = sharedPrefs.getString("NotificacionWeeklyDay", "5");
                iNotifyWeeklyday = Integer.parseInt(sNotifyWeeklyday);
            }
            catch (Exception ex){

            }

            Preference connectionPref = findPreference(p_sKey);
            connectionPref.setSummary(getString(R.string.strPreferenceNotifyWeeklyDaySummary,
                    getResources().getStringArray(R.array.weekly_day_notificacion)[iNotifyWeeklyday]));

            SetAlarm();
        }
        else if (p_sKey.equals("NotificacionTime")) {

            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            String sNotifyTimeVal = sharedPrefs.getString("NotificacionTime", "8:30");

            Preference connectionPref = findPreference(p_sKey);
            connectionPref.setSummary(getString(R.string.strPreferenceNotifyTimeSummary, sNotifyTimeVal));

            SetAlarm();
        }
	}

    /**
     * Computes the next trigger time from the stored time, interval and weekday, and schedules one
     * RTC_WAKEUP broadcast. Interval 0 means the next occurrence of that time, today or tomorrow.
     * Any other interval means the next occurrence on the chosen weekday. With notifications
     * disabled it cancels instead.
     */
    private void SetAlarm() {

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String sNotifyTimeVal = sharedPrefs.getString("NotificacionTime", "8:30");

        String[] split = sNotifyTimeVal.split(":");
        int hour = 0;
        try{

            hour = Integer.parseInt(split[0]);
        }
        catch (Exception ex){

        }

        int minute = 0;
        try{

            minute = Integer.parseInt(split[1]);
        }
        catch (Exception ex){

        }

        boolean bActivar = sharedPrefs.getBoolean("ActivarNotificacion", false);

        int iNotifyInterval = 0;
        try{

            String sNotifyInterval = sharedPrefs.getString("NotificacionInterval", "0");
            iNotifyInterval = Integer.parseInt(sNotifyInterval);
        }
        catch (Exception ex){

        }

        int iNotifyWeeklyday = 5;
        try{

            String sNotifyWeeklyday = sharedPrefs.getString("NotificacionWeeklyDay", "5");
            iNotifyWeeklyday = Integer.parseInt(sNotifyWeeklyday);
        }
        catch (Exception ex){

        }

        // Si se tiene que activar una notificación programada.
        if (bActivar 	){

            Calendar calendar = Calendar.getInstance();
            Calendar calendarNow = Calendar.getInstance();

            if (iNotifyInterval == 0) {

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Example: at 9:00 with a stored time of 8:30, today's 8:30 has passed, so the
                // alarm is set for 8:30 tomorrow.
                if (calendar.before(calendarNow)) {

                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            else{

                // Calendar numbers Sunday as 1 and Monday as 2, so index 0 maps to 2, index 5
                // to 7 and index 6 to 1. Setting DAY_OF_WEEK moves within the current week, and a result
                // already in the past is pushed 7 days ahead below.
                calendar.set(Calendar.DAY_OF_WEEK, (iNotifyWeeklyday + 1) % 7 + 1);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                if (calendar.before(calendarNow)) {

                    calendar.add(Calendar.DATE, 7);
                }
            }

            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getActivity(), WeigthControlAlarmReceiver.class);
            // Request code 1 with the same receiver yields a matching PendingIntent each time, so
            // a new set replaces any alarm already scheduled with it.
            PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
        else{

            CancelAlarm();
        }
    }

    /**
     * Rebuilds a PendingIntent matching SetAlarm's (same receiver class, request code 1) so
     * AlarmManager can find and remove the scheduled alarm.
     */
    private void CancelAlarm(){

        Intent intent = new Intent(getActivity(), WeigthControlAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

}
