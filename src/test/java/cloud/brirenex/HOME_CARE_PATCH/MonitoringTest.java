/*
 * Drives the monitoring screen and the screens it opens as a user with an accepted agreement and a
 * paired patch. Broadcasts stand in for the service's patch and cloud events, and the main
 * looper's clock is advanced to run delayed banner work. The shadow network, Bluetooth and
 * activity manager states set what the activity finds. DeviceManager.connectionState and
 * CloudManager.connectionStatus are static and read by the screen, so setUp and tearDown reset
 * them for every test.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The monitoring screen, its menu, about and device management, as a paired user meets them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MonitoringTest {
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Both the agreement flag and an address are set, so the launcher skips straight to
        // monitoring.
        preferences.edit().putBoolean("accepted_agreement", true).putString("address", "AA:BB:CC:DD:EE:01")
                .putString("serial", "123456").putString("patch_name", "Dad's patch").apply();
        // With Bluetooth enabled, the screen starts the service instead of first asking to turn
        // Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceManager.connectionState = 0;
        CloudManager.connectionStatus = null;
    }

    @After
    public void tearDown() {
        CloudManager.connectionStatus = null;
    }

    private static void idle(long millis) {
        // Advances the looper's clock and runs every task due by then, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Both Wi-Fi and mobile are set, so the screen sees the same state whichever network type it
     * checks.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }

    @Test
    public void monitoringShowsThePatchLinkAndSyncBanner() throws Exception {
        setNetwork(true);
        DeviceControlActivity monitor = Screens.next(Screens.launch(), DeviceControlActivity.class);
        // No service is reported as running, so opening monitoring starts BluetoothLeService.
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Dad's patch", text(monitor, R.id.monitor_name));
        assertEquals("123456", text(monitor, R.id.serial));
        assertEquals(app.getString(R.string.ble_disconnected), text(monitor, R.id.device_status));
        assertEquals(View.INVISIBLE, monitor.findViewById(R.id.monitoring).getVisibility());
        // The network is up but the cloud status is still null, so the banner reads as connecting.
        assertEquals(app.getString(R.string.connecting_to_sync_service), text(monitor, R.id.network_status_text));

        // The static state is changed before each broadcast that announces it, so the screen reads
        // the new value when it handles the broadcast.
        DeviceManager.connectionState = 2;
        app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_GATT_CONNECTED"));
        idle(400);
        CloudManager.connectionStatus = AWSIotMqttClientStatus.Connected;
        app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS").putExtra("com.brirenex.bluetooth.le.EXTRA_DATA", "Connected"));
        idle(400);
        assertEquals(app.getString(R.string.ble_connected), text(monitor, R.id.device_status));
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.monitoring).getVisibility());
        View banner = monitor.findViewById(R.id.network_status_layout);
        assertEquals(app.getString(R.string.connected_to_sync_service), text(monitor, R.id.network_status_text));
        // A successful sync shows the banner in the success color at full opacity. After 3000 ms
        // it has faded to alpha 0.
        assertEquals(app.getColor(R.color.colorNetStatusSuccess), ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(1f, banner.getAlpha(), 0.01);
        Screens.png(monitor, "monitoring");
        idle(3000);
        assertEquals(0f, banner.getAlpha(), 0.01);

        // The last measurement's local time is shown when the patch drops, with a summer time
        // offset counted once.
        TimeZone local = TimeZone.getDefault();
        TimeZone summer = TimeZone.getTimeZone("Europe/Berlin");
        // A zone currently in summer time is chosen: Berlin during its summer, otherwise Sydney,
        // whose summer falls in the other half of the year. The check therefore always runs with a
        // daylight saving offset.
        TimeZone.setDefault(summer.inDaylightTime(new Date()) ? summer : TimeZone.getTimeZone("Australia/Sydney"));
        try {
            // The expected text is formatted the same way as the last measurement, and taken
            // before the broadcasts.
            String now = DateFormatter.getInstance().formatTime("HH:mm dd.MM.yy", TimeZone.getDefault(), DateFormatter.getInstance().currentTimeMillis());
            app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_LAST_MEASUREMENT"));
            DeviceManager.connectionState = 0;
            app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_GATT_DISCONNECTED"));
            idle(400);
            assertEquals("Last measurement: " + now, text(monitor, R.id.network_status_text));
        } finally {
            // The default zone is process-wide, so it is restored even if an assertion fails.
            TimeZone.setDefault(local);
        }
        assertEquals(app.getString(R.string.ble_disconnected), text(monitor, R.id.device_status));

        monitor.findViewById(R.id.menu).performClick();
        // The menu is opened for a result and carries the patch name saved in preferences.
        Intent menu = shadowOf(monitor).getNextStartedActivityForResult().intent;
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("Dad's patch", menu.getStringExtra("DEVICE_NAME"));
    }

    @Test
    public void bannerShowsNoNetworkAndTheFiveSecondCheckFindsIt() {
        setNetwork(false);
        DeviceControlActivity monitor = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        // Without any network the banner shows no connection before any cloud status is
        // considered.
        assertEquals(app.getString(R.string.no_network_connection), text(monitor, R.id.network_status_text));

        setNetwork(true);
        CloudManager.connectionStatus = AWSIotMqttClientStatus.Connected;
        monitor.onPause();
        // Pausing and resuming makes the screen re-check the network and cloud status.
        monitor.onResume();
        assertEquals(app.getString(R.string.connected_to_sync_service), text(monitor, R.id.network_status_text));
        setNetwork(false);
        // The periodic check runs every 5 seconds, so advancing 5000 ms lets it notice the lost
        // network.
        idle(5000);
        assertEquals(app.getString(R.string.no_network_connection), text(monitor, R.id.network_status_text));
    }

    @Test
    public void bluetoothIsAskedForAndRefusalOrTurningItOffLeaves() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceControlActivity monitor = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        // With Bluetooth off the screen asks to enable it, and it does not start the service until
        // the answer is OK.
        Intent ask = shadowOf(monitor).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(monitor).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Refusing broadcasts ACTION_BLUETOOTH_ACCESS_DENIED and sends the user to the home
        // screen.
        shadowOf(monitor).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "cloud.brirenex.HOME_CARE_PATCH.ACTION_BLUETOOTH_ACCESS_DENIED".equals(i.getAction())));
        assertTrue(shadowOf(monitor).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Bluetooth turning off while monitoring, and pressing back, both lead to the home screen
        // rather than the previous one.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertTrue(shadowOf(monitor).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        monitor.onBackPressed();
        assertTrue(shadowOf(monitor).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void runningServiceIsToldInsteadOfStartedAgain() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BluetoothLeService.class);
        // The activity manager reports BluetoothLeService as running. The screen then does not
        // start it again and only broadcasts ACTION_ACTIVITY_ON_CREATE to it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        Robolectric.buildActivity(DeviceControlActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_CREATE".equals(i.getAction())));
    }

    @Test
    public void menuOpensAboutAndDeviceManagementAndSwitchesSleep() throws Exception {
        setNetwork(true);
        DeviceControlActivity monitor = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        monitor.findViewById(R.id.menu).performClick();
        Intent intent = shadowOf(monitor).getNextStartedActivityForResult().intent;
        // Drains the same menu start from the plain started-activity queue, so the later null
        // check sees only starts made after returning.
        shadowOf(monitor).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        assertEquals("Dad's patch", text(menu, R.id.name));
        Screens.png(menu, "menu");

        menu.findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.device_management).performClick();
        assertEquals(DeviceManagementActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        ((Switch) menu.findViewById(R.id.sleep)).setChecked(true);
        assertTrue(preferences.getBoolean("sleep", false));
        long now = DateFormatter.getInstance().currentTimeMillis() / 1000;
        // Five seconds of slack allow for the time between the switch and this check.
        assertTrue(Math.abs(now - preferences.getLong("sleep_start_time", 0)) < 5);
        Intent sleep = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.brirenex.bluetooth.le.ACTION_SERVICE_SLEEP_SWITCH", sleep.getAction());
        assertTrue(sleep.getBooleanExtra("com.brirenex.bluetooth.le.EXTRA_BOOL", false));
        ((Switch) menu.findViewById(R.id.sleep)).setChecked(false);
        // Switching off clears the start time to 0 rather than removing it.
        assertEquals(0, preferences.getLong("sleep_start_time", -1));

        // Coming back keeps the service and, while synced, the banner down.
        menu.finish();
        // Leaving the menu reports RESULT_OK back to monitoring.
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        CloudManager.connectionStatus = AWSIotMqttClientStatus.Connected;
        shadowOf(monitor).receiveResult(intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        // Handling the result starts no new activity.
        assertNull(shadowOf(monitor).getNextStartedActivity());
        app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS").putExtra("com.brirenex.bluetooth.le.EXTRA_DATA", "Connected"));
        idle(0);
        // After coming back, a Connected status no longer puts the connected text on the banner.
        assertFalse(text(monitor, R.id.network_status_text).equals(app.getString(R.string.connected_to_sync_service)));
    }

    @Test
    public void aboutShowsTheTermsAndCloses() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // About shows the same terms text as the agreement screen.
        assertTrue(text(about, R.id.about).startsWith("Terms of use"));
        Screens.png(about, "about");
        about.findViewById(R.id.close).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void deviceManagementShowsVersionsAndRemovesThePatch() throws Exception {
        // The version key is "mcu version" with a space. The BLE version is left unset, so the
        // screen shows the unknown string.
        preferences.edit().putString("mcu version", "1.2.3").putString("device_uuid", "uuid-1").apply();
        DeviceManagementActivity management = Robolectric.buildActivity(DeviceManagementActivity.class).setup().get();
        assertEquals("1.2.3", text(management, R.id.deviceVersion));
        assertEquals(app.getString(R.string.unknown), text(management, R.id.bleVersion));
        assertEquals("123456", text(management, R.id.serialNumber));
        Screens.png(management, "device-management");

        management.findViewById(R.id.delete).performClick();
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.brirenex.bluetooth.le.ACTION_SERVICE_DISCONNECT", last.getAction());
        // Deleting broadcasts ACTION_SERVICE_DISCONNECT and clears every preference except
        // device_uuid, which CloudSyncTest shows naming the cloud topic. It then opens
        // ConnectActivity and finishes.
        assertEquals(1, preferences.getAll().size());
        assertEquals("uuid-1", preferences.getString("device_uuid", null));
        assertEquals(ConnectActivity.class.getName(), shadowOf(management).getNextStartedActivity().getComponent().getClassName());
        assertTrue(management.isFinishing());

        DeviceManagementActivity again = Robolectric.buildActivity(DeviceManagementActivity.class).setup().get();
        // Back only finishes the management screen, without changing any preferences.
        again.findViewById(R.id.back).performClick();
        assertTrue(again.isFinishing());
    }
}
