/*
 * Imports measurement lines from a file or content URI handed to the activity, into a user chosen
 * from a list. onCreate opens the input stream and finishes at once if none can be opened;
 * otherwise it shows the user list. Tapping a user reads the stream into m_arLineas once and asks
 * for confirmation. On continue, ImportTask passes the lines and the chosen user's id to
 * MedidasManager.importNative while a progress dialog shows the percentage done. The activity
 * finishes when the task ends, or when the user cancels.
 */
package org.ixdetix.weightcontrol.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.UsuarioListAdapter;
import org.ixdetix.weightcontrol.data.Usuario;

public class ImportWCMActivity extends AppCompatActivity
{

    /**
     * Opened only in onCreate from the launching intent; if it is still null after opening, the
     * activity finishes without showing anything.
     */
    private InputStream m_cInputStream         = null;
    /**
     * ImportTask reads this for the user id, so it must be set before the task is started from the
     * confirmation dialog.
     */
    private Usuario     m_cSelectedUser        = null;//usuario seleccionado por el usuario para guardar los datos
    private UsuarioListAdapter m_cListAdapter  = null;
    private List<String> m_arLineas            = null;//lineas leidas del fichero

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Get the intent that started this activity
        Intent intent = getIntent();
        try
        {
            // A content URI in the intent data is opened directly through the content resolver.
            if (ContentResolver.SCHEME_CONTENT.equals(intent.getScheme()))
            {
                m_cInputStream = getContentResolver().openInputStream(intent.getData());
            }
            else
            if (ContentResolver.SCHEME_FILE.equals(intent.getScheme()))
            {
                // For a file-scheme intent, a URI in the EXTRA_STREAM extra wins over the intent
                // data, and that URI may itself be either a file path or a content URI.
                Uri cUri = null;
                if (intent.getExtras() != null)
                    cUri = (Uri)intent.getExtras().get(Intent.EXTRA_STREAM);
                if (cUri == null)
                    cUri = intent.getData();
                if (cUri != null)
                {
                    if (cUri.getScheme().equals(ContentResolver.SCHEME_FILE))
                    {
                        m_cInputStream = new FileInputStream(cUri.getPath());
                    }
                    else
                    if (cUri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
                    {
                        m_cInputStream = getContentResolver().openInputStream(cUri);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // An open failure is only logged: the stream stays null and the check below finishes
            // the activity.
            ex.printStackTrace();
        }
        // Any other intent scheme, or a URI with neither recognised scheme, also leaves the stream
        // null and ends in finish().
        if (m_cInputStream != null)
        {
            getSupportActionBar().setTitle("");
            setContentView(R.layout.import_wcm_layout);
            ListView cListView = findViewById(R.id.lstUsuariosId);
            UserManager.getInstance().update(this);
            cListView.setAdapter(m_cListAdapter = new UsuarioListAdapter(this));
            cListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Adapter items are Usuario objects; a null item makes the tap do nothing.
                    m_cSelectedUser = (Usuario) m_cListAdapter.getItem(position);
                    if (m_cSelectedUser != null)
                    {
                        //tengo que cargar el inputstream como una lista de array, de esta forma me aseguro que no se pierda nada
                        //entre el dialogo y el onpositive button; the stream is read once, so a
                        //user tapped again after the dialog is dismissed gets the same lines
                        if (m_arLineas == null)
                            m_arLineas = readFileLines(m_cInputStream);
                        // Captured as a final local so the dialog listener imports exactly the
                        // list held when this tap was handled.
                        final List<String> arLineas = m_arLineas;
                        AlertDialog.Builder builder = new AlertDialog.Builder(ImportWCMActivity.this);
                        builder.setMessage(R.string.strDialogRestoreMedidasWarning)
                                .setTitle(R.string.strMenuImportId);
                        // Only this button starts the import, so nothing is written until the user
                        // confirms.
                        builder.setPositiveButton(R.string.strContinuar, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                ImportTask cTask = new ImportTask();
                                cTask.execute(arLineas);
                            }
                        });
                        // Cancel ends the whole activity, not just the dialog, so another user
                        // cannot be picked afterwards.
                        builder.setNegativeButton(R.string.strCancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ImportWCMActivity.this.finish();
                            }
                        });
                        builder.create().show();
                    }
                }
            });
        }
        else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.import_wmc_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The menu's cancel item closes the activity without starting the import.
        if (id == R.id.optionSelectUserCancelId)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the non-blank lines of the stream and always closes it; a read error gives no lines,
     * so a partly read file is not used.
     */
    private List<String> readFileLines(InputStream cInputStream)
    {
        List<String> arLineas = new ArrayList<String>();

        if (cInputStream != null)
        {
            try (BufferedReader buffreader = new BufferedReader(new InputStreamReader(cInputStream)))
            {
                String line;

                do {
                    line = buffreader.readLine();
                    if (line != null && line.trim().length() > 0)
                        arLineas.add(line);
                } while (line != null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                arLineas.clear();
            }
        }
        return arLineas;
    }

    /**
     * Expects exactly one list of lines and returns whether MedidasManager reported a successful
     * import; the counters drive the percentage shown in the dialog.
     */
    private class ImportTask extends AsyncTask<List<String>, Integer, Boolean>
    {
        ProgressDialog m_cDialog             = null;
        private int    m_iLineasProcesadas   = 0;
        private int    m_iMedidasTotales     = 0;

        @Override
        protected Boolean doInBackground(List<String> ... arLineas)
        {
            boolean bOK  = false;
            List<String> arCurrenLines;

            // Any argument count other than one gives an empty list, so the task returns false
            // without calling the importer.
            if (arLineas.length == 1)
                arCurrenLines = arLineas[0];
            else
                arCurrenLines = new ArrayList<>();
            if (arCurrenLines.size() > 0)
            {
                // The total is counted from the same lines before importing and is the denominator
                // for each progress percentage.
                m_iMedidasTotales = MedidasManager.getInstance().getNumMedidas(arCurrenLines);
                m_iLineasProcesadas = 0;
                bOK = MedidasManager.getInstance().importNative(m_cSelectedUser.getId(), arCurrenLines, ImportWCMActivity.this,
                        new MedidasManager.OnImportReadMedida()
                {
                    @Override
                    public void onImportReadMedida()
                    {
                        m_iLineasProcesadas++;
                        // Percentage of measurements read so far, truncated by the cast: 3 of 8
                        // gives 300 / 8 = 37.5, published as 37.
                        int iProgress = (int)((m_iLineasProcesadas * 100.0f) / m_iMedidasTotales);
                        publishProgress(iProgress);
                    }
                }
                );
            }
            return bOK;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog scale runs from 0 to 100 to match the percentages computed in the import
            // callback.
            m_cDialog = new ProgressDialog(ImportWCMActivity.this);
            m_cDialog.setMax(100);
            m_cDialog.setProgress(0);
            m_cDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_cDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean bOK)
        {
            super.onPostExecute(bOK);
            m_cDialog.dismiss();
            // The activity closes after the import whatever the value of bOK.
            ImportWCMActivity.this.finish();
        }

        @Override
        protected void onProgressUpdate(Integer ... values)
        {
            super.onProgressUpdate(values);
            // Each publishProgress call passes one percentage, so only the first value is read.
            m_cDialog.setProgress(values[0]);
        }
    }

}
