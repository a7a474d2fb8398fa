/*
 * Keeps itself in a static field when the process starts, so getInstance and getAppContext work
 * from code without a context, and hands uncaught exceptions to a CrashReportHandler given the
 * files directory path.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: gives classes without a context of their own the application context,
 * and installs the crash report handler.
 */
public class MyApplication extends Application
{
    private static MyApplication instance;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(getFilesDir().getAbsolutePath()));
    }

    public static MyApplication getInstance()
    {
        return instance;
    }

    public static Context getAppContext()
    {
        // Throws NullPointerException if called before onCreate has run.
        return instance.getApplicationContext();
    }
}
