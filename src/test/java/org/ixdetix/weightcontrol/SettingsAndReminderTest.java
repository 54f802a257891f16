/*
 * Covers the settings screen and the reminder alarm. Each preference change is written to shared
 * preferences, and the test then checks the summaries shown and the alarm scheduled in the shadow
 * AlarmManager. Sending a broadcast to WeigthControlAlarmReceiver posts the reminder notification
 * and schedules the next alarm from the stored time, interval and weekday. assertNextAlarm is the
 * shared check for both the settings and the receiver tests.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.Calendar;

import org.ixdetix.weightcontrol.activities.ListaUsuariosActivity;
import org.ixdetix.weightcontrol.activities.MedidaActivity;
import org.ixdetix.weightcontrol.activities.PreferenciasActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndReminderTest {
    private Context context;
    /**
     * Its shadow records the scheduled alarms that assertNextAlarm reads.
     */
    private AlarmManager alarms;

    @Before
    public void setUp() {
        context = Jobs.reset();
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /** The next alarm is the first time after now at hour:minute, on the given weekday if any. */
    static void assertNextAlarm(AlarmManager alarms, int hour, int minute, Integer weekday) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The default Calendar uses the local time zone, the same one the hour and minute are
        // compared in.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // A daily alarm must fall within one day of now, a weekly one within seven.
        int days = weekday == null ? 1 : 7;
        // The one-second slack lets an alarm set for the current instant pass.
        assertTrue(alarm.getTriggerAtMs() > now - 1000);
        assertTrue(alarm.getTriggerAtMs() <= now + days * 24L * 3600 * 1000);
        if (weekday != null) {
            assertEquals((int) weekday, at.get(Calendar.DAY_OF_WEEK));
        }
    }

    private static void click(PreferenceFragment form, String key) {
        Preference preference = form.findPreference(key);
        // The listener is called directly, as a click would call it, so the test sees exactly what
        // the preference's handler does.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Job 14: units, reminder on, weekly, a picked time and off again; contact and users entries. */
    @Test
    public void appSettings() {
        PreferenciasActivity activity = Robolectric.buildActivity(PreferenciasActivity.class).setup().get();
        PreferenceFragment form = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The default reminder time is shown as 8:30.
        assertEquals("At 8:30", form.findPreference("NotificacionTime").getSummary().toString());

        Jobs.prefs().edit().putBoolean("UsarMetrics", false).commit();
        // Writing the preference is enough for UnitUtils to report non-metric units; nothing is
        // called on the screen.
        assertFalse(UnitUtils.IsUseMetrics());

        Jobs.prefs().edit().putBoolean("ActivarNotificacion", true).commit();
        // Turning the reminder on schedules one at once, daily by default.
        assertNextAlarm(alarms, 8, 30, null);
        Jobs.prefs().edit().putString("NotificacionInterval", "1").commit();
        assertEquals("Remind me weekly", form.findPreference("NotificacionInterval").getSummary().toString());
        assertTrue(form.findPreference("NotificacionWeeklyDay").isEnabled());
        // Interval 1 means weekly; with no day chosen, the expected weekday is Saturday.
        assertNextAlarm(alarms, 8, 30, Calendar.SATURDAY);
        // Day indexes start at Monday = 0, so "2" is Wednesday.
        Jobs.prefs().edit().putString("NotificacionWeeklyDay", "2").commit();
        assertEquals("On Wednesday", form.findPreference("NotificacionWeeklyDay").getSummary().toString());
        assertNextAlarm(alarms, 8, 30, Calendar.WEDNESDAY);

        click(form, "NotificacionTime");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time is stored as "hour:minute" with no zero padding, so 21:05 becomes
        // "21:5".
        picker.updateTime(21, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals("21:5", Jobs.prefs().getString("NotificacionTime", ""));
        assertEquals("At 21:5", form.findPreference("NotificacionTime").getSummary().toString());
        assertNextAlarm(alarms, 21, 5, Calendar.WEDNESDAY);

        Jobs.prefs().edit().putBoolean("ActivarNotificacion", false).commit();
        // Turning the reminder off cancels the scheduled alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Contact opens a plain-text ACTION_SEND mail addressed to one recipient.
        click(form, "DeveloperContact");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("text/plain", mail.getType());
        click(form, "ListUsers");
        assertEquals(ListaUsuariosActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 15: the alarm posts the reminder, which opens MedidaActivity, and sets the next alarm. */
    @Test
    public void reminderBroadcast() {
        // The LED setting is on, so the posted notification must carry FLAG_SHOW_LIGHTS.
        Jobs.prefs().edit().putBoolean("ActivarNotificacion", true).putBoolean("ActivarLedNotificacion", true)
                .putString("NotificacionTime", "7:45").commit();
        // The broadcast is what the alarm would deliver; idling runs the receiver.
        context.sendBroadcast(new Intent(context, WeigthControlAlarmReceiver.class));
        Jobs.idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is posted with notification id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.ic_stat_peso, notification.icon);
        assertEquals(context.getString(R.string.strNotifyText), notification.tickerText.toString());
        assertEquals(context.getString(R.string.strNotifyText), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        PendingIntent open = notification.contentIntent;
        assertNotNull(open);
        // Tapping the reminder opens MedidaActivity through an activity PendingIntent.
        assertTrue(shadowOf(open).isActivityIntent());
        assertEquals(MedidaActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
        // After posting, the receiver schedules the next daily reminder at 7:45.
        assertNextAlarm(alarms, 7, 45, null);
    }

    /** The receiver sets the next reminder at the first set time after now, daily or weekly, and none when off. */
    @Test
    public void nextReminderBeforeAndAfterTheSetTime() {
        // With the reminder off by default, the receiver schedules nothing.
        context.sendBroadcast(new Intent(context, WeigthControlAlarmReceiver.class));
        Jobs.idle();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday = 1 to Saturday = 7, while the stored index starts at Monday = 0:
        // Monday (2) gives 0 and Sunday (1) gives 6.
        String todayIndex = Integer.toString((today + 5) % 7);
        // A time an hour ago must move to the next day or week, and a time an hour ahead must stay
        // today; both are tried for the daily and the weekly interval.
        for (int shift : new int[] {-1, 1}) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.HOUR_OF_DAY, shift);
            for (String interval : new String[] {"0", "1"}) {
                // The weekly day is today's, so for a weekly reminder the expected weekday is
                // today in both cases.
                Jobs.prefs().edit().putBoolean("ActivarNotificacion", true).putString("NotificacionInterval", interval)
                        .putString("NotificacionWeeklyDay", todayIndex)
                        .putString("NotificacionTime", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE))
                        .commit();
                context.sendBroadcast(new Intent(context, WeigthControlAlarmReceiver.class));
                Jobs.idle();
                assertNextAlarm(alarms, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
                        interval.equals("1") ? today : null);
            }
        }
    }
}
