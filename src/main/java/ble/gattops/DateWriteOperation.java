/*
 * Writes the current GMT time as a 7-byte value: the year in two big-endian bytes, then month,
 * day, hour, minute and second in one byte each. Status 1 is reported after the write request.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DateFormatter;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

import java.nio.ByteBuffer;

public class DateWriteOperation extends GattOperation {

    public DateWriteOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                              DeviceStateMachine mcallback, String mname) {
        super(mcharacteristic, mgatt, mcallback, mname);
    }

    @Override
    public int execute() {
        String formattedDate = DateFormatter.getInstance().formatNow("yyyy-MM-dd-HH-mm-ss",
                DateFormatter.gmtZone);
        String[] exploded = formattedDate.split("-");

        // year takes two bytes, every other field one
        ByteBuffer buf = ByteBuffer.allocate(7);

        // Each dash-separated field is parsed as an int. Only the year exceeds 0xff, so a year
        // field of 0x07E8 adds 0x07 then 0xE8, and the five remaining fields add one byte each,
        // filling the buffer to exactly 7.
        for (String date : exploded) {
            int number = Integer.parseInt(date);
            if (number > 0xff)
                buf.put((byte) (number>>>8));
            buf.put((byte) number);
        }

        // buf.array() returns the whole 7-byte backing array.
        characteristic.setValue(buf.array());
        gatt.writeCharacteristic(characteristic);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "writing date: "+formattedDate);
        return 1;
    }
}
