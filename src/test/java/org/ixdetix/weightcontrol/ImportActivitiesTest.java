/*
 * Opens .wcm and .wcu files the way a file manager would: a VIEW intent that must resolve to the
 * expected activity. The import dialogs are then driven with Jobs.press. ImportWCMActivity lists
 * the users and, after confirmation, imports the file's measurements into the tapped one.
 * ImportWCUActivity asks whether to create or overwrite the user named in the file, then restores
 * it.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.ixdetix.weightcontrol.activities.ImportWCMActivity;
import org.ixdetix.weightcontrol.activities.ImportWCUActivity;
import org.ixdetix.weightcontrol.data.Usuario;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportActivitiesTest {
    private Context context;

    @Before
    public void setUp() {
        context = Jobs.reset();
    }

    /** The VIEW intent a file manager sends, checked against the manifest's filters. */
    private Intent view(File file, Class<?> expected) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // The assertion fails if the manifest routes this file name to another activity.
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(expected.getName(), target.activityInfo.name);
        return intent;
    }

    /** Job 8: pick the user, confirm, the measurements are imported and the screen closes. */
    @Test
    public void openSharedMeasurements() throws Exception {
        long ana = Jobs.addUser("Ana");
        File wcm = Jobs.file("data_Ana.wcm", "#NM=2\n#SM=1\n1;10/01/2024;80.0;20.0\n2;20/01/2024;79.0;0.0\n");
        ImportWCMActivity activity = Robolectric.buildActivity(ImportWCMActivity.class, view(wcm, ImportWCMActivity.class)).setup().get();
        ListView users = activity.findViewById(R.id.lstUsuariosId);
        // Position 1 is Ana. The checks below show user 0 gets nothing, so 0 is the default user.
        users.performItemClick(null, 1, 1);
        // A tap outside the dialog dismisses it; the user is tapped again.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        users.performItemClick(null, 1, 1);
        // Only the second tap's confirmation imports.
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, Jobs.rows(ana).size());
        // Both measurements go to Ana, and the second one's fat of 0 reads as null.
        assertEquals("2024-01-20 79.0 null", Jobs.rows(ana).get(1));
        assertEquals(0, Jobs.rows(0).size());
        assertTrue(activity.isFinishing());

        // Confirming an empty file imports nothing, leaves Ana's rows as they were and still
        // closes the screen.
        File empty = Jobs.file("empty.wcm", "");
        activity = Robolectric.buildActivity(ImportWCMActivity.class, view(empty, ImportWCMActivity.class)).setup().get();
        activity.<ListView>findViewById(R.id.lstUsuariosId).performItemClick(null, 1, 1);
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, Jobs.rows(ana).size());
        assertTrue(activity.isFinishing());
    }

    /** Job 11: confirm "new", the user is restored; the same file again says "overwrite". */
    @Test
    public void openSharedUser() throws Exception {
        File wcu = Jobs.file("backup_Bob.wcu", "#US=Bob,1.8,75.0,,1\n#NM=1\n#SM=1\n1;10/01/2024;80.0;20.0\n");
        ImportWCUActivity activity = Robolectric.buildActivity(ImportWCUActivity.class, view(wcu, ImportWCUActivity.class)).setup().get();
        // No user is named Bob yet, so the dialog offers to create him, with the name put into the
        // message.
        assertEquals(activity.getString(R.string.strDialogRestoreUserNew, "Bob"),
                Jobs.dialogMessage());
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        UserManager.getInstance().update(context);
        Usuario bob = UserManager.getInstance().getUser("Bob");
        assertEquals(1.8f, bob.m_fEstatura, 0.001f);
        assertEquals(75f, bob.m_fTargetPeso, 0.001f);
        assertEquals(1, bob.m_iSexo);
        // Height, target, sex and the single measurement come from the file.
        assertEquals("[2024-01-10 80.0 20.0]", Jobs.rows(bob.getId()).toString());

        // Opening the same file again finds Bob and asks to overwrite.
        Robolectric.buildActivity(ImportWCUActivity.class, view(wcu, ImportWCUActivity.class)).setup();
        assertEquals(activity.getString(R.string.strDialogRestoreUserOverwrite, "Bob"),
                Jobs.dialogMessage());
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        UserManager.getInstance().update(context);
        assertEquals(2, UserManager.getInstance().getUsuarios().size());
        // Confirming keeps two users (default and Bob) and replaces Bob's rows rather than
        // appending to them.
        assertEquals(1, Jobs.rows(bob.getId()).size());

        // A shared stream that fails after its first measurement restores nothing.
        Uri broken = Uri.parse("content://org.example.files/backup_Bob.wcu");
        // The header announces two measurements. The stream delivers the header and the first one,
        // then throws on the next read.
        shadowOf(context.getContentResolver()).registerInputStream(broken, new SequenceInputStream(
                new ByteArrayInputStream("#US=Bob,1.8,75.0,,1\n#NM=2\n#SM=1\n1;15/02/2024;70.0;0.0\n".getBytes()),
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection lost");
                    }
                }));
        Robolectric.buildActivity(ImportWCUActivity.class, new Intent(Intent.ACTION_VIEW, broken)).setup();
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        // Bob keeps the row from the earlier restore, so the failed read changed nothing.
        assertEquals("[2024-01-10 80.0 20.0]", Jobs.rows(bob.getId()).toString());
    }
}
