/*
 * Lets the user edit the name of the selected patch, saves it as patch_name in default shared
 * preferences, and then opens DeviceControlActivity in place of this screen.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Lets the user name the chosen patch; the advertised name is the default.
 */
public class RenameActivity extends androidx.appcompat.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);

        final String deviceName = getIntent().getStringExtra("DEVICE_NAME");
        final EditText name = findViewById(R.id.name);
        name.setText(deviceName);

        Button save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Surrounding spaces are removed, so an entry of only spaces falls back to the
                // DEVICE_NAME extra.
                String patchName = name.getText().toString().trim();
                if (patchName.isEmpty())
                {
                    patchName = deviceName;
                }
                PreferenceManager.getDefaultSharedPreferences(RenameActivity.this).edit().putString("patch_name", patchName).apply();
                startActivity(new Intent(RenameActivity.this, DeviceControlActivity.class));
                // finish removes this screen, so back from control does not return to renaming.
                finish();
            }
        });
    }
}
