/*
 * Shows the connect screen. Pressing the scan button opens DeviceScanActivity and finishes this
 * activity, so going back from the scan screen does not return here. The title, description and
 * pair status views are looked up when the screen is created.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ConnectActivity extends androidx.appcompat.app.AppCompatActivity
{
    private Button scanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        TextView title = findViewById(R.id.title);
        TextView description = findViewById(R.id.description);
        ImageView pairStatus = findViewById(R.id.pairStatus);
        scanButton = findViewById(R.id.scan);

        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(ConnectActivity.this, DeviceScanActivity.class));
                finish();
            }
        });

    }

}
