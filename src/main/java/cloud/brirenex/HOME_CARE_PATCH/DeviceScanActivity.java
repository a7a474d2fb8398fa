/*
 * Scans for Bluetooth LE devices that advertise the patch's service UUID, for ten seconds at a
 * time, and lists them for the user to pick. Each scan result is added to DeviceListAdapter on the
 * UI thread. Choosing a device saves its address and name to the default shared preferences and
 * opens RenameActivity. onResume asks to turn Bluetooth on if needed and starts a scan; onPause
 * stops it and empties the list. After a scan ends, the scan button runs it again. The title and
 * description show searching, choose-a-device or no-device-found text to match.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

public class DeviceScanActivity extends AppCompatActivity implements DeviceListAdapter.OnDeviceClickListener{
    /**
     * True from the start of a scan until it is stopped; onDeviceClick reads it to stop a scan
     * that is still running.
     */
    private boolean scanning;
    private Handler scanHandler;

    private BluetoothAdapter bluetoothAdapter;

    private TextView titleText;
    private TextView descriptionText;
    private Button scanButton;
    private ProgressBar progressBar;

    private DeviceListAdapter deviceAdapter;

    /**
     * Filter passed to startLeScan, so only devices advertising this service are reported.
     */
    private final UUID[] serviceUuids = {GattUuids.ADVERTISED_SERVICE_UUID};

    /**
     * With true, starts a scan and posts a stop 10000 ms later; the stop shows the choose text if
     * any device was listed and the error text otherwise. With false, stops at once and shows the
     * same text. Both paths end by calling invalidateOptionsMenu.
     */
    private void scanLeDevice(final boolean enable) {
        AppLogger.logInfo("mga DeviceScanActivity","scanLeDevice 1");
        if (enable) {
            AppLogger.logInfo("mga DeviceScanActivity","scanLeDevice 2");

            // Stops scanning after a pre-defined scan period.
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);

                    if (deviceAdapter.getItemCount() > 0) {
                        titleText.setText(getString(R.string.choose_device));
                        descriptionText.setText(getString(R.string.choose_device_description));
                    }
                    else {
                        titleText.setText(getString(R.string.error));
                        descriptionText.setText(getString(R.string.no_device_found_description));
                    }

                    scanButton.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                    AppLogger.logInfo("mga DeviceScanActivity","scanLeDevice in  mHandler");
                }
            }, 10000);

            scanning = true;

            AppLogger.logInfo("mga DeviceScanActivity","scanLeDevice 3");

            titleText.setText(getString(R.string.searching));
            descriptionText.setText(getString(R.string.searching_description));
            scanButton.setVisibility(View.INVISIBLE);

            // Results arrive through leScanCallback and stay in the adapter until clearDevices.
            bluetoothAdapter.startLeScan(serviceUuids, leScanCallback);
        } else {
            scanning = false;
            // The pending stop timer goes too, so it cannot end the scan of a later resume early.
            scanHandler.removeCallbacksAndMessages(null);

            AppLogger.logInfo("mga DeviceScanActivity","scanLeDevice 4");

            // Same choice as the timed stop: a non-empty list prompts the user to choose, and an
            // empty one shows the error text.
            if (deviceAdapter.getItemCount() > 0) {
                titleText.setText(getString(R.string.choose_device));
                descriptionText.setText(getString(R.string.choose_device_description));
            }
            else {
                titleText.setText(getString(R.string.error));
                descriptionText.setText(getString(R.string.no_device_found_description));
            }

            scanButton.setVisibility(View.VISIBLE);
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        AppLogger.logInfo("mga DeviceScanActivity","scanLeDevice 5");

        invalidateOptionsMenu();
    }


    @Override
    public void onDeviceClick(BluetoothDevice device) {

        AppLogger.logInfo("mga DeviceScanActivity","onListItemClick 1");
        // A null device is ignored.
        if (device == null) return;

        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The address, patch_name and serial are stored with separate apply calls, and serial also
        // gets the device name. DeviceControlActivity later shows patch_name as its title and
        // serial beside it.
        preferenceEditor.putString("address", device.getAddress()).apply();

        preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferenceEditor.putString("patch_name", device.getName()).apply();

        preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferenceEditor.putString("serial", device.getName()).apply();

        final Intent intent = new Intent(this, RenameActivity.class);
        intent.putExtra("DEVICE_NAME", device.getName());
        // Stops a scan that is still running before leaving. The onPause that follows
        // startActivity then cancels the pending stop timer.
        if (scanning) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            scanning = false;
        }

        AppLogger.logInfo("mga DeviceScanActivity","onListItemClick 2");
        startActivity(intent);
        AppLogger.logInfo("mga DeviceScanActivity","onListItemClick 3");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the enable prompt from onResume; refusing it closes the scan screen.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logInfo("mga DeviceScanActivity","onActivityResult");
    }

    @Override
    public void onBackPressed() {
        // Back opens ConnectActivity instead of finishing this activity.
        Intent intent = new Intent(this, ConnectActivity.class);
        startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitiy_scan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        scanButton = findViewById(R.id.scan);
        // Hidden until a scan ends. Pressing it empties the list and scans again.
        scanButton.setVisibility(View.INVISIBLE);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceAdapter.clearDevices();
                scanLeDevice(true);
            }
        });

        titleText = findViewById(R.id.title);
        titleText.setText(getString(R.string.searching));
        descriptionText = findViewById(R.id.description);
        descriptionText.setText(getString(R.string.searching_description));

        progressBar = findViewById(R.id.progress);
        progressBar.setProgress(0);

        // Handler() binds to the looper of the thread running onCreate, so the stop timer runs on
        // the UI thread.
        scanHandler = new Handler();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();

        // On a device without Bluetooth, a toast is shown and the screen closes. return skips
        // setting up the list.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR,"mBluetoothAdapter == null");
            finish();
            return;
        }

        RecyclerView recyclerView = findViewById(R.id.deviceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        deviceAdapter = new DeviceListAdapter(this);
        recyclerView.setAdapter(deviceAdapter);

        AppLogger.logInfo("mga DeviceScanActivity","onCreate");
    }



    /**
     * The scan callback may run off the main thread, so adding to the adapter is posted to the UI
     * thread. rssi and scanRecord are not used.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.logInfo("mga","onLeScan run!");
                            deviceAdapter.addDevice(device);
                        }
                    });
                }
            };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan and its pending timer, then empties the list, so the next onResume starts
        // from an empty list.
        scanLeDevice(false);
        deviceAdapter.clearDevices();

        AppLogger.logInfo("mga DeviceScanActivity","onPause");

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logInfo("mga DeviceScanActivity","onResume 1");

        // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        // Runs on every resume, including the return from RenameActivity or from the enable
        // prompt.
        scanLeDevice(true);
    }
}
