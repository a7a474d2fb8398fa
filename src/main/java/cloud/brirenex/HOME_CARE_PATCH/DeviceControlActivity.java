/*
 * Shows the paired patch's Bluetooth link and the cloud sync link on one screen, and starts
 * BluetoothLeService when it is not already running. Status arrives as broadcasts, and
 * statusReceiver turns them into setBleStatus and showStatus calls. showStatus fills the network
 * banner and fades it in, and scheduleFadeOut hides it again after a successful cloud connection.
 * onResume registers the receiver, shows the current state and starts a five-second refresh loop.
 * onPause cancels both handlers, unregisters the receiver and broadcasts an interval change of
 * 300. The connectedShown flag is shared by these paths and keeps the "connected" banner from
 * being shown again while it is set.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;

public class DeviceControlActivity extends AppCompatActivity {

    private TextView deviceStatusText;
    private TextView networkStatusText;
    private String deviceName;
    private String lastMeasurement;
    /**
     * Set once the "connected to sync service" banner has been shown. While it is true, showStatus
     * ignores CONNECTING and CONNECTED. It is cleared only by a DISCONNECTED status or by onPause.
     */
    private boolean connectedShown = false;
    private FrameLayout networkStatusLayout;
    /**
     * True when onCreate has already opened the enable-Bluetooth prompt, so the first onResume
     * does not open a second one. onPause resets it, so later resumes ask again whenever the
     * adapter is off.
     */
    private boolean bluetoothEnableRequested;
    private Context context;
    /**
     * Both handlers are created on the main looper in onResume and stay null until then, so
     * scheduleFadeOut and startRefreshLoop may only run after the first onResume.
     */
    private Handler fadeHandler;
    private Handler refreshHandler;
    private TextView monitoringText;
    private Intent serviceIntent;
    /**
     * Guards startBluetoothService so that an enable-Bluetooth result (request code 4) does not
     * start the service a second time. It is reset only in onCreate.
     */
    private boolean serviceStarted;

    /**
     * Registered in onResume and unregistered in onPause, so it only updates the screen while the
     * activity is in the foreground. The GATT cases read static state
     * (DeviceManager.connectionState, CloudManager.connectionStatus) rather than intent extras.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // After the patch connects, the banner shows "no network" if the phone is offline.
                // It fades out if the cloud client is already connected, and otherwise shows the
                // connecting message.
                case "com.brirenex.bluetooth.le.ACTION_GATT_CONNECTED":
                    setBleStatus(DeviceManager.connectionState == BluetoothProfile.STATE_CONNECTED);
                    if (!HexUtil.isNetworkAvailable(getApplicationContext())) {
                        showStatus(ConnectionState.DISCONNECTED);
                        break;
                    }
                    if (CloudManager.connectionStatus == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                        animateNetworkStatus(1f, 0f);
                    } else {
                        showStatus(ConnectionState.CONNECTING);
                    }
                    break;
                case "com.brirenex.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    setBleStatus(DeviceManager.connectionState == BluetoothProfile.STATE_CONNECTED);
                    // A lost Bluetooth link swaps the banner to the last measurement time.
                    // showStatus skips this while no measurement has arrived or the network is
                    // down.
                    showStatus(ConnectionState.LAST_MEASUREMENT);
                    break;

                case "com.brirenex.bluetooth.le.ACTION_LAST_MEASUREMENT":
                    // Stores the time the broadcast is received, as hours:minutes
                    // day.month.two-digit year in the adjusted time zone; nothing is read from the
                    // intent.
                    lastMeasurement = DateFormatter.getInstance().formatTime("HH:mm dd.MM.yy",
                            DateFormatter.getInstance().getAdjustedTimeZone(),
                            DateFormatter.getInstance().currentTimeMillis());
                    break;

                case "com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS": {
                    // The sender must put the status name in EXTRA_DATA, because equals is called
                    // on it directly and each branch compares it with String.valueOf of a status
                    // value.
                    String data = intent.getStringExtra("com.brirenex.bluetooth.le.EXTRA_DATA");
                    if (data.equals(String.valueOf(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected))) {
                        showStatus(ConnectionState.CONNECTED);
                        // A successful connection is shown, then faded out 2500 ms later.
                        scheduleFadeOut();
                    } else if (data.equals(String.valueOf(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting))) {
                        // Connecting is reported only while the phone has a network; otherwise the
                        // banner is left as it is.
                        if (HexUtil.isNetworkAvailable(getApplicationContext())) {
                            showStatus(ConnectionState.CONNECTING);
                        }
                    } else if (data.equals(String.valueOf(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost))) {
                    }
                    break;
                }

                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // Turning Bluetooth off sends the user to the home screen.
                            returnToHome();
                            break;
                    }
                    break;
                }
            }
        }
    };

    /**
     * Starts the launcher's home activity in a new task without calling finish, so this activity
     * stays in its task.
     */
    private void returnToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Re-checks network and Bluetooth state now, then every 5000 ms by re-posting itself. Clearing
     * the handler first keeps only one refresh pending, even when onResume calls this again.
     * onPause stops the loop.
     */
    private void startRefreshLoop() {
        checkNetworkStatus();

        setBleStatus(DeviceManager.connectionState == BluetoothProfile.STATE_CONNECTED);

        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshLoop();
            }
        }, 5000);

    }

    /**
     * Shows the no-network banner only when the network is down and the banner does not already
     * say so. Without that check, every five-second refresh would set the banner again.
     */
    private void checkNetworkStatus(){
        if (!HexUtil.isNetworkAvailable(getApplicationContext()) && !networkStatusText.getText().equals(getString(R.string.no_network_connection))) {
            showStatus(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Sets the connected or disconnected text and shows or hides the monitoring label to match.
     * The views are changed only when the text or visibility differs, so the periodic refresh
     * leaves an unchanged screen alone.
     */
    private void setBleStatus(boolean isConnected) {
        if (isConnected) {
            if (!deviceStatusText.getText().equals(getString(R.string.ble_connected)) || monitoringText.getVisibility() != View.VISIBLE) {
                deviceStatusText.setText(getString(R.string.ble_connected));
                monitoringText.setVisibility(View.VISIBLE);
            }
        } else {
            if (!deviceStatusText.getText().equals(getString(R.string.ble_disconnected)) || monitoringText.getVisibility() != View.INVISIBLE) {
                deviceStatusText.setText(getString(R.string.ble_disconnected));
                monitoringText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Picks the banner text and colour for a state, then fades the banner in. CONNECTING and
     * CONNECTED return early while connectedShown is set. For example, a Connecting broadcast that
     * follows a Connected one changes nothing until DISCONNECTED or onPause clears the flag.
     * LAST_MEASUREMENT returns early when no time is stored yet or the network is down.
     */
    private void showStatus(ConnectionState state) {
        String message = "";
        int color = -1;
        switch (state) {
            case DISCONNECTED:
                message = getString(R.string.no_network_connection);
                color = getResources().getColor(R.color.colorNetStatus);
                connectedShown = false;
                break;
            case CONNECTING:
                if (connectedShown)
                    return;
                message = getString(R.string.connecting_to_sync_service);
                color = getResources().getColor(R.color.colorNetStatus);
                break;
            case CONNECTED:
                if (connectedShown) {
                    return;
                }
                connectedShown = true;
                message = getString(R.string.connected_to_sync_service);
                color = getResources().getColor(R.color.colorNetStatusSuccess);
                break;
            case LAST_MEASUREMENT:
                // An empty string means no ACTION_LAST_MEASUREMENT broadcast has arrived since
                // onCreate.
                if (lastMeasurement.equals("")) {
                    return;
                }
                else if (!HexUtil.isNetworkAvailable(getApplicationContext())) {
                    return;
                }

                message = "Last measurement: " + lastMeasurement;
                color = getResources().getColor(R.color.colorNetStatus);
                break;
        }
        // The colour and text are applied before the fade-in, so the banner appears with the new
        // state's content.
        networkStatusLayout.setBackgroundColor(color);
        networkStatusText.setText(message);
        animateNetworkStatus(0f, 1f);
    }

    /**
     * Hides the banner 2500 ms after a success message. Removing earlier callbacks first stops
     * repeated Connected broadcasts from stacking several fade-outs.
     */
    private void scheduleFadeOut() {
        fadeHandler.removeCallbacksAndMessages(null);
        fadeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateNetworkStatus(1f, 0f);
            }
        }, 2500);
    }

    @Override
    public void onBackPressed() {
        AppLogger.logInfo("HOME_CARE_2", "activity onBackPressed!");
        returnToHome();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logInfo("ble_state", "" + requestCode + " " + resultCode);
        // A cancelled result is treated as refusing Bluetooth: it is announced by broadcast and
        // the user is sent home. This check runs before the request codes are compared.
        if (resultCode == RESULT_CANCELED) {
            AppLogger.logInfo("ble_state", "User denied access to bluetooth. stopping service.");
            sendBroadcast(new Intent("cloud.brirenex.HOME_CARE_PATCH.ACTION_BLUETOOTH_ACCESS_DENIED"));
            returnToHome();
        } else if (requestCode == 3) { //Menu request code
            // The menu can ask for the status banner to stay hidden. While the cloud is connected,
            // setting connectedShown makes showStatus skip the next CONNECTED and CONNECTING
            // messages.
            boolean showStatus = data.getBooleanExtra("show_status", true);
            if (!showStatus && CloudManager.connectionStatus == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                connectedShown = true;
            }
        } else if (requestCode == 4) { //bluetooth enable request
            // Enable results can arrive more than once, from onCreate's prompt or from a later
            // onResume's prompt; serviceStarted starts the service only on the first.
            if (!serviceStarted) {
                startBluetoothService();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks for BluetoothLeService by fully qualified class name among the services
     * ActivityManager reports, and returns false when it is not found.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("cloud.brirenex.HOME_CARE_PATCH.BluetoothLeService".equals(service.service.getClassName())) {
                AppLogger.logInfo("isMyServiceRunning?", "true device control");
                return true;
            }
        }
        AppLogger.logInfo("isMyServiceRunning?", "false device control");
        return false;
    }

    /**
     * Lists the actions statusReceiver is registered for; a new case in onReceive must also be
     * added here or it is never delivered.
     */
    private static IntentFilter createStatusIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brirenex.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.brirenex.bluetooth.le.ACTION_LAST_MEASUREMENT");
        intentFilter.addAction("com.brirenex.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.brirenex.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Fades the banner from startAlpha to endAlpha over 300 ms. It does nothing when the banner is
     * already at endAlpha, so repeated calls do not restart the fade. A fade-out is refused while
     * the phone is offline, so the no-network banner stays visible. Example: (1f, 0f) with the
     * network up sets alpha to 1, then animates it to 0.
     */
    private void animateNetworkStatus(float startAlpha, float endAlpha) {
        if (networkStatusLayout.getAlpha()==endAlpha)
            return;

        if(endAlpha==0){
            if (!HexUtil.isNetworkAvailable(getApplicationContext()))
                return;
        }

        networkStatusLayout.setAlpha(startAlpha);
        // setListener(null) drops any listener left on the view's reused animator.
        networkStatusLayout.animate().alpha(endAlpha).setDuration(300).setListener(null);
    }

    /**
     * Marks the service as started, then starts BluetoothLeService, or broadcasts
     * ACTION_ACTIVITY_ON_CREATE if the service is already running.
     */
    private void startBluetoothService(){
        serviceStarted = true;
        if (!isServiceRunning()) {
            // getContext relies on context having been assigned in onCreate before the first call
            // here.
            serviceIntent = new Intent(getContext(), BluetoothLeService.class);
            startService(serviceIntent);
            AppLogger.logInfo("HOME_CARE_2", "DeviceControlActivity service is not running");
        } else {
            sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_CREATE"));
            AppLogger.logInfo("HOME_CARE_2", "DeviceControlActivity service is running");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gatt_services_characteristics);
        // Keeps the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        serviceStarted = false;
        final Intent intent = getIntent();
        deviceName = intent.getStringExtra("DEVICE_NAME");

        TextView serialText = findViewById(R.id.serial);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serialText.setText(preferences.getString("serial", ""));

        monitoringText = findViewById(R.id.monitoring);

        networkStatusLayout = findViewById(R.id.network_status_layout);
        networkStatusText = findViewById(R.id.network_status_text);
        // Stays empty until the first ACTION_LAST_MEASUREMENT broadcast; showStatus checks for
        // that.
        lastMeasurement = "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.monitor_name);
        // The toolbar title and the name passed to the menu come from the stored patch_name, which
        // replaces the intent extra read above.
        deviceName = preferences.getString("patch_name", "");
        title.setText(deviceName);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ImageButton menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceControlActivity.this, MenuActivity.class);
                intent.putExtra("DEVICE_NAME", deviceName);
                startActivityForResult(intent, 3);
            }
        });

        // Stored for getContext, which startBluetoothService uses below, so this assignment must
        // come before that call.
        context = this;
        // Check bluetooth enabled
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, the service is started only after the enable result (request code
        // 4) reaches onActivityResult.
        if (!mBluetoothAdapter.isEnabled()) {
            bluetoothEnableRequested = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent,4);
        } else {
            bluetoothEnableRequested = false;
            startBluetoothService();
        }
    }

    @Override
    protected void onDestroy() {
        AppLogger.logInfo("HOME_CARE_2", "activity ondestroy!");

        // Tells the service by broadcast that the screen is gone; the service is not stopped here.
        sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_DESTROY"));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag lets the next onResume show the connected banner again.
        connectedShown = false;
        // Reset so that a resume after this pause asks to enable Bluetooth if it is off.
        bluetoothEnableRequested = false;
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Activity is not visible anymore");

        refreshHandler.removeCallbacksAndMessages(null);

        fadeHandler.removeCallbacksAndMessages(null);

        // Sends ACTION_INTERVAL_CHANGE with 300, as a string in EXTRA_DATA, each time the screen
        // goes to the background.
        Intent intent = new Intent("com.brirenex.bluetooth.le.ACTION_INTERVAL_CHANGE");
        intent.putExtra("com.brirenex.bluetooth.le.EXTRA_DATA", String.valueOf(300));
        sendBroadcast(intent);

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example after registration in onResume failed; the exception is logged and ignored.
        try{
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Activity is visible");

        monitoringText = findViewById(R.id.monitoring);
        // deviceStatusText is first assigned here, before the receiver that calls setBleStatus is
        // registered.
        deviceStatusText = findViewById(R.id.device_status);

        // The handlers must exist before showStatus, scheduleFadeOut and startRefreshLoop run
        // below.
        fadeHandler = new Handler(Looper.getMainLooper());
        refreshHandler = new Handler(Looper.getMainLooper());

        networkStatusLayout.setVisibility(View.VISIBLE);
        // The banner starts fully transparent, so the showStatus below fades it in from zero.
        networkStatusLayout.setAlpha(0f);

        try{
            registerReceiver(statusReceiver, createStatusIntentFilter());
        } catch (Exception e){
            e.printStackTrace();
            AppLogger.logException(e);
        }
        // Sets the first banner from the network state and the cloud client's static status:
        // connected (faded out after 2.5 s), connecting, or no network.
        if (HexUtil.isNetworkAvailable(getApplicationContext())) {
            if (CloudManager.connectionStatus == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected) {
                showStatus(ConnectionState.CONNECTED);
                scheduleFadeOut();
            } else {
                showStatus(ConnectionState.CONNECTING);
            }
        } else
            showStatus(ConnectionState.DISCONNECTED);

        startRefreshLoop();


        // Check bluetooth enabled
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks here only when onCreate has not already opened the prompt; the result arrives in
        // onActivityResult under code 4.
        if (!bluetoothEnableRequested) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 4);
            }
        }
    }

    /**
     * Returns the activity stored in onCreate, or null before that assignment has run.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Banner states for showStatus; LAST_MEASUREMENT shows the time stored by the receiver.
     */
    enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, LAST_MEASUREMENT
    }

}
