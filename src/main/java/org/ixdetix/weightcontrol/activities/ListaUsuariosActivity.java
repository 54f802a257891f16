/*
 * Shows the app's users in a list and lets a tap open a contextual action bar to edit, delete,
 * export or share that user; the options menu adds a user or restores a backup. The tapped
 * position is kept in m_iSelectedItem and read again by each contextual action and by the export
 * result when the document picker returns. Export and import both go through the system document
 * picker, and onActivityResult sorts the results by request code. A restore reads the chosen
 * file's lines, asks for confirmation naming the user found in the backup, then runs ImportTask in
 * the background with a progress dialog. UserManager.update is called before the adapter is built
 * and again after each change, before notifyDataSetChanged redraws the list.
 */
package org.ixdetix.weightcontrol.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.UsuarioListAdapter;
import org.ixdetix.weightcontrol.data.Usuario;

public class ListaUsuariosActivity extends AppCompatActivity {

    /**
     * Request codes for the document picker, told apart in onActivityResult; the import code is
     * also handed to ImportTask as its action code.
     */
    public final static int SELECT_IMPORT_BACKUP = 1;
    public final static int SELECT_EXPORT_BACKUP = 2;

    private ListView m_cLstUsuarios = null;
    private UsuarioListAdapter m_cListAdapter = null;
    /**
     * Non-null while the contextual bar is shown; the item click listener ignores taps until
     * onDestroyActionMode clears it.
     */
    private ActionMode m_cMode = null;
    /**
     * Adapter position of the user the contextual actions apply to, set on each tap. It is not
     * reset when the mode ends, so the export branch of onActivityResult can still read it after
     * the picker returns.
     */
    private int m_iSelectedItem = 0;
    /**
     * Share file built for the selected user when the action mode is created; null means
     * showShareMenu does nothing.
     */
    private File m_cFileShare = null;

    /**
     * Builds the contextual menu for the user at m_iSelectedItem and runs the chosen action; every
     * click ends the mode afterwards.
     */
    private final class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            Usuario cUsuario = (Usuario)m_cListAdapter.getItem(m_iSelectedItem);
            MenuInflater menuInfla = getMenuInflater();
            menuInfla.inflate(R.menu.lista_usuarios_contextual_menu, menu);
            // The second item of the inflated menu is hidden for the user with id 0 and for the
            // logged-in user; onActionItemClicked repeats the same check before deleting.
            menu.getItem(1).setVisible(cUsuario.getId() != 0 && cUsuario.getId() != UserManager.getInstance().getLoggedUser().getId());

