/*
 * Runs BluetoothLeService end to end: each test starts it through its start command, waits for its
 * cloud link to the local broker, then attaches a Patch to the GATT the service opened and reports
 * the connection. Results are read from three places: the writes the patch logged, the app's
 * broadcasts and preferences, and the messages the broker passed on. Connection status and the
 * DeviceManager instance are static, so the teardown closes the cloud, releases the manager and
 * stops the broker, or the next test would begin on this one's link. Idling the main looper
 * delivers the patch's answers; await also sleeps so other threads can progress.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.room.Room;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The background service, the patch link and the patch protocol, run from BluetoothLeService's start
 * command against a simulated patch and the local broker.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchLinkTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private Application app;
    private SharedPreferences preferences;
    private Broker broker;
    private ServiceController<BluetoothLeService> controller;
    private BluetoothLeService service;
    private BluetoothGatt gatt;
    private Patch patch;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The saved address is what the service connects to; an online interval of 10, unlike the
        // patch's 5, makes the setup write show that the stored value is used.
        preferences.edit().putString("address", ADDRESS).putInt("online interval", 10).apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        broker = new Broker().start().watch();

        // The service connects to the cloud and opens the GATT link from its start command.
        controller = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        service = controller.get();
        await(() -> CloudManager.connectionStatus == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected);
        gatt = service.deviceManager.mBluetoothGatt;
        assertEquals(ADDRESS, gatt.getDevice().getAddress());
        // The patch takes the link over after the service made it but before any connection is
        // reported, so every setup write passes through it.
        patch = new Patch();
        patch.attach(gatt);
    }

    @After
    public void stop() throws Exception {
        CloudManager.getInstance().closeSoftly();
        DeviceManager.releaseInstance();
        broker.stop();
    }

    private void connectPatch() {
        // The shadow reports the connection to the wrapper, whose posted answers run during the
        // idle.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, idling the main looper between sleeps so
        // posted work keeps running while other threads progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private JSONObject nextMessage(String topicEnd) throws Exception {
        // Reads and discards messages until one arrives on the wanted topic; skipped messages are
        // gone for later calls, so tests read events in the order they are sent.
        for (String message = broker.next(); message != null; message = broker.next()) {
            // Each message comes as the topic, a space, then the JSON payload.
            String topic = message.substring(0, message.indexOf(' '));
            if (topic.endsWith(topicEnd)) {
                return new JSONObject(message.substring(message.indexOf(' ') + 1));
            }
        }
        throw new AssertionError("nothing on " + topicEnd);
    }

    /** The records still in the measurement store. */
    static int pendingRecords(Application app) {
        // A second Room instance on the service's database name; main-thread queries are allowed
        // so the test can count from its own thread, and the count stops at 1000.
        HomeCarePatchDB database = Room.databaseBuilder(app, HomeCarePatchDB.class, "home_care_patch").allowMainThreadQueries().build();
        try {
            return database.packetStore().loadPackets(1000).size();
        } finally {
            database.close();
        }
    }

    private static int[] gmtNow(long offsetMillis) {
        // Date fields in the order Patch.measurement takes them, from DateFormatter's time, so the
        // patch clock agrees with the app's unless an offset is given.
        String[] parts = DateFormatter.getInstance().formatTime("yy-MM-dd-HH-mm-ss", TimeZone.getTimeZone("GMT"),
                DateFormatter.getInstance().currentTimeMillis() + offsetMillis).split("-");
        int[] fields = new int[6];
        for (int i = 0; i < 6; i++) {
            fields[i] = Integer.parseInt(parts[i]);
        }
        return fields;
    }

    @Test
    public void connectingRunsTheSetupQueueInOrder() throws Exception {
        // On start the service asks to be exempted from battery optimisation, before any
        // connection.
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        connectPatch();

        // 2 is the state after a full connection; a link whose discovery finds no usable patch
        // service stays at 1, as the tests further down show.
        assertEquals(2, DeviceManager.connectionState);
        assertTrue(broadcasts().contains("com.brirenex.bluetooth.le.ACTION_GATT_CONNECTED"));
        List<String> order = new ArrayList<>();
        // Writes are compared by the first eight hex digits of their UUIDs; the auth
        // characteristic, 9bffc5da, appears twice: its notification enable, then the challenge.
        for (String write : patch.writes) {
            order.add(write.substring(0, 8));
        }
        assertEquals(List.of("00002a08", "16c38233", "220d5784", "b68088c1", "d77fd63d", "93686236", "9bffc5da",
                "9bffc5da", "c1bee243", "7bcb4001", "eaed827d", "4b965e9f"), order);
        List<String> auth = patch.writesTo(GattUuids.AUTH_CHARACTERISTIC_UUID);
        assertEquals("notify 01 00", auth.get(0));
        assertEquals(8, auth.get(1).split(" ").length);
        // Offline interval and active time go back as the patch held them, 900 and 60; the
        // interval comes from the stored 10, and iBeacon is set to 0 though the patch held 1.
        assertEquals(List.of("03 84"), patch.writesTo(GattUuids.OFFLINE_INTERVAL_CHARACTERISTIC_UUID));
        assertEquals(List.of("00 3C"), patch.writesTo(GattUuids.ACTIVE_TIME_CHARACTERISTIC_UUID));
        assertEquals(List.of("00 0A"), patch.writesTo(GattUuids.INTERVAL_CHARACTERISTIC_UUID));
        assertEquals(List.of("00"), patch.writesTo(GattUuids.IBEACON_CHARACTERISTIC_UUID));
        // The date write is seven bytes long.
        assertEquals(7, patch.writesTo(GattUuids.DATE_TIME_CHARACTERISTIC_UUID).get(0).split(" ").length);

        // Serial bytes 00 01 E2 40 are saved as the decimal 123456.
        assertEquals("123456", preferences.getString("serial", null));
        assertEquals("4.5", preferences.getString("ble version", null));
        assertEquals("1.2.3", preferences.getString("mcu version", null));
        assertEquals(900, preferences.getInt("offline interval", 0));
        assertEquals(60, preferences.getInt("active time", 0));
        assertEquals(10, preferences.getInt("online interval", 0));

        // Setup sends a device_data event and then a versions event, in that order.
        assertEquals("device_data", nextMessage("/event").getString("type"));
        JSONObject versions = nextMessage("/event");
        assertEquals("versions", versions.getString("type"));
        assertEquals("123456", versions.getString("serial"));
        assertEquals("1.2.3", versions.getString("mcu_version"));
        assertEquals("4.5", versions.getString("ble_version"));
    }

    @Test
    public void patchNotificationsAreAnswered() throws Exception {
        connectPatch();
        int writes = patch.writes.size();
        // The second auth write is the challenge the app sent during setup.
        String challenge = patch.writesTo(GattUuids.AUTH_CHARACTERISTIC_UUID).get(1);

        // The patch echoes the auth challenge: it is written back. Any other value is not.
        patch.notify(GattUuids.AUTH_CHARACTERISTIC_UUID, new byte[]{9, 9, 9, 9, 9, 9, 9, 9});
        patch.notify(GattUuids.AUTH_CHARACTERISTIC_UUID, HexUtil.parseByteArray(toArrayText(challenge)));
        idle();
        // A keepalive is acknowledged with 6.
        patch.notify(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID, new byte[]{1});
        idle();

        // Only two writes follow: the echoed challenge back to auth and 06 to the keepalive; the
        // nines caused none.
        assertEquals(List.of("9bffc5da-b6a2-4682-b16b-f14b7b700972 " + challenge, "16c38233-3ca4-44a1-90ee-f2a8d1fdd243 06"),
                patch.writes.subList(writes, patch.writes.size()));
    }

    /**
     * Turns 0A F0 into [10, -16], the signed decimal list text handed to HexUtil.parseByteArray.
     */
    private static String toArrayText(String hex) {
        List<String> bytes = new ArrayList<>();
        for (String part : hex.split(" ")) {
            bytes.add(String.valueOf((byte) Integer.parseInt(part, 16)));
        }
        return bytes.toString();
    }

    @Test
    public void measurementIsRecordedAndReachesTheCloud() throws Exception {
        connectPatch();
        // Raw chunks feed the online signal processor; they go out with the record.
        patch.notify(GattUuids.RAW_DATA_CHARACTERISTIC_UUID, new byte[]{0x40, 0x00, 0x10, 0x00, 0x20, 0x00, 0x30, 0x00, 0x40,
                0x01, 0x02, 0x00, 0x03, 0x00, 0x01, 0x00, 0x02, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00});
        // The online measurement carries the current GMT time, so the patch clock matches the
        // app's.
        patch.notify(GattUuids.ONLINE_DATA_CHARACTERISTIC_UUID, Patch.measurement(gmtNow(0)));
        idle();

        assertTrue(broadcasts().contains("com.brirenex.bluetooth.le.ACTION_LAST_MEASUREMENT"));
        JSONObject record = nextMessage("/measurement");
        assertEquals("123456", record.getString("serial"));
        assertEquals(1, record.getInt("online_device"));
        JSONObject measurement = new JSONObject(record.getString("measurement_data"));
        assertEquals(87, measurement.getInt("battery"));
        assertEquals(1, measurement.getInt("REMAINING_OFFLINE_BLE"));
        assertEquals(4, measurement.getInt("RAW_DATA_INTEGRITY"));
        // The four ECG values are the big-endian pairs after the chunk's first byte: 00 10 = 16 up
        // to 00 40 = 64.
        assertEquals("[16, 32, 48, 64]", new JSONObject(record.getString("raw_data")).getString("ecg"));
        // The store empties once the record has been sent.
        await(() -> pendingRecords(app) == 0);
        // The patch clock agreed with the app's, so no date was written after setup.
        assertEquals(1, patch.writesTo(GattUuids.DATE_TIME_CHARACTERISTIC_UUID).size());

        // Offline data is recorded the same way, with sample count 0, and leaves the patch clock
        // alone; online data from a clock a minute off gets the date written to the patch.
        patch.notify(GattUuids.OFFLINE_STATE_CHARACTERISTIC_UUID, Patch.measurement(gmtNow(-60_000)));
        idle();
        assertEquals(0, nextMessage("/measurement").getInt("online_device"));
        assertEquals(1, patch.writesTo(GattUuids.DATE_TIME_CHARACTERISTIC_UUID).size());
        patch.notify(GattUuids.ONLINE_DATA_CHARACTERISTIC_UUID, Patch.measurement(gmtNow(-60_000)));
        idle();
        assertEquals(2, patch.writesTo(GattUuids.DATE_TIME_CHARACTERISTIC_UUID).size());
    }

    @Test
    public void cloudCommandsBecomeWritesAndRefusedValuesAreSkipped() throws Exception {
        connectPatch();
        // Commands come on the configured prefix, the device_uuid preference and /command.
        String commands = HexUtil.getConfigProperty("mqtt_topic_prefix") + "/" + preferences.getString("device_uuid", null) + "/command";

        // One message may carry several commands: 20 becomes 00 14 and the new online interval,
        // and 3 is written as 00 03.
        broker.publish(commands, "{\"interval\": 20, \"hw_command\": 3}");
        await(() -> patch.writesTo(GattUuids.HW_COMMAND_CHARACTERISTIC_UUID).size() == 1);
        assertEquals(List.of("00 0A", "00 14"), patch.writesTo(GattUuids.INTERVAL_CHARACTERISTIC_UUID));
        assertEquals(20, preferences.getInt("online interval", 0));
        assertEquals(List.of("00 03"), patch.writesTo(GattUuids.HW_COMMAND_CHARACTERISTIC_UUID));

        // Intervals below 5 and hw commands 1 and 2 are refused, and the queue goes on past them.
        broker.publish(commands, "{\"offline_interval\": 4}");
        broker.publish(commands, "{\"hw_command\": 1}");
        broker.publish(commands, "{\"active_time\": 120}");
        // Awaiting the second active-time write means the two commands before it have been handled
        // too; 120 is written as 00 78.
        await(() -> patch.writesTo(GattUuids.ACTIVE_TIME_CHARACTERISTIC_UUID).size() == 2);
        assertEquals(List.of("03 84"), patch.writesTo(GattUuids.OFFLINE_INTERVAL_CHARACTERISTIC_UUID));
        assertEquals(List.of("00 03"), patch.writesTo(GattUuids.HW_COMMAND_CHARACTERISTIC_UUID));
        assertEquals("00 78", patch.writesTo(GattUuids.ACTIVE_TIME_CHARACTERISTIC_UUID).get(1));

        byte[] profile = new byte[13];
        profile[3] = 60;
        profile[4] = 40;
        broker.publish(commands, "{\"profile\": [0,0,0,60,40,0,0,0,0,0,0,0,0]}");
        // The profile is kept as the text Arrays.toString gives for its 13 bytes, such as [0, 0,
        // 0, 60, 40, 0, ...].
        await(() -> preferences.getString("profile", "").equals(java.util.Arrays.toString(profile)));
    }

    @Test
    public void keepAliveTickRunsForegroundSyncsAndEndsALongSleep() throws Exception {
        connectPatch();
        // Consumes the setup's device_data and versions events so the tick's events are read next.
        nextMessage("/event");
        nextMessage("/event");
        long now = DateFormatter.getInstance().currentTimeMillis() / 1000;
        // A sleep that began nine hours earlier, in seconds, which the tick ends.
        preferences.edit().putBoolean("sleep", true).putLong("sleep_start_time", now - 9 * 3600).apply();

        // Thirty seconds of looper time reach the keepalive tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        // The tick puts the service in the foreground with notification 99.
        assertEquals(99, shadowOf(service).getLastForegroundNotificationId());
        JSONObject request = nextMessage("/event");
        assertEquals("device_data", request.getString("type"));
        assertEquals("123456", request.getString("serial"));
        assertTrue(!preferences.getBoolean("sleep", true));
        assertEquals(0, preferences.getLong("sleep_start_time", -1));
        JSONObject wake = nextMessage("/event");
        assertEquals("sleep", wake.getString("type"));
        assertTrue(!wake.getBoolean("sleep"));
    }

    @Test
    public void sleepSwitchReachesTheCloudAndThePatch() throws Exception {
        connectPatch();
        HexUtil.sendSleepSwitchBroadcast(app, true);
        idle();

        JSONObject sleep = nextMessage("/event");
        // Other events may come first, so they are skipped until the sleep one.
        while (!sleep.getString("type").equals("sleep")) {
            sleep = nextMessage("/event");
        }
        assertTrue(sleep.getBoolean("sleep"));
        assertEquals("123456", sleep.getString("serial"));
        // Going to sleep sends command 5, the interval, to the patch.
        assertEquals(List.of("00 0A", "00 05"), patch.writesTo(GattUuids.INTERVAL_CHARACTERISTIC_UUID));
    }

    @Test
    public void bluetoothOffStopsTheLinkAndOnReconnects() throws Exception {
        connectPatch();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

        // Bluetooth off: the link is reported down, notification 96 is shown, the GATT is closed
        // and the manager dropped.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(broadcasts().contains("com.brirenex.bluetooth.le.ACTION_GATT_DISCONNECTED"));
        assertNotNull(shadowOf(notifications).getNotification(96));
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.deviceManager);

        // Back on: notification 96 is cleared and a new manager opens a new GATT; no patch is
        // attached to it, so it stays at state 1.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertNull(shadowOf(notifications).getNotification(96));
        assertNotNull(service.deviceManager.mBluetoothGatt);
        assertTrue(service.deviceManager.mBluetoothGatt != gatt);
        assertEquals(1, DeviceManager.connectionState);
    }

    @Test
    public void patchDisconnectIsReportedAndAManualOneStopsTheServiceForGood() throws Exception {
        connectPatch();
        // A disconnect from the patch's side, not the app's.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        assertEquals(0, DeviceManager.connectionState);
        assertTrue(broadcasts().contains("com.brirenex.bluetooth.le.ACTION_GATT_DISCONNECTED"));
        JSONObject disconnect = nextMessage("/event");
        while (!disconnect.getString("type").equals("disconnect")) {
            disconnect = nextMessage("/event");
        }
        assertEquals("123456", disconnect.getString("serial"));
        // A patch-side drop leaves the GATT open; only the manual disconnect below closes it.
        assertTrue(!shadowOf(gatt).isClosed());

        connectPatch();
        // The manual disconnect closes the link and stops the service; once it is destroyed no
        // restart is requested and the cloud link is lost.
        HexUtil.sendServiceDisconnectBroadcast(app);
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, CloudManager.connectionStatus);
    }

    @Test
    public void serviceDestroyedOtherwiseIsStartedAgain() {
        // Clears the setup's starts so the next started service read is the restart.
        shadowOf(app).clearStartedServices();
        controller.destroy();
        idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), restart.getComponent().getClassName());

        // Removing the task also starts the service again.
        service.onTaskRemoved(new Intent());
        idle();
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The restarted service connects again and closes the link it replaces.
        BluetoothLeService again = Robolectric.buildService(BluetoothLeService.class, restart).create().startCommand(0, 1).get();
        idle();
        // The restarted service closes the old GATT and uses another.
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(again.deviceManager.mBluetoothGatt != gatt);
    }

    @Test
    public void aRepeatedStartLeavesOneKeepAliveAndOneSetOfReceivers() {
        controller.startCommand(0, 2);
        idle();
        // One status request gives exactly one more status broadcast, so the receivers were
        // registered once despite the two starts.
        long statuses = broadcasts().stream().filter("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS"::equals).count();
        app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_GET_CLOUD_STATUS"));
        idle();
        assertEquals(statuses + 1, broadcasts().stream().filter("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS"::equals).count());

        controller.destroy();
        // Thirty seconds after destroy no foreground notification has been set, so no keepalive
        // tick was left running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    /** The patch offers only the given service: the app drops the link and stops. */
    private void assertOfferingOnlyDropsTheLink(BluetoothGattService offered) {
        // Puts the app's own DeviceCallback back without Patch's posting wrapper, so its callbacks
        // run when the shadow calls them.
        shadowOf(gatt).setGattCallback(DeviceCallback.getInstance(ADDRESS, service, service.deviceManager));
        shadowOf(gatt).removeDiscoverableService(patch.service);
        shadowOf(gatt).addDiscoverableService(offered);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        // Discovery found no usable patch service: the state stays at 1, the GATT is closed and
        // the service stops itself.
        assertEquals(1, DeviceManager.connectionState);
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void emptyPatchServiceDropsTheLink() {
        // The patch's UUID with no characteristics in it.
        assertOfferingOnlyDropsTheLink(new BluetoothGattService(Patch.SERVICE, 0));
    }

    @Test
    public void missingPatchServiceDropsTheLink() {
        // A battery service only: the patch's own service is not there.
        assertOfferingOnlyDropsTheLink(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0));
    }

    @Test
    public void appBroadcastsReachTheService() throws Exception {
        connectPatch();
        app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_GET_CLOUD_STATUS"));
        app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_FORE_BACK_CHANGE").putExtra("com.brirenex.bluetooth.le.EXTRA_INT", 1));
        app.sendBroadcast(new Intent("com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_CREATE"));
        idle();

        // Starts from the last broadcast of all, then takes the last cloud status one.
        Intent status = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS".equals(intent.getAction())) {
                status = intent;
            }
        }
        assertEquals("Connected", status.getStringExtra("com.brirenex.bluetooth.le.EXTRA_DATA"));
        assertEquals(99, shadowOf(service).getLastForegroundNotificationId());
        // The manager and its link are kept: no second connection.
        assertTrue(service.deviceManager.mBluetoothGatt == gatt);
        assertEquals(2, DeviceManager.connectionState);
    }

    @Test
    public void anUnansweredOperationHoldsTheQueueUntilTheBusyRetry() {
        connectPatch();
        // A keepalive that waits behind another posts a retry; the queue moves on before it is
        // due, so it starts nothing while a later operation is in flight.
        patch.notify(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID, new byte[]{1});
        patch.notify(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID, new byte[]{1});
        // Both first keepalives are acknowledged.
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // From here the patch logs writes without answering, so the third ack stays in flight and
        // the fourth waits behind it.
        patch.answering = false;
        patch.notify(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID, new byte[]{1});
        patch.notify(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID, new byte[]{1});
        idle();
        List<String> acks = List.of("notify 01 00", "06", "06", "06");
        assertEquals(acks, patch.writesTo(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID));
        // A second later the fourth is still waiting, because nothing answered the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(acks, patch.writesTo(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID));
        // Five seconds after the stall the busy retry has written the fourth ack, though the third
        // was never answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("notify 01 00", "06", "06", "06", "06"), patch.writesTo(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID));
    }
}
