/*
 * Shows the device name passed as DEVICE_NAME and opens the about and device management screens.
 * The sleep switch keeps its state and start time in default shared preferences and announces each
 * change by broadcast. The result for the caller is set once, before anything else, so it holds
 * however the user leaves.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Menu of the monitoring screen: about, device management and the sleep switch.
 */
public class MenuActivity extends androidx.appcompat.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // DeviceControlActivity takes a cancelled result as Bluetooth refused, so every way back
        // returns OK, and asks it not to show the sync banner again.
        setResult(RESULT_OK, new Intent().putExtra("show_status", false));

        TextView name = findViewById(R.id.name);
        // With no DEVICE_NAME extra the view is left empty.
        name.setText(getIntent().getStringExtra("DEVICE_NAME"));

        findViewById(R.id.about).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MenuActivity.this, AboutActivity.class));
            }
        });

        findViewById(R.id.device_management).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MenuActivity.this, DeviceManagementActivity.class));
            }
        });

        Switch sleep = findViewById(R.id.sleep);
        // Shows the saved state; sleep is off when nothing was saved.
        sleep.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sleep", false));
        sleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // BluetoothLeService ends the sleep 8 hours after this start time, in seconds.
                long startTime = isChecked ? DateFormatter.getInstance().currentTimeMillis() / 1000 : 0;
                // Switching off stores 0 as the start time. apply updates the in-memory
                // preferences at once and the disk later, so in-process readers already see the
                // new values when the broadcast arrives.
                PreferenceManager.getDefaultSharedPreferences(MenuActivity.this).edit()
                        .putBoolean("sleep", isChecked).putLong("sleep_start_time", startTime).apply();
                HexUtil.sendSleepSwitchBroadcast(getApplicationContext(), isChecked);
            }
        });
    }
}
