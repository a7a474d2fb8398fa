/*
 * Shows the stored firmware versions and serial number of the patch, and lets the user remove the
 * device. Delete sends the service disconnect broadcast, wipes the default shared preferences
 * except device_uuid, and opens ConnectActivity.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DeviceManagementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_management);

        TextView mcuVersionTextView = findViewById(R.id.deviceVersion);
        // Each value is shown only when it has been stored; otherwise the layout's own text stays.
        String mcuVersion = PreferenceManager.getDefaultSharedPreferences(this).getString("mcu version", null);
        if (mcuVersion != null) {
            mcuVersionTextView.setText(mcuVersion);
        }

        TextView bleVersionTextView = findViewById(R.id.bleVersion);
        String bleVersion = PreferenceManager.getDefaultSharedPreferences(this).getString("ble version", null);
        if (bleVersion != null) {
            bleVersionTextView.setText(bleVersion);
        }

        TextView serialTextView = findViewById(R.id.serialNumber);
        String serialNumber = PreferenceManager.getDefaultSharedPreferences(this).getString("serial", null);
        if (serialNumber != null) {
            serialTextView.setText(serialNumber);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ImageButton back = toolbar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManagementActivity.this.finish();
            }
        });

        LinearLayout delete = findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // device_uuid is read before the wipe so it can be written back. Every other key,
                // including address, serial and patch_name, is removed.
                String uuid = PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).getString("device_uuid", null);
                HexUtil.sendServiceDisconnectBroadcast(getApplicationContext());
                // commit writes synchronously, so the clear has finished before device_uuid is
                // written back and ConnectActivity starts.
                PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).edit().clear().commit();
                if (uuid != null) {
                    PreferenceManager.getDefaultSharedPreferences(DeviceManagementActivity.this).edit().putString("device_uuid", uuid).commit();
                }
                startActivity(new Intent(DeviceManagementActivity.this, ConnectActivity.class));
                // Finishing removes this screen, so back from ConnectActivity does not return to
                // the removed device.
                finish();
            }
        });
    }
}
