/*
 * Holds the user on this screen until location permission is in place. onCreate asks for fine
 * location first and background location after it, onRequestPermissionsResult either moves on to
 * the next request or points the user to settings, and onResume opens ConnectActivity and finishes
 * as soon as hasLocationPermissions holds. With everything already granted, onCreate asks for
 * nothing and the first onResume leaves at once.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks for location, which BLE scanning needs, and opens pairing once it is granted.
 */
public class LocationActivity extends androidx.appcompat.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fine location has to be granted before background location can be requested.
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            PermissionUtils.requestFineLocation(this);
        }
        else if (!PermissionUtils.hasLocationPermissions(this))
        {
            PermissionUtils.requestBackgroundLocation(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Also reached on the way back from the app's settings page.
        if (PermissionUtils.hasLocationPermissions(this))
        {
            openPairing();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PermissionUtils.hasLocationPermissions(this))
        {
            // onResume, which follows every answer, opens pairing.
            return;
        }
        if (PermissionUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            // Fine location was granted; from Android 10 background location is asked separately.
            PermissionUtils.requestBackgroundLocation(this);
        }
        else
        {
            // Fine location was refused, so the user is sent toward the app settings instead of
            // being asked again.
            PermissionUtils.showSettingsDialog(this, R.string.location_access_required_title, R.string.location_access_required_msg);
        }
    }

    private void openPairing()
    {
        startActivity(new Intent(this, ConnectActivity.class));
        // finish keeps this screen off the back stack, so back from pairing does not return here.
        finish();
    }
}
