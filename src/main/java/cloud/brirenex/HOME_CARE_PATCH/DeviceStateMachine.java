/*
 * Drives one Bluetooth LE patch over a single BluetoothGatt by running GattOperation objects from
 * operationQueue one at a time. The busy flag guards the queue: runNextOperation performs the head
 * and onOperationComplete removes it. The constructor looks up the patch service's
 * characteristics, then loadPreferences either reads the device type or queues the full setup.
 * onRead and onNotify dispatch by characteristic UUID. Reads store device settings in shared
 * preferences, and data notifications become DeviceData records that CloudManager saves and sends.
 * The set methods queue a write followed by a read-back.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

import ble.gattops.AckWriteOperation;
import ble.gattops.ActiveTimeOperation;
import ble.gattops.AuthOperation;
import ble.gattops.ClearAckOperation;
import ble.gattops.DateWriteOperation;
import ble.gattops.GattOperation;
import ble.gattops.HwCommandOperation;
import ble.gattops.IntervalOperation;
import ble.gattops.NotifyOperation;
import ble.gattops.OfflineIntervalOperation;
import ble.gattops.ReadOperation;
import app.sensor.PacketParser;
import app.sensor.VitalSignsCalculator;

/**
 * busy and operationQueue together form the one-at-a-time queue: while busy is true, the head of
 * operationQueue is the operation in flight.
 */
public class DeviceStateMachine {
    private final BluetoothLeService service;
    /**
     * True from the moment runNextOperation performs the head until runNextOperation(true) clears
     * it, either from onOperationComplete with status 2 or from the 5-second retry.
     */
    public boolean busy;
    /**
     * Loaded from the profile preference; setProfile replaces it and stores it again.
     */
    public byte[] profile;
    /**
     * The three settings start from preferences (defaults 900, 60 and 5) and afterwards change
     * only in onRead, from the values the device reports back.
     */
    public int offlineInterval;
    public int activeTime;
    public int onlineInterval;
    protected BluetoothGatt gatt;
    ArrayList<GattOperation> operationQueue;
    /**
     * Set only when a mcu version other than "0" is read; while it is false, each online
     * measurement queues both version reads again.
     */
    private boolean versionsRead;
    /**
     * Expected auth notification value set by setAuthBytes; null until then, and no notified value
     * equals null.
     */
    private byte[] authBytes;
    private DeviceManager device;
    /**
     * 1 when the device-type characteristic is missing, otherwise the value read from it; type 1
     * makes the offline interval use only the first two bytes.
     */
    private int deviceType;
    private VitalSignsCalculator profileData = null;
    private String bleVersion;
    private String mcuVersion;
    /**
     * Both buffers are null until the serial is read, so raw-data notifications that arrive
     * earlier are dropped.
     */
    private SignalProcessor onlineBuffer;
    private SignalProcessor offlineBuffer;
    private BluetoothGattCharacteristic intervalCharacteristic;
    private BluetoothGattCharacteristic offlineIntervalCharacteristic;
    private BluetoothGattCharacteristic activeTimeCharacteristic;
    private BluetoothGattCharacteristic serialCharacteristic;
    private BluetoothGattCharacteristic onlineDataCharacteristic;
    private BluetoothGattCharacteristic rawDataCharacteristic;
    private BluetoothGattCharacteristic dateCharacteristic;
    private BluetoothGattCharacteristic mcuVersionCharacteristic;
    private BluetoothGattCharacteristic bleVersionCharacteristic;
    private BluetoothGattCharacteristic offlineStateCharacteristic;
    private BluetoothGattCharacteristic offlineRawCharacteristic;
    private BluetoothGattCharacteristic authCharacteristic;
    private BluetoothGattCharacteristic deviceTypeCharacteristic;
    private BluetoothGattCharacteristic keepaliveCharacteristic;
    private BluetoothGattCharacteristic ibeaconCharacteristic;
    private BluetoothGattCharacteristic hwCommandCharacteristic;

