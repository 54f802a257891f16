/*
 * Drives MainActivity under Robolectric through its first start, the graph menu and user
 * switching, and reads the results from shared preferences, views and GraphView fields. Each test
 * begins from Jobs.reset(). start() builds the activity through setup() and then runs Jobs.idle(),
 * so queued work has finished before any assertion. The helpers only read the screen; each test
 * puts the data it needs in place through Jobs before the activity starts.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import org.ixdetix.weightcontrol.activities.MainActivity;
import org.ixdetix.weightcontrol.view.GraphView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;

    @Before
    public void setUp() {
        // The returned Context is kept for building intents, such as the widget launch in
        // switchUser.
        context = Jobs.reset();
    }

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // menus and views are ready to be clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Without this idle, work the activity posts while starting could still be pending when a
        // test asserts.
        Jobs.idle();
        return activity;
    }

    private static String userBar(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtUserName)).getText().toString();
    }

    /** Job 1: the first start seeds the defaults and shows the user bar, graph and titled pages. */
    @Test
    public void mainScreenStarts() {
        // The expected strings, such as "User: Default", are English, so the locale is fixed
        // before the activity loads its resources.
        Locale.setDefault(Locale.US);
        // Ana exists but is not chosen, so the bar is still expected to name the default user.
        Jobs.addUser("Ana");

        MainActivity activity = start(null);

        SharedPreferences prefs = Jobs.prefs();
        // After one start FirstExec is false and LaunchCount is 1; under the US locale the units
        // preference is expected to be false.
        assertFalse(prefs.getBoolean("FirstExec", true));
        assertFalse(prefs.getBoolean("UsarMetrics", true));
        assertEquals(1L, prefs.getLong("LaunchCount", 0));
        assertNotNull(activity.findViewById(R.id.graph));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userLayoutId).getVisibility());
        assertEquals("User: Default", userBar(activity));
        ViewPager pager = activity.findViewById(R.id.datapager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.strUltimosDatos), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.strObjetivos), pager.getAdapter().getPageTitle(1));
    }

    /** Job 2: each curve and zoom item sets the graph's mode and the days it shows. */
    @Test
    public void graphModesAndZoom() {
        Jobs.addMedida(0, Jobs.day(2024, 1, 1), 80f, 20f);
        Jobs.addMedida(0, Jobs.day(2024, 2, 15), 78f, 19f);
        MainActivity activity = start(null);
        GraphView graph = activity.findViewById(R.id.graph);
        // Each pair is a menu item id and the value m_iGraphMode must hold after that item is
        // clicked; weight comes last, so the loop also proves the mode switches back from another
        // one.
        int[][] modes = {{R.id.optionGraficaPorcGrasaId, 2}, {R.id.optionGraficaPesoMagroId, 3},
                {R.id.optionGraficaPesoGrasoId, 4}, {R.id.optionGraficaPesoId, 1}};
        for (int[] mode : modes) {
            shadowOf(activity).clickMenuItem(mode[0]);
            assertEquals(mode[1], (int) ReflectionHelpers.getField(graph, "m_iGraphMode"));
        }
        // The graph shows six days beyond the zoom; "full" spans the 45 days measured plus ten.
        int[][] zooms = {{R.id.optionZoom1YearId, 371}, {R.id.optionZoom6MesesId, 188},
                {R.id.optionZoom3MesesId, 96}, {R.id.optionZoom1MesId, 36},
                {R.id.optionZoom1SemanaId, 13}, {R.id.optionZoomFullId, 61}};
        // Worked example: the one-year item gives 365 + 6 = 371, and full gives 45 + 10 + 6 = 61
        // for data from 1 January to 15 February.
        for (int[] zoom : zooms) {
            shadowOf(activity).clickMenuItem(zoom[0]);
            assertEquals(zoom[1], (int) ReflectionHelpers.getField(graph, "m_iDiasMostrar"));
        }
    }

    /** Job 13: the user bar, a cold start without auto login, and a widget's "UserID" switch users. */
    @Test
    public void switchUser() {
        long ana = Jobs.addUser("Ana");
        MainActivity activity = start(null);
        // Tapping the user bar opens the chooser as a fragment tagged "dialog"; the idle lets its
        // view be created before it is looked up.
        activity.findViewById(R.id.userLayoutId).performClick();
        Jobs.idle();
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView users = chooser.getView().findViewById(R.id.lstUsuariosId);
        // Position 0 is the default user and position 1 is Ana, the only other user.
        users.performItemClick(null, 1, 1);
        Jobs.idle();
        // The choice is stored as UserId and shown in the bar at once, without restarting the
        // activity.
        assertEquals(ana, Jobs.prefs().getLong("UserId", -1));
        assertEquals("User: Ana", userBar(activity));

        Jobs.reset();
        // With AutoLogin off, a cold start must ask for a user instead of logging in the stored
        // one.
        Jobs.prefs().edit().putBoolean("AutoLogin", false).commit();
        assertNotNull(start(null).getSupportFragmentManager().findFragmentByTag("dialog"));

        Jobs.reset();
        // The widget's UserID extra picks user 0 directly: it is stored and shown, and no chooser
        // is opened.
        MainActivity fromWidget = start(new Intent(context, MainActivity.class).putExtra("UserID", 0L));
        assertEquals(0L, Jobs.prefs().getLong("UserId", -1));
        assertEquals("User: Default", userBar(fromWidget));
        assertNull(fromWidget.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
