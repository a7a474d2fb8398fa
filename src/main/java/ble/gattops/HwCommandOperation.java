/*
 * Encodes an integer command as two big-endian bytes and writes it to the characteristic. Commands
 * 1 and 2 are refused with status 2 before any write; any other command is written and reported
 * with status 1.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public class HwCommandOperation extends GattOperation {

    private int command;
    private byte[] value;
    public HwCommandOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                              DeviceStateMachine mcallback, String mname, int mcommand) {
        super(mcharacteristic, mgatt, mcallback, mname);
        this.command = mcommand;
        value = new byte[2];
        // Only the low 16 bits survive: 0x0103 becomes {0x01, 0x03}.
        value[0] = (byte) (mcommand >> 8);
        value[1] = (byte) mcommand;
    }

    @Override
    public int execute() {
        // commands 1 and 2 are never written by this operation
        if (command==1
                ||command==2 ){
            return 2;
        }
        AppLogger.logInfo("HW_COMMAND","writing to device hw command: "+command);
        characteristic.setValue(value);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "Gatt_Ops - Writing command: "+command+" to device.");
        gatt.writeCharacteristic(characteristic);
        // 1 means the write request was issued.
        return 1;
    }
}
