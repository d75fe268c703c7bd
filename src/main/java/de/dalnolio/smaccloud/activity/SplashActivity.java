/*
 * Sets the saved language before anything else, then forwards to the right first screen and closes
 * itself.
 */
package de.dalnolio.smaccloud.activity;

import android.content.Intent;
import android.os.Bundle;

import de.dalnolio.smaccloud.base.Activity;
import de.dalnolio.smaccloud.base.Helper;
import de.dalnolio.smaccloud.helper.PreferenceHelper;

/**
 * The launcher: a logged-in user goes on to the dashboard, anyone else to the entry screen. The
 * extras of the reminder notifications (local_notification_upload_file, notification_title,
 * notification_message) travel on with the intent.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language picked on the entry screen holds for the app's other screens too.
        if (!PreferenceHelper.getLanguage(this).isEmpty()) {
            // An empty saved language leaves the device locale as it is.
            Helper.setLocale(getApplicationContext(), PreferenceHelper.getLanguage(this));
        }

        Intent intent = new Intent(this, PreferenceHelper.isUserLoggedIn(this) ? DashboardActivity.class : DemoActivity.class);
        if (getIntent().getExtras() != null) {
            // Copies every extra across, so the next screen sees exactly what arrived here.
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing here means back from the next screen does not return to this one.
        finish();
    }
}
