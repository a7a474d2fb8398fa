/*
 * Base for single GATT steps. A subclass supplies execute(), and callers run it through perform().
 * perform ignores a second start, reports status 2 when the characteristic is null, and otherwise
 * passes execute's return value to callback.onOperationComplete. The fields are public and shared
 * with subclasses, which use gatt, characteristic, name and callback directly.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;

public abstract class GattOperation {
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public String name;
    /**
     * Set to true by perform and never reset, so each instance does its work at most once.
     */
    private boolean started;
    public DeviceStateMachine callback;

    public GattOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                         DeviceStateMachine mcallback, String mname) {
        this.characteristic = mcharacteristic;
        this.gatt = mgatt;
        this.callback = mcallback;
        this.name = mname;
        this.started = false;
    }

    public void perform() {

        // this to avoid duplicated operation start while the operation is already started.
        if (started) {
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                    "invoked!!! "+name);
            AppLogger.logInfo("gatt_operation","invoked");
            return;
        }
        started = true;

        AppLogger.logInfo("gatt_operation",getClass() + " " +name);
        // Checked before execute so subclasses can use characteristic without their own null
        // check; the same status 2 that subclasses return on rejection is reported.
        if (characteristic == null) {

            AppLogger.logInfo("gatt_operation",getClass()+name + " mcharacteristic == null");
            callback.onOperationComplete(2);
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                    "gatt_operation: mcharacteristic==null!!!  name = "+name);

            return;
        }

        // The subclasses here return 1 after issuing a request or 2 on rejection, and that status
        // goes straight to the callback.
        callback.onOperationComplete(execute());

    }

    /**
     * @return the status code passed on to the callback
     */
    protected abstract int execute();
}
