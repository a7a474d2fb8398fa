/*
 * Writes a single zero byte to its characteristic and reports status 1, the same steps as
 * AckWriteOperation but with value 0.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public class ClearAckOperation extends GattOperation {

    public ClearAckOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                             DeviceStateMachine mcallback, String mname) {
        super(mcharacteristic, mgatt, mcallback, mname);
    }

    @Override
    protected int execute() {
        int format = BluetoothGattCharacteristic.FORMAT_UINT8;
        int clear = 0;
        int offset = 0;
        // FORMAT_UINT8 at offset 0 makes the value one byte, 0x00.
        characteristic.setValue(clear, format, offset);
        gatt.writeCharacteristic(characteristic);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "writing ack success. name = "+name);
        // Status 1 reaches the callback through perform once the write request has been issued.
        return 1;
    }

}
