/*
 * Runs when the alarm fires. It posts a notification that opens MedidaActivity, adding a red
 * blinking LED when enabled, and then schedules its own next broadcast from the "Preferences"
 * settings. Each run plans only the next alarm, so the reminders continue only while every run
 * reschedules. When "ActivarNotificacion" is off, SetAlarm sets nothing and no further broadcast
 * is scheduled from here.
 */
package org.ixdetix.weightcontrol;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.ixdetix.weightcontrol.activities.MedidaActivity;

public class WeigthControlAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Usara estas preferencias
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		
		// The LED is off unless the preference was saved as true.
		boolean bActivarLed 	 = sharedPreferences.getBoolean("ActivarLedNotificacion", false);
		
		Intent notificationIntent = new Intent( context, MedidaActivity.class );
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		String  notifyText = context.getResources().getString(R.string.strNotifyText);
    	
		// The same text serves as the ticker and, through EXTRA_TEXT, as the body.
		Notification notification = new Notification(R.drawable.ic_stat_peso, notifyText, System.currentTimeMillis());
		notification.contentIntent = contentIntent;
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, notifyText);
    	
    	if( bActivarLed ) {
			// Opaque red, blinking 100 ms on and 100 ms off.
			notification.ledARGB = 0xffff0000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledOnMS = 100;
			notification.ledOffMS = 100;
    	}
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
    	
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(1, notification);
		
		// Programamos la siguiente alarma
		SetAlarm(context);
	}
	
	private void SetAlarm(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		
		// The value must be "hour:minute", e.g. the default "8:30" gives hora 8 and minutos 30.
		String timeNotificacion = sharedPreferences.getString("NotificacionTime", "8:30");
		String [] timeSplit		= timeNotificacion.split(":");
		
		int hora		= Integer.parseInt(timeSplit[0]);
		int minutos		= Integer.parseInt(timeSplit[1]);
		
		boolean bActivarNotificacion 	= sharedPreferences.getBoolean("ActivarNotificacion", false);
		// An interval of 0 means daily and any other value means weekly. Both preferences are
		// stored as strings and parsed here.
		int iNotificationInterval 	= Integer.parseInt(sharedPreferences.getString("NotificacionInterval", "0"));
		int notiWeeklyDay = Integer.parseInt(sharedPreferences.getString("NotificacionWeeklyDay", "5"));
		
		// Configuramos la Alarma para que se active al dia siguiente a la hora especificada
		// si es que esta activa la notificacion
		if( bActivarNotificacion ) {
			Calendar	calNow 		= Calendar.getInstance();
    		Calendar	calNextDay 	= Calendar.getInstance();
    		// Daily: today at the set time, or tomorrow if that time has passed. E.g. at 9:00 with
    		// "8:30", the next alarm is tomorrow at 8:30.
    		if( iNotificationInterval == 0 ) {
    			calNextDay.set(Calendar.HOUR_OF_DAY, hora);
    			calNextDay.set(Calendar.MINUTE, minutos);
    			calNextDay.set(Calendar.SECOND, 0);
    			calNextDay.set(Calendar.MILLISECOND, 0);
    		
    			if( calNextDay.before(calNow) )
    				calNextDay.add(Calendar.DATE, 1);
    		} else {
    			// The stored day is shifted by two and wrapped into 1 to 7, e.g. 1 becomes 3 and
    			// 5 (Saturday) becomes 7.
    			calNextDay.set(Calendar.DAY_OF_WEEK, (notiWeeklyDay + 1) % 7 + 1);
    			// The weekday is set within the current week. If that moment is already past, it
    			// moves forward one week.
    			calNextDay.set(Calendar.HOUR_OF_DAY, hora);
    			calNextDay.set(Calendar.MINUTE, minutos);
    			calNextDay.set(Calendar.SECOND, 0);
    			calNextDay.set(Calendar.MILLISECOND, 0);
        		
    			if( calNextDay.before(calNow) )
    				calNextDay.add(Calendar.DATE, 7);	// +1 Semana
    		}
        	
        	AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	Intent intent = new Intent(context, WeigthControlAlarmReceiver.class);
        	// Request code 1 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every run,
        	// so the set() below replaces any alarm already pending for it.
        	PendingIntent notiIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        	
        	// RTC_WAKEUP fires at the wall-clock time, even if the device is asleep.
        	alarmMgr.set( AlarmManager.RTC_WAKEUP, calNextDay.getTimeInMillis(), notiIntent);
		}
	}

}
