/*
 * Edits one user's profile (name, height, sex, target weight and target fat percentage) through a
 * preference screen backed by the shared "Preferences" file. newInstance puts the user into the
 * arguments. onCreate reads it back, copies its values into the file through
 * updateUserPreferences, and attaches decimal key filters. onResume and onSharedPreferenceChanged
 * turn the stored strings into summaries; the change listener is registered only between onResume
 * and onPause. Accepting runs saveUser, which checks the name and copies the file's values into
 * the user before handing it to UserManager. Every exit path then calls restoreLoginUser, so the
 * file again holds the logged-in user's values.
 */
package org.ixdetix.weightcontrol.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.text.DecimalFormat;

import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UnitUtils;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.data.Usuario;

/**
 * Listens to the same shared file that its widgets write, so each commit made by a preference
 * widget comes back here and refreshes that key's summary.
 */
public class EditUserFragment extends PreferenceFragment
							  implements SharedPreferences.OnSharedPreferenceChangeListener{


	/**
	 * User being edited; null means a new user is being created. saveUser fills it in on the first
	 * save, so a later save from the same instance takes the edit branch.
	 */
	private Usuario m_cEditUser = null;
    /**
     * One fractional digit, used for target weight and fat percentage, e.g. 72 becomes "72.0".
     * DecimalFormat follows the default locale, so the separator may be a comma; every parse below
     * swaps ',' for '.' first.
     */
    private DecimalFormat m_cDecimalFormat = new DecimalFormat();
    /**
     * Two fractional digits, used only for height, e.g. 1.7 becomes "1.70" (or "1,70" in a comma
     * locale).
     */
    private DecimalFormat m_cDecimalFormat2 = new DecimalFormat();

	/**
	 * The framework re-creates fragments through a public no-argument constructor, so the user
	 * travels in the arguments bundle set by newInstance rather than through a constructor
	 * parameter.
	 */
	public EditUserFragment(){


	}

	/**
	 * Stores the user, which may be null for a new one, under "USER_DATA". Fragment arguments
	 * survive re-creation, and onCreate reads the user back from them.
	 */
	public static EditUserFragment newInstance(Usuario p_cEditUser){

		EditUserFragment cEditUserFragment = new EditUserFragment();

		Bundle args = new Bundle();
		args.putSerializable("USER_DATA", p_cEditUser);
		cEditUserFragment.setArguments(args);

		return cEditUserFragment;

	}

	@Override
    public void onCreate(Bundle p_cSavedInstanceSate){

        super.onCreate(p_cSavedInstanceSate);

		if (getArguments() != null) {
			// Absent arguments leave m_cEditUser null, which every later step treats as creating a
			// new user.
			m_cEditUser = (Usuario) getArguments().getSerializable("USER_DATA");
        }

        // Pointing the manager at "Preferences" before inflating makes the screen's widgets
        // persist to the same file that updateUserPreferences, onResume and saveUser open with
        // getSharedPreferences.
        getPreferenceManager().setSharedPreferencesName("Preferences");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        m_cDecimalFormat.setMaximumFractionDigits(1);
        m_cDecimalFormat.setMinimumFractionDigits(1);

        m_cDecimalFormat2.setMaximumFractionDigits(2);
        m_cDecimalFormat2.setMinimumFractionDigits(2);


        // Overwrites the shared file with this user's values, or clears them for a new user.
        // restoreLoginUser otherwise leaves the logged-in user's values there. This
        // runs before the screen is inflated, so its widgets load this user's values; a
        // recreated screen keeps the values edited so far.
        if (p_cSavedInstanceSate == null)
            updateUserPreferences(m_cEditUser);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.opciones_usuario);
        
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called, and the
        // accept and cancel items would not exist.
        setHasOptionsMenu(true);

        // Height and both targets get DecimalKeyListener, so the typed text is limited to digits,
        // ',' and '.'.
        EditTextPreference txtPreference = (EditTextPreference) findPreference("DatosEstatura");
        txtPreference.getEditText().setKeyListener(new DecimalKeyListener());

        EditTextPreference txtPreference2 = (EditTextPreference) findPreference("TargetPeso");
        txtPreference2.getEditText().setKeyListener(new DecimalKeyListener());

        EditTextPreference txtPreference3 = (EditTextPreference) findPreference("TargetPorcGrasa");
        txtPreference3.getEditText().setKeyListener(new DecimalKeyListener());

    }

    /**
     * Writes one user's values into the shared file in a single editor commit. A null user clears
     * every key, so the screen starts blank. For an existing user, each null numeric field is
     * removed rather than written; it then reads back as the default "0.0" and gets the not-set
     * summary.
     */
    private void updateUserPreferences(Usuario p_cUsuario){

        SharedPreferences.Editor prefsPrivateEditor = getActivity().getSharedPreferences(
                "Preferences",
                Context.MODE_PRIVATE).edit();

        if (p_cUsuario == null) {

            prefsPrivateEditor.remove("UserName");

            prefsPrivateEditor.remove("DatosEstatura");
            prefsPrivateEditor.remove("DatosSex");

            prefsPrivateEditor.remove("TargetPeso");
            prefsPrivateEditor.remove("TargetPorcGrasa");

        }
        else{

            String sText = p_cUsuario.getNombre();
            prefsPrivateEditor.putString("UserName", sText);

            if (p_cUsuario.m_fEstatura != null){

                float fVal = p_cUsuario.m_fEstatura;
                // Height uses the two-decimal format, e.g. 1.755 formats as "1.76" or "1,76"
                // depending on locale.
                prefsPrivateEditor.putString("DatosEstatura", m_cDecimalFormat2.format(fVal));
            }
            else
                prefsPrivateEditor.remove("DatosEstatura");

            if (p_cUsuario.m_fTargetPeso != null){

                float fVal = p_cUsuario.m_fTargetPeso;
                prefsPrivateEditor.putString("TargetPeso", m_cDecimalFormat.format(fVal));
            }
            else
                prefsPrivateEditor.remove("TargetPeso");

            if (p_cUsuario.m_fTargetPorcGrasa != null){

                prefsPrivateEditor.putString("TargetPorcGrasa", m_cDecimalFormat.format(p_cUsuario.m_fTargetPorcGrasa));
            }
            else
                prefsPrivateEditor.remove("TargetPorcGrasa");

            // Sex is stored as integer text, e.g. 1 becomes "1", because the readers parse it with
            // Integer.parseInt and use it to index list_sex.
            prefsPrivateEditor.putString("DatosSex", Integer.toString(p_cUsuario.m_iSexo));
        }

        // commit writes synchronously, so onResume, which runs after onCreate, already sees these
        // values.
        prefsPrivateEditor.commit();
    }

	@Override
	public void onResume(){
		
		super.onResume();

        // Rebuilds every summary from the stored strings, because values can change while the
        // screen is paused and the change listener is off.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                                        "Preferences",
                                        Context.MODE_PRIVATE);

        // Unit labels are chosen from the global UnitUtils flag on each resume, so a change to the
        // metric setting made on the other settings screen shows here.
        String strPeso = (UnitUtils.IsUseMetrics() ? getResources().getString(R.string.strMetricUnitPeso) : getResources().getString(R.string.strImperialUnitPeso));
        String strDistancia = (UnitUtils.IsUseMetrics() ? getResources().getString(R.string.strMetricUnitDistancia) : getResources().getString(R.string.strImperialUnitDistancia));

        Preference connectionPref = null;

        // Datos de usuario nombre
        String userName = sharedPrefs.getString("UserName", "");
        connectionPref = findPreference("UserName");
        // An empty name gets the not-set summary; any other name is formatted into the name
        // summary string.
        if ( connectionPref != null && userName.equals("")){

            connectionPref.setSummary(getString(R.string.strPreferenceDatosNombreNotSummary));
        }
        else if(!userName.equals("")){

            connectionPref.setSummary(getString(R.string.strPreferenceDatosNombreSummary, userName));
        }

        // Targets
        float fTargetPeso = 0.0f;
        // A missing or unparsable value leaves 0.0, which the summary code below treats as not
        // set. For example, "72,5" becomes 72.5 after the comma swap, while "7.2.5" fails to parse
        // and stays 0.
        try{

            String sTargetPeso = sharedPrefs.getString("TargetPeso", "0.0");
            fTargetPeso = Float.parseFloat(sTargetPeso.replace(',','.'));
        }
        catch (Exception e){

        }

        float fTargetPorcGrasa = 0.0f;
        try{

            String sTargetPorcGrasa = sharedPrefs.getString("TargetPorcGrasa", "0.0");
            fTargetPorcGrasa = Float.parseFloat(sTargetPorcGrasa.replace(',','.'));
        }
        catch (Exception e){

        }

        // Datos de usuario entrada de estatura
        float fEstatura = 0.0f;
        try{

            String sEstatura = sharedPrefs.getString("DatosEstatura", "0.0");
            fEstatura = Float.parseFloat(sEstatura.replace(',','.'));
        }
        catch (Exception e){

        }

        connectionPref = findPreference("DatosEstatura");
        // Exactly 0.0 counts as not set, so a stored height of zero shows the same text as an
        // absent one.
        if ( connectionPref != null && fEstatura == 0.0f){

            connectionPref.setSummary(getString(R.string.strPreferenceDatosEstaturaNotSummary));
        }
        else if ( connectionPref != null){

            connectionPref.setSummary(getString(R.string.strPreferenceDatosEstaturaSummary, m_cDecimalFormat2.format(fEstatura), strDistancia));
        }

        // Datos de usuario salida de sexo
        String strSex = sharedPrefs.getString("DatosSex", "0");
        // The stored text is an index into R.array.list_sex; "0" is used when the key is absent.
        int iSex = Integer.parseInt(strSex);

        connectionPref = findPreference( "DatosSex");
        if (connectionPref != null){

            connectionPref.setSummary(getString(R.string.settings_user_sex_summary_value,
                                                getResources().getStringArray(R.array.list_sex)[iSex]));
        }

        connectionPref = findPreference( "TargetPeso");
        // Same zero-means-unset rule as height, but with the one-decimal format and the weight
        // unit.
        if (connectionPref != null && fTargetPeso == 0.0f){

            connectionPref.setSummary(getString(R.string.strPreferenceTargetsPesoNotSummary));
        }
        else if ( connectionPref != null){

            connectionPref.setSummary(getString(R.string.strPreferenceTargetsPesoSummary, m_cDecimalFormat.format(fTargetPeso), strPeso));
        }

        connectionPref = findPreference( "TargetPorcGrasa");
        if (connectionPref != null && fTargetPorcGrasa == 0.0f){

            connectionPref.setSummary(getString(R.string.strPreferenceTargetsPorcGrasaNotSummary));
        }
        else if ( connectionPref != null){

            connectionPref.setSummary(getString(R.string.strPreferenceTargetsPorcGrasaSummary, m_cDecimalFormat.format(fTargetPorcGrasa)));
        }

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
    
    @Override
    public void onPause() {
        // Unregistering here pairs with the registration at the end of onResume, so a paused
        // fragment does not receive change callbacks.
        super.onPause();
        
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
       
    }
		
	/**
	 * Refreshes only the summary of the key that changed, using the same parsing and
	 * zero-means-unset rules as onResume. Values are read from the activity's "Preferences" file,
	 * which is the file the listener was registered on. Keys not listed here are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences p_cSharedPreferences, String p_sKey) {
				
		// Let's do something a preference value changes
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                "Preferences",
                Context.MODE_PRIVATE);

        Preference connectionPref = null;

		if (p_sKey.equals("UserName")){

			connectionPref = findPreference(p_sKey);

            // Datos de usuario nombre
            String userName = sharedPrefs.getString(p_sKey, "");
            if ( connectionPref != null && userName.equals("")){

                connectionPref.setSummary(getString(R.string.strPreferenceDatosNombreNotSummary));
            }
            else if (connectionPref != null){

                connectionPref.setSummary(getString(R.string.strPreferenceDatosNombreSummary, userName));
            }
        }
        else if (p_sKey.equals("TargetPeso")){

            connectionPref = findPreference(p_sKey);

            // Targets
            float fTargetPeso = 0.0f;
            try{

                String sTargetPeso = sharedPrefs.getString("TargetPeso", "0.0");
                fTargetPeso = Float.parseFloat(sTargetPeso.replace(',','.'));
            }
            catch (Exception e){

            }

            // The unit label is looked up on every change, so it follows the current UnitUtils
            // setting.
            String strPeso = (UnitUtils.IsUseMetrics() ? getResources().getString(R.string.strMetricUnitPeso) : getResources().getString(R.string.strImperialUnitPeso));
            if ( connectionPref != null && fTargetPeso == 0.0f){

                connectionPref.setSummary(getString(R.string.strPreferenceTargetsPesoNotSummary));
            }
            else if (connectionPref != null){

                connectionPref.setSummary(getString(R.string.strPreferenceTargetsPesoSummary, m_cDecimalFormat.format(fTargetPeso), strPeso));
            }
        }
        else if (p_sKey.equals("DatosEstatura")){

            connectionPref = findPreference(p_sKey);

            // Datos de usuario entrada de estatura
            float fEstatura = 0.0f;
            try{

                String sEstatura = sharedPrefs.getString("DatosEstatura", "0.0");
                fEstatura = Float.parseFloat(sEstatura.replace(',','.'));
            }
            catch (Exception e){

            }

            String strDistancia = (UnitUtils.IsUseMetrics() ? getResources().getString(R.string.strMetricUnitDistancia) : getResources().getString(R.string.strImperialUnitDistancia));
            if ( connectionPref != null && fEstatura == 0.0f){

                connectionPref.setSummary(getString(R.string.strPreferenceDatosEstaturaNotSummary));
            }
            else if (connectionPref != null){

                connectionPref.setSummary(getString(R.string.strPreferenceDatosEstaturaSummary, m_cDecimalFormat2.format(fEstatura), strDistancia));
            }
        }
        else if (p_sKey.equals("DatosSex")){

            connectionPref = findPreference(p_sKey);

            // Datos de usuario salida de sexo
            String strSex = sharedPrefs.getString("DatosSex", "0");
            int iSex = Integer.parseInt(strSex);

            if (connectionPref != null){

                connectionPref.setSummary(getString(R.string.settings_user_sex_summary_value,
                                                    getResources().getStringArray(R.array.list_sex)[iSex]));
            }
        }
        else if (p_sKey.equals("TargetPorcGrasa")) {

            connectionPref = findPreference(p_sKey);

            // Targets
            float fTargetPorcGrasa = 0.0f;
            try{

                String sTargetPorcGrasa = sharedPrefs.getString("TargetPorcGrasa", "0.0");
                fTargetPorcGrasa = Float.parseFloat(sTargetPorcGrasa.replace(',','.'));
            }
            catch (Exception e){

            }

            if ( connectionPref != null && fTargetPorcGrasa == 0.0f){

                connectionPref.setSummary(getString(R.string.strPreferenceTargetsPorcGrasaNotSummary));
            }
            else if (connectionPref != null){

                connectionPref.setSummary(getString(R.string.strPreferenceTargetsPorcGrasaSummary, m_cDecimalFormat.format(fTargetPorcGrasa)));
            }
        }
	}
		
	/**
	 * Adds the accept and cancel items from add_usuario_menu. These callbacks arrive only because
	 * onCreate called setHasOptionsMenu(true).
	 */
	@Override
    public void onCreateOptionsMenu(Menu p_cMenu, MenuInflater p_cMenuInflater) {
    
        // Inflate the menu; this adds items to the action bar if it is present.
        p_cMenuInflater.inflate(R.menu.add_usuario_menu, p_cMenu);
        
    }
    
    /**
     * Every exit path writes the logged-in user's values back into the shared file before
     * finishing the activity. Accept finishes only when saveUser returns true; otherwise the error
     * dialog stays over the editor, which remains open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:

                restoreLoginUser();
                getActivity().finish();

                return true;

            case R.id.optionAddUsuarioAcceptId: {

                boolean bSaved = saveUser();

                if (bSaved) {

                    restoreLoginUser();
                    getActivity().finish();
                }
            }

            // The accept case reports the item as handled whether or not the save succeeded.
            return true;

            case R.id.optionAddUsuarioCancelId:

                restoreLoginUser();
                getActivity().finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
	}

    /**
     * Fetches the logged-in user from UserManager and writes that user's values back into the
     * shared file. This undoes what updateUserPreferences put there for editing.
     */
    private void restoreLoginUser(){

        // Volvemos al usuario actual configurándolo por defecto.
        Usuario cUserLogin = UserManager.getInstance().userLogin(getActivity());
        UserManager.getInstance().updateUserPreferences(cUserLogin, getActivity());

    }

    /**
     * Builds or updates m_cEditUser from the file and passes it to UserManager.saveUser. It shows
     * a dialog and returns false when the name is empty or belongs to another user. It returns
     * true only after a save.
     */
    private boolean saveUser(){

        boolean bRet = false;

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(
                "Preferences",
                Context.MODE_PRIVATE);

        String strUserName = sharedPrefs.getString("UserName", "");
        // Looks up an existing user with the typed name; null means the name is not in use.
        Usuario userOldPrefs = UserManager.getInstance().getUser(strUserName);

        if (strUserName.equals("")) {

            AlertDialog alert = new AlertDialog.Builder(getActivity()).create();

            alert.setTitle(getString(R.string.strDialogSaveUserErrorTitle));
            alert.setMessage(getString(R.string.strDialogSaveUserErrorNoValid));

            alert.setButton(getString(R.string.strAceptar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alert.show();
        }
        else{

            // Comprobamos si el nombre de usuario es distinto al actual cargado o no(si es uno nuevo)
            // Si lo es compruebo que no se ha sido usado luego puedo grabar el usuario.
            if ( (m_cEditUser != null && userOldPrefs != null && m_cEditUser.getId() != userOldPrefs.getId()) ||
                    (m_cEditUser == null && userOldPrefs != null) ){

                // Reached when the name belongs to a user other than the one being edited
                // (compared by id), or to any user when creating a new one. For example,
                // renaming a user to another user's existing name lands here and nothing is saved.
                AlertDialog alert = new AlertDialog.Builder(getActivity()).create();

                alert.setTitle(getString(R.string.strDialogSaveUserErrorTitle));
                alert.setMessage(getString(R.string.strDialogSaveUserErrorUsed));

                alert.setButton(getString(R.string.strAceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alert.show();
            }
            else{

                // Zero after parsing means the field is empty or unparsable. Such fields are
                // skipped below, so an existing user's stored value is kept rather than
                // overwritten with 0.
                float fEstatura = 0.0f;
                try {

                    String sEstatura = sharedPrefs.getString("DatosEstatura", "0.0");
                    fEstatura = Float.parseFloat(sEstatura.replace(',', '.'));
                }
                catch (Exception e) {

                }

                float fTargetPeso = 0.0f;
                try {

                    String sTargetPeso = sharedPrefs.getString("TargetPeso", "0.0");
                    fTargetPeso = Float.parseFloat(sTargetPeso.replace(',', '.'));
                }
                catch (Exception e) {

                }

                float fTargetPorcGrasa = 0.0f;
                try {

                    String sTargetPorcGrasa = sharedPrefs.getString("TargetPorcGrasa", "0.0");
                    fTargetPorcGrasa = Float.parseFloat(sTargetPorcGrasa.replace(',', '.'));
                }
                catch (Exception e) {

                }

                // Removemos los listener del objeto preferencia para evitar el callback de cambio de preferencias
                getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

                // New user: only non-zero numbers are assigned, so unset fields stay as the
                // constructor leaves them. Assigning the new object to m_cEditUser makes a repeat
                // save update it instead of creating another user.
                if (m_cEditUser == null) {

                    m_cEditUser = new Usuario(-1L, strUserName);

                    if (fEstatura != 0.0f)
                        m_cEditUser.m_fEstatura = fEstatura;
                    if (fTargetPeso != 0.0f)
                        m_cEditUser.m_fTargetPeso = fTargetPeso;
                    if (fTargetPorcGrasa != 0.0f)
                        m_cEditUser.m_fTargetPorcGrasa = fTargetPorcGrasa;
                    m_cEditUser.m_iSexo = Integer.parseInt(sharedPrefs.getString("DatosSex", "0"));

                    UserManager.getInstance().saveUser(m_cEditUser, getActivity());
                }
                else {

                    // Existing user: the name may have been changed, which is why the conflict
                    // check above compares the found user against the one being edited.
                    m_cEditUser.setNombre(strUserName);

                    if (fEstatura != 0.0f)
                        m_cEditUser.m_fEstatura = fEstatura;
                    if (fTargetPeso != 0.0f)
                        m_cEditUser.m_fTargetPeso = fTargetPeso;
                    if (fTargetPorcGrasa != 0.0f)
                        m_cEditUser.m_fTargetPorcGrasa = fTargetPorcGrasa;
                    // Sex falls back to "0" when absent and is parsed as the list index, just as
                    // onResume does.
                    m_cEditUser.m_iSexo = Integer.parseInt(sharedPrefs.getString("DatosSex", "0"));

                    UserManager.getInstance().saveUser(m_cEditUser, getActivity());
                }

                bRet = true;

                // Restauramos el listener del objeto preferencia.
                getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }
        }

        return bRet;

    }

    /**
     * Key listener that limits typed characters to digits, ',' and '.'. It does not count
     * separators, so "1.2.3" can be typed; that text then fails parseFloat and reads as 0, i.e.
     * not set.
     */
    public class DecimalKeyListener extends DigitsKeyListener{

        private final char[] acceptedCharacters = new char[] {'0','1','2','3','4','5','6','7','8','9',',','.'};

        @Override
        protected char[] getAcceptedChars() {
            return acceptedCharacters;
        }

        @Override
        public int getInputType() {
            // A phone-class input type asks for a numeric-style keypad, while getAcceptedChars
            // still filters what is entered.
            return InputType.TYPE_CLASS_PHONE;
        }
    }

}
