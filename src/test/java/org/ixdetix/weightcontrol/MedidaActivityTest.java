/*
 * Exercises the measurement entry screen: saving a day's weight and fat, the date picker in
 * pounds, the ruler control and the body-fat calculator dialog. open() builds MedidaActivity the
 * way the main menu does and keeps its ActivityController in shown, destroying the previous one
 * first. tearDown destroys the last one, so every test must call open() at least once. Saved data
 * is checked through Jobs.rows, whose entries end in the weight and the fat, and through DBAdapter
 * for the tape values the calculator stores.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixdetix.weightcontrol.activities.MainActivity;
import org.ixdetix.weightcontrol.activities.MedidaActivity;
import org.ixdetix.weightcontrol.data.LastValues;
import org.ixdetix.weightcontrol.dialogos.DialogPorcGrasaCalc;
import org.ixdetix.weightcontrol.dialogos.DialogoSeleccionFecha;
import org.ixdetix.weightcontrol.view.Ruler;
import org.ixdetix.weightcontrol.widget.WeightWidget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MedidaActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = Jobs.reset();
    }

    /**
     * Controller of the screen opened last; open() replaces it and tearDown closes it.
     */
    private ActivityController<MedidaActivity> shown;

    @After
    public void tearDown() {
        shown.pause().stop().destroy();
    }

    /** Opens the screen as the menu does; the one open before is destroyed, which stops its rulers. */
    private MedidaActivity open() {
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        // The Activity extra names the screen to return to, here MainActivity, as when the main
        // menu opens the form.
        Intent intent = new Intent(context, MedidaActivity.class).putExtra("Activity", MainActivity.class);
        shown = Robolectric.buildActivity(MedidaActivity.class, intent).setup();
        Jobs.idle();
        return shown.get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields as text and clicks accept, so the screen's own parsing decides what is
     * saved.
     */
    private static void accept(MedidaActivity a, String peso, String porc) {
        ((TextView) a.findViewById(R.id.txtPesoId)).setText(peso);
        ((TextView) a.findViewById(R.id.txtPorcGrasaId)).setText(porc);
        shadowOf(a).clickMenuItem(R.id.optionAddMedidaAcceptId);
    }

    /** Job 3: accept saves one row per day, a later save overwrites it, a blank weight saves nothing. */
    @Test
    public void enterAndEditTodaysMeasurement() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // A widget is created and bound to user 0 so the save can be seen to refresh it.
        int widgetId = shadowOf(widgets).createWidget(WeightWidget.class, R.layout.widget_layout);
        DBAdapter db = new DBAdapter(context).open();
        db.updateWidgetInfo(0, widgetId);
        db.close();

        MedidaActivity first = open();
        // With no measurement yet, the weight field is expected to propose 70.0.
        assertEquals("70.0", text(first, R.id.txtPesoId));
        // The comma decimal is accepted: "80,5" is saved as 80.5, and accepting closes the screen.
        accept(first, "80,5", "21");
        assertTrue(first.isFinishing());
        List<String> rows = Jobs.rows(0);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith(" 80.5 21.0"));
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("80.5", ((TextView) widget.findViewById(R.id.txtWidgetLastDataPesoValue)).getText().toString());

        MedidaActivity second = open();
        assertEquals("80.5", text(second, R.id.txtPesoId));
        // Saving the same day again replaces the row instead of adding one, and an empty fat field
        // is stored as null.
        accept(second, "81", "");
        rows = Jobs.rows(0);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith(" 81.0 null"));

        // A blank weight, or one that does not parse such as "8.1.5", must leave the rows
        // unchanged.
        accept(open(), "", "19");
        assertEquals(rows, Jobs.rows(0));
        accept(open(), "8.1.5", "19");
        assertEquals(rows, Jobs.rows(0));

        // The reminder opens the screen in a new process, where nothing has loaded the users.
        long ana = Jobs.addUser("Ana");
        // Ana gets a measurement for today and becomes the stored user before the reset; the
        // screen then has to find her on its own and propose her 60.0.
        Jobs.addMedida(ana, new java.util.Date(), 60f, 25f);
        Jobs.prefs().edit().putLong("UserId", ana).commit();
        Jobs.reset();
        MedidaActivity fromReminder = open();
        assertEquals("60.0", text(fromReminder, R.id.txtPesoId));
        accept(fromReminder, "59", "24");
        assertTrue(Jobs.rows(ana).toString(), Jobs.rows(ana).get(0).endsWith(" 59.0 24.0"));
        // Her save goes to her rows only; user 0 keeps the single row from before.
        assertEquals(rows, Jobs.rows(0));
    }

    /** Job 3 in pounds: a day picked from the date dialog, and the last weight proposed as typed. */
    @Test
    public void poundsOnAnotherDayAreProposedAsTyped() {
        // Both the stored preference and UnitUtils are switched, so the screen reads pounds
        // whichever of the two it checks.
        Jobs.prefs().edit().putBoolean("UsarMetrics", false).commit();
        UnitUtils.setUseMetrics(false);
        MedidaActivity activity = open();
        activity.findViewById(R.id.btnSeleccionFechaId).performClick();
        Jobs.idle();
        DialogoSeleccionFecha dialog = (DialogoSeleccionFecha)
                activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        // Month 0 is January in DatePicker terms, so this picks 15 January 2024, a day with no
        // measurement, which leaves the weight blank.
        dialog.onDateSet(null, 2024, 0, 15);
        assertEquals("", text(activity, R.id.txtPesoId));
        accept(activity, "200", "25");

        List<String> rows = Jobs.rows(0);
        assertEquals(1, rows.size());
        // 200 lb is stored in kilograms: 200 × 0.45359237 ≈ 90.72, shown as 90.7.
        assertTrue(rows.get(0), rows.get(0).startsWith("2024-01-15 90.7"));
        // The reopened screen proposes 200.0, not the 199.96 that converting 90.7 kg back to
        // pounds would give.
        assertEquals("200.0", text(open(), R.id.txtPesoId));

        // The screen is rotated while the picker is open.
        shown.get().findViewById(R.id.btnSeleccionFechaId).performClick();
        Jobs.idle();
        // recreate() stands for a rotation; the picker fragment must be restored and still showing
        // afterwards.
        shown.recreate();
        Jobs.idle();
        assertTrue(((DialogoSeleccionFecha) shown.get().getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog().isShowing());
    }

    /** Job 3: a fling that comes to rest on a tick ends the ruler's move there. */
    @Test
    public void rulerSettlesOnATick() throws Exception {
        Ruler ruler = open().findViewById(R.id.rulerPeso);
        List<Float> ends = new ArrayList<>();
        // Only callbacks flagged as the end of a move are recorded, so values reported while
        // scrolling are ignored.
        ruler.setOnRulerListener((value, end) -> {
            if (end) ends.add(value);
        });
        ruler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Between the down and up events the ruler is scrolled to offset 3750, which the test
        // expects to come to rest on the tick 7.5.
        ruler.scrollTo(3750, 0);
        ruler.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        // The settle runs on its own time, so the loop polls every 50 ms for at most 2 seconds,
        // idling the main thread each time, and stops once an end arrives.
        for (int i = 0; i < 40 && ends.isEmpty(); i++) {
            Thread.sleep(50);
            Jobs.idle();
        }
        // Exactly one end value is expected, so a settle that reported twice would fail.
        assertEquals(Arrays.asList(7.5f), ends);
    }

    /** Job 4: the calculator shows the fat %, and cancelling keeps the tape and fills the fat field. */
    @Test
    public void bodyFatCalculator() {
        MedidaActivity activity = open();
        // The calculator opens as a fragment tagged "calc" and shows "---" until it has enough
        // input.
        activity.findViewById(R.id.btnPorcGrasaCalcId).performClick();
        Jobs.idle();
        DialogPorcGrasaCalc calc = (DialogPorcGrasaCalc)
                activity.getSupportFragmentManager().findFragmentByTag("calc");
        View view = calc.getView();
        assertEquals("---", ((TextView) view.findViewById(R.id.txtPorcGrasaId)).getText().toString());
        ((TextView) view.findViewById(R.id.txtCuelloId)).setText("40");
        ((TextView) view.findViewById(R.id.txtCinturaId)).setText("90");
        TextView altura = view.findViewById(R.id.txtAlturaId);
        altura.setText("180");
        // The result is recomputed when the height editor reports done; with neck 40, waist 90 and
        // height 180 it is 18.5 %.
        altura.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("18.5 %", ((TextView) view.findViewById(R.id.txtPorcGrasaId)).getText().toString());

        // Cancelling still copies the result into the screen's fat field and stores the neck and
        // waist as user 0's last values.
        calc.getDialog().cancel();
        Jobs.idle();
        assertEquals("18.5", text(activity, R.id.txtPorcGrasaId));
        DBAdapter db = new DBAdapter(context).open();
        LastValues last = db.getLastValues(0);
        db.close();
        assertEquals(40f, last.m_fCuello, 0.01f);
        assertEquals(90f, last.m_fCintura, 0.01f);
    }

    /** The body-fat formulas: men from waist and neck, women also from hip, in centimetres or inches. */
    @Test
    public void bodyFatFormulas() {
        MedidaActivity activity = open();
        activity.findViewById(R.id.btnPorcGrasaCalcId).performClick();
        Jobs.idle();
        View view = activity.getSupportFragmentManager().findFragmentByTag("calc").getView();
        // Sex 1 needs the hip as well: neck 32, waist 70, hip 95 and height 165 give 25.1 %, and
        // without the hip the result is "---".
        assertEquals("25.1 %", fat(view, 1, "32", "70", "95", "165"));
        assertEquals("---", fat(view, 1, "32", "70", "", "165"));
        // Sex 0 with a neck larger than the waist yields no result.
        assertEquals("---", fat(view, 0, "45", "40", "", "180"));
        // From here the calculator takes its inputs in inches.
        UnitUtils.setUseMetrics(false);
        assertEquals("16.7 %", fat(view, 0, "15", "34", "", "72"));
        assertEquals("24.7 %", fat(view, 1, "13", "28", "37", "64.8"));

        // The user's height is proposed in inches.
        DBAdapter db = new DBAdapter(context).open();
        // A stored height of 6.01 is expected to be proposed as 72 while the units are not metric.
        db.updateUsuario(0, "Default", 6.01f, null, null, 0);
        db.close();
        activity = open();
        activity.findViewById(R.id.btnPorcGrasaCalcId).performClick();
        Jobs.idle();
        view = activity.getSupportFragmentManager().findFragmentByTag("calc").getView();
        assertEquals("72", ((TextView) view.findViewById(R.id.txtAlturaId)).getText().toString());
    }

    /**
     * Sets every input and then fires done on the height field, which is what recomputes; an empty
     * hip is passed as "" so no value is left over from the previous call.
     */
    private static String fat(View calc, int sex, String neck, String waist, String hip, String height) {
        ((android.widget.Spinner) calc.findViewById(R.id.spnSexoId)).setSelection(sex);
        ((TextView) calc.findViewById(R.id.txtCuelloId)).setText(neck);
        ((TextView) calc.findViewById(R.id.txtCinturaId)).setText(waist);
        ((TextView) calc.findViewById(R.id.txtCaderaId)).setText(hip);
        TextView altura = calc.findViewById(R.id.txtAlturaId);
        altura.setText(height);
        altura.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return ((TextView) calc.findViewById(R.id.txtPorcGrasaId)).getText().toString();
    }
}
