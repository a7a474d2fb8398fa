/*
 * Provides one shared clock that prefers time obtained over NTP, plus helpers that format and
 * parse times in a chosen zone. syncWithNtp asks NtpClient for the time and, on success, stores
 * that time together with the elapsed-realtime reading taken in the callback. currentTimeMillis
 * then extrapolates from that pair, and a zero in syncedTimeMillis marks the unsynced state and
 * sends it to the system clock instead. formatNow, isSynced and isClockAccurate all read that same
 * state, reached through getInstance.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * Twelve-digit pattern, two digits each for year, month, day, hour, minute and second;
     * parseTimestamp resets the zone of whatever formatter it is given on each call.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss");
    public static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");
    /**
     * Zero means no NTP result yet; both fields are written only by the sync callback.
     */
    private volatile long syncedTimeMillis = 0;
    private volatile long syncElapsedRealtime = 0;

    public enum Resolution {
        SECONDS,
        MILLIS
    }

    /**
     * Parses the decimal digits of the number with the given pattern, so a value stored as
     * yyMMddHHmmss digits is read as wall time in timeZone; returns null when the text does not
     * match.
     */
    private Date parseTimestamp(final long timestamp, final TimeZone timeZone, final SimpleDateFormat simpleDateFormat) {
        final String text = "" + timestamp;
        try {
            simpleDateFormat.setTimeZone(timeZone);
            return simpleDateFormat.parse(text);
        }
        catch (final ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DateFormatter getInstance() {
        // The holder class is initialised on first use, so the instance is created lazily and only
        // once.
        return DateFormatter.Holder.INSTANCE;
    }

    public String formatNow(final String format, final TimeZone timeZone) {
        // A new formatter is built per call, so the pattern and zone apply to this result alone.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(currentTimeMillis());
    }

    public String formatTime(final String format, final TimeZone timeZone, final long timeMillis) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(timeMillis);
    }

    // Uses the NTP-synced time advanced by elapsed realtime once synced, else the system clock.
    public long currentTimeMillis() {
        if (syncedTimeMillis == 0) {
            return System.currentTimeMillis();
        }
        // elapsedRealtime is monotonic and not moved by wall-clock changes, so the result keeps
        // advancing from the synced value even if the system time is reset.
        return syncedTimeMillis + (SystemClock.elapsedRealtime() - syncElapsedRealtime);
    }

    public long parseTimestampInUnit(final long timestamp, final TimeZone timeZone, final SimpleDateFormat dateFormatter, final Resolution resolution) {
        final Date date = this.parseTimestamp(timestamp, timeZone, dateFormatter);
        if (date == null) {
            // Callers get 0 rather than an exception when parsing fails.
            return 0L;
        }
        switch (resolution) {
            case MILLIS: {
                return date.getTime();
            }
            case SECONDS: {
                // Integer division truncates, e.g. 1,700 ms becomes 1.
                return date.getTime() / 1000L;
            }
            default: {
                return date.getTime();
            }
        }
    }

    /**
     * getOffset includes daylight saving, so a zone at +2h raw and +1h DST gets a fixed offset of
     * 3h here, with no daylight saving of its own.
     */
    public TimeZone getAdjustedTimeZone() {
        final int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return new SimpleTimeZone(offset, TimeZone.getDefault().getID());
    }

    public int getUtcOffsetHours() {
        // Includes daylight saving and truncates toward zero, e.g. an offset of 19,800,000 ms (5 h
        // 30 min) gives 5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
    }

    // True when the system clock is within 180 seconds of the synced time.
    public boolean isClockAccurate() {
        // Compares whole seconds; before any sync both readings come from the system clock, so the
        // result is true.
        final long systemSeconds = System.currentTimeMillis() / 1000L;
        final long syncedSeconds = getInstance().currentTimeMillis() / 1000L;
        if (systemSeconds > syncedSeconds) {
            return systemSeconds - syncedSeconds < 180L;
        }
        return syncedSeconds - systemSeconds < 180L;
    }

    public boolean isSynced() {
        return syncedTimeMillis != 0;
    }

    public void syncWithNtp() {
        NtpClient.syncTime(gmtZone, new NtpClient.TimeSyncListener() {
            @Override
            public void onError(final Exception ex) {
                // A failed sync changes no fields, so the clock keeps using system time or the
                // last synced baseline.
                ex.printStackTrace();
                AppLogger.logInfo("ntp_time", ex.getMessage());
            }

            @Override
            public void onTimeSynced(final long syncedTimeMillis) {
                // The baseline is written before the synced time because readers test
                // syncedTimeMillis first; with volatile fields, seeing a nonzero value means this
                // baseline is visible too.
                DateFormatter.this.syncElapsedRealtime = SystemClock.elapsedRealtime();
                DateFormatter.this.syncedTimeMillis = syncedTimeMillis;
            }
        });
    }

    /**
     * Initialization-on-demand holder: the JVM runs the static block once, thread-safely, on first
     * access to Holder.
     */
    private static class Holder
    {
        static final DateFormatter INSTANCE;

        static {
            INSTANCE = new DateFormatter();
        }
    }
}