    /**
     * Looks up the device's characteristics, registers with the given registry
     * and starts queueing the initial GATT operations.
     * @param gatt Gatt object associated with device
     * @param device DeviceManager instance
     * @param service BluetoothLeService
     * @param gattRegistry Gatt registry to register device with
     */
    public DeviceStateMachine(final BluetoothGatt gatt,
                              DeviceManager device,
                              BluetoothLeService service,
                              DeviceCallback gattRegistry) {
        this.gatt = gatt;
        gattRegistry.setStateMachine(this);
        intervalCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.INTERVAL_CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic onlineRecordInterval = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.ONLINE_RECORD_INTERVAL_CHARACTERISTIC_UUID);
        offlineIntervalCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.OFFLINE_INTERVAL_CHARACTERISTIC_UUID);
        activeTimeCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.ACTIVE_TIME_CHARACTERISTIC_UUID);
        serialCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.SERIAL_CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic offlineRecordInterval = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.OFFLINE_RECORD_INTERVAL_CHARACTERISTIC_UUID);
        onlineDataCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.ONLINE_DATA_CHARACTERISTIC_UUID);
        rawDataCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.RAW_DATA_CHARACTERISTIC_UUID);
        dateCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.DATE_TIME_CHARACTERISTIC_UUID);
        mcuVersionCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.MCU_VERSION_CHARACTERISTIC_UUID);
        bleVersionCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.BLE_VERSION_CHARACTERISTIC_UUID);
        offlineStateCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.OFFLINE_STATE_CHARACTERISTIC_UUID);
        offlineRawCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.OFFLINE_RAW_CHARACTERISTIC_UUID);
        authCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.AUTH_CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic acc = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.ACC_CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic bioMedicalCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.BIO_MEDICAL_CHARACTERISTIC_UUID);
        deviceTypeCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.DEVICE_TYPE_CHARACTERISTIC_UUID);
        keepaliveCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID);
        ibeaconCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.IBEACON_CHARACTERISTIC_UUID);
        hwCommandCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.HW_COMMAND_CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic temperatureCharacteristic = this.gatt.getService(GattUuids.PATCH_SERVICE_UUID).getCharacteristic(GattUuids.TEMPERATURE_CHARACTERISTIC_UUID);
        this.device = device;
        this.service = service;
        AppLogger.logInfo("Interval", "DEVICE_SM_FLOW CONSTRUCTOR");
        // Runs last because it uses service as the preferences Context and queues operations on
        // the characteristics assigned above.
        loadPreferences();
    }

    /**
     * Both app timestamps are taken at call time, in GMT, as yyMMddHHmmss read as a long. That
     * gives a 12-digit number whose numeric order follows time order.
     */
    private DeviceData buildStatePacket(String measurementData, String rawData, int onlineDevice) {
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Received state packet.");
        DeviceData stateRecord = new DeviceData();
        stateRecord.setMeasurementData(measurementData);
        stateRecord.setRawData(rawData);
        stateRecord.setOnlineDevice(onlineDevice);
        // The serial comes from device.serial, which the serial-read branch of onRead sets through
        // device.setSerial.
        stateRecord.setSerial(this.device.serial);
        stateRecord.setAppTimestamp(Long.parseLong(DateFormatter.getInstance().formatNow("yyMMddHHmmss", DateFormatter.gmtZone)));
        long now = new Date().getTime();
        stateRecord.setAppOsTimestamp(Long.parseLong(DateFormatter.getInstance().formatTime("yyMMddHHmmss", DateFormatter.gmtZone, now)));
        return stateRecord;
    }

    private String bufferToJson(SignalProcessor packetBuffer) {
        // A null buffer, as before the serial read, yields the empty JSON object.
        String rawData = "{}";
        if (packetBuffer != null) {
            rawData = PacketParser.toRawJson(packetBuffer).toString();
            // Flushed after serialisation so each record carries only the raw samples received
            // since the previous record.
            packetBuffer.flushBuffers();
        }
        return rawData;
    }

    private void onMeasurementData(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        AppLogger.logInfo("Device_SM_Flow ", device.deviceAddress + " on_gatt_event DATA UPLOAD MEASUREMENTS");
        byte[] bytes = bluetoothGattCharacteristic.getValue();
        // Packets shorter than 18 bytes are dropped before the broadcast, so listeners hear only
        // of packets that go on to be parsed.
        if (bytes.length < 18) {
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, "State packet bytes.length < 18");
            return;
        }
        Intent stateIntent = new Intent("com.brirenex.bluetooth.le.ACTION_LAST_MEASUREMENT");
        service.getApplicationContext().sendBroadcast(stateIntent);
        AppLogger.logInfo("online_state", "bytes: " + Arrays.toString(bytes));
        // Parsed against onlineBuffer as it stands, before bufferToJson serialises and flushes it.
        JSONObject json = PacketParser.parsePacket(bytes, this.deviceType, true, this.onlineBuffer, this);
        String rawData = bufferToJson(onlineBuffer);
        // An online_device of 1 marks an online record; offline records use 0.
        DeviceData stateRecord = buildStatePacket(json.toString(), rawData, 1);
        CloudManager.getInstance().saveRecord(stateRecord);
        CloudManager.getInstance().sendMeasure(stateRecord, 1);
        AppLogger.logInfo("raw_data_bytes", device.getSerial() + " start_new_packet");
        // The ble read is queued before the mcu read, so when both succeed in order, bleVersion is
        // already set when the mcu branch decides whether to send the versions.
        if (!versionsRead) {
            operationQueue.add(new ReadOperation(bleVersionCharacteristic, gatt, this, "ble ver"));
            operationQueue.add(new ReadOperation(mcuVersionCharacteristic, gatt, this, "mcu ver"));
            runNextOperation(false);
        }
    }

    public void onTick(Long on, Long off) {
    }

    public void runNextOperation(boolean paramOperationFinished) {
        AppLogger.logInfo("gatt_operation ", "do_next_operation cancel_busy = " + paramOperationFinished);
        // Only a finished operation clears busy; a plain call with false while busy cannot start
        // another operation.
        if (paramOperationFinished) {
            busy = false;
        }
        if (!busy) {
            // The head is not removed here; onOperationComplete removes it, so the in-flight
            // operation stays at index 0 between perform and completion.
            if(operationQueue.size() == 0) {
                AppLogger.logInfo("gatt_operation ", "no operation todo");
                return;
            }
            if (operationQueue.get(0) != null) {
                busy = true;
                operationQueue.get(0).perform();
                return;
            }
            AppLogger.logInfo("gatt_operation ", "gatt_operations.get(0) == null but gatt_operations.size() =  " + operationQueue.size());
            return;
        } else {
            // Retry after a delay, treating the pending operation as finished
            Handler handler = new Handler(Looper.getMainLooper());
            // Each call made while busy posts its own retry. After 5 seconds the retry clears busy
            // and performs the head, but only if that head is still the one waiting now: the
            // queue has not moved, so the pending operation never completed.
            final GattOperation waiting = operationQueue.isEmpty() ? null : operationQueue.get(0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLogger.logInfo("gatt_operation ", "busy handler done");
                    // Example: operation A is performing when sendHwCommand calls in, so the retry
                    // captures A. If A completes after 2 s, onOperationComplete removes it and the
                    // retry finds a different head and does nothing. If A is still the head at 5
                    // s, busy is cleared and A is performed again.
                    if (!operationQueue.isEmpty() && operationQueue.get(0) == waiting) {
                        runNextOperation(true);
                    }
                }
            }, 5000L);
            AppLogger.logInfo("gatt_operation ", "do_next_operation busy");
            return;
        }
    }

    public void queueDeviceSetup() {
        // The serial is read first because its read branch creates the raw buffers and attaches
        // the stored profile, so raw packets after that point can be buffered.
        operationQueue.add(new ReadOperation(serialCharacteristic, gatt, this, "serial"));
        operationQueue.add(new DateWriteOperation(dateCharacteristic, gatt, this, "date"));
        // Notifications are enabled on every stream, auth included, before the AuthOperation is
        // queued, so the device's auth notification can reach onNotify.
        operationQueue.add(new NotifyOperation(keepaliveCharacteristic, gatt, this, "device keepalive"));
        operationQueue.add(new NotifyOperation(onlineDataCharacteristic, gatt, this, "online data"));
        operationQueue.add(new NotifyOperation(offlineStateCharacteristic, gatt, this, "offline state data"));
        operationQueue.add(new NotifyOperation(rawDataCharacteristic, gatt, this, "raw data"));
        operationQueue.add(new NotifyOperation(offlineRawCharacteristic, gatt, this, "offline raw data"));
        operationQueue.add(new NotifyOperation(authCharacteristic, gatt, this, "auth"));
        // This first AuthOperation carries no value; onNotify queues a second one with the
        // notified bytes when they match authBytes.
        operationQueue.add(new AuthOperation(authCharacteristic, gatt, this, "auth", null));
        operationQueue.add(new ReadOperation(bleVersionCharacteristic, gatt, this, "ble ver"));
        operationQueue.add(new ReadOperation(mcuVersionCharacteristic, gatt, this, "mcu ver"));
        operationQueue.add(new ReadOperation(ibeaconCharacteristic, gatt, this, "ibeacon"));
        // With forceSend true, each setter queues a write and a read-back even when the value is
        // unchanged, so the device receives the values loaded in loadPreferences. Each setter also
        // calls runNextOperation while the queue is busy, which only posts retries.
        setOfflineInterval(offlineInterval, true);
        setActiveTime(activeTime, true);
        setInterval(onlineInterval, true);
        runNextOperation(false);
    }

    public void checkProfile() {
        AppLogger.logInfo("device_data", "check profile");
        // Only sends the request to the cloud by serial; nothing here waits for or applies the
        // reply.
        CloudManager.getInstance().requestDeviceData(device.getSerial());
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public void sendHwCommand(int cmd) {
        // Logged at ERROR level, so the command also lands in the error log whenever file logging
        // is enabled.
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, "Sending hw command: " + cmd + "  device serial = " + device.serialNumber);
        // Appended behind anything already pending; it runs only when the queue reaches it.
        operationQueue.add(new HwCommandOperation(hwCommandCharacteristic, gatt, this, "hw command", cmd));
        runNextOperation(false);
    }

    public void loadPreferences() {
        AppLogger.logInfo("Device_Type", "1");
        this.versionsRead = false;
        // Resets the flow: versionsRead and busy are cleared and the queue is replaced below,
        // dropping pending operations; retries posted earlier then find a different head and do
        // nothing.
        this.busy = false;
        // Defaults 900, 60 and 5 apply until onRead stores the device's own values under the same
        // keys.
        offlineInterval = PreferenceManager.getDefaultSharedPreferences(service).getInt("offline interval", 900);
        activeTime = PreferenceManager.getDefaultSharedPreferences(service).getInt("active time", 60);
        onlineInterval = PreferenceManager.getDefaultSharedPreferences(service).getInt("online interval", 5);
        profile = HexUtil.parseByteArray(PreferenceManager.getDefaultSharedPreferences(service).getString("profile", ""));
        AppLogger.logInfo("shared_pre", "this.offline_interval = " + offlineInterval + " this.active_time = " + activeTime + " this.online_interval = " + onlineInterval + " this.profile = " + Arrays.toString(profile));
        this.operationQueue = new ArrayList<>();
        // Without the device-type characteristic the device is taken as type 1 and setup is queued
        // now. Otherwise setup waits for the device-type read in onRead, which continues only for
        // types 2 and 3.
        if (deviceTypeCharacteristic == null) {
            deviceType = 1;
            queueDeviceSetup();
            return;
        }
        operationQueue.add(new ReadOperation(deviceTypeCharacteristic, gatt, this, "device type"));
        runNextOperation(false);
    }

    public void onNotify(BluetoothGattCharacteristic characteristic) {
        // UUID.toString gives lowercase hex, matching the lowercase case labels; a UUID with no
        // case is ignored.
        String uuidString = characteristic.getUuid().toString();
        byte[] bytes = characteristic.getValue();
        switch (uuidString) {
            case "b68088c1-4898-41b0-9718-2430740bdac4":
                onOfflineData(characteristic);
                return;
            case "220d5784-0975-4af0-b30f-f99d9b067ee7":
                onMeasurementData(characteristic);
                return;
            case "16c38233-3ca4-44a1-90ee-f2a8d1fdd243":
                AppLogger.logInfo("device_keepalive", "on_notify BIO_BEAT_NEW_WATCH_DOG_CHARACTERISTIC");
                // Each keepalive notification is answered by queueing an acknowledgement write on
                // the same characteristic.
                operationQueue.add(new AckWriteOperation(keepaliveCharacteristic, gatt, this, "device keepalive ack"));
                runNextOperation(false);
                AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Received keepalive.");
                return;
            case "d77fd63d-7fa6-44d5-b0b1-9d070599ebbd":
                AppLogger.logInfo("raw_data_online", Arrays.toString(bytes));
                // Raw bytes are accumulated only once the serial read has created the buffers;
                // until then they are discarded.
                if (onlineBuffer != null) {
                    onlineBuffer.parsePacket(bytes);
                    return;
                }
                return;
            case "93686236-6616-467f-a1f5-9fe5ee72d1b9":
                AppLogger.logInfo("raw_data_offline", Arrays.toString(bytes));
                if (offlineBuffer != null) {
                    offlineBuffer.parsePacket(bytes);
                    return;
                }
                return;
            case "9bffc5da-b6a2-4682-b16b-f14b7b700972":
                AppLogger.logInfo("auth", "on notify byte arr = " + HexUtil.toHexString(characteristic.getValue()));
                AppLogger.logInfo("auth", "auth_bytes = " + HexUtil.toHexString(authBytes));
                // Only a value equal to the stored authBytes is answered, by queueing an
                // AuthOperation that carries the received bytes; a mismatch, or authBytes still
                // unset, ends here.
                if (Arrays.equals(characteristic.getValue(), authBytes)) {
                    AppLogger.logInfo("auth", "equal");
                    operationQueue.add(new AuthOperation(authCharacteristic, gatt, this, "auth", characteristic.getValue()));
                    runNextOperation(false);
                    return;
                }
                AppLogger.logInfo("auth", "not equal");
                return;
        }
    }

    public void onRead(BluetoothGattCharacteristic characteristic) {
        AppLogger.logInfo("gatt_operation ", "on read");
        byte[] byteValue = characteristic.getValue();
        // The value is decoded both as raw bytes and as a string; each branch uses whichever form
        // it needs.
        String stringValue = HexUtil.bytesToString(characteristic.getValue());
        String uuidString = characteristic.getUuid().toString();
        switch (uuidString) {
            case "bb73d26e-f9cb-4a2f-9942-69946974fc2a":
                bleVersion = stringValue;
                PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).edit().putString("ble version", stringValue).apply();
                AppLogger.logInfo("Device_SM_Flow", device.deviceAddress + " on_gatt_event read ble version" + stringValue);
                break;
            case "4b965e9f-5b3f-4c52-95e7-a5d7d66dd30e": {
                int ibeacon = Integer.parseInt(HexUtil.hexToDecimalString(byteValue));
                // A non-zero value queues a ClearAckOperation on the same characteristic; zero
                // leaves the characteristic as it is.
                if (ibeacon != 0) {
                    operationQueue.add(new ClearAckOperation(ibeaconCharacteristic, gatt, this, "ibeacon"));
                    runNextOperation(false);
                    AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "ibeaon: " + ibeacon + " disabling ibeacon.");
                }
                break;
            }
            case "66138806-2025-4157-aced-8339190cdeee":
                AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Profile read from device.");
                break;
            case "eaed827d-be29-4bd2-b564-1e394f884d4a":
                // The read-back queued by setInterval lands here, so onlineInterval and its
                // preference follow what the device reports rather than what was written.
                onlineInterval = Integer.parseInt(HexUtil.hexToDecimalString(byteValue));
                PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("online interval", onlineInterval).apply();
                AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Interval read from device: " + onlineInterval);
                AppLogger.logInfo("Interval", "interval read " + onlineInterval);
                break;
            case "0563f71e-5302-4201-84ff-cb0a93bacf1f":
                device.setSerial(HexUtil.hexToDecimalString(byteValue));
                PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).edit().putString("serial", device.getSerial()).apply();
                // New buffers replace any previous ones, dropping raw samples buffered before a
                // repeated serial read. setProfile is then forced so the stored profile's
                // VitalSignsCalculator is attached to both new buffers.
                onlineBuffer = new SignalProcessor();
                offlineBuffer = new SignalProcessor();
                setProfile(profile, true);
                checkProfile();
                break;
            case "ce718a53-ded8-489d-907c-23891ffaef61": {
                int deviceType = Integer.parseInt(HexUtil.hexToDecimalString(byteValue));
                this.deviceType = deviceType;
                // Only types 2 and 3 go on to setup; any other value stops the flow once
                // deviceType is stored.
                if (deviceType == 2 || deviceType == 3) {
                    queueDeviceSetup();
                    break;
                }
                break;
            }
            case "c1bee243-33f7-442b-ad8e-74eb03cd906e":
                // For type 1, only byteValue[0] and byteValue[1] form the value, and any later
                // bytes are ignored; other types use the whole value.
                offlineInterval = Integer.parseInt(getDeviceType() == 1 ? HexUtil.hexToDecimalString(new byte[]{byteValue[0], byteValue[1]}) : HexUtil.hexToDecimalString(byteValue));
                PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("offline interval", offlineInterval).apply();
                AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Offline interval read from device: " + offlineInterval);
                break;
            case "7bcb4001-5134-4dc5-ac82-26375bc694fa":
                activeTime = Integer.parseInt(HexUtil.hexToDecimalString(byteValue));
                PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("active time", activeTime).apply();
                AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Active time read from device: " + activeTime);
                break;
            case "916a0b8f-2b58-436e-ac95-3a9cbb91bbc3":
                // A "0" string is ignored, leaving versionsRead false, so the next online
                // measurement queues the version reads again.
                if (stringValue.equals("0")) {
                    break;
                }
                mcuVersion = stringValue;
                PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).edit().putString("mcu version", stringValue).apply();
                AppLogger.logInfo("Device_SM_Flow", device.deviceAddress + " on_gatt_event read mcu version" + stringValue);
                versionsRead = true;
                // The versions are sent to the cloud only when the ble version is already known,
                // since both go in the same call.
                if (bleVersion != null) {
                    CloudManager.getInstance().sendDeviceVersions(device.serialNumber, mcuVersion, bleVersion);
                }
                break;
            case "00002a08-0000-1000-8000-00805f9b34fb":
                AppLogger.logInfo("gatt_operation", "DATE READ " + HexUtil.toHexString(byteValue));
                break;
        }
    }

    public void onOperationComplete(int status) {
        // The finished operation is expected to still be at the head; index 0 is removed whatever
        // the status.
        operationQueue.remove(0);
        // Status 2 is the only value that clears busy and starts the next operation. For other
        // values the next operation starts only if busy is already false; otherwise it waits for a
        // retry or a later runNextOperation(true).
        if (status == 2) {
            runNextOperation(true);
        } else if (!busy) {
            AppLogger.logInfo("gatt_operation ", "call back returned before operation removed");
            runNextOperation(false);
        }
    }

    public void onOfflineData(BluetoothGattCharacteristic stateCharacteristic) {
        // Unlike onMeasurementData, no minimum length is checked, no broadcast is sent and the
        // version reads are not retried.
        byte[] bytes = stateCharacteristic.getValue();
        AppLogger.logInfo("offline_state", "bytes: " + Arrays.toString(bytes));
        AppLogger.logInfo("Device_SM_Flow", "offline bytes: " + Arrays.toString(bytes));
        // Parsed against offlineBuffer before that buffer is serialised and flushed; online_device
        // 0 marks the record as offline.
        JSONObject json = PacketParser.parsePacket(bytes, this.deviceType, false, this.offlineBuffer, this);
        String rawData = bufferToJson(offlineBuffer);
        DeviceData stateRecord = buildStatePacket(json.toString(), rawData, 0);
        CloudManager.getInstance().saveRecord(stateRecord);
        CloudManager.getInstance().sendMeasure(stateRecord, 1);
    }

    /**
     * Queues a write of the current date to the device.
     */
    public void queueDateSync() {
        operationQueue.add(new DateWriteOperation(dateCharacteristic, gatt, this, "date"));
        runNextOperation(false);
    }

    public void setAuthBytes(byte[] authBytes) {
        AppLogger.logInfo("auth", "setAuth_byte = " + HexUtil.toHexString(authBytes));
        // Must be set before the device's auth notification arrives, as onNotify compares against
        // the value held at that moment.
        this.authBytes = authBytes;
    }

    public void onConnectionChanged(boolean connected) {
    }

    public void setActiveTime(int cloudActiveTime, boolean forceSend) {
        AppLogger.logInfo("active_time", "current active time: " + activeTime + " cloud active time device_sm_flow: " + cloudActiveTime);
        // Skipped only when the value is unchanged and not forced; activeTime itself is not
        // updated here.
        if (activeTime == cloudActiveTime && !forceSend) {
            AppLogger.logInfo("active_time", "didn't change active_time = " + activeTime);
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, "Didn't set active_time (active_time == 0 ): " + cloudActiveTime + " this.active_time: " + activeTime);
            return;
        }
        AppLogger.logInfo("shared_pref", "active_time: " + activeTime);
        // Write, then read-back. Example: activeTime 60, cloud 120, forceSend false queues a write
        // of 120 and then a read; if the device reports 120, onRead sets activeTime to 120 and
        // stores the preference.
        operationQueue.add(new ActiveTimeOperation(activeTimeCharacteristic, gatt, this, "active time", cloudActiveTime));
        operationQueue.add(new ReadOperation(activeTimeCharacteristic, gatt, this, "active time"));
        runNextOperation(false);
    }

    public void setProfile(byte[] newProfile, boolean forceSend) {
        if (newProfile == null) {
            return;
        }
        // With an unchanged profile and forceSend false nothing happens; the serial-read branch
        // passes true so the new buffers get a listener.
        if (!Arrays.equals(newProfile, this.profile) || forceSend) {
            AppLogger.logInfo("Device_SM_Flow", "profile: " + Arrays.toString(newProfile));
            // Stored as Arrays.toString text, such as [1, 2].
            PreferenceManager.getDefaultSharedPreferences(service).edit().putString("profile", Arrays.toString(newProfile)).apply();
            this.profile = newProfile;
            this.profileData = new VitalSignsCalculator(newProfile);
            // The listener is attached only when both buffers exist; before the serial read, the
            // calculator is only kept in profileData.
            if (onlineBuffer != null) {
                if (offlineBuffer == null) {
                    return;
                }
                onlineBuffer.setListener(profileData);
                offlineBuffer.setListener(profileData);
            }
        }
    }

    public void setOfflineInterval(int cloudOfflineInterval, boolean forceSend) {
        AppLogger.logInfo("offline_interval", "current offline interval: " + offlineInterval + " cloud offline interval device_sm_flow: " + cloudOfflineInterval);
        // The same skip rule as setActiveTime and setInterval: nothing is queued only when the
        // value is equal and not forced.
        if (this.offlineInterval != cloudOfflineInterval || forceSend) {
            AppLogger.logInfo("shared_pref", "offline_interval: " + offlineInterval);
            // offlineInterval changes only when the read-back reaches onRead, where type 1 devices
            // use just the first two bytes.
            operationQueue.add(new OfflineIntervalOperation(this.offlineIntervalCharacteristic, this.gatt, this, "offline interval", cloudOfflineInterval));
            operationQueue.add(new ReadOperation(this.offlineIntervalCharacteristic, this.gatt, this, "offline interval"));
            runNextOperation(false);
            return;
        }
        AppLogger.logInfo("interval", "didn't change offline interval = " + offlineInterval);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, "Didn't set offline_interval (offline_interval == 0 ): " + cloudOfflineInterval + " this.offline_interval: " + offlineInterval);
    }

    public void setInterval(int cloudInterval, boolean forceSend) {
        AppLogger.logInfo("interval", "set_device_interval");
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "4 this.interval_cloud: " + onlineInterval + " Interval " + cloudInterval);
        // An equal value is skipped unless forced; for example, onlineInterval 5 and cloud 5 with
        // forceSend false queues nothing.
        if (onlineInterval == cloudInterval && !forceSend) {
            AppLogger.logInfo("Interval", "didn't change interval = " + onlineInterval);
            AppLogger.logInfo("interval", "didn't change interval = " + onlineInterval);
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, "Didn't set interval (interval == 0 ) || interval == this.interval. Interval: " + cloudInterval + " this.interval: " + onlineInterval);
            return;
        }
        AppLogger.logInfo("Interval", "Sending interval " + onlineInterval);
        // Writes the cloud value and then reads it back, so onRead sets onlineInterval and its
        // preference from the device's answer.
        operationQueue.add(new IntervalOperation(intervalCharacteristic, gatt, this, "interval", cloudInterval));
        operationQueue.add(new ReadOperation(intervalCharacteristic, gatt, this, "interval"));
        runNextOperation(false);
    }
}
