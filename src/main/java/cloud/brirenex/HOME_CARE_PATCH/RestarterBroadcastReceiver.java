/*
 * On any broadcast it receives, logs and starts BluetoothLeService again, without checking the
 * intent's action or extras.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts BluetoothLeService again after it was destroyed without destroyAndStop.
 */
public class RestarterBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppLogger.logInfo("HOME_CARE_2", "restarting service");
        context.startService(new Intent(context, BluetoothLeService.class));
    }
}
