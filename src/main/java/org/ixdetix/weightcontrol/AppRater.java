/*
 * Decides when to ask the user to rate the app and shows that request as a dialog. app_launched is
 * meant to run once per launch: it counts launches and stamps the first launch time in the
 * "Preferences" store, then calls showRateDialog when both thresholds are met. The dialog's
 * buttons and checkbox write the shared "DontShowRate" flag, which app_launched checks first, so
 * setting it stops both counting and prompting.
 */
package org.ixdetix.weightcontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class AppRater {
    private static final String APP_PNAME = "org.ixdetix.weightcontrol";
    private static final String APP_TITLE = "WeightControl";
    private static final int DAYS_UNTIL_PROMPT = 5;
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(Context context) {
        long launchDate;
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Once the flag is true, launches are no longer counted and no prompt appears until
        // something clears the flag again.
        if (prefs.getBoolean("DontShowRate", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        long launch_count = prefs.getLong("LaunchCount", 0L) + 1;
        editor.putLong("LaunchCount", launch_count);
        long date_firstLaunch = prefs.getLong("FirstLaunchDate", 0L);
        // A stored 0 means no first launch has been recorded yet, so the current time becomes the
        // start of the waiting period.
        if (date_firstLaunch == 0) {
            launchDate = System.currentTimeMillis();
            editor.putLong("FirstLaunchDate", launchDate);
        } else {
            launchDate = date_firstLaunch;
        }
        // The count and date are committed synchronously before any dialog is shown, so the next
        // launch sees them.
        editor.commit();
        // Prompt on every fifth launch once five days have passed since the first launch
        if (launch_count % LAUNCHES_UNTIL_PROMPT == 0 && System.currentTimeMillis() >= launchDate + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L) {
            // For example, 5 days is 432,000,000 ms; if launch 5 happens on day 2, nothing is
            // shown, and the next chance is launch 10.
            showRateDialog(context);
        }
    }

    public static void showRateDialog(final Context mContext) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + APP_TITLE);
        dialog.setContentView(R.layout.rate_dialog);
        Button btnLove = (Button) dialog.findViewById(R.id.btnRateDialogLoveIt);
        btnLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                    // The flag is written only after startActivity returns, so if no app can open
                    // the market link, the exception skips it and the prompt can come back.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                    editor.putBoolean("DontShowRate", true);
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        Button btnNeedsWork = (Button) dialog.findViewById(R.id.btnRateDialogNeedsWork);
        btnNeedsWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A plain-text send intent lets the user pick any app that handles it;
                    // failures are only logged, and the dialog closes either way.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@app-support.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Needs Improvement!");
                    intent.setType("text/plain");
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        Button btnNotNow = (Button) dialog.findViewById(R.id.btnRateDialogRamindmeLater);
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the preferences untouched, so the next prompt can come at the next
                // multiple of five launches.
                dialog.dismiss();
            }
        });
        CheckBox chkDontShow = (CheckBox) dialog.findViewById(R.id.chkDontShowAgainId);
        chkDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                // Each toggle commits at once, so unchecking clears the flag even if it was set
                // earlier.
                editor.putBoolean("DontShowRate", isChecked);
                editor.commit();
            }
        });
        dialog.show();
    }
}
