/*
 * Writes the single unsigned byte 6 to its characteristic when run through GattOperation.perform,
 * then reports status 1 to the callback.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public class AckWriteOperation extends GattOperation {

    public AckWriteOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                             DeviceStateMachine mcallback, String mname) {
        super(mcharacteristic, mgatt, mcallback, mname);
    }

    @Override
    protected int execute() {
        int format = BluetoothGattCharacteristic.FORMAT_UINT8;
        int ack = 6;
        int offset = 0;
        // FORMAT_UINT8 at offset 0 encodes the value as one byte, 0x06.
        characteristic.setValue(ack, format, offset);
        gatt.writeCharacteristic(characteristic);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "writing ack success. name = "+name);
        AppLogger.logInfo("offline_ack","ack sent");
        // 1 is the status perform hands to callback.onOperationComplete once the write request has
        // been issued.
        return 1;
    }

}
