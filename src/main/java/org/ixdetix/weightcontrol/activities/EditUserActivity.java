package org.ixdetix.weightcontrol.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.data.Usuario;
import org.ixdetix.weightcontrol.fragments.EditUserFragment;

/**
 * Edits the user whose id arrives as the "UserID" extra; with no id, or an id of -1, it opens the
 * form for a new user.
 */
public class EditUserActivity extends AppCompatActivity
{
    private Usuario m_cEditUser = null;
    @Override


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // Get data from previous activity.
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            long lUserID = getIntent().getExtras().getLong("UserID", -1);
            // The edit user stays null when the id is missing, and both the action bar title and
            // the fragment treat null as creating a new user.
            if (lUserID != -1) m_cEditUser = UserManager.getInstance().getUser(lUserID);
        }
        // Must run after m_cEditUser is resolved, because the title depends on whether a user was
        // found. A recreated activity keeps the fragment it had, with the values edited so far.
        setupActionBar();
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, EditUserFragment.newInstance(m_cEditUser))
                    .commit();

    }


    /**
     * Configura la barra de accion del activity
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (m_cEditUser == null)
                actionBar.setTitle(getString(R.string.strNuevoUsuario));
            else
                actionBar.setTitle(m_cEditUser.getNombre());
        }
    }

    /**
     * Restaura el usuario que esta logeado
     */
    private void restoreLoginUser()
    {
        Usuario cLoginUser = UserManager.getInstance().userLogin(this);
        UserManager.getInstance().updateUserPreferences(cLoginUser, this);
    }

    /**
     * Cuando el usuario pulsa el boton virtual para volver restauro el usuario logeado en la aplicacion.
     */
    @Override
    public void onBackPressed()
    {
        // The login user is restored before leaving so the preferences hold that user again rather
        // than the one being edited.
        restoreLoginUser();
        super.onBackPressed();
    }
}
