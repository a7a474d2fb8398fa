/*
 * Captures uncaught exceptions and writes each stack trace to a timestamped file in a
 * Crash_Reports folder in external storage. It then passes the exception on to the handler that
 * was the default when this object was built. Each step first checks AppLogger.isDisabled, and
 * while that returns true nothing is captured, written or forwarded.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String localPath;

    /**
     * Reads the current default handler, so this object has to be built before it is installed as
     * the default. When logging is disabled the constructor returns early and leaves both fields
     * null.
     */
    public CrashReportHandler(String localPath){
        if(AppLogger.isDisabled()){
            return;
        }
        this.localPath = localPath;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        AppLogger.logInfo("exception_handler", "ALL SET!");
    }

    private void writeCrashReport(String crashReport) {
        if(AppLogger.isDisabled()){
            AppLogger.logInfo("exception_handler", "Prod env! can't write to files2");
            return; //no crash files in production
        }
        try {
            // mkdirs creates any missing parents. A folder that cannot be created shows up as an
            // exception from FileWriter, which the catch below handles.
            final File dir = new File(Environment.getExternalStorageDirectory(), "Crash_Reports");
            AppLogger.logInfo("exception_handler","dir: "+ dir.getAbsolutePath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Names the file after the current GMT time to the second. Two crashes in the same
            // second share a name, and the later write replaces the earlier file.
            final String now = DateFormatter.getInstance().formatNow("yyyy_MM_dd_HH_mm_ss", DateFormatter.gmtZone);
            final File file = new File(dir, now + ".STACKTRACE");
            try (FileWriter writer = new FileWriter(file)) {
                writer.append(crashReport);
                writer.flush();
            }
        } catch (Exception e) {
            AppLogger.logError("ExceptionHandler", e.getMessage());
            AppLogger.logException(e);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        if(AppLogger.isDisabled()) {
            AppLogger.logInfo("exception_handler", "Prod env! can't write to files");
            return;//no crash files in production
        }
        // printStackTrace writes the full trace, causes included, into an in-memory buffer that
        // becomes the report text.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        final String stackTrace = result.toString();
        printWriter.close();
        // localPath only decides whether a file is written; the file's location comes from
        // external storage, not from this value.
        if(localPath != null) {
            writeCrashReport(stackTrace);
        }else{
            AppLogger.logInfo("exception_handler","localPath == null");
        }
        // Forwarding after the file is written lets the earlier default handler finish its own
        // crash handling.
        this.defaultHandler.uncaughtException(thread, exception);
    }
}
