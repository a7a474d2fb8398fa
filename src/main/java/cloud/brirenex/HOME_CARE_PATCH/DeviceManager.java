/*
 * Owns the single GATT link to the patch whose address is saved in default shared preferences, and
 * forwards patch settings to a DeviceStateMachine. connect posts connectGatt on the main looper
 * and marks the link CONNECTING. DeviceCallback later calls onConnect, which marks the link
 * CONNECTED, broadcasts the change and creates or reloads the state machine. Settings sent before
 * the first onConnect are dropped because the state machine does not exist yet. disconnect either
 * asks the link to drop and leaves closing to onDisconnect, or closes at once and stops
 * BluetoothLeService.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class DeviceManager {

    // BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED
    public static int connectionState;
    /**
     * Set only by setSerial and 0 until then. onDisconnect sends this value to CloudManager.
     */
    public int serialNumber;
    private static DeviceManager instance = null;

    /**
     * Read once from the "address" preference when the manager is built; null if none was saved.
     */
    public String deviceAddress;
    /**
     * Starts as the saved address and is replaced by setSerial.
     */
    protected String serial;
    private BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mdevice;
    private BluetoothLeService service;
    /**
     * Set by disconnect while connected, so the next onDisconnect closes the link and stops the
     * service. Only the constructor sets it back to false.
     */
    private boolean closeOnDisconnect=false;
    /**
     * Created on the first onConnect and kept across reconnects. Every settings method checks it
     * for null and drops the call while it is missing.
     */
    private DeviceStateMachine mdevice_sm_flow;


    private String tag;
    private DeviceCallback deviceCallback;

    private DeviceManager(BluetoothLeService service, BluetoothAdapter bluetoothAdapter){
        this.bluetoothAdapter = bluetoothAdapter;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        final Context context = MyApplication.getAppContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        deviceAddress = preferences.getString("address", null);
        serial = deviceAddress;
        this.service = service;
        // Registers this manager with the shared callback. If the callback already exists, it
        // keeps its earlier address and only its manager and service change.
        deviceCallback = DeviceCallback.getInstance(deviceAddress, service, this);
        tag = "DeviceManager " + deviceAddress;
        closeOnDisconnect=false;
        serialNumber = 0;

    }

    /**
     * The arguments are used only when the instance is built; later calls return the existing
     * manager and ignore them.
     */
    public static DeviceManager getInstance(BluetoothLeService service, BluetoothAdapter bluetoothAdapter) {
        if(instance == null) {
            instance = new DeviceManager(service, bluetoothAdapter);
        }
        return instance;
    }

    /**
     * Clears the reference so the next getInstance builds a new manager and reads the saved
     * address again. The current link is not closed, and the method always returns null.
     */
    public static DeviceManager releaseInstance(){
        if(instance != null) {
            instance = null;
        }
        return null;
    }
    public void notifyTimes(Long on, Long off){

        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,"mdevice_sm_flow != null " + (mdevice_sm_flow != null) );
        if(mdevice_sm_flow != null){
            mdevice_sm_flow.onTick(on, off);
        }
    }

    /**
     * Like the other setting methods, forwards the value with false as the second argument, or
     * drops it if no state machine exists yet.
     */
    public void setActiveTime(int activeTime){
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,"mdevice_sm_flow != null " + (mdevice_sm_flow != null));
        if(mdevice_sm_flow != null){
            mdevice_sm_flow.setActiveTime(activeTime, false);
        }
    }

    public void setConnectedFlag(boolean flag){
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,"mdevice_sm_flow != null " + (mdevice_sm_flow != null));
        if(mdevice_sm_flow != null){
            mdevice_sm_flow.onConnectionChanged(flag);
        }
    }
    /**
     * Releases the GATT object so a later connect starts fresh. connectionState is left unchanged.
     * stopService also stops BluetoothLeService.
     */
    public void close(boolean stopService) {
        AppLogger.logInfo("connect_func", "close()");
        AppLogger.logInfo("HOME_CARE_2", "close()");

        if (this.mBluetoothGatt != null) {
            this.mBluetoothGatt.close();
            this.mBluetoothGatt = null;

        }
        if(stopService) {
            AppLogger.logInfo("connect_func", "device manager on_disconnect mservice.stopSelf()");
            AppLogger.logInfo("HOME_CARE_2", "device manager on_disconnect mservice.stopSelf()");
            service.stopSelf();
        }
    }
    /**
     * Returns true once a connection attempt has been posted, not once the link is up. Example:
     * state DISCONNECTED and an address saved gives getRemoteDevice, the posted connect, state
     * CONNECTING and true. A second call while CONNECTING passes the same checks and posts another
     * connect.
     */
    public boolean connect() {
        AppLogger.logInfo("connect_func", "connect");
        if (bluetoothAdapter == null) {
            AppLogger.logWarn("connect_func", "BluetoothAdapter not initialized or unspecified address.");
            final String error = "mBluetoothAdapter == null";
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);
            return false;
        }

        // The device is looked up once and cached; later calls reuse it.
        if (this.mdevice == null) {
            if (deviceAddress != null) {
                mdevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            }
        }

        if (mdevice == null) {
            AppLogger.logWarn("connect_func", "Device not found.  Unable to connect.");
            AppLogger.logInfo("connect_func", "Device not found.  Unable to connect.");
            final String error = "mdevice == null";
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);
            return false;
        }
        AppLogger.logInfo("connect_func",mdevice.getAddress()+ " my stae: " + connectionState);
        // connect to the GATT server on the device
        if(connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLogger.logInfo("connect_func ", "DOUBLE CONNECT");
            final String error = "Device is already connected!";
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);

            return false;
        }
        AppLogger.logDebug(tag, "0 Trying to create a new connection 0.");
        // Runs later on the main thread, so mBluetoothGatt still holds its old value when connect
        // returns. autoConnect is true, so Android completes the connection when the device
        // becomes available.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebug("connect_func", "in runnable");
                AppLogger.logInfo("connect_func","deviceCallback == null - " + (deviceCallback == null ));
                // A link from an earlier connect is closed before it is replaced.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = mdevice.connectGatt(MyApplication.getAppContext(), true, deviceCallback);
            }
        });

        AppLogger.logDebug("connect_func", "0 Trying to create a new connection 1.");
        // STATE_CONNECTING is set before the posted connect runs. STATE_CONNECTED comes only from
        // onConnect.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public void setProfile(byte[] profile){
        if(mdevice_sm_flow != null){
            mdevice_sm_flow.setProfile(profile,false);
        }
    }
    public void setInterval(int interval){
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,"mdevice_sm_flow != null " + (mdevice_sm_flow != null));
        if(mdevice_sm_flow != null){
            mdevice_sm_flow.setInterval(interval, false);
        }
    }

    /**
     * Nothing happens without an adapter or an open GATT object.
     */
    public void disconnect() {

        if (bluetoothAdapter == null) {
            AppLogger.logWarn(tag, "BluetoothAdapter not initialized");
            AppLogger.logInfo("HOME_CARE_2", "BluetoothAdapter not initialized");
            final String error = "BluetoothAdapter not initialized";
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);
            return;
        }
        if (mBluetoothGatt == null) {
            AppLogger.logWarn("HOME_CARE_2", "mBluetoothGatt is null");
            final String error = "mBluetoothGatt is null";
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);
            return;
        }
        AppLogger.logInfo("HOME_CARE_2", "mdevice address"+ mBluetoothGatt.getDevice().getAddress());
        AppLogger.logInfo("connect_func", "STATE = " + connectionState);
        // While connected, closing waits for onDisconnect, so the disconnect callback can still
        // broadcast the change and report it to the cloud.
        if(connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLogger.logInfo("HOME_CARE_2", "ConnectionState == BluetoothLeService.STATE_CONNECTED");
            mBluetoothGatt.disconnect();
            closeOnDisconnect = true;
        }
        else{
            // When not connected, the link is closed and the service stopped right away, without
            // the onDisconnect broadcast.
            AppLogger.logInfo("HOME_CARE_2", "ConnectionState != BluetoothLeService.STATE_CONNECTED");
            close(true);
        }
    }

    public String getSerial() {
        return serial;
    }

    public void sendHwCommand(int command) {
        AppLogger.logInfo("INTERVAL", "INTERVAL FROM CLOUD");
        if(mdevice_sm_flow != null){
            mdevice_sm_flow.sendHwCommand(command);
        }
    }

    public void setOfflineInterval(int offlineInterval){
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO,"mdevice_sm_flow != null " + (mdevice_sm_flow != null));
        if(mdevice_sm_flow != null){
            mdevice_sm_flow.setOfflineInterval(offlineInterval, false);
        }
    }

    /**
     * A second call while already CONNECTED only logs an error. Otherwise the state and the
     * broadcast change before the state machine exists. The first connect builds the machine
     * around the current mBluetoothGatt and registers it with the callback; later connects keep it
     * and reload its preferences.
     */
    public void onConnect() {
        AppLogger.logInfo("connect_func", "device manager on_connect");
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Connected to watch");
        if(connectionState == BluetoothProfile.STATE_CONNECTED) {
            AppLogger.logInfo("connect_func", "device manager on_connect already connected");
            final String error = "device manager on_connect already connected";
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, error);
            return;
        }
        connectionState = BluetoothProfile.STATE_CONNECTED;
        Intent intentAction = new Intent("com.brirenex.bluetooth.le.ACTION_GATT_CONNECTED");
        service.sendAppBroadcast(intentAction);
        if(mdevice_sm_flow == null) {
            AppLogger.logInfo("connect_func", "device manager on_connect this.mdevice_sm_flow == null");
            mdevice_sm_flow = new DeviceStateMachine(mBluetoothGatt, this, service, deviceCallback);
            deviceCallback.setStateMachine(mdevice_sm_flow);
        }else{
            AppLogger.logInfo("connect_func", "device manager on_connect this.mdevice_sm_flow != null");
            mdevice_sm_flow.loadPreferences();
        }
    }
    /**
     * Runs for every disconnect reported by DeviceCallback, whether requested or not.
     */
    public void onDisconnect()
    {
        AppLogger.logInfo("connect_func", "device manager on_disconnect to close = " + closeOnDisconnect);
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Disconectd from patch");
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        Intent intentAction = new Intent("com.brirenex.bluetooth.le.ACTION_GATT_DISCONNECTED");
        service.sendAppBroadcast(intentAction);
        // Reports the current serialNumber to the cloud on every disconnect.
        CloudManager.getInstance().sendDisconnect(serialNumber);
        //in case manually closed
        if(closeOnDisconnect) {
            close(true);
        }

    }

    /**
     * Example: "1024" sets serialNumber to 1024 and serial to "1024"; onDisconnect then reports
     * 1024.
     */
    public void setSerial(String serial) {
        // Throws NumberFormatException for non-numeric input before any field changes. After this,
        // getSerial returns it instead of the saved address.
        serialNumber = Integer.parseInt(serial);
        this.serial = serial;
        deviceCallback.placeholder(serial);
    }
}
