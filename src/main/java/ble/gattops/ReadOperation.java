/*
 * Issues a read request for its characteristic and reports status 1. On Android the value itself
 * arrives later through the GATT callback, not from execute.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public class ReadOperation extends GattOperation {

    public ReadOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                         DeviceStateMachine mcallback, String mname) {
        super(mcharacteristic, mgatt, mcallback, mname);
        // Logs at construction, so this line appears even if perform later finds the
        // characteristic null and never calls execute.
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "reading from: "+mname);
    }

    @Override
    public int execute() {

        AppLogger.logInfo("gatt_ops", "reading from: "+name);
        gatt.readCharacteristic(characteristic);
        return 1;
    }
}
