package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import org.ixdetix.weightcontrol.activities.MainActivity;
import org.ixdetix.weightcontrol.data.Usuario;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1: the first start seeds the defaults and shows the user bar, graph and titled pages. */
    @Test
    public void mainScreenStarts() {
        Context context = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.US);
        UserManager.getInstance().saveUser(new Usuario(-1, "Ana"), context);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("FirstExec", true));
        assertFalse(prefs.getBoolean("UsarMetrics", true));
        assertEquals(1L, prefs.getLong("LaunchCount", 0));
        assertNotNull(activity.findViewById(R.id.graph));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userLayoutId).getVisibility());
        assertEquals("User: Default",
                ((android.widget.TextView) activity.findViewById(R.id.txtUserName)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.datapager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.strUltimosDatos), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.strObjetivos), pager.getAdapter().getPageTitle(1));
    }
}
