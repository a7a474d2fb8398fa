/*
 * Receives Bluetooth GATT events for the patch link and routes them: link state changes and
 * service discovery go to DeviceManager, and characteristic and descriptor events go to the
 * DeviceStateMachine. getInstance hands out one shared instance, which DeviceManager passes to
 * connectGatt. When onConnect builds a state machine, DeviceManager registers it here through
 * setStateMachine. A successful connection starts service discovery, and its result decides
 * whether DeviceManager.onConnect runs or the link is dropped. Each completed read, characteristic
 * write or descriptor write calls runNextOperation(true), so the state machine's next step waits
 * for the previous request to finish.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class DeviceCallback extends BluetoothGattCallback {

    /**
     * Does nothing; DeviceManager.setSerial calls it with each new serial.
     */
    public void placeholder(String address) {
    }

    private BluetoothLeService service;
    private DeviceManager manager;
    /**
     * Uses BluetoothLeService's class name, so these log lines share that service's tag.
     */
    private static final String logTag = BluetoothLeService.class.getSimpleName();
    private String address;
    private DeviceStateMachine stateMachine;
    /**
     * Counts constructions across the process; each instance takes the current count as the
     * instanceNumber shown in its log lines.
     */
    private static int instanceCount=0;
    private static  DeviceCallback instance = null;
    private int instanceNumber;


    /**
     * Records the address used as the prefix of this callback's log lines and takes the next
     * sequence number.
     */
    private DeviceCallback(String address, BluetoothLeService service, DeviceManager manager){
        instanceNumber = instanceCount;
        instanceCount++;
        this.manager = manager;
        this.address = address;
        AppLogger.logInfo("TAG_SCAN", "DeviceCallback constructor instance number = " + instanceNumber);
    }
    /**
     * Only the first call builds the instance and fixes its address. Later calls reuse it and only
     * replace manager and service, so events go to whichever DeviceManager asked last.
     */
    public static DeviceCallback getInstance(String address, BluetoothLeService service, DeviceManager manager){
        if(instance == null) {
            instance = new DeviceCallback(address, service, manager);
        }else{
            instance.manager = manager;
            instance.service = service;
        }
        return instance;
    }

    public void setStateMachine(DeviceStateMachine stateMachine){
        this.stateMachine = stateMachine;
    }

    /**
     * Any exception from onNotify is logged and swallowed rather than thrown back into the
     * Bluetooth callback. This includes the NullPointerException raised when no state machine has
     * been set yet.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        AppLogger.logInfo("TAG_SCAN", "onCharacteristicChanged instance number = " + instanceNumber);
        try {
            stateMachine.onNotify(characteristic);
        }catch (Exception e) {
            AppLogger.logInfo("auth", "onCharacteristicChanged error " + Log.getStackTraceString(e));
            e.printStackTrace();
            AppLogger.logException(e);
        }
    }

    /**
     * The read value goes to the state machine before it advances. status is not checked, so
     * failed reads advance too. Reads that arrive before setStateMachine are dropped.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        AppLogger.logInfo("TAG_SCAN", address+"onCharacteristicRead");
        if(stateMachine!=null){
            stateMachine.onRead(characteristic);
            stateMachine.runNextOperation(true);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        AppLogger.logInfo("TAG_SCAN", address+"onCharacteristicWrite");
        if(stateMachine!=null){
            stateMachine.runNextOperation(true);
        }
    }

    /**
     * Only CONNECTED and DISCONNECTED are handled; other states are ignored. discoverServices only
     * starts discovery, and its outcome arrives later in onServicesDiscovered.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            AppLogger.logInfo("TAG_SCAN", address+"onConnectionStateChange connected");
            AppLogger.logInfo(logTag, "Connected to GATT server.");
            // Attempts to discover services after successful connection.
            AppLogger.logInfo(logTag, "Attempting to start service discovery:" +
                    gatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            AppLogger.logWarn("PACKET_INDEX", "onDisconnect()");
            AppLogger.logInfo("TAG_SCAN", address+"onConnectionStateChange disconnected");
            // Every disconnect, requested or not, reaches DeviceManager.onDisconnect, which
            // updates the state and may close the link.
            manager.onDisconnect();
            AppLogger.logInfo(logTag, "Disconnected from GATT server.");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        AppLogger.logInfo("TAG_SCAN", address+"onDescriptorWrite status = " + status);
        if(stateMachine!=null){
            stateMachine.runNextOperation(true);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        AppLogger.logInfo("TAG_SCAN", address+"onServicesDiscovered" + status + "0");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Below Lollipop the service check is skipped and onConnect runs directly. A missing
            // service, or one with no characteristics, is treated as unusable, and the link is
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothGattService bluetoothGattService = gatt.getService(GattUuids.PATCH_SERVICE_UUID);

                final List<BluetoothGattCharacteristic> gattCharacteristics = bluetoothGattService == null
                        ? Collections.<BluetoothGattCharacteristic>emptyList() : bluetoothGattService.getCharacteristics();
                if (gattCharacteristics.size() == 0) {
                    AppLogger.logInfo("TAG_SCAN", "empty_service");
                    final String error = "empty_service";
                    AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);
                    manager.disconnect();
                    return;
                }
            }
            // Marks the link connected and creates or reloads the state machine in DeviceManager.
            manager.onConnect();
        } else {
            // A failed discovery is only logged. Neither onConnect nor disconnect runs, so the
            // manager's connection state stays CONNECTING.
            AppLogger.logInfo("TAG_SCAN", "GATT STATUS: " + status + " address: " + address);
        }
    }
}
