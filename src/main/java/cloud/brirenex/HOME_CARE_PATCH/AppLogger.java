package cloud.brirenex.HOME_CARE_PATCH;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Wraps Android's logger and writes session logs to files.
 */
public class AppLogger {

    /**
     * A static final true constant: every method that tests it returns before doing anything, and
     * isDisabled reports it to callers.
     */
    private static final boolean disabled = true;
    /**
     * Private, so other classes reach it only through logException, logToErrorFile and ERROR-level
     * logLine calls; it stays null until openLogs assigns it.
     */
    private static PrintWriter errorLog;
    /**
     * Public writers that callers pass to logLine; each is null until openLogs assigns it, and a
     * null one makes logLine catch the NullPointerException and report it through logException.
     */
    public static PrintWriter cloudLog;
    public static PrintWriter bleLog;
    public static PrintWriter savedDbLog;
    public static PrintWriter sentDbLog;
    public static PrintWriter offlineLog;
    /**
     * @param logger logger object
     * @param level  log level
     * @param str    log msg
     */
    public static void logLine(PrintWriter logger, final LogLevel level, final String str) {
        if (disabled) return;
        try {

            // levelTag runs before the println, so an ERROR message reaches the error file even
            // when the println below then throws on a null writer.
            String tag = levelTag(level, str);
            logger.println(DateFormatter.getInstance().formatNow("yy-MM-dd-HH-mm-ss", DateFormatter.gmtZone) + " " + tag + " | " + str);
        } catch (NullPointerException ex) {
            logException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the tag for the level; errors are also written to the error log.
     * @param level  log level
     * @param str    msg
     * @return empty or level String
     */
    private static String levelTag(final LogLevel level, final String str) {
        String tag;
        if (disabled) return "";

        // Only ERROR is treated specially; INFO gets the tag I. An ERROR message is written to the
        // error file and, through logToErrorFile, to logcat as well.
        if (level == LogLevel.ERROR) {
            logToErrorFile(str);
            tag = "E";
        } else {
            tag = "I";
        }
        return tag;
    }

    /**
     * Flushes and closes all log files.
     */
    public static void closeLogs() {
        if (disabled) return;
        // A null cloudLog is taken to mean openLogs never assigned the writers; nothing is flushed
        // or closed, and a note goes to logcat instead.
        if(cloudLog == null) {
            logInfo("my_ex_log", " uncaughtException Logs.log_file_cloud = null");
            return;
        }
        // Flushed before closing so buffered lines reach disk; the closes share one try, so an
        // exception from one close skips the ones after it.
        flushLogs();
        try {
            cloudLog.close();
            bleLog.close();
            errorLog.close();
            savedDbLog.close();
            sentDbLog.close();
            offlineLog.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flush logs to disk
     */
    public static void flushLogs() {
        if (disabled) return;
        try {
            cloudLog.flush();
            bleLog.flush();
            errorLog.flush();
            savedDbLog.flush();
            sentDbLog.flush();
            offlineLog.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the log files of a session.
     * @param directory base directory of the logs
     * @param appName   name of main log directory
     * @param folder    name of current session log directory
     */
    public static void openLogs(String directory, String appName, String folder) {
        if (disabled) return;
        // mkdirs creates the whole directory/appName/folder path including missing parents; its
        // result is not checked, so a failure surfaces as FileNotFoundException below.
        new File(directory + "/" + appName + "/" + folder).mkdirs();
        try {
            // PrintWriter(String, String) creates the file or truncates an existing one, so
            // reopening the same session folder starts every log empty. errorLog is opened last,
            // so when an earlier open throws, logException returns early unless errorLog still
            // holds a writer from before.
            bleLog = new PrintWriter(directory + "/" + appName + "/" + folder + "/log_ble.txt", "UTF-8");
            cloudLog = new PrintWriter(directory + "/" + appName + "/" + folder + "/log_cloud.txt", "UTF-8");
            offlineLog = new PrintWriter(directory + "/" + appName + "/" + folder + "/log_offline.txt", "UTF-8");
            savedDbLog = new PrintWriter(directory + "/" + appName + "/" + folder + "/log_saved_db.txt", "UTF-8");
            sentDbLog = new PrintWriter(directory + "/" + appName + "/" + folder + "/log_sent_db.txt", "UTF-8");
            errorLog = new PrintWriter(directory + "/" + appName + "/" + folder + "/errors_Logs.txt", "UTF-8");
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Makes the base directory of the session logs.
     */
    public static void openLogsDirectory() {
        if (disabled) return;
        new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BrireNexHomeCarePatch").mkdirs();
    }

    public static boolean isDisabled() {
        return disabled;
    }

    /**
     * @param e exception to be written to the error log.
     */
    public static void logException(final Exception e) {
        if (disabled) return;
        if(errorLog == null) return;
        // The trace is rendered into a StringWriter so the whole multi-line stack trace becomes
        // one string for logToErrorFile.
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        e.printStackTrace(pw);
        String finalLog = errors.toString();
        pw.close();
        logToErrorFile(finalLog);
    }

    /**
     * Appends a timestamped line to the error log file
     * @param errorMsg error msg to log
     */
    public static void logToErrorFile(final String errorMsg) {
        if (disabled) return;
        if (errorLog == null) return;
        errorLog.println(DateFormatter.getInstance().formatNow("yy-MM-dd-HH-mm-ss", DateFormatter.gmtZone) + " " + errorMsg);
        // Each error line is also echoed to logcat under the tag my_ex_log.
        logInfo("my_ex_log", errorMsg);
    }

    /**
     * Delete log folders older than 7 days
     */
    public static void cleanOldLogs() {
        if (disabled) return;
        // Each entry name under /SensorLogs is parsed as yy-MM-dd with midnight appended; a name
        // that does not parse is reported through logException and skipped.
        String folder = "/SensorLogs";
        String logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + folder;
        File root = new File(logPath);
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        String[] dirs = root.list();
        // list returns null when the directory is missing or unreadable, leaving nothing to clean.
        if (dirs == null) return;
        for (String fileName : dirs) {
            try {
                Date fileDate = formatter.parse(fileName + " 00:00:00");
                long diff = date.getTime() - fileDate.getTime();
                // convert truncates toward zero, so an age of 7 days 23 hours gives 7 and the
                // folder survives; deletion starts at 8 whole days, counted from the parsed
                // midnight in the formatter's default zone.
                long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                logInfo("Main_activity", "dir = " + fileName + " days = " + diffDays);
                if (diffDays > 7) {
                    // delete the file
                    File toDelete = new File(logPath + "" + '/' + fileName);
                    deleteRecursive(toDelete);
                }
            } catch (ParseException e) {
                logException(e);
                e.printStackTrace();
            }
        }
    }

    private static void deleteRecursive(File fileOrDirectory) {
        if (disabled) return;
        // Children are deleted first because File.delete fails on a non-empty directory; delete
        // results are not checked.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }

        fileOrDirectory.delete();
    }

    /* ------------------------------------- ANDROID LOGGER WRAPPING ---------------------------------------- */

    public static void logVerbose(final String tag, final String message) {
        // Each wrapper forwards to android.util.Log at the matching priority, or does nothing
        // while disabled.
        if (disabled) return;
        Log.v(tag, message);
    }

    public static void logDebug(final String tag, final String message) {
        if (disabled) return;
        Log.d(tag, message);
    }

    public static void logInfo(final String tag, final String message) {
        if (disabled) return;
        Log.i(tag, message);
    }

    public static void logWarn(final String tag, final String message) {
        if (disabled) return;
        Log.w(tag, message);
    }

    public static void logError(final String tag, final String message) {
        if (disabled) return;
        Log.e(tag, message);
    }

    public static void logErrorWithThrowable(final String tag, final String message, final Throwable throwable) {
        if (disabled) return;
        Log.e(tag, message, throwable);
    }


    /**
     * Only ERROR changes behaviour in levelTag; INFO maps to the tag I.
     */
    public enum LogLevel {
        ERROR, INFO
    }
}
