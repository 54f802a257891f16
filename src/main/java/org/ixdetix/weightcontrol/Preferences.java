/*
 * Holds the SharedPreferences file name and the key names stored in it, so every reader and writer
 * uses the same strings. The adapter opens PREFERENCES_APP in private mode and reads SHOWVALUETYPE
 * from it.
 */
package org.ixdetix.weightcontrol;

public class Preferences {

    /**
     * This is the name of the SharedPreferences file itself, not a key within it.
     */
    public static final String PREFERENCES_APP = "Preferences";	/*	global preferences*/
    public static final String USER_NAME = "UserName"; /*userName*/
    public static final String USER_ID = "UserId"; /*userId*/
    public static final String UNIDADES_METRICS = "UsarMetrics"; /*Unidades de Metrics*/
    public static final String NOTIFICATION_ENABLED = "ActivarNotificacion"; /*Activar Notificacion*/
    public static final String NOTIFICATION_LED_ENABLED = "ActivarLedNotificacion"; /*Activar Led Notificacion*/
    public static final String NOTIFICATION_SEMANAL_DAY = "NotificacionWeeklyDay"; /*Dia de la semana*/
    public static final String NOTIFICATION_TIME = "NotificacionTime";
    public static final String NOTIFICATION_INTERVAL = "NotificacionInterval";
    public static final String AUTOBACKUP = "AutoBackup";
    public static final String AUTOLOGIN = "AutoLogin";
    public static final String TARGETS_PESO = "TargetPeso";
    public static final String TARGETS_PORC_GRASA = "TargetPorcGrasa";
    public static final String DATOS_SEX = "DatosSex";			/*	Sexo del usuario*/
    public static final String DATOS_ALTURA = "DatosEstatura";	/*	Altura del usuario*/
    public static final String LISTUSERS = "ListUsers";
    public static final String FIRST_EXEC = "FirstExec";
    public static final String LAUNCHCOUNT = "LaunchCount";
    public static final String FIRSTLAUNCHDATE = "FirstLaunchDate";
    public static final String DONTSHOWRATE = "DontShowRate";
    public static final String DEVELOPERCONTACT = "DeveloperContact";
    public static final String SHOWGRAPHMARKS = "ShowGraphMarks";
    /**
     * Stored as a string that must parse as an integer; the adapter treats "0", also its default,
     * as trend values and any other number as raw values.
     */
    public static final String SHOWVALUETYPE = "ShowValueType";

}
