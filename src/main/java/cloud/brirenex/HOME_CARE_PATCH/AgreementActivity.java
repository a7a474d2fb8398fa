/*
 * Shows the raw terms text and allows the start button only after the user agrees. The button and
 * checkbox both start off, and each change to the box goes through setAgreed, whether the box
 * itself or its surrounding container is tapped. setAgreed keeps the error text, the button's
 * enabled state and the box in step. Pressing start records acceptance in the default shared
 * preferences. It then opens ConnectActivity when location permissions are held, and
 * LocationActivity otherwise.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AgreementActivity extends androidx.appcompat.app.AppCompatActivity
{
    private Button startButton;
    private CheckBox agreeCheckBox;
    private TextView errorText;

    /**
     * Reads line by line, as in AboutActivity. An IOException is logged and yields whatever was
     * read before it.
     */
    private String readTermsText()
    {
        StringBuilder sb = new StringBuilder();
        InputStream is = getResources().openRawResource(R.raw.terms);
        try (BufferedReader reader = new BufferedReader( new InputStreamReader(is)))
        {
            String line = reader.readLine();
            while (line != null)
            {
                sb.append(line).append("\n");
                line = reader.readLine();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            AppLogger.logException(e);
        }

        return sb.toString();
    }

    private void setAgreed(boolean agree)
    {
        if (agree)
        {
            errorText.setVisibility(View.INVISIBLE);
            startButton.setEnabled(true);
        }
        else
        {
            errorText.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
        }
        // CompoundButton only notifies its listener when the checked state actually changes, so
        // the call from the checkbox listener does not loop back into setAgreed.
        agreeCheckBox.setChecked(agree);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        errorText = findViewById(R.id.errorText);
        // The error stays hidden at first, so it appears only once the user unticks the box.
        errorText.setVisibility(View.INVISIBLE);

        startButton = findViewById(R.id.start);
        startButton.setEnabled(false);

        final TextView terms = findViewById(R.id.terms);
        terms.setText(readTermsText());

        agreeCheckBox = findViewById(R.id.checkBox);
        agreeCheckBox.setChecked(false);

        final RelativeLayout agreeCheckBoxContainer = findViewById(R.id.checkboxContainer);

        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is written before navigating. This activity is not finished, so
                // pressing back from the next screen returns here.
                PreferenceManager.getDefaultSharedPreferences(AgreementActivity.this).edit().putBoolean("accepted_agreement", true).apply();

                if (PermissionUtils.hasLocationPermissions(AgreementActivity.this))
                {
                    startActivity(new Intent(AgreementActivity.this, ConnectActivity.class));
                } else
                {
                    startActivity(new Intent(AgreementActivity.this, LocationActivity.class));
                }
            }
        });

        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setAgreed(isChecked);
            }
        });

        // Tapping the container flips the current state. The resulting setChecked also fires the
        // checkbox listener, which calls setAgreed a second time with the same value.
        agreeCheckBoxContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setAgreed(!agreeCheckBox.isChecked());
            }
        });
    }

}
