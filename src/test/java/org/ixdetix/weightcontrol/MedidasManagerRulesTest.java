/*
 * Checks the figures MedidasManager.update derives from stored measurements: smoothed trends and
 * their variations, extremes, the year and month grouping, the fitted line with its goal dates,
 * and the measurement count read from backup lines. Each test stores rows through Jobs, calls
 * update for user 0 and then reads the manager's getters, so every getter checked here depends on
 * update having run first. The expected trends match a trend that starts at the first weight and
 * moves 0.3 of the way toward each later one.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.ixdetix.weightcontrol.data.MedidaAnual;
import org.ixdetix.weightcontrol.data.MedidaMensual;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calculations MedidasManager.update makes for the graph, the list, the pages and the widget. */
@RunWith(RobolectricTestRunner.class)
public class MedidasManagerRulesTest {
    /**
     * One day in milliseconds, used for the slope and for the goal-date tolerance.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Context context;
    private MedidasManager manager;

    @Before
    public void setUp() {
        context = Jobs.reset();
        // The manager is a shared instance, so each test reads the results of the update it made
        // itself.
        manager = MedidasManager.getInstance();
    }

    @Test
    public void trendVariationsAndExtremes() {
        Jobs.addMedida(0, Jobs.day(2024, 1, 1), 80f, 25f);
        Jobs.addMedida(0, Jobs.day(2024, 1, 11), 78f, 0f);
        Jobs.addMedida(0, Jobs.day(2024, 1, 21), 77f, 24f);
        Usuario user = new Usuario(0, "Default");
        manager.update(user, context);
        List<MedidaPeso> medidas = manager.getMedidas();

        // getMedidas lists the newest first, so index 2 is 1 January.
        MedidaPeso first = medidas.get(2);
        MedidaPeso second = medidas.get(1);
        MedidaPeso last = medidas.get(0);
        assertEquals(80f, first.getTendenciaPeso(), 1e-4f);
        // 79.4 = 80 + 0.3 × (78 − 80); the raw variation is 78 − 80 = −2.
        assertEquals(79.4f, second.getTendenciaPeso(), 1e-4f);
        assertEquals(-0.6f, second.getVariacionTendenciaPeso(), 1e-4f);
        assertEquals(-2f, second.getVariacionPeso(), 1e-4f);
        // 78.68 is shown as 78.7, so the variation is 78.7 - 79.4 rather than -0.72.
        assertEquals(78.68f, last.getTendenciaPeso(), 1e-4f);
        assertEquals(-0.7f, last.getVariacionTendenciaPeso(), 1e-4f);
        // A fat of 0 is not taken as a reading: the middle row's fat trend is 0, and the last one
        // starts from 25, giving 25 + 0.3 × (24 − 25) = 24.7.
        assertEquals(0f, second.getTendenciaPorcGrasa(), 0f);
        assertEquals(24.7f, last.getTendenciaPorcGrasa(), 1e-4f);
        assertEquals(-0.3f, last.getVariacionTendenciaPorcGrasa(), 1e-4f);

        assertEquals(77f, manager.getMinPeso(), 1e-4f);
        assertEquals(80f, manager.getMaxPeso(), 1e-4f);
        assertEquals(24f, manager.getMinPorcGrasa(), 1e-4f);
        assertEquals(25f, manager.getMaxPorcGrasa(), 1e-4f);
        // The lean and fat extremes pair the lowest weight with the highest fat and the reverse,
        // so they bound the range and need not come from any one row.
        assertEquals(77f - 80f * 25f / 100f, manager.getMinPesoMagro(), 1e-4f);
        assertEquals(80f - 77f * 24f / 100f, manager.getMaxPesoMagro(), 1e-4f);
        assertEquals(77f * 24f / 100f, manager.getMinPesoGraso(), 1e-4f);
        assertEquals(80f * 25f / 100f, manager.getMaxPesoGraso(), 1e-4f);
        // By default the user's shown value is the latest trend.
        assertEquals(78.68f, user.m_fPesoValue, 1e-4f);

        Jobs.prefs().edit().putString("ShowValueType", "1").commit();
        manager.update(user, context);
        // With ShowValueType 1 the shown value is the raw last weight, and its change is 77 − 78 =
        // −1.
        assertEquals(77f, user.m_fPesoValue, 1e-4f);
        assertEquals(-1f, user.m_fPesoVar, 1e-4f);
    }

    @Test
    public void yearAndMonthGrouping() {
        Jobs.addMedida(0, Jobs.day(2023, 12, 15), 82f, 0f);
        Jobs.addMedida(0, Jobs.day(2024, 1, 10), 80f, 0f);
        Jobs.addMedida(0, Jobs.day(2024, 1, 20), 79f, 0f);
        Jobs.addMedida(0, Jobs.day(2024, 2, 5), 78f, 0f);
        manager.update(new Usuario(0, "Default"), context);
        List<Object> list = manager.getListaCategorizada();
        // Newest first, each year heads its months and each month heads its days: 2024, February,
        // 5 Feb, January, 20 Jan, 10 Jan, then 2023, December, 15 Dec.
        List<Class<?>> kinds = Arrays.asList(MedidaAnual.class, MedidaMensual.class, MedidaPeso.class,
                MedidaMensual.class, MedidaPeso.class, MedidaPeso.class, MedidaAnual.class, MedidaMensual.class,
                MedidaPeso.class);
        assertEquals(kinds.size(), list.size());
        for (int i = 0; i < kinds.size(); i++) {
            assertEquals("row " + i, kinds.get(i), list.get(i).getClass());
        }
        assertEquals(Jobs.day(2024, 1, 20), ((MedidaPeso) list.get(4)).getDate());
        MedidaAnual year = (MedidaAnual) list.get(0);
        MedidaPeso feb = (MedidaPeso) list.get(2);
        MedidaPeso jan10 = (MedidaPeso) list.get(5);
        // The year's final and initial values are the trends of its newest and oldest rows.
        assertEquals(feb.getTendenciaPeso(), year.getPesoFinal(), 0f);
        assertEquals(jan10.getTendenciaPeso(), year.getPesoInicial(), 0f);
        MedidaMensual jan = (MedidaMensual) list.get(3);
        // With argument 1 the month gives raw weights, not trends; January's trend values would be
        // 81.4 and 80.68.
        assertEquals(79f, jan.getPesoFinal(1), 0f);
        assertEquals(80f, jan.getPesoInicial(1), 0f);
    }

    @Test
    public void leastSquaresFitAndGoalDates() {
        Date start = Jobs.day(2024, 1, 1);
        Jobs.addMedida(0, start, 80f, 30f);
        Jobs.addMedida(0, Jobs.day(2024, 1, 11), 78f, 28f);
        Jobs.prefs().edit().putString("TargetPeso", "70").putString("TargetPorcGrasa", "27").commit();
        manager.update(new Usuario(0, "Default"), context);

        // The fit is anchored at the oldest row it uses: B is the trend there, 80, and A is the
        // slope per millisecond, −0.6 over ten days.
        assertEquals(start, manager.getAdjustDate());
        assertEquals(80f, manager.getParameterBPeso(), 1e-3f);
        assertEquals(-0.6f / (10 * DAY), manager.getParameterAPeso(), 1e-12f);
        // Trends fall 0.6 in ten days: 70 kg is 10 kg away, 27 % is 3 points away.
        assertEquals(start.getTime() + 166.67 * DAY, manager.getGoalDatePeso().getTime(), DAY);
        // Worked: 10 / 0.06 per day ≈ 166.67 days and 3 / 0.06 = 50 days, each checked to within
        // one day.
        assertEquals(start.getTime() + 50 * DAY, manager.getGoalDatePorcGrasa().getTime(), DAY);

        // An empty or unparsable target gives no goal date.
        Jobs.prefs().edit().putString("TargetPeso", "").putString("TargetPorcGrasa", "x").commit();
        manager.update(new Usuario(0, "Default"), context);
        assertNull(manager.getGoalDatePeso());
        assertNull(manager.getGoalDatePorcGrasa());
    }

    @Test
    public void fitOfTheTenNewestAndNoGoalWithoutSlope() {
        Jobs.prefs().edit().putString("TargetPeso", "70").commit();
        Jobs.addMedida(0, Jobs.day(2024, 1, 1), 80f, 0f);
        manager.update(new Usuario(0, "Default"), context);
        // A single row gives no slope, so there is no goal date even with a target set.
        assertNull(manager.getGoalDatePeso());

        // Days 2 to 12 add eleven rows to the first, twelve in all.
        for (int d = 2; d <= 12; d++) {
            Jobs.addMedida(0, Jobs.day(2024, 1, d), 80f - d / 10f, 0f);
        }
        manager.update(new Usuario(0, "Default"), context);
        // Only the ten newest rows, 3 to 12 January, are fitted, so the anchor is 3 January.
        assertEquals(Jobs.day(2024, 1, 3), manager.getAdjustDate());
    }

    @Test
    public void measurementCountFromHeaderOrLines() {
        // A #NM header is taken as the count even when fewer lines follow; without one, only
        // measurement lines are counted, so headers and blank lines are skipped.
        assertEquals(7, manager.getNumMedidas(Arrays.asList("#SM=1", "#NM=7", "1;01/01/2024;80;0")));
        assertEquals(2, manager.getNumMedidas(Arrays.asList("#SM=1", "1;01/01/2024;80;0", "", "2;02/01/2024;79;0")));
    }
}
