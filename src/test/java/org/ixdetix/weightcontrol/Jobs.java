package org.ixdetix.weightcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the job tests: the app's own stores, read and seeded through its own classes. */
final class Jobs {
    private Jobs() {
    }

    /** Static state outlives a test: each one starts as a new process, metric, with background work inline. */
    static Context reset() {
        ReflectionHelpers.setStaticField(UserManager.class, "m_cInstance", null);
        ReflectionHelpers.setStaticField(MedidasManager.class, "m_cInstance", null);
        // FileProvider caches the first test's files folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        UnitUtils.setUseMetrics(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    static long addUser(String name) {
        return UserManager.getInstance().saveUser(new Usuario(-1, name), RuntimeEnvironment.getApplication());
    }

    static Date day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, dayOfMonth);
        return c.getTime();
    }

    static void addMedida(long userId, Date date, float peso, float porcGrasa) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertMedida(new MedidaPeso(0, date, peso, porcGrasa), userId);
        db.close();
    }

    /** Each stored row of a user as "yyyy-MM-dd weight fat", oldest first. */
    static List<String> rows(long userId) {
        List<String> out = new ArrayList<>();
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getAllRowsCursor(userId);
        while (c.moveToNext()) {
            out.add(c.getString(1) + " " + c.getFloat(2) + " " + (c.isNull(3) ? "null" : c.getFloat(3)));
        }
        c.close();
        db.close();
        return out;
    }

    static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the newest platform alert dialog and lets its work finish. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** The message of the newest platform alert dialog. */
    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
