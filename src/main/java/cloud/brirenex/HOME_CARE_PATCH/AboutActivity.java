/*
 * Shows a screen whose text view holds the raw terms resource, read line by line when the activity
 * is created, with a close button that finishes the activity.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends androidx.appcompat.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        final ImageButton close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        final TextView about = findViewById(R.id.about);
        about.setText(readTermsText());
    }

    private String readTermsText()
    {
        StringBuilder sb = new StringBuilder();
        InputStream is = getResources().openRawResource(R.raw.terms);
        try (BufferedReader reader = new BufferedReader( new InputStreamReader(is)))
        {
            String line = reader.readLine();
            while (line != null)
            {
                // A newline is added back to each line because readLine strips line endings. If an
                // IOException occurs, it is logged and the text read so far is still returned, so
                // the view can show partial or empty text.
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
}
