/*
 * Checks and requests the app's location runtime permissions and shows the dialogs that go with
 * them. hasPermissions is the shared check that every other method builds on. The two request
 * methods choose which permissions to ask for from AppLogger.isDisabled(). Depending on
 * shouldShowRequestPermissionRationale, they either call ActivityCompat.requestPermissions with
 * one of the two request codes or fall back to showSettingsDialog, which points the user at the
 * app's system settings page. Declining that dialog closes the app's task.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * Request codes are passed to requestPermissions so the activity's result callback can tell
     * which request it is answering; both fields are public and not final.
     */
    public static int REQUEST_CODE_FINE_LOCATION = 1091;
    public static int REQUEST_CODE_BACKGROUND_LOCATION = 1090;

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty list all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasLocationPermissions(Activity activity) {
        //if the device is running Android 10 (API level 29) or higher, 
        //then both access location permissions are required to be allowed.
        int androidVersion = Build.VERSION.SDK_INT;
        Context context = activity.getApplicationContext();
        // On API 29 and higher, background location is a separate permission, so both must be
        // granted.
        if (androidVersion>=Build.VERSION_CODES.Q) {
            return hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }else {
            return hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * The title and message are string resource ids, resolved through the activity.
     */
    public static void showSettingsDialog(Activity activity, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(title));
        builder.setMessage(activity.getString(message));

        // Opens the system details page for this package, where the user can grant the permission
        // by hand.
        builder.setPositiveButton(activity.getString(R.string.open_settings), (dialog, which) -> {
            //open settings
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
            dialog.dismiss();
        });

        // Cancel, and the back press handled below, both call finishAffinity, which closes this
        // activity and the ones below it in the same task.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            activity.finishAffinity();
            dialog.dismiss();
        });

        //handle back button press event
        builder.setOnCancelListener(dialog -> activity.finishAffinity());

        builder.show();
    }

    public static void requestBackgroundLocation(Activity activity) {
        // When isDisabled() is true, only background location is requested; otherwise write
        // external storage is requested along with it.
        if (AppLogger.isDisabled()) {
            if (!hasPermissions(activity.getApplicationContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                String[] permissions = new String[] {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                };
                // The rationale flag is true once the user has denied the permission without
                // blocking further prompts, so an explanation is shown before asking again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    //explain why the permission is needed, then ask for it again
                    if (!hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.location_background_required_title));
                        builder.setMessage(activity.getString(R.string.location_background_required_msg));
                        // The null listener makes the button only dismiss the dialog. Any
                        // dismissal, by button, back press or outside touch, fires the dismiss
                        // listener and so sends the request.
                        builder.setPositiveButton(R.string.open_settings, null);
                        builder.setOnDismissListener(dialog -> {
                            //ask for the permission once the dialog is dismissed
                            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_BACKGROUND_LOCATION);
                        });
                        builder.show();
                    }
                } else {
                    //direct the user to the app settings page
                    if (!hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        showSettingsDialog(activity, R.string.location_background_required_title, R.string.location_background_required_msg);
                    }
                }
            }
        }else {
            // The missing-permission check covers both permissions, but the rationale and recheck
            // below look only at background location.
            if (!hasPermissions(activity.getApplicationContext(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String[] permissions = new String[] {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    //explain why the permission is needed, then ask for it again
                    if (!hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.location_background_required_title));
                        builder.setMessage(activity.getString(R.string.location_background_required_msg));
                        builder.setPositiveButton(R.string.open_settings, null);
                        // Both permissions are requested together under the background request
                        // code.
                        builder.setOnDismissListener(dialog -> {
                            //ask for the permissions once the dialog is dismissed
                            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_BACKGROUND_LOCATION);
                        });
                        builder.show();
                    }
                } else {
                    //direct the user to the app settings page
                    if (!hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        showSettingsDialog(activity, R.string.location_background_required_title, R.string.location_background_required_msg);
                    }
                }
            }
        }
    }

    public static void requestFineLocation(Activity activity) {
        // This follows the same split on isDisabled() as requestBackgroundLocation, but fine
        // location has no explanation dialog.
        if (AppLogger.isDisabled()) {
            if (!hasPermissions(activity.getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                String[] permissions = new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                // Here the two branches are reversed compared with the background flow: a pending
                // rationale leads to the settings dialog, while the other case asks the system
                // directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //direct the user to the app settings page
                    if (!hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                       showSettingsDialog(activity, R.string.location_access_required_title, R.string.location_access_required_msg);
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_FINE_LOCATION);
                }
            }
        }else {
            // Write external storage is added only when isDisabled() returns false.
            if (!hasPermissions(activity.getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String[] permissions = new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //direct the user to the app settings page
                    if (!hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showSettingsDialog(activity, R.string.location_access_required_title, R.string.location_access_required_msg);
                    }
                } else {
                    // Both permissions go out in one request under the fine location code, and the
                    // result arrives in the activity's callback.
                    ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_FINE_LOCATION);
                }
            }
        }
    }

}