            // The file is created as soon as the mode opens, so the share action only has to send
            // it.
            m_cFileShare = UserManager.getInstance().createShareFile(cUsuario, ListaUsuariosActivity.this);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so nothing is rebuilt.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.optionUserDeleteId){
                final Usuario cUsuario = (Usuario)m_cListAdapter.getItem(m_iSelectedItem);
                final Usuario cUsuarioLoggedIn = UserManager.getInstance().getLoggedUser();
                // Same guard as the hidden menu item: neither user id 0 nor the logged-in user can
                // be deleted, and in those cases no dialog appears.
                if (cUsuario.getId() != 0 && cUsuario.getId() != cUsuarioLoggedIn.getId()){
                    AlertDialog.Builder cDialog = new AlertDialog.Builder(ListaUsuariosActivity.this);
                    cDialog.setTitle(getString(R.string.strConfirmDeleteUserTitle, cUsuario.getNombre()));
                    cDialog.setMessage(getString(R.string.strConfirmDeleteUserMessage, cUsuario.getNombre()));
                    cDialog.setPositiveButton(getString(R.string.strContinuar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the user, then calls update, then redraws; the redraw comes
                            // last so the list is drawn only after update has run.
                            UserManager.getInstance().eliminaUsuario(cUsuario, ListaUsuariosActivity.this);
                            UserManager.getInstance().update(ListaUsuariosActivity.this);
                            m_cListAdapter.notifyDataSetChanged();

                        }
                    });
                    cDialog.setNegativeButton(getString(R.string.strCancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    cDialog.show();
                }
            }else if (item.getItemId() == R.id.optionUserSaveBackupId){

                // Only asks where to write; the backup itself is written in onActivityResult under
                // SELECT_EXPORT_BACKUP, using the still-set m_iSelectedItem.
                Intent cExportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                cExportIntent.addCategory(Intent.CATEGORY_OPENABLE);
                cExportIntent.setType("plain/text");
                Usuario cUsuario = (Usuario)m_cListAdapter.getItem(m_iSelectedItem);
                // The suggested file name comes from UserManager for the selected user; the user
                // can still change it in the picker.
                cExportIntent.putExtra(Intent.EXTRA_TITLE, UserManager.getInstance().generateBackupName(cUsuario));
                startActivityForResult(cExportIntent, SELECT_EXPORT_BACKUP);

            }else if (item.getItemId() == R.id.optionUserEditId){

                Usuario cUsuario = (Usuario)m_cListAdapter.getItem(m_iSelectedItem);
                Intent cIntent = new Intent(ListaUsuariosActivity.this, EditUserActivity.class);
                // Editing passes the user's id; adding a user from the options menu sends only the
                // "Back" extra.
                cIntent.putExtra("UserID", cUsuario.getId());
                cIntent.putExtra("Back", "ListaUsuariosActivity");
                startActivity(cIntent);

            }else if (item.getItemId() == R.id.optionUserShareId){

                showShareMenu();
            }

            // Finishing here, even for an unmatched item, triggers onDestroyActionMode, which
            // re-enables the list.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the field only if it still refers to this mode, so a different mode stored
            // there is left alone.
            if (mode == m_cMode){
                m_cMode = null;
            }
            /// Activamos de nuevo la lista
            m_cLstUsuarios.setEnabled(true);
            // Undoes the setEnabled(false) made when the mode started, so the list accepts taps
            // again.
            m_cLstUsuarios.setSelection(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_usuarios_layout);

        ActionBar cActionBar = getSupportActionBar();
        cActionBar.setDisplayHomeAsUpEnabled(true);
        cActionBar.setTitle(getString(R.string.strUsers));

        m_cLstUsuarios = findViewById(R.id.lstUsuariosId);
        m_cLstUsuarios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while a mode is active is ignored, so m_iSelectedItem cannot change under
                // an open contextual bar.
                if (m_cMode == null){
                    m_iSelectedItem = position;
                    m_cMode = startSupportActionMode(new ModeCallback());
                    view.setSelected(true);
                    // The list is disabled while the mode is open and re-enabled in
                    // onDestroyActionMode.
                    m_cLstUsuarios.setEnabled(false);
                }
            }
        });


        // update runs before the adapter is created and attached.
        UserManager.getInstance().update(this);
        m_cListAdapter = new UsuarioListAdapter(this);
        m_cLstUsuarios.setAdapter(m_cListAdapter);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, for example after EditUserActivity, so added or
        // edited users show up.
        UserManager.getInstance().update(this);
        m_cListAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lista_usuarios_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }else if (id == R.id.optionAddUserId){

            Intent intent = new Intent(this, EditUserActivity.class);
            intent.putExtra("Back", "ListaUsuariosActivity");
            startActivity(intent);
            return true;
        }else if (id == R.id.optionRestoreUserBackupId){

            // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
            // browser.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a list of contacts or timezones)
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Any MIME type is accepted, so backups are offered whatever type the provider
            // reports.
            intent.setType("*/*");

            startActivityForResult(intent, SELECT_IMPORT_BACKUP);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showShareMenu(){
        // No share sheet is shown when the share file is null.
        if(m_cFileShare != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // getUriForFile needs an authority matching a FileProvider declared by the app, and it
            // throws if the file lies outside that provider's configured paths.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "org.ixdetix.weightcontrol.fileprovider", m_cFileShare));
            intent.putExtra(Intent.EXTRA_TEXT, m_cFileShare.getName());
            intent.putExtra(Intent.EXTRA_SUBJECT, m_cFileShare.getName());
            intent.setType("text/plain");
            // The grant flags let the receiving app open the content URI without its own storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.str_share_to)));
        }
    }

    /**
     * Opens the URI the picker returned; on any failure the exception is printed and null is
     * returned to the caller.
     */
    private OutputStream getOutputStreamFromFileIntent(final Intent cSelectFileIntent){

        OutputStream cOS = null;

        try {
            cOS = getContentResolver().openOutputStream(cSelectFileIntent.getData());
        }catch(Exception e){
            e.printStackTrace();
        }

        return cOS;
    }

    /**
     * Same as the output variant, but for reading: null when the URI cannot be opened.
     */
    private InputStream getInputStreamFromFileIntent(final Intent cSelectFileIntent){
        InputStream cIS = null;

        try {
            cIS = getContentResolver().openInputStream(cSelectFileIntent.getData());
        }catch (Exception e){
            e.printStackTrace();
        }
        return cIS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The ACTION_OPEN_DOCUMENT intent was sent with the request code
        // SELECT_IMPORT_BACKUP and ACTION_CREATE_DOCUMENT with SELECT_EXPORT_BACKUP.
        // Any other request code is passed on to the superclass.

        if (requestCode == SELECT_IMPORT_BACKUP && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            onSelectFile(getInputStreamFromFileIntent(resultData), SELECT_IMPORT_BACKUP);

        }else if (requestCode == SELECT_EXPORT_BACKUP && resultCode == Activity.RESULT_OK) {

            // The user is looked up again by position, relying on m_iSelectedItem keeping its
            // value after the action mode ended.
            Usuario cUsuario = (Usuario)m_cListAdapter.getItem(m_iSelectedItem);
            // Writes the backup of that user into the stream the user chose with the picker.
            UserManager.getInstance().backupUser(cUsuario, getOutputStreamFromFileIntent(resultData), this, true);

        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Reads all non-blank lines, keeping them untrimmed. A null stream or a read error gives an
     * empty list, so a partly read backup is not restored. The reader, and with it cIS, is closed by
     * try-with-resources.
     */
    private List<String> readFileLines(final InputStream cIS){

        String strLine = null;
        List<String> cLstLines = new ArrayList<>();

        if (cIS != null) {

            // The loop ends when readLine returns null at end of stream.
            try(BufferedReader br = new BufferedReader(new InputStreamReader(cIS))) {
                do{
                    strLine = br.readLine();
                    if (strLine != null){
                        if (strLine.trim().length() > 0){
                            cLstLines.add(strLine);
                        }
                    }

                }while(strLine != null);
            }catch (Exception e){

                e.printStackTrace();
                cLstLines.clear();
            }
        }

        return cLstLines;
    }

    /**
     * Nothing happens when the stream is null, so a file that could not be opened gives no dialog.
     */
    private void onSelectFile(final InputStream cIS, final int iCode){

        if (cIS != null) {

            // update runs before the lookup by name, so getUser sees the current set of users.
            UserManager.getInstance().update(this);

            try {

                // The file is read on the main thread before the dialog opens, and the lines are
                // kept for the background task.
                final List<String> cLineasFile = readFileLines(cIS);
                String strUserNamefromBackup = UserManager.getInstance().getBackupUserName(cLineasFile);
                Usuario cUsuario = UserManager.getInstance().getUser(strUserNamefromBackup);

                AlertDialog.Builder cDialog = new AlertDialog.Builder(ListaUsuariosActivity.this);
                // A backup name with no matching user gives the "new user" message; a match gives
                // the "overwrite" message.
                if (cUsuario == null){
                    cDialog.setMessage(getString(R.string.strDialogRestoreUserNew, strUserNamefromBackup)).setTitle(R.string.strMenuRestaurarBackupId);
                }
                else{
                    cDialog.setMessage(getString(R.string.strDialogRestoreUserOverwrite, strUserNamefromBackup)).setTitle(R.string.strMenuRestaurarBackupId);
                }

                cDialog.setPositiveButton(R.string.strContinuar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A fresh task is built on each confirmation, because an AsyncTask can run
                        // only once.
                        ImportTask cImport = new ImportTask();
                        cImport.setActionCode(iCode);
                        cImport.execute(cLineasFile);
                    }
                });

                cDialog.setNegativeButton(R.string.strCancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog cD = cDialog.create();
                cD.show();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     *	Tarea asincrona para restaurar los datos de un backup. Permite mostrar un dialogo con el
     *	progreso de las operaciones. Al finalizar la operación se va a actualizar el Adapter para
     *	que se muestren los datos de la nueva base de datos.
     *	@see AsyncTask
     */
    private class ImportTask extends AsyncTask<List<String>, Integer, Void> {

        /**
         * Created in onPreExecute and updated and dismissed on the main thread.
         */
        ProgressDialog m_cDialog = null;
        /**
         * Counts restored measurements reported by the callback, against m_iMedidasTotales, to
         * work out the percentage.
         */
        private int m_iLineasProcesadas = 0;
        private int m_iMedidasTotales = 0;
        private int m_iActionCode = 0;

        public void setActionCode(final int iCode){
            m_iActionCode = iCode;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<String>... params) {

            // Exactly one list is expected; any other argument count gives an empty list, and then
            // nothing is restored.
            List<String> cLines = null;
            if (params.length == 1){
                cLines = params[0];
            }else{
                cLines = new ArrayList<>();
            }
            if (cLines.size() > 0) {

                // Only the import code triggers a restore; with any other code the task does no
                // work, but its dialog is still shown and dismissed.
                if (m_iActionCode == ListaUsuariosActivity.SELECT_IMPORT_BACKUP) {

                    // Total number of measurements in the backup lines, used as the denominator of
                    // the percentage.
                    m_iMedidasTotales = MedidasManager.getInstance().getNumMedidas(cLines);
                    m_iLineasProcesadas = 0;

                    UserManager.getInstance().restoreUser(cLines
                            , ListaUsuariosActivity.this
                            , new UserManager.OnImportReadUserMedida() {
                                @Override
                                public void onImportReadUserMedida() {

                                    m_iLineasProcesadas++;

                                    // The product is an int before the float division; for example
                                    // 37 of 150 gives 3700 / 150.0 = 24.67, truncated to 24.
                                    int iPorcentaje = (int) ((m_iLineasProcesadas * 100) / (float) m_iMedidasTotales);
                                    // publishProgress delivers the value to onProgressUpdate on
                                    // the main thread.
                                    publishProgress(iPorcentaje);
                                }
                            });
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the dialog is visible before any
            // progress arrives.
            m_cDialog = new ProgressDialog(ListaUsuariosActivity.this);
            m_cDialog.setMax(100);
            m_cDialog.setProgress(0);
            m_cDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_cDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            // A screen rotated or closed meanwhile has lost its dialog and its list.
            if (isDestroyed())
                return;
            // Dismisses the dialog, then calls update and redraws so the restored user appears.
            m_cDialog.dismiss();
            UserManager.getInstance().update(ListaUsuariosActivity.this);
            m_cListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            // values[0] is the percentage, within the 0 to 100 range set by setMax.
            m_cDialog.setProgress(values[0]);
        }
    }
}
