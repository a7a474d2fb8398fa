/*
 * Gathers unrelated static helpers: turning byte arrays into hex, character and decimal text and
 * back from list text, sending two fixed-action broadcasts, reading one key from the raw conf
 * properties resource, and checking Wi-Fi or mobile connectivity. None of them keeps state between
 * calls.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HexUtil {


    /**
     * Writes each byte as two upper-case hex digits and a space, so {0x0A, (byte) 0xFF} gives "0A
     * FF " with a trailing space; Formatter treats negative bytes as unsigned.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b));
        }
        return builder.toString();
    }

    public static String bytesToString(byte[] bytes) {
        String text="";
        for (byte b : bytes) {
            // Casting a byte sign-extends, so 0 to 127 map to the same character and negative
            // bytes map to characters from U+FF80 upward.
            text += (char) b;
        }
        return text;
    }

    public static String hexToDecimalString(byte[] bytes) {
        // Removes the spaces and reads the hex text as one base-16 number, e.g. {0x01, 0x2C} gives
        // "012C" and then "300"; values above Integer.MAX_VALUE, such as {(byte) 0x80, 0, 0, 0},
        // throw NumberFormatException.
        return String.valueOf(Integer.parseInt(HexUtil.toHexString(bytes).replaceAll("\\s+",""),16));
    }

    public static void sendServiceDisconnectBroadcast(Context context){
        // Receivers match on this exact action string; the intent carries no extras.
        final Intent intent = new Intent("com.brirenex.bluetooth.le.ACTION_SERVICE_DISCONNECT");
        context.sendBroadcast(intent);
    }

    public static String getConfigProperty(String key) {
        Properties properties = new Properties();
        // The resource is reopened and parsed on every call; a missing key yields null, while a
        // read failure is logged and yields an empty string.
        try (InputStream stream = MyApplication.getInstance().getResources().openRawResource(R.raw.conf)) {
            properties.load(stream);
            return properties.getProperty(key);
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.logInfo("region_select", "error");
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi and mobile links are checked; any other network type counts as unavailable.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
            return true;
        } else {
            return false;
        }
    }

    // Parses text such as "[1, 2, 3]" back into a byte array.
    public static byte[] parseByteArray(String byteArrayString) {
        if(byteArrayString == null || byteArrayString.equals("")){
            return null;
        }
        // Drops the first and last characters, the brackets of text in Arrays.toString form, e.g.
        // "[1, -2]" becomes "1, -2" and then {1, -2}; each item must fit -128 to 127 or parseByte
        // throws.
        byteArrayString = byteArrayString.substring(1, byteArrayString.length() - 1);
        String[] byteValues = byteArrayString.split(", ");

        byte[] bytes = new byte[byteValues.length];

        for (int i = 0, len = bytes.length; i < len; i++) {
            bytes[i] = Byte.parseByte(byteValues[i]);
        }

        return bytes;
    }

    public static void sendSleepSwitchBroadcast(Context context, boolean asleep) {
        final Intent intent = new Intent("com.brirenex.bluetooth.le.ACTION_SERVICE_SLEEP_SWITCH");
        intent.putExtra("com.brirenex.bluetooth.le.EXTRA_BOOL", asleep);
        context.sendBroadcast(intent);
    }
}
