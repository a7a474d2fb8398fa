/*
 * Enables notifications for a characteristic in two steps. setCharacteristicNotification turns
 * them on locally, then ENABLE_NOTIFICATION_VALUE is written to the characteristic's client
 * configuration descriptor. The descriptor is looked up once, in the constructor.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.GattUuids;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public class NotifyOperation extends GattOperation {

    private BluetoothGattDescriptor descriptor;

    public NotifyOperation(BluetoothGattCharacteristic characteristic,
                           BluetoothGatt gatt, DeviceStateMachine callback, String name) {
        super(characteristic, gatt, callback, name);
        // The lookup is guarded against a null characteristic so construction still succeeds;
        // perform then reports status 2 before execute would reach the descriptor.
        this.descriptor = characteristic!=null?characteristic.
                getDescriptor(GattUuids.CLIENT_CHARACTERISTIC_CONFIG_UUID):null;
    }

    @Override
    public int execute() {
        gatt.setCharacteristicNotification(characteristic,true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "notify to: "+name+" successfully. ");
        // The boolean from writeDescriptor is only logged; status 1 is returned whatever it is.
        boolean writeDescriptor = gatt.writeDescriptor(descriptor);
        AppLogger.logInfo("TAG_SCAN", "descriptor write = " + writeDescriptor);
        return 1;
    }
}
