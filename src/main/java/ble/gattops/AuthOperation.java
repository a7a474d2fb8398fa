/*
 * Writes an authentication value to the characteristic. With no key it fills 8 random bytes,
 * passes them to the callback through setAuthBytes and writes them as the challenge. With a key it
 * writes the key bytes as given. Both paths return status 1 to perform after the write request.
 */
package ble.gattops;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import cloud.brirenex.HOME_CARE_PATCH.AppLogger;
import cloud.brirenex.HOME_CARE_PATCH.DeviceStateMachine;
import cloud.brirenex.HOME_CARE_PATCH.HexUtil;

import java.security.SecureRandom;

public class AuthOperation extends GattOperation {

    private byte[] key;

    public AuthOperation(BluetoothGattCharacteristic mcharacteristic, BluetoothGatt mgatt,
                         DeviceStateMachine mcallback, String mname, byte[] key) {
        super(mcharacteristic, mgatt, mcallback, mname);
        this.key=key;
    }

    private byte[] prepare(byte[] random) {
        // the callback keeps the random challenge for the auth exchange
        callback.setAuthBytes(random);
        return random;
    }

    /**
     * Returns its argument unchanged, so a supplied key is written byte for byte.
     */
    private byte[] transform(byte[] authBytes) {
        return authBytes;
    }

    @Override
    protected int execute() {
        if(key==null){
            // The array filled here is the same reference given to setAuthBytes and written to the
            // characteristic, so the callback receives the exact bytes sent.
            byte[] randomBytes = new byte[8];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(randomBytes);
            AppLogger.logInfo(name, AuthOperation.class + name +
                    " random byte = " + HexUtil.toHexString(randomBytes));
            characteristic.setValue(prepare(randomBytes));
        }else {
            characteristic.setValue(transform(key));
        }
        gatt.writeCharacteristic(characteristic);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,
                "writing auth success. name = "+name);
        return 1;
    }
}
