/*
 * Restores a user backup from a file or content URI handed to the activity. onCreate opens the
 * stream the same way as the measurement import, reads all its non-blank lines, and asks
 * UserManager for the backup's user name. Whether a user with that name already exists decides
 * whether the confirmation says a new user is made or an existing one is overwritten. On continue,
 * ImportTask hands the lines to UserManager.restoreUser while a progress dialog shows the
 * percentage done, and the activity finishes when the task ends or on cancel.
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
import android.view.MenuItem;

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
import org.ixdetix.weightcontrol.data.Usuario;

public class ImportWCUActivity extends AppCompatActivity
{

    /**
     * Opened only in onCreate; if it is still null after opening, the activity finishes without
     * any dialog.
     */
    private InputStream m_cInputStream = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Get the intent that started this activity
        Intent intent = getIntent();
        try
        {
            // A content URI in the intent data is opened directly; a file-scheme intent prefers
            // EXTRA_STREAM over the data URI, which may then be a file path or a content URI.
            if (ContentResolver.SCHEME_CONTENT.equals(intent.getScheme()))
            {
                m_cInputStream = getContentResolver().openInputStream(intent.getData());
            }
            else
            if (ContentResolver.SCHEME_FILE.equals(intent.getScheme()))
            {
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
        if (m_cInputStream != null)
        {
            // All lines are read before the dialog because the backup user name comes from them
            // and the stream is read only here.
            final List<String> arLineas   = readFileLines(m_cInputStream);
            UserManager.getInstance().update(this);
            // The name taken from the lines is looked up among existing users; a null result picks
            // the new-user message, a match picks the overwrite message.
            String strUserName            = UserManager.getInstance().getBackupUserName(arLineas);
            Usuario cSelectedUser         = UserManager.getInstance().getUser(strUserName);
            AlertDialog.Builder builder = new AlertDialog.Builder(ImportWCUActivity.this);
            if (cSelectedUser == null)
                builder.setMessage(getString(R.string.strDialogRestoreUserNew, strUserName))
                        .setTitle(R.string.strMenuRestaurarBackupId);
            else
                builder.setMessage(getString(R.string.strDialogRestoreUserOverwrite, strUserName))
                        .setTitle(R.string.strMenuRestaurarBackupId);
            // Only this button starts the restore, so nothing is written until the user confirms.
            builder.setPositiveButton(R.string.strContinuar, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    ImportTask cTask = new ImportTask();
                    cTask.execute(arLineas);
                }
            });
            // Cancel ends the activity without restoring anything.
            builder.setNegativeButton(R.string.strCancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ImportWCUActivity.this.finish();
                }
            });
            builder.create().show();
        }
        else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The cancel item closes the activity without starting the restore.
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
     * Expects exactly one list of lines and returns whether UserManager reported a successful
     * restore.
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
            // without calling restoreUser.
            if (arLineas.length == 1)
                arCurrenLines = arLineas[0];
            else
                arCurrenLines = new ArrayList<>();
            if (arCurrenLines.size() > 0)
            {
                // The total comes from MedidasManager's count over the backup lines and is the
                // denominator for each progress percentage.
                m_iMedidasTotales = MedidasManager.getInstance().getNumMedidas(arCurrenLines);
                m_iLineasProcesadas = 0;
                // No user id is passed here: restoreUser receives only the lines, the activity and
                // the progress callback.
                bOK = UserManager.getInstance().restoreUser(arCurrenLines, ImportWCUActivity.this, new UserManager.OnImportReadUserMedida()
                {
                    @Override
                    public void onImportReadUserMedida()
                    {
                        m_iLineasProcesadas++;
                        // Percentage read so far, truncated by the cast: 5 of 12 gives 500 / 12 =
                        // 41.67, published as 41.
                        int iProgress = (int)((m_iLineasProcesadas * 100.0f) / m_iMedidasTotales);
                        publishProgress(iProgress);
                    }
                });
            }
            return bOK;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            m_cDialog = new ProgressDialog(ImportWCUActivity.this);
            // The dialog scale runs from 0 to 100 to match the percentages published by the
            // callback.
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
            // The activity closes after the restore whatever the value of bOK.
            ImportWCUActivity.this.finish();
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
