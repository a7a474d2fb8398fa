/*
 * Encodes an active time as two big-endian bytes in the constructor and writes them to the
 * characteristic when executed. Values below 5 are refused with status 2 before anything is
 * written; otherwise status 1 follows the write request.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public class ActiveTimeOperation extends GattOperation {
    private byte[] value;
    private int activeTime;


    public ActiveTimeOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                               DeviceStateMachine mcallback, String mname, int mactiveTime) {
        super(mcharacteristic, mgatt, mcallback, mname);
        this.activeTime = mactiveTime;
        value = new byte[2];
        // High byte first, and only the low 16 bits are kept: 300 (0x012C) becomes {0x01, 0x2C}.
        value[0] = (byte) (activeTime >> 8);
        value[1] = (byte) (activeTime);
        AppLogger.logInfo("Interval", "write : " + activeTime);
    }

    @Override
    public int execute() {
        // The limit is checked only here, so the constructor encodes and logs any value; 0 and
        // negatives also fall into this branch.
        if (activeTime < 5) {
            AppLogger.logInfo("gatt_operation ",ActiveTimeOperation.class+name + " active time is 0");
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR,
                    "Didn't set active time < 5   interval: "+activeTime);
            return 2;
        }
        characteristic.setValue(value);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "Setting active time to: "+activeTime);
        AppLogger.logInfo("interval", "write active time = " + activeTime);
        gatt.writeCharacteristic(characteristic);
        return 1;
    }

}
