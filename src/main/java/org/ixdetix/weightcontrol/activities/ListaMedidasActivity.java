/*
 * Shows the logged-in user's weight measurements in a multi-select list and runs add, delete,
 * delete-all, import, export, share and preferences actions from the options menu. Tapping rows
 * checks them, and a contextual action mode stays open while at least one measurement is checked;
 * its delete item removes those measurements from the database. Import and export use the system
 * document picker: onActivityResult matches the request code and opens a stream on the returned
 * URI. For imports, the user confirms first, then ImportTask reads the lines in the background and
 * shows progress. After every change the code calls MedidasManager.update for the logged-in user,
 * then notifyDataSetChanged to redraw the list.
 */
package org.ixdetix.weightcontrol.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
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

import org.ixdetix.weightcontrol.DBAdapter;
import org.ixdetix.weightcontrol.MedidaListAdapter;
import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;

public class ListaMedidasActivity extends AppCompatActivity
{
    /** Identificador para la actividad de seleccion de fichero a importar formato nativo */
    public static final int SELECT_IMPORT_FILE = 1;

    /** Identificador para la actividad de seleccion de fichero a importar formato Libra */
    public static final int SELECT_IMPORT_LIBRA_FILE = 2;

    /** Listado de medidas */
    private ListView m_cLstMedidas = null;

    /** Adaptador para la lista */
    private MedidaListAdapter m_cListAdapter = null;

    /** Modo de visualizacion de opciones contextuales */
    private ActionMode m_cMode = null;

    /** Fichero para compartir */
    private File m_cFileShare = null;

    /** Codigo para identificar la actividad de seleccion de medida a importar */
    private static final int IMPORT_FILE_CHOOSER_CODE = 100;

    /** Codigo para identificar la actividad de seleccion de medida a importar formato Libra */
    private static final int LIBRA_FILE_CHOOSER_CODE = 101;

