/*
 * Writes an offline interval to the characteristic. The interval is encoded as two big-endian
 * bytes, or as those two bytes repeated into four when the callback reports device type 1. Values
 * under 5 are refused with status 2 before any write; otherwise status 1 follows the write
 * request. Encoding happens in the constructor, while the check and the device-type choice happen
 * at execute time.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public class OfflineIntervalOperation extends GattOperation {
    private byte[] value;
    private int offlineInterval;


    public OfflineIntervalOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                                    DeviceStateMachine mcallback, String mname,
                                    int mofflineInterval) {
        super(mcharacteristic, mgatt, mcallback, mname);
        this.offlineInterval = mofflineInterval;
        value = new byte[2];
        // For example, 600 (0x0258) becomes {0x02, 0x58}; only the low 16 bits are kept.
        value[0] = (byte) (mofflineInterval >> 8);
        value[1] = (byte) (mofflineInterval);
        AppLogger.logInfo("Interval", "write : " + mofflineInterval);
    }

    @Override
    public int execute() {
        // The constructor encodes and logs any value, so this is the only place where values under
        // 5, including 0 and negatives, are stopped.
        if (offlineInterval < 5) {
            AppLogger.logInfo("gatt_operation ",OfflineIntervalOperation.class+name + " offline interval is: "+offlineInterval);
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR,
                    "Didn't set offline interval interval < 5 interval: "+offlineInterval);
            return 2;
        }
        // device type 1 takes the interval twice in a 4-byte value
        if (callback.getDeviceType() == 1) {
            // With 600, the 4-byte value is {0x02, 0x58, 0x02, 0x58}.
            byte[] oiBytes = new byte[4];
            oiBytes[0] = value[0];
            oiBytes[1] = value[1];
            oiBytes[2] = value[0];
            oiBytes[3] = value[1];
            characteristic.setValue(oiBytes);
        } else {
            // Every other device type gets just the 2-byte value.
            characteristic.setValue(value);
        }
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "Setting offline interval to: "+offlineInterval);
        AppLogger.logInfo("interval", "write offline interval = " + offlineInterval);
        gatt.writeCharacteristic(characteristic);
        return 1;
    }
}
