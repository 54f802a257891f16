/*
 * Runs the main screen of a weight tracker. On first launch it seeds the preferences. It then
 * picks the user to show, either from a "UserID" intent extra or, when auto-login is off and there
 * are several users, from a selection dialog. It also wires up the weight graph, a two-page pager
 * of latest-data and goals fragments, and the options menu. Each onResume and each user selection
 * reloads units, users and measurements, then passes them through setValues, which stores the
 * latest values on the user's database row, redraws the graph and refreshes the fragments.
 */
package org.ixdetix.weightcontrol.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Locale;

import org.ixdetix.weightcontrol.AppRater;
import org.ixdetix.weightcontrol.DBAdapter;
import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UnitUtils;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.UserSelectionDialogFragment;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;
import org.ixdetix.weightcontrol.fragments.UserGoalsFragment;
import org.ixdetix.weightcontrol.fragments.UserLastDataFragment;
import org.ixdetix.weightcontrol.view.GraphView;

public class MainActivity extends AppCompatActivity implements
        UserSelectionDialogFragment.OnSelectionUser {
    
    /**
     * Request code passed to requestPermissions in checkPermissionReadStorage to tag the storage
     * permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;
    private ViewPager m_cPagerData = null;
    private GraphView m_cGraph = null;
    private UserGoalsFragment m_cUserGoalFragment = null;
    private UserLastDataFragment m_cUserLastDataFragment = null;
    /**
     * Stays null when the inflated layout has no datapager view; setValues then refreshes the two
     * fragments found by id instead of the adapter.
     */
    private UserDataAdapter m_cUserAdapter = null;
    // User generic data
    private LinearLayout m_cUserLayout = null;
    private TextView m_cTxtUsuario = null;
    // Premium state
    static final int RC_REQUEST = 10001; // some arbitrary number greater than zero
    /**
     * Static, so shared by every instance; while true, onCreateOptionsMenu hides the
     * help-development item.
     */
    public static boolean m_sbIsPremium = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);

        // Set when the intent already chose a user, so the auto-login check below is skipped.
        boolean exec = false;
        SharedPreferences misPreferencias = this.getSharedPreferences("Preferences",MODE_PRIVATE);
        // Defaults to true, so this block runs only until the first commit stores false.
        boolean firstExec = misPreferencias.getBoolean("FirstExec", true);
        if (firstExec)
        {
            SharedPreferences.Editor editor = misPreferencias.edit();
            editor.putBoolean("FirstExec", false);
            // Metric units unless the locale country is US, LR or MM; for example, an en_US locale
            // gives "US" and stores false, while es_ES stores true.
            String sCountry = Locale.getDefault().getCountry();
            boolean bMetrics = sCountry.equals("US") ? false : true;
            bMetrics = sCountry.equals("LR") ? false : bMetrics;
            bMetrics = sCountry.equals("MM") ? false : bMetrics;
            editor.putBoolean("UsarMetrics", bMetrics);
            // Height and targets are seeded as the string "0", not as numbers.
            editor.putString("DatosEstatura","0");
            editor.putString("TargetPeso","0");
            editor.putString("TargetPorcGrasa","0");
            // commit writes synchronously, so the flag is persisted before the rest of onCreate
            // runs.
            editor.commit();
        }
        // Process Intent parameters
        if (this.getIntent() != null && this.getIntent().getExtras()!=null && this.getIntent().getExtras().containsKey("UserID"))
        {
            // Check User selected
            long id = this.getIntent().getExtras().getLong("UserID");
            // Users are reloaded first so that getUser can find the id passed in the extra.
            UserManager.getInstance().update(this);
            Usuario user = UserManager.getInstance().getUser(id);
            // Runs before the view fields below are assigned, so setValues skips every
            // null-guarded UI step and only the database update can take effect; onResume later
            // refreshes the UI.
            this.onSelectUser(user);
            exec = true;
        }
        if (!exec)
        {
            // 1. Check AutoLogin; the users are loaded first so that they can be counted.
            UserManager.getInstance().update(this);
            boolean autologin = misPreferencias.getBoolean("AutoLogin", true);
            // With zero or one user no dialog is shown, even when auto-login is off.
            if (autologin == false && UserManager.getInstance().getUsuarios().size() > 1)
            {
                // Ask for User Selection
                UserSelectionDialogFragment.newInstance().show(getSupportFragmentManager(), "dialog");
            }
        }

        m_cUserGoalFragment =  (UserGoalsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.goalsFragmentId);
        m_cUserLastDataFragment =  (UserLastDataFragment) getSupportFragmentManager()
                .findFragmentById(R.id.lastDataFragmentId);
        m_cGraph = (GraphView)findViewById(R.id.graph);
        // Starts with a 30-day window, the same as the one-month zoom option.
        m_cGraph.setTimeDomain(30);
        m_cGraph.setGraphMode(GraphView.GRAPH_MODE_PESO);
        m_cTxtUsuario = (TextView)findViewById(R.id.txtUserName);
        m_cUserLayout = (LinearLayout)findViewById(R.id.userLayoutId);
        // Tapping the user bar opens the same selection dialog; setValues shows the bar only when
        // there is more than one user.
        m_cUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSelectionDialogFragment.newInstance().show(getSupportFragmentManager(), "dialog");
            }
        });


        m_cPagerData = (ViewPager) findViewById(R.id.datapager);
        // findViewById returns null when the layout lacks this view, and then no adapter is
        // created.
        if (m_cPagerData != null) {
            m_cUserAdapter = new UserDataAdapter(
                    getSupportFragmentManager(),
                    MainActivity.this);

            m_cPagerData.setAdapter(m_cUserAdapter);
        }
        // The indicator takes its page titles from UserDataAdapter.getPageTitle.
        final TitlePageIndicator dataIndicador = (TitlePageIndicator)findViewById(R.id.dataindicator);
        if (dataIndicador != null)
        {
            dataIndicador.setViewPager(m_cPagerData);
            dataIndicador.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
        }

       AppRater.app_launched(this);

        // The storage permission request is made at the end of onCreate, after the views are set
        // up.
        checkPermissionReadStorage(this);
    }

    /**
     * Requests the permission only when it is not granted and no rationale is due; when the
     * platform says a rationale should be shown, nothing is requested.
     */
    public void checkPermissionReadStorage(Activity activity)
    {
        // Get storage permission
        int permissionCheck  = ContextCompat.checkSelfPermission( activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if ( permissionCheck  != PackageManager.PERMISSION_GRANTED )
        {
            // Request only when no explanation is needed
            if ( !ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.READ_EXTERNAL_STORAGE ) )
            {
                // Get storage permission
                ActivityCompat.requestPermissions ( activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the whole screen for _cUser and caches its latest weight and fat values in the
     * database; a null _cUser or an empty measurement list skips only the caching step.
     */
    private void setValues(Usuario _cUser)    {
        // Refresh User Layout
        if (m_cUserLayout != null) {
            // The user bar is hidden when there is at most one user.
            m_cUserLayout.setVisibility(UserManager.getInstance().getUsuarios().size() > 1 ? View.VISIBLE : View.GONE);
            if (m_cTxtUsuario != null) {
                String sTitulo = getString(R.string.strUser) + ": ";
                if (UserManager.getInstance().getLoggedUser() != null)
                    sTitulo += UserManager.getInstance().getLoggedUser().getNombre();
                m_cTxtUsuario.setText(sTitulo);
            }
        }

        // Update User values
        MedidaPeso last = null;
        // Index 0 is treated as the latest measurement; the full-zoom option treats the last index
        // as the first.
        if (MedidasManager.getInstance().getMedidas().size()>0)
            last = MedidasManager.getInstance().getMedidas().get(0);
        if (last != null && _cUser != null)
        {
            SharedPreferences misPreferencias = this.getSharedPreferences("Preferences",MODE_PRIVATE);
            // ShowValueType is stored as a string: "0" selects the trend values and any other
            // number selects the raw ones, while a non-numeric value would throw
            // NumberFormatException.
            int iShowValue = Integer.parseInt(misPreferencias.getString("ShowValueType", "0"));
            if (iShowValue == 0) {
                // A value of zero is stored as null so it counts as absent; the variation values
                // get no such mapping.
                _cUser.m_fPesoValue = last.getTendenciaPeso() == 0 ? null : last.getTendenciaPeso();
                _cUser.m_fPesoVar = last.getVariacionTendenciaPeso();

                _cUser.m_fPorcValue = last.getTendenciaPorcGrasa() == 0 ? null : last.getTendenciaPorcGrasa();
                _cUser.m_fPorcVar = last.getVariacionTendenciaPorcGrasa();
            }
            else
            {
                _cUser.m_fPesoValue = last.getPeso() == 0 ? null : last.getPeso();
                _cUser.m_fPesoVar = last.getVariacionPeso();

                _cUser.m_fPorcValue = last.getPorcGrasa() == 0 ? null : last.getPorcGrasa();
                _cUser.m_fPorcVar = last.getVariacionPorcGrasa();
            }

            // Update values in Database
            DBAdapter bd = new DBAdapter(this);
            // The adapter is opened and closed around this single update.
            bd.open();
            bd.updateUsuarioValues(_cUser.getId(),_cUser.m_fPesoValue,_cUser.m_fPesoVar,_cUser.m_fPorcValue,_cUser.m_fPorcVar);
            bd.close();
        }
        // Refresh Graph
        if (m_cGraph != null)
            m_cGraph.invalidate();
        // Update Fragments
        if (m_cUserAdapter != null) {
            // Because getItemPosition returns POSITION_NONE, this call makes the pager recreate
            // both pages, which then show the new values.
            m_cUserAdapter.notifyDataSetChanged();
        }
        else {
            if (m_cUserGoalFragment != null) {
                m_cUserGoalFragment.UpdateValues();
            }
            if (m_cUserLastDataFragment != null) {
                m_cUserLastDataFragment.UpdateValues();
            }
        }
    }

    @Override
    protected void onResume() {
        // Units are applied app-wide before anything is loaded. Users are then reloaded, the
        // logged user is resolved, that user's measurements are loaded and setValues is called, in
        // that order, because each step needs the previous one.
        SharedPreferences misPreferencias = this.getSharedPreferences("Preferences", MODE_PRIVATE);
        boolean bUsarMetrics = misPreferencias.getBoolean("UsarMetrics", true);
        // Update Use Metrics in the complete application
        UnitUtils.setUseMetrics(bUsarMetrics);

        UserManager.getInstance().update(this);
        Usuario user = UserManager.getInstance().userLogin(this);
        MedidasManager.getInstance().update(user, this);
        this.setValues(user);

        super.onResume();
    }
    @Override
    public void onBackPressed() {
        // Resolves the logged user again before leaving; the result is discarded.
        UserManager.getInstance().userLogin(this);
        super.onBackPressed();
    }


    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        MenuItem savePremium = menu.findItem(R.id.optionHelpDevelopmentId);
        // Hidden while the premium flag is set.
        savePremium.setVisible(!m_sbIsPremium);
        return true;
	}

	@Override
       public boolean onOptionsItemSelected(MenuItem item) {
           // Handle item selection
           switch (item.getItemId()) {
               case R.id.optionAddMedidaId:
               {
                   try {
                           Intent intent = new Intent(this, MedidaActivity.class);
                           // A Class is Serializable, so this uses the Serializable form of
                           // putExtra.
                           intent.putExtra("Activity",MainActivity.class);
                           this.startActivity(intent);
                           return true;
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
                   // on failure, falls through to the measures list
               case R.id.optionListaMedidasId: {
                   Intent i = new Intent(this, ListaMedidasActivity.class);
                   startActivity(i);
               }
               return true;
               case R.id.optionUserPreferencesId: {
                   Usuario actual = UserManager.getInstance().userLogin(this);
                   Intent i = new Intent(this, EditUserActivity.class);
                   // userLogin's result is dereferenced directly, so it must not be null here.
                   i.putExtra("UserID", actual.getId());
                   i.putExtra("Back", "MainActivity");
                   startActivity(i);
               }
               return true;
               case R.id.optionAppPreferencesId: {
                   Intent i = new Intent(this, PreferenciasActivity.class);
                   startActivity(i);
               }
               return true;
               case R.id.optionGraficaPesoId:
                   if (m_cGraph != null)
                       m_cGraph.setGraphMode(GraphView.GRAPH_MODE_PESO);
                   return true;
               case R.id.optionGraficaPorcGrasaId:
                   if (m_cGraph != null)
                       m_cGraph.setGraphMode(GraphView.GRAPH_MODE_PORC_GRASA);
                   return true;
               case R.id.optionGraficaPesoMagroId:
                   if (m_cGraph != null)
                       m_cGraph.setGraphMode(GraphView.GRAPH_MODE_PESO_MAGRO);
                return true;
               case R.id.optionGraficaPesoGrasoId:
                   if (m_cGraph != null)
                       m_cGraph.setGraphMode(GraphView.GRAPH_MODE_PESO_GRASA);
                return true;
               case R.id.optionZoomFullId:
                   // With no measurements the current window is left unchanged.
                   if (MedidasManager.getInstance().getMedidas().size() > 0) {
                       MedidaPeso last = MedidasManager.getInstance().getMedidas().get(0);
                       MedidaPeso first = MedidasManager.getInstance().getMedidas().get(MedidasManager.getInstance().getMedidas().size() - 1);
                       long milis1 = first.getDate().getTime();
                       long milis2 = last.getDate().getTime();
                       long diff = Math.abs(milis2 - milis1);
                       // Divides by one day in milliseconds (86,400,000) and truncates; for
                       // example, dates 45.5 days apart give 45, and the window becomes 55 days.
                       // Math.abs makes the list order irrelevant.
                       long diffDays = diff / (24 * 60 * 60 * 1000);
                       // The 10 extra days keep the oldest point inside the window.
                       int daysMax = (int) diffDays + 10;

                       if (m_cGraph != null) {
                           m_cGraph.setTimeDomain(daysMax);
                       }
                   }
                   return true;
               case R.id.optionZoom1YearId:
                   if (m_cGraph != null)
                       m_cGraph.setTimeDomain(365);
                   return true;
               case R.id.optionZoom6MesesId:
                   if (m_cGraph != null)
                       m_cGraph.setTimeDomain(182);
                    return true;
               case R.id.optionZoom3MesesId:
                   if (m_cGraph != null)
                       m_cGraph.setTimeDomain(90);
                   return true;
               case R.id.optionZoom1MesId:
                   if (m_cGraph != null)
                       m_cGraph.setTimeDomain(30);
                   return true;
               case R.id.optionZoom1SemanaId:
                   if (m_cGraph != null)
                       m_cGraph.setTimeDomain(7);
                   return true;

               default:
                   return super.onOptionsItemSelected(item);
           }
       }

    @Override
    public void onSelectUser(Usuario usuario) {
        // A null selection leaves the current user and screen unchanged.
        if (usuario != null)
        {
            UserManager.getInstance().userLogin(this);

            SharedPreferences misPreferencias = this.getSharedPreferences("Preferences", MODE_PRIVATE);

            SharedPreferences.Editor editor = misPreferencias.edit();
            // The chosen id is committed before the reload below; setValues receives the user
            // returned by the second userLogin call, not usuario itself.
            editor.putLong("UserId", usuario.getId());
            editor.commit();

            UserManager.getInstance().update(this);
            Usuario user = UserManager.getInstance().userLogin(this);
            MedidasManager.getInstance().update(user, this);
            this.setValues(user);

        }
    }

    /**
     * Supplies the two pager pages: position 0 is latest data and position 1 is goals, with titles
     * in the same order.
     */
    private class UserDataAdapter extends FragmentPagerAdapter{
        private UserLastDataFragment m_cLastDataFragment = null;
        private UserGoalsFragment m_cGoalsDataFragment = null;
        private ArrayList<String> m_cListaTitulos = new ArrayList<String>();
        private Context m_cContext = null;

        public UserDataAdapter(FragmentManager fm, Context _context) {
            super(fm);

            m_cContext = _context;
            m_cListaTitulos.add(_context.getString(R.string.strUltimosDatos));
            m_cListaTitulos.add(_context.getString(R.string.strObjetivos));
        }

        @Override
        public Fragment getItem(int postion) {
            // Any position other than 0 yields the goals page; each call creates a fresh fragment.
            if (postion == 0) {
                m_cLastDataFragment = (UserLastDataFragment) Fragment.instantiate(m_cContext, UserLastDataFragment.class.getName());
                return m_cLastDataFragment;
            } else {
                m_cGoalsDataFragment = (UserGoalsFragment) Fragment.instantiate(m_cContext, UserGoalsFragment.class.getName());
                return m_cGoalsDataFragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are added in constructor order, so index 0 and index 1 match getItem; any
            // other index would throw.
            return m_cListaTitulos.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two titles.
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged rebuilds the pages instead of
            // reusing them.
            return POSITION_NONE;
        }
    }

}