    /** Codigo para identificar la actividad de seleccion de fichero a exportar */
    private static final int EXPORT_FILE_CHOOSER_CODE = 102;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_medidas_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.strListaMedidas));

        m_cLstMedidas = findViewById(R.id.lstPesosId);
        m_cLstMedidas.setItemsCanFocus(false);
        // With CHOICE_MODE_MULTIPLE the list toggles a row's checked state on each tap before the
        // click listener below runs, so the listener sees the new state.
        m_cLstMedidas.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        m_cLstMedidas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows whose item is not a MedidaPeso are unchecked at once, so they never count
                // toward the selection or reach the delete action.
                if (!(m_cListAdapter.getItem(position) instanceof MedidaPeso))
                    m_cLstMedidas.setItemChecked(position, false);

                // The true values are counted rather than using size(), because the array can hold
                // positions mapped to false. For example, checking rows 2 and 5 and then
                // unchecking 2 can leave {2:false, 5:true}: size 2, but iChecked is 1.
                int iChecked = 0;
                SparseBooleanArray checkedItems = m_cLstMedidas.getCheckedItemPositions();
                for (int i = 0; i < checkedItems.size(); i++)
                {
                    if (checkedItems.valueAt(i))
                        iChecked++;
                }

                if (iChecked > 0)
                {
                    // The action mode is started only once; later taps just update its title with
                    // the current count.
                    if (m_cMode == null)
                    {
                        m_cMode = startSupportActionMode(new ModeCallback());
                    }

                    // startSupportActionMode may return null, so the title is set only when a mode
                    // exists.
                    if (m_cMode != null)
                    {
                        m_cMode.setTitle(getString(R.string.strMenuSelectedId, iChecked));
                    }
                }
                else
                {
                    if (m_cMode != null)
                    {
                        // Finishing the mode runs ModeCallback.onDestroyActionMode, which unchecks
                        // every row and clears m_cMode, so the next tap starts a fresh selection.
                        m_cMode.finish();
                    }
                }

                // Redraws the rows so each one reflects its new checked state.
                m_cListAdapter.notifyDataSetChanged();
            }
        });

        m_cListAdapter = new MedidaListAdapter(this);
        m_cLstMedidas.setAdapter(m_cListAdapter);
    }

    @Override
    protected void onResume()
    {
        // Data is reloaded every time the activity comes back to the front. This includes
        // returning from MedidaActivity, the preferences screen or the document picker, so the
        // list shows any new measurements.
        Usuario cUser = UserManager.getInstance().userLogin(this);
        MedidasManager.getInstance().update(cUser, this);

        m_cListAdapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lista_medidas_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
            case R.id.optionAddMedidaId:
            {
                Intent intent = new Intent(this, MedidaActivity.class);
                // MedidaActivity receives this class under the "Activity" extra.
                intent.putExtra("Activity", ListaMedidasActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.optionDeleteAllId:
            {
                Usuario cUser = UserManager.getInstance().userLogin(this);
                // Every measurement of the user is deleted, then the manager reloads, so the list
                // shows the now-empty data.
                MedidasManager.getInstance().deleteUserMedidas(cUser, this);
                MedidasManager.getInstance().update(cUser, this);

                m_cListAdapter.notifyDataSetChanged();
                return true;
            }
            case R.id.optionExportId:
            {
                // The picker suggests the name from generateExportName. The chosen URI comes back
                // in onActivityResult under EXPORT_FILE_CHOOSER_CODE.
                Intent intentSaveFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intentSaveFile.addCategory(Intent.CATEGORY_OPENABLE);
                intentSaveFile.setType("plain/text");

                Usuario cUser = UserManager.getInstance().userLogin(this);
                intentSaveFile.putExtra(Intent.EXTRA_TITLE, MedidasManager.getInstance().generateExportName(cUser));

                startActivityForResult(intentSaveFile, EXPORT_FILE_CHOOSER_CODE);
                return true;
            }
            case R.id.optionImportId:
            {
                // Both import options open the same picker. Only the request code tells the native
                // format apart from the Libra format when the result arrives.
                Intent intentOpenFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentOpenFile.addCategory(Intent.CATEGORY_OPENABLE);
                intentOpenFile.setType("*/*");

                startActivityForResult(intentOpenFile, IMPORT_FILE_CHOOSER_CODE);
                return true;
            }
            case R.id.optionImportLibraId:
            {
                Intent intentOpenFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intentOpenFile.addCategory(Intent.CATEGORY_OPENABLE);
                intentOpenFile.setType("*/*");

                startActivityForResult(intentOpenFile, LIBRA_FILE_CHOOSER_CODE);
                return true;
            }
            case R.id.optionPreferencesId:
            {
                Intent intent = new Intent(this, PreferenciasActivity.class);
                startActivity(intent);

                return true;
            }
            case R.id.optionShareId:
            {
                Usuario cUser = UserManager.getInstance().getLoggedUser();
                // The share file is rebuilt each time Share is chosen, so it holds the list as it
                // is now, using getLoggedUser rather than userLogin. showShareMenu relies on this
                // field and does nothing while it is null.
                m_cFileShare = MedidasManager.getInstance().createShareFile(cUser, this);
                showShareMenu();
                return true;
            }
            default:
                // Items not handled here go to the superclass, which returns false for unknown
                // ids.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Muestra el menu compartir
     */
    private void showShareMenu()
    {
        if (m_cFileShare != null)
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The file is exposed as a content URI through FileProvider. That authority string
            // must match the provider declared for the app, or getUriForFile throws.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "org.ixdetix.weightcontrol.fileprovider", m_cFileShare));
            shareIntent.putExtra(Intent.EXTRA_TEXT, m_cFileShare.getName());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, m_cFileShare.getName());
            shareIntent.setType("text/plain");
            // The grant flags let the app chosen in the chooser open the content URI without
            // holding its own permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.str_share_to)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Compruebo a que actividad corresponde la respuesta.
        if (requestCode == IMPORT_FILE_CHOOSER_CODE && resultCode == RESULT_OK)
        {
            // The stream may be null if opening the URI failed. It is still passed on, and
            // ImportTask then skips reading.
            onSelectFile(getInputStreamFromFileIntent(data), SELECT_IMPORT_FILE);
        }
        else if (requestCode == LIBRA_FILE_CHOOSER_CODE && resultCode == RESULT_OK)
        {
            onSelectFile(getInputStreamFromFileIntent(data), SELECT_IMPORT_LIBRA_FILE);
        }
        else if (requestCode == EXPORT_FILE_CHOOSER_CODE && resultCode == RESULT_OK)
        {
            Usuario cUser = UserManager.getInstance().userLogin(this);
            MedidasManager.getInstance().exportarDatos(cUser, getOutputStreamFromFileIntent(data), this);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Abre un flujo de lectura del fichero indicado en el intent, o null si falla.
     */
    private InputStream getInputStreamFromFileIntent(Intent intentOpenFile)
    {
        InputStream cRet = null;
        try
        {
            // Any exception is caught, logged and turned into a null result, including a null
            // intent, since getData() is called inside the try.
            cRet = getContentResolver().openInputStream(intentOpenFile.getData());
        }
        catch (Exception e){e.printStackTrace();}
        return cRet;
    }

    /**
     * Abre un flujo de escritura del fichero indicado en el intent, o null si falla.
     */
    private OutputStream getOutputStreamFromFileIntent(Intent intentOpenFile)
    {
        OutputStream cRet = null;
        try
        {
            // Opening for writing follows the same rule as the input version: on any failure it
            // logs and returns null instead of throwing.
            cRet = getContentResolver().openOutputStream(intentOpenFile.getData());
        }
        catch (Exception e){e.printStackTrace();}
        return cRet;
    }

    /**
     * Comprueba si el usuario ha escogido continuar con la restauracion de medidas
     * @param fToRestore
     */
    private void onSelectFile(final InputStream fToRestore, final int actionCode)
    {
        // The stream is opened before this dialog. It is read only if the user presses Continuar;
        // Cancelar does nothing else.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set up the dialog message
        builder.setMessage(R.string.strDialogRestoreMedidasWarning)
                .setTitle(R.string.strMenuImportId);

        // Add OK button
        builder.setPositiveButton(R.string.strContinuar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // A new ImportTask is created for each confirmation, because an AsyncTask instance
                // can be executed only once. The action code must be set before execute so
                // doInBackground picks the right format.
                ImportTask cTask = new ImportTask();
                cTask.setActionCode(actionCode);
                cTask.execute(fToRestore);
            }
        });

        // Add Cancel button
        builder.setNegativeButton(R.string.strCancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });

        // Create and show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gestiona el menu contextual de las medidas seleccionadas
     */
    private final class ModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Inflate the menu for the CAB
            MenuInflater inflater = getMenuInflater();
            // Returning true after inflating lets the contextual action mode start with the delete
            // item.
            inflater.inflate(R.menu.lista_medidas_contextual_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so nothing is
            // re-applied here.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every row is unchecked whether the mode ends from the back button or from code, even
            // rows past a list that a delete has just shortened. This keeps the list's checked
            // positions and the mode in step.
            m_cLstMedidas.clearChoices();
            for (int i = 0; i < m_cLstMedidas.getAdapter().getCount(); i++)
            {
                m_cLstMedidas.setItemChecked(i, false);
            }

            // m_cMode is cleared only when the ending mode is the current one, so a stale callback
            // cannot drop a newer mode.
            if (mode == m_cMode){
                m_cMode = null;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The checked positions must be read before mode.finish() below, because ending the
            // mode unchecks every row.
            SparseBooleanArray checkedItems = m_cLstMedidas.getCheckedItemPositions();

            // Eliminar medidas seleccionadas
            if (item.getItemId() == R.id.optionDeleteId)
            {
                DBAdapter cDBAdapter = new DBAdapter(ListaMedidasActivity.this);
                cDBAdapter.open();

                // Measurements are collected first and deleted afterward, over a single open
                // database connection. keyAt gives the list position, and any non-measurement row
                // is skipped.
                ArrayList<MedidaPeso> cListMedidas2Delete = new ArrayList<>();
                for (int i = 0; i < checkedItems.size(); i++)
                {
                    if (checkedItems.valueAt(i))
                    {
                        int key = checkedItems.keyAt(i);
                        Object cObj = m_cListAdapter.getItem(key);
                        if ((cObj != null) && (cObj instanceof MedidaPeso))
                        {
                            cListMedidas2Delete.add((MedidaPeso)cObj);
                        }
                    }
                }

                for (int i = 0; i < cListMedidas2Delete.size(); i++)
                {
                    // Each selected measurement is deleted by its id. The manager is then reloaded
                    // so the adapter no longer returns the deleted entries.
                    cDBAdapter.deleteMedida(cListMedidas2Delete.get(i).getId());
                }
                cListMedidas2Delete.clear();
                cDBAdapter.close();

                Usuario cUser = UserManager.getInstance().userLogin(ListaMedidasActivity.this);
                MedidasManager.getInstance().update(cUser, ListaMedidasActivity.this);

                m_cListAdapter.notifyDataSetChanged();
            }

            // The mode ends after any item is clicked, which also clears the selection through
            // onDestroyActionMode.
            mode.finish();
            return true;
        }
    }

    /**
     * Importa medidas de un fichero en segundo plano mostrando el progreso
     */
    private class ImportTask extends AsyncTask<InputStream, Integer, Void>
    {
        /**
         * The counters are written by the import callback on the background thread. m_iActionCode
         * chooses the format and stays 0 unless setActionCode is called, in which case nothing is
         * imported.
         */
        ProgressDialog m_cDialog = null;
        private int m_iLineasProcesadas = 0;
        private int m_iMedidasTotales = 0;
        private int m_iActionCode = 0;

        /**
         * Indica el formato del fichero a importar
         * @param iActionCode
         */
        public void setActionCode(int iActionCode)
        {
            this.m_iActionCode = iActionCode;
        }

        /**
         * Lee el archivo y devuelve sus lineas no vacias.
         * @param fToRestore
         */
        private List<String> readFileLines(InputStream fToRestore)
        {
            // Lines that are empty or only whitespace are dropped. If reading fails midway, the
            // lines read so far are still returned. Try-with-resources closes the reader and with
            // it the underlying stream.
            List<String> cRet = new ArrayList<>();

            if (fToRestore != null)
            {
                try (BufferedReader buf = new BufferedReader(new InputStreamReader
                        (fToRestore)))
                {
                    String readString;
                    do
                    {
                        readString = buf.readLine();
                        if ((readString != null) && (readString.trim().length() > 0))
                            cRet.add(readString);
                    }
                    while (readString != null);
                }
                catch (Exception e){e.printStackTrace();}
            }

            return cRet;
        }

        @Override
        protected Void doInBackground(InputStream... input)
        {
            InputStream fToRestore = null;

            // Only a single stream is accepted; with none or several, nothing is imported.
            if (input.length == 1) {
                fToRestore = input[0];
            }

            if (fToRestore != null)
            {
                List<String> cLineas = readFileLines(fToRestore);
                // The manager's count of measurements in the lines serves as the denominator for
                // the progress percentage.
                m_iMedidasTotales = MedidasManager.getInstance().getNumMedidas(cLineas);
                m_iLineasProcesadas = 0;

                // Acciones para importado en formato nativo
                if (m_iActionCode == SELECT_IMPORT_FILE)
                {
                    MedidasManager.getInstance().importNative(cLineas, ListaMedidasActivity.this, new MedidasManager.OnImportReadMedida() {
                        @Override
                        public void onImportReadMedida()
                        {
                            m_iLineasProcesadas++;
                            // The float literal avoids integer truncation before the division.
                            // With 3 of 12 measurements read: 3 * 100f / 12 = 25.0, which is cast
                            // to 25 and sent to onProgressUpdate on the UI thread.
                            int iPercent = (int) ((m_iLineasProcesadas * 100f) / m_iMedidasTotales);
                            publishProgress(iPercent);
                        }
                    });
                }
                // Acciones para importado de Libra
                else if (m_iActionCode == SELECT_IMPORT_LIBRA_FILE)
                {
                    // The Libra path counts and reports progress the same way as the native one,
                    // and also prints each step to standard output.
                    MedidasManager.getInstance().importLibra(cLineas, ListaMedidasActivity.this, new MedidasManager.OnImportReadMedida() {
                        @Override
                        public void onImportReadMedida()
                        {
                            m_iLineasProcesadas++;
                            int iPercent = (int) ((m_iLineasProcesadas * 100f) / m_iMedidasTotales);
                            publishProgress(iPercent);
                            System.out.println("Leidas " + m_iLineasProcesadas+" de "+m_iMedidasTotales);
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the UI thread before the background work. The maximum of 100 matches the
            // percentages published from doInBackground.
            m_cDialog = new ProgressDialog(ListaMedidasActivity.this);
            m_cDialog.setMax(100);
            m_cDialog.setProgress(0);
            m_cDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_cDialog.show();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // A screen rotated or closed meanwhile has lost its dialog and its list.
            if (isDestroyed())
                return;
            // The dialog is closed first, then the manager reloads the user's data so the imported
            // measurements appear in the list.
            m_cDialog.dismiss();

            Usuario cUser = UserManager.getInstance().userLogin(ListaMedidasActivity.this);
            MedidasManager.getInstance().update(cUser, ListaMedidasActivity.this);

            m_cListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            // Each publishProgress call sends one percentage, so only the first value is used.
            m_cDialog.setProgress(values[0]);
        }
    }
}
