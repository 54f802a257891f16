/*
 * Shows the settings screen. onCreate sets the layout, turns on the action bar's up arrow under
 * the preferences title, and places a PreferenciasFragment in the window's content area. Pressing
 * up closes the activity.
 */
package org.ixdetix.weightcontrol.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.fragments.PreferenciasFragment;

/**
 * Hosts the application settings, as EditUserActivity hosts the user's.
 */
public class PreferenciasActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow and
        // title are skipped then.
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.menuPreferences));
        }
        // This uses the platform fragment manager, not the support one. replace also swaps out any
        // fragment already in that container, so a recreated activity holds one fresh fragment.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, PreferenciasFragment.newInstance())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Finishing returns to the screen that opened this one, and returning true marks the
            // item as handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
