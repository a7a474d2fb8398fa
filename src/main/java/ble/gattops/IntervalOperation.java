/*
 * Holds an interval encoded at construction as two big-endian bytes and writes it to the
 * characteristic when executed. Intervals under 5 are refused with status 2; otherwise status 1
 * follows the write request.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public class IntervalOperation extends GattOperation {
    private byte[] value;
    private int interval;


    public IntervalOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                             DeviceStateMachine mcallback, String mname, int minterval) {
        super(mcharacteristic, mgatt, mcallback, mname);
        this.interval = minterval;
        value = new byte[2];
        // For example, 60 (0x003C) becomes {0x00, 0x3C}; values above 0xFFFF lose their high bits.
        value[0] = (byte) (minterval >> 8);
        value[1] = (byte) (minterval);
        AppLogger.logInfo("Interval", "write : " + minterval);
    }

    @Override
    public int execute() {
        // The limit is checked only at execute time. The constructor encodes and logs any value,
        // including 0 and negatives.
        if (interval < 5) {
            AppLogger.logInfo("gatt_operation ",IntervalOperation.class+name + " interval is 0");
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR,
                    "Didn't set interval interval < 5   interval: "+interval);
            return 2;
        }
        characteristic.setValue(value);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "Setting interval to: "+interval);
        AppLogger.logInfo("interval", "write interval = " + interval);
        gatt.writeCharacteristic(characteristic);
        return 1;
    }

}
