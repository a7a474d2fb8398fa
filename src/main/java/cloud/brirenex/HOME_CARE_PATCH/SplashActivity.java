/*
 * Picks the first screen from the default preferences and hands over at once. Without the
 * accepted_agreement flag it opens the terms. Without a saved patch address it opens pairing, or
 * the location request if that permission is missing. Otherwise it opens monitoring.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Launcher: opens the terms until they are accepted, then pairing until a patch is saved, then
 * monitoring.
 */
public class SplashActivity extends androidx.appcompat.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Class<?> next;
        if (!preferences.getBoolean("accepted_agreement", false))
        {
            next = AgreementActivity.class;
        }
        else if (preferences.getString("address", null) == null)
        {
            // The same screen that AgreementActivity's start button opens.
            next = PermissionUtils.hasLocationPermissions(this) ? ConnectActivity.class : LocationActivity.class;
        }
        else
        {
            next = DeviceControlActivity.class;
        }

        startActivity(new Intent(this, next));
        // Finishing here takes the launcher off the back stack, so going back from the chosen
        // screen never lands on this empty activity.
        finish();
    }
}
