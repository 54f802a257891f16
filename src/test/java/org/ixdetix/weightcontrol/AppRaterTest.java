/*
 * Checks the rating prompt that AppRater.app_launched shows. The tests seed the launch counter and
 * first-launch time in the shared "Preferences" store, then read the newest dialog. launches()
 * writes both values before a launch. shownAfterLaunch() clears earlier dialogs, so a null result
 * means that launch showed none.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.ixdetix.weightcontrol.activities.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * Milliseconds in a day, used to back-date FirstLaunchDate.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() {
        Jobs.reset();
    }

    /**
     * The launch itself adds one to the counter, so launches(4, 6) makes the next launch the
     * fifth, six days after the first.
     */
    private static void launches(long count, long daysAgo) {
        Jobs.prefs().edit().putLong("LaunchCount", count)
                .putLong("FirstLaunchDate", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    private static Dialog shownAfterLaunch(MainActivity activity) {
        // The earlier dialog must not be taken for one this launch shows.
        ShadowDialog.reset();
        AppRater.app_launched(activity);
        return ShadowDialog.getLatestDialog();
    }

    /** Job 17: the fifth launch after five days prompts; its three buttons and "don't show again". */
    @Test
    public void ratingPrompt() {
        launches(4, 6);
        // Building MainActivity already runs app_launched, so the prompt is open without calling
        // shownAfterLaunch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnRateDialogRamindmeLater).performClick();
        assertFalse(dialog.isShowing());
        // "Remind me later" closes the dialog without setting DontShowRate, which lets the tenth
        // launch prompt again.
        assertFalse(Jobs.prefs().getBoolean("DontShowRate", false));

        launches(9, 6);
        shownAfterLaunch(activity).findViewById(R.id.btnRateDialogNeedsWork).performClick();
        // "Needs work" starts a send intent, checked only by its action.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());

        launches(14, 6);
        shownAfterLaunch(activity).findViewById(R.id.btnRateDialogLoveIt).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=org.ixdetix.weightcontrol", market.getDataString());
        // "Love it" opens the store page for the app's package and also sets DontShowRate.
        assertTrue(Jobs.prefs().getBoolean("DontShowRate", false));
        launches(19, 6);
        assertNull(shownAfterLaunch(activity));
        // Once DontShowRate is set, no dialog appears and the counter stays at the seeded 19
        // instead of reaching 20.
        assertEquals(19, Jobs.prefs().getLong("LaunchCount", 0));

        Jobs.prefs().edit().putBoolean("DontShowRate", false).commit();
        launches(24, 6);
        // Ticking the box writes the flag at once, before any button is pressed.
        shownAfterLaunch(activity).<android.widget.CheckBox>findViewById(R.id.chkDontShowAgainId).setChecked(true);
        assertTrue(Jobs.prefs().getBoolean("DontShowRate", false));
    }

    /** Neither the fifth launch before five days nor the sixth after them prompts; every launch counts. */
    @Test
    public void promptNeedsFifthLaunchAndFiveDays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On an empty store, the first setup records a count of 1.
        assertEquals(1, Jobs.prefs().getLong("LaunchCount", 0));
        launches(4, 4);
        assertNull(shownAfterLaunch(activity));
        // The fifth launch at four days shows nothing, yet it is still counted.
        assertEquals(5, Jobs.prefs().getLong("LaunchCount", 0));
        launches(5, 30);
        // A sixth launch after thirty days shows nothing, so reaching five launches and five days
        // alone does not prompt.
        assertNull(shownAfterLaunch(activity));
    }
}
