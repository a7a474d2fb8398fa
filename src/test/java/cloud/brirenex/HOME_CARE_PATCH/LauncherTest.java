/*
 * Launches the app as the home screen would, with fresh preferences, and follows the splash
 * activity to the terms screen. It prints that screen's visible texts and writes its picture to
 * target/screens/launcher.png, so the first-run screen can be inspected without a device. The
 * fixed qualifiers keep the picture size stable between runs.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Starts the app as Android's launcher does and shows the screen that opens: its texts are printed
 * and its picture is written to target/screens/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

    @Test
    public void firstStartOpensTheTermsWithTheirText() throws Exception {
        Activity splash = Screens.launch();
        assertTrue(splash instanceof SplashActivity);
        // The splash has already finished itself in onCreate, having only chosen the next screen.
        assertTrue(splash.isFinishing());

        AgreementActivity agreement = Screens.next(splash, AgreementActivity.class);
        List<String> texts = Screens.visibleTexts(agreement);
        System.out.println("Screen: " + agreement.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  | " + text.replace("\n", "\n  | "));
        }
        System.out.println("Picture: " + Screens.png(agreement, "launcher").getAbsolutePath());

        // The terms text is the first visible text, and the start button's label appears among the
        // texts.
        assertTrue(texts.get(0).startsWith("Terms of use"));
        assertTrue(texts.contains(agreement.getString(R.string.start)));
    }
}
