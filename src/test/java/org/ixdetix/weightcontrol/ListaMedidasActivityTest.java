/*
 * Runs ListaMedidasActivity over measurements seeded through Jobs. It checks the grouped list,
 * multi-select delete in the action mode, export and import through document pickers, and sharing
 * through the FileProvider. start() and pick() idle the main looper after each action, so posted
 * work has run before the assertions.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.ixdetix.weightcontrol.activities.ListaMedidasActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListaMedidasActivityTest {

    @Before
    public void setUp() {
        Jobs.reset();
    }

    private static ListaMedidasActivity start() {
        ListaMedidasActivity activity = Robolectric.buildActivity(ListaMedidasActivity.class).setup().get();
        Jobs.idle();
        return activity;
    }

    private static String cell(ListView list, int position, int id) {
        // A row view is built fresh at the position, with no recycled view, and one TextView's
        // text is read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Answers a document picker the menu item opened with the given file. */
    private static void pick(Activity activity, int menuItem, File file) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The test answers the picker the menu item started as a picker would, with RESULT_OK and
        // the file's Uri.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Jobs.idle();
    }

    /** Job 5: rows grouped by year and month; tapped rows are deleted from the action mode, then all. */
    @Test
    public void listSelectAndDelete() {
        Jobs.addMedida(0, Jobs.day(2024, 1, 10), 80f, 20f);
        Jobs.addMedida(0, Jobs.day(2024, 1, 20), 79f, 19f);
        Jobs.addMedida(0, Jobs.day(2024, 2, 5), 78f, 18f);
        ListaMedidasActivity activity = start();
        ListView list = activity.findViewById(R.id.lstPesosId);
        ListAdapter adapter = list.getAdapter();
        // Three measurements give six entries, as group rows mix with measurement rows, newest
        // first. Position 1 is the February group, 2 its only measurement and 3 the January group.
        assertEquals(6, adapter.getCount());
        assertEquals("02/2024", cell(list, 1, R.id.medidaRowFechaId));
        assertEquals("05/02/2024", cell(list, 2, R.id.medidaRowFechaId));
        assertEquals("78.0 kg", cell(list, 2, R.id.medidaRowPesoId));
        assertEquals("01/2024", cell(list, 3, R.id.medidaRowFechaId));
        assertEquals("-0.3 kg", cell(list, 3, R.id.medidaRowVariacionPesoValue));

        list.performItemClick(null, 3, 3);
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 5, 5);
        ActionMode mode = ReflectionHelpers.getField(activity, "m_cMode");
        // Three taps but two selected: the tap on the January group row is not counted.
        assertEquals("2 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.optionDeleteId, 0);
        // The delete removes the 05/02 and 10/01 measurements, leaving the 20/01 one. The list,
        // now three entries, updates without a restart.
        assertEquals(Arrays.asList("2024-01-20 79.0 19.0"), Jobs.rows(0));
        assertEquals(3, adapter.getCount());
        list.performItemClick(null, 2, 2);
        // After the delete, a new tap starts the count again at one.
        assertEquals("1 selected", ReflectionHelpers.<ActionMode>getField(activity, "m_cMode").getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.optionDeleteAllId);
        // Delete-all empties both the table and the same adapter.
        assertEquals(0, Jobs.rows(0).size());
        assertEquals(0, adapter.getCount());
    }

    /** Job 6: an export in pounds imported back gives the same kilograms; a Libra file replaces them. */
    @Test
    public void exportAndImport() throws Exception {
        // Imperial is set both in the stored preference and in UnitUtils.
        Jobs.prefs().edit().putBoolean("UsarMetrics", false).commit();
        UnitUtils.setUseMetrics(false);
        Jobs.addMedida(0, Jobs.day(2024, 1, 10), 80f, 20f);
        Jobs.addMedida(0, Jobs.day(2024, 1, 20), 70f, 0f);
        ListaMedidasActivity activity = start();

        File export = Jobs.file("export.dat", "");
        pick(activity, R.id.optionExportId, export);
        List<String> lines = Arrays.asList(Jobs.read(export).split("\n"));
        assertEquals("#NM=2", lines.get(0));
        assertEquals("#SM=0", lines.get(1));
        // The export writes #NM with the count and #SM=0 for pounds. Its fourth line carries 80 kg
        // as about 176.3 lb, with fat 20.0.
        assertTrue(lines.get(3), lines.get(3).matches("\\d+;10/01/2024;176\\.3\\d*;20\\.0"));

        // This March measurement is added after the export, and importing the file drops it again.
        Jobs.addMedida(0, Jobs.day(2024, 3, 1), 60f, 0f);
        pick(activity, R.id.optionImportId, export);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        List<String> rows = Jobs.rows(0);
        assertEquals(2, rows.size());
        // The two rows are back, allowing for float loss through pounds, for example 79.99. The
        // zero fat reads as null.
        assertTrue(rows.get(0), rows.get(0).matches("2024-01-10 (80\\.0|79\\.99)\\d* 20\\.0"));
        assertTrue(rows.get(1), rows.get(1).matches("2024-01-20 (70\\.0|69\\.99)\\d* null"));
        // Two measurements in one month give four entries, as three in two months gave six.
        assertEquals(4, activity.<ListView>findViewById(R.id.lstPesosId).getAdapter().getCount());

        File libra = Jobs.file("libra.csv", "#Version:5\n#Units:lb\n2024-05-01;176.4;x\n");
        pick(activity, R.id.optionImportLibraId, libra);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        rows = Jobs.rows(0);
        assertEquals(1, rows.size());
        // A Libra file in pounds replaces every row: 176.4 lb is stored as 80.01 kg.
        assertTrue(rows.get(0), rows.get(0).matches("2024-05-01 80\\.01\\d* null"));
    }

    /** Job 7: share offers the .wcm file under files/share_data through the FileProvider. */
    @Test
    public void shareMeasurements() throws Exception {
        Jobs.addMedida(0, Jobs.day(2024, 1, 10), 80f, 20f);
        ListaMedidasActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.optionShareId);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps a send intent in a chooser. Its stream Uri uses the app's FileProvider
        // authority, and the file is data_<user>_….wcm under files/share_data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.ixdetix.weightcontrol.fileprovider", uri.getAuthority());
        File shared = new File(new File(activity.getFilesDir(), "share_data"), uri.getLastPathSegment());
        assertTrue(shared.getName(), shared.getName().matches("data_Default_.*\\.wcm"));
        assertTrue(Jobs.read(shared).contains(";10/01/2024;80.0;20.0"));

        shadowOf(activity).clickMenuItem(R.id.optionDeleteAllId);
        shadowOf(activity).clickMenuItem(R.id.optionShareId);
        // After delete-all, sharing again rewrites the same path, now with a zero count.
        assertTrue(Jobs.read(shared).startsWith("#NM=0\n"));
    }
}
