/*
 * Drives Robolectric activities for screen tests. launch resolves the launcher activity and starts
 * it, next follows whichever activity the current one started, and visibleTexts and png inspect
 * any activity along the way. Callers chain launch, then next once per screen transition, passing
 * the activity from the previous step each time. next consumes the started intent, so each started
 * activity can be followed only once.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts the app as the launcher does, follows the screens it opens, and shows them
 * (their visible texts and a PNG).
 */
final class Screens {

    private Screens() {
    }

    /** Resolves the manifest's MAIN/LAUNCHER activity and starts it. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own activities, so a launcher activity from
        // another installed package cannot be picked.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // If the manifest has no MAIN/LAUNCHER activity, launcher is null and the next line throws
        // a NullPointerException.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before the caller inspects them.
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // When nothing was started, started is null and falls into this error, whose message then
        // ends in "got null".
        if (started == null || started.getComponent() == null || !expected.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + started);
        }
        // Passing the started intent on keeps its extras available to the new activity.
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped along with its whole subtree, because isShown is false whenever
        // any ancestor is hidden.
        if (!view.isShown()) {
            return;
        }
        // Subclasses such as Button and EditText count too. Views with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into target/screens/NAME.png. */
    static File png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Moves animated drawable states to their end state, so the image shows final states
        // rather than transition frames.
        root.jumpDrawablesToCurrentState();
        // createBitmap throws on a zero width or height, so the activity must already be laid out,
        // as setup in launch and next ensures.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
