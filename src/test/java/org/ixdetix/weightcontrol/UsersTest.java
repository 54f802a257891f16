/*
 * Tests user management: the users list with its per-row action mode, backup, restore and sharing
 * through files, and the profile editor that works through shared preferences. list() prepares
 * UserManager as the main screen would before opening the list. tap() returns the action mode a
 * row click opens, read by reflection, and edit() starts the editor. Results are checked in the
 * list adapter, UserManager, Jobs.rows and the stored preferences.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import java.io.File;

import org.ixdetix.weightcontrol.activities.EditUserActivity;
import org.ixdetix.weightcontrol.activities.ListaUsuariosActivity;
import org.ixdetix.weightcontrol.data.Usuario;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    private Context context;

    @Before
    public void setUp() {
        context = Jobs.reset();
    }

    /** The list is reached from the settings, after the main screen has logged a user in. */
    private static ListaUsuariosActivity list() {
        // update loads the users before userLogin picks the logged one; the list relies on both.
        UserManager.getInstance().update(RuntimeEnvironment.getApplication());
        UserManager.getInstance().userLogin(RuntimeEnvironment.getApplication());
        ListaUsuariosActivity activity = Robolectric.buildActivity(ListaUsuariosActivity.class).setup().get();
        Jobs.idle();
        return activity;
    }

    /** Taps a row and returns the action mode it opens. */
    private static ActionMode tap(ListaUsuariosActivity activity, int position) {
        ListView users = activity.findViewById(R.id.lstUsuariosId);
        // The clicked row's view is passed so the list behaves as under a real tap; the mode it
        // opens is then read from the m_cMode field.
        users.performItemClick(users.getChildAt(position), position, position);
        return ReflectionHelpers.getField(activity, "m_cMode");
    }

    private static EditUserActivity edit(Intent intent) {
        EditUserActivity activity = Robolectric.buildActivity(EditUserActivity.class, intent).setup().get();
        Jobs.idle();
        return activity;
    }

    /** Job 9: add opens the editor, edit passes the user, delete asks first and spares the default user. */
    @Test
    public void manageUsers() {
        long ana = Jobs.addUser("Ana");
        Jobs.addMedida(ana, Jobs.day(2024, 1, 10), 60f, 25f);
        ListaUsuariosActivity activity = list();

        shadowOf(activity).clickMenuItem(R.id.optionAddUserId);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditUserActivity.class.getName(), add.getComponent().getClassName());
        // A new user gets no UserID extra; the editor opened for Ana below gets her id.
        assertFalse(add.hasExtra("UserID"));

        ActionMode mode = tap(activity, 0);
        // Row 0 is the default user, and its second menu item, delete, is hidden.
        assertFalse(mode.getMenu().getItem(1).isVisible());
        // The mode is finished before the next row is tapped.
        mode.finish();
        mode = tap(activity, 1);
        mode.getMenu().performIdentifierAction(R.id.optionUserEditId, 0);
        assertEquals(ana, shadowOf(activity).getNextStartedActivity().getLongExtra("UserID", -1));

        mode = tap(activity, 1);
        assertTrue(mode.getMenu().getItem(1).isVisible());
        mode.getMenu().performIdentifierAction(R.id.optionUserDeleteId, 0);
        // Delete asks first, with the user's name in the title, and only the positive button
        // deletes.
        assertEquals("Delete Ana", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        // Only the default user remains, and Ana's measurements are deleted with her.
        assertEquals(1, activity.<ListView>findViewById(R.id.lstUsuariosId).getAdapter().getCount());
        assertNull(UserManager.getInstance().getUser("Ana"));
        assertEquals(0, Jobs.rows(ana).size());
    }

    /** Job 10: back up a user to a document, restore another from one, share a .wcu file. */
    @Test
    public void backupRestoreAndShare() throws Exception {
        long ana = Jobs.addUser("Ana");
        Jobs.addMedida(ana, Jobs.day(2024, 1, 10), 60f, 25f);
        ListaUsuariosActivity activity = list();

        tap(activity, 1).getMenu().performIdentifierAction(R.id.optionUserSaveBackupId, 0);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File backup = Jobs.file("backup.dat", "");
        // The create-document result is delivered with a file URI, and the backup is written
        // there.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // Expected layout: a #US line with the name followed by empty fields, the #NM count, the
        // #SM line, then one line per measurement as id;dd/MM/yyyy;weight;fat.
        assertTrue(Jobs.read(backup), Jobs.read(backup).matches("#US=Ana,,,,0\n#NM=1\n#SM=1\n\\d+;10/01/2024;60.0;25.0\n"));

        // A copy naming Carl is restored; since no user has that name, the dialog offers to create
        // him.
        File carl = Jobs.file("carl.dat", Jobs.read(backup).replace("Ana", "Carl"));
        shadowOf(activity).clickMenuItem(R.id.optionRestoreUserBackupId);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(carl)));
        assertEquals(activity.getString(R.string.strDialogRestoreUserNew, "Carl"),
                Jobs.dialogMessage());
        Jobs.press(DialogInterface.BUTTON_POSITIVE);
        // Confirming adds Carl with his one measurement, so the list holds three users.
        assertEquals(3, activity.<ListView>findViewById(R.id.lstUsuariosId).getAdapter().getCount());
        assertEquals(1, Jobs.rows(UserManager.getInstance().getUser("Carl").getId()).size());

        tap(activity, 1).getMenu().performIdentifierAction(R.id.optionUserShareId, 0);
        // Sharing starts a chooser whose EXTRA_INTENT is the send; its stream is a file-provider
        // URI for a backup_Ana_ file ending in .wcu.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().matches(
                "content://org.ixdetix.weightcontrol.fileprovider/share_data/backup_Ana_.*\\.wcu"));
    }

    /** Job 12: accept refuses an empty or taken name, saves a new profile, and back restores the logged user. */
    @Test
    public void editProfile() {
        long ana = Jobs.addUser("Ana");
        Jobs.prefs().edit().putString("DatosSex", "1").commit();
        UserManager.getInstance().update(context);
        // With no UserID extra the editor makes a new user, and the Back extra names the list to
        // return to.
        EditUserActivity activity = edit(new Intent(context, EditUserActivity.class).putExtra("Back", "ListaUsuariosActivity"));
        PreferenceFragment form = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        // Accept with no name refuses and shows the invalid-name message.
        shadowOf(activity).clickMenuItem(R.id.optionAddUsuarioAcceptId);
        assertEquals(activity.getString(R.string.strDialogSaveUserErrorNoValid),
                Jobs.dialogMessage());
        Jobs.prefs().edit().putString("UserName", "Ana").commit();
        // A name already used by another user is refused too, and the editor stays open.
        shadowOf(activity).clickMenuItem(R.id.optionAddUsuarioAcceptId);
        assertEquals(activity.getString(R.string.strDialogSaveUserErrorUsed),
                Jobs.dialogMessage());
        assertFalse(activity.isFinishing());

        // "1,80" with a comma is read as 1.80 m, shown in the summary and saved as 1.8.
        Jobs.prefs().edit().putString("UserName", "Bob").putString("DatosEstatura", "1,80")
                .putString("TargetPeso", "75").commit();
        ((ListPreference) form.findPreference("DatosSex")).setValue("1");
        assertEquals("1.80 m", form.findPreference("DatosEstatura").getSummary().toString());
        assertEquals("75.0 kg", form.findPreference("TargetPeso").getSummary().toString());
        shadowOf(activity).clickMenuItem(R.id.optionAddUsuarioAcceptId);
        assertTrue(activity.isFinishing());
        // After the save, the form preferences hold the logged user again, so UserName is back to
        // Default.
        assertEquals("Default", Jobs.prefs().getString("UserName", ""));
        UserManager.getInstance().update(context);
        Usuario bob = UserManager.getInstance().getUser("Bob");
        assertEquals(1.8f, bob.m_fEstatura, 0.001f);
        assertEquals(75f, bob.m_fTargetPeso, 0.001f);
        assertEquals(1, bob.m_iSexo);

        // Editing Ana loads her values into the same preferences the form shows.
        EditUserActivity editAna = edit(new Intent(context, EditUserActivity.class).putExtra("UserID", ana));
        assertEquals("Ana", Jobs.prefs().getString("UserName", ""));
        PreferenceFragment anaForm = (PreferenceFragment) editAna.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Ana", ((EditTextPreference) anaForm.findPreference("UserName")).getText());
        // Back without accepting puts the logged user's values back.
        editAna.onBackPressed();
        assertEquals("Default", Jobs.prefs().getString("UserName", ""));

        // Ana keeps her name and gets a new height; the screen is rotated and the users are
        // reloaded before accept.
        ActivityController<EditUserActivity> anaAgain = Robolectric.buildActivity(EditUserActivity.class,
                new Intent(context, EditUserActivity.class).putExtra("UserID", ana)).setup();
        // Only the height changes and the name stays Ana, so accept must not count her own name as
        // taken.
        Jobs.prefs().edit().putString("DatosEstatura", "1.70").commit();
        // The recreated activity and the reloaded users must still know that the editor is editing
        // Ana.
        anaAgain.recreate();
        UserManager.getInstance().update(context);
        shadowOf(anaAgain.get()).clickMenuItem(R.id.optionAddUsuarioAcceptId);
        assertTrue(anaAgain.get().isFinishing());
        UserManager.getInstance().update(context);
        // Her new height of 1.70 is saved.
        assertEquals(1.7f, UserManager.getInstance().getUser("Ana").m_fEstatura, 0.001f);
    }
}
