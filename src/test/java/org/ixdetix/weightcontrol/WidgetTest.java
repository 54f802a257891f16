/*
 * Robolectric test that walks one home-screen widget through its whole life: a stored user with
 * two measurements, a widget created by the shadow AppWidgetManager, user selection in the
 * configuration activity, the rendered values, the tap that opens the app and the delete
 * broadcast. Every step reads back what the previous one stored: the user id saved first must
 * match the launch extra, and the widget id must match the configuration result and the lookup
 * after removal.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.ixdetix.weightcontrol.activities.MainActivity;
import org.ixdetix.weightcontrol.data.Usuario;
import org.ixdetix.weightcontrol.activities.WidgetConfigActivity;
import org.ixdetix.weightcontrol.widget.WeightWidget;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;

    @Before
    public void setUp() {
        // Each test starts from the context returned by Jobs.reset, so data from other tests does
        // not leak into the assertions.
        context = Jobs.reset();
    }

    private static TextView text(View widget, int id) {
        return widget.findViewById(id);
    }

    /** Job 16: configure picks the user; the widget shows the data, opens the app, and removal unlinks it. */
    @Test
    public void homeScreenWidget() {
        Usuario user = new Usuario(-1, "Ana");
        user.m_fEstatura = 1.6f;
        // The id returned by saveUser, not the -1 passed to the constructor, is what the launch
        // intent must carry later.
        long ana = UserManager.getInstance().saveUser(user, context);
        Jobs.addMedida(ana, Jobs.day(2024, 1, 10), 80f, 20f);
        Jobs.addMedida(ana, Jobs.day(2024, 1, 20), 78f, 21f);
        // The height preference of 1.9 conflicts with the user's own 1.6, so the BMI assertion
        // below shows which one the widget uses.
        Jobs.prefs().edit().putString("DatosEstatura", "1.9").commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        int id = shadowOf(widgets).createWidget(WeightWidget.class, R.layout.widget_layout);

        ActivityController<WidgetConfigActivity> config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        Jobs.idle();
        ListView users = config.get().findViewById(R.id.lstWidgetSelectionId);
        // Clicking row 1 must bind the widget to Ana; the result intent then has to echo the same
        // widget id with RESULT_OK.
        users.performItemClick(users.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).getResultCode());
        assertEquals(id, shadowOf(config.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Ana", text(widget, R.id.txtWidgetUserName).getText().toString());
        assertEquals("79.4", text(widget, R.id.txtWidgetLastDataPesoValue).getText().toString());
        assertEquals("-0.6", text(widget, R.id.txtWidgetLastDataPesoVar).getText().toString());
        // Green marks a weight drop and red a rise in the percentage, as the paired assertions
        // expect.
        assertEquals(Color.GREEN, text(widget, R.id.txtWidgetLastDataPesoVar).getCurrentTextColor());
        assertEquals("+0.3", text(widget, R.id.txtWidgetLastDataPorcVar).getText().toString());
        assertEquals(Color.RED, text(widget, R.id.txtWidgetLastDataPorcVar).getCurrentTextColor());
        // 30.5 fits the user's height: 78 / (1.6 × 1.6) ≈ 30.47, whereas 1.9 would give about
        // 21.6.
        assertEquals("30.5", text(widget, R.id.txtWidgetLastDataImcValue).getText().toString());
        // In a new process the units are metric until the widget reads the setting.
        Jobs.prefs().edit().putBoolean("UsarMetrics", false).commit();
        UnitUtils.setUseMetrics(true);
        // Redrawing after the metrics flag is reset must leave the BMI unchanged.
        WeightWidget.actualizarWidget(context, widgets, id);
        assertEquals("30.5", text(shadowOf(widgets).getViewFor(id), R.id.txtWidgetLastDataImcValue).getText().toString());

        widget.findViewById(R.id.lytWidgetRoot).performClick();
        Jobs.idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ana, open.getLongExtra("UserID", -1));

        // The delete broadcast must clear the widget-to-user link, so getUserbyWidgt returns null
        // afterwards.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, WeightWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Jobs.idle();
        DBAdapter db = new DBAdapter(context).open();
        assertNull(db.getUserbyWidgt(id));
        db.close();
    }
}
