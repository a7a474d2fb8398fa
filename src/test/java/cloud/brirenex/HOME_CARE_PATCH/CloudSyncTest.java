/*
 * Exercises cloud upload end to end. BluetoothLeService is created so it builds the CloudManager
 * singleton, and records are sent to the local Broker; the test then checks the topic and JSON
 * payload, the pending count while the broker is down, and the resend after it returns. A second
 * test drives the Room PacketStore directly in memory to pin down ordering, trimming and the last
 * id. The @After method resets the CloudManager and DeviceManager singletons and stops the broker
 * so tests stay independent.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.room.Room;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Cloud sync through CloudManager as BluetoothLeService creates it, against the local broker, and
 * the measurement store's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Broker broker;

    @After
    public void stop() throws Exception {
        if (CloudManager.getInstance() != null) {
            // The singletons outlive a test, so they are closed and released here; otherwise the
            // next test would reuse a connected client.
            CloudManager.getInstance().closeSoftly();
        }
        DeviceManager.releaseInstance();
        if (broker != null) {
            broker.stop();
        }
    }

    /**
     * Up to 750 rounds of 20 ms, about 15 seconds. Each round runs the main looper's pending
     * tasks, so callbacks posted there by the cloud client can change the status being waited on.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static DeviceData record(String measurement) {
        DeviceData record = new DeviceData();
        record.setMeasurementData(measurement);
        record.setSerial("123456");
        record.setOnlineDevice(1);
        return record;
    }

    @Test
    public void recordsReachTheBrokerAndWaitWhileItCannotBeReached() throws Exception {
        broker = new Broker().start().watch();
        // Creating and starting the service is what builds and connects the CloudManager that
        // getInstance() returns next.
        Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        await(() -> CloudManager.connectionStatus == AWSIotMqttClientStatus.Connected);
        CloudManager cloud = CloudManager.getInstance();

        DeviceData first = record("{\"hr\":70}");
        cloud.saveRecord(first);
        cloud.sendMeasure(first, 1);
        String message = broker.next();
        String topic = HexUtil.getConfigProperty("mqtt_topic_prefix") + "/"
                + android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("device_uuid", null) + "/measurement";
        // The topic ends in the device_uuid preference and "/measurement", so each device
        // publishes under its own path.
        assertEquals(topic, message.substring(0, message.indexOf(' ')));
        JSONObject sent = new JSONObject(message.substring(message.indexOf(' ') + 1));
        // saveRecord must run before sendMeasure: it gives the record the id that the payload
        // carries.
        assertEquals(first.getId(), sent.getLong("id"));
        assertEquals("{\"hr\":70}", sent.getString("measurement_data"));
        assertEquals("123456", sent.getString("serial"));
        // Pending drops to 0 only after delivery is confirmed, so this waits on the
        // acknowledgement, not just on the message being seen.
        await(() -> PatchLinkTest.pendingRecords(app) == 0);

        broker.stop();
        await(() -> CloudManager.connectionStatus == AWSIotMqttClientStatus.ConnectionLost);
        DeviceData second = record("{\"hr\":71}");
        cloud.saveRecord(second);
        cloud.sendMeasure(second, 1);
        assertTrue(second.getId() > first.getId());
        // A record sent while the connection is lost is kept unsent in the store rather than
        // dropped.
        assertEquals(1, PatchLinkTest.pendingRecords(app));

        // Restarts the broker on the same port and re-subscribes, so the client reconnects on its
        // own.
        broker.start().watch();
        await(() -> CloudManager.connectionStatus == AWSIotMqttClientStatus.Connected);
        cloud.resendPendingRecords();
        // Delivery is at least once: a copy of the first record may come again first.
        String resent = broker.next();
        // The measurement is nested as a JSON string inside the payload JSON, so its quotes appear
        // escaped in the raw message.
        while (resent != null && !resent.contains("{\\\"hr\\\":71}")) {
            resent = broker.next();
        }
        assertTrue(resent != null);
        await(() -> PatchLinkTest.pendingRecords(app) == 0);
    }

    @Test
    public void storeLoadsUnsentOldestFirstTrimsToTheNewestAndDeletesSent() {
        // Main-thread queries are allowed because the store is called directly from the test
        // thread.
        HomeCarePatchDB database = Room.inMemoryDatabaseBuilder(app, HomeCarePatchDB.class).allowMainThreadQueries().build();
        PacketStore store = database.packetStore();
        assertEquals(0, store.getLastId());
        // Ids are saved out of order and id 4 is marked sent, so ordering and the sent filter can
        // both be seen.
        for (long id : new long[]{5, 1, 3, 4, 2}) {
            DeviceData record = record("m" + id);
            record.setId(id);
            record.setSent(id == 4);
            store.savePacket(record);
        }
        // getLastId is the highest id saved, 5, whatever the insertion order. An empty store gives
        // 0.
        assertEquals(5, store.getLastId());

        List<DeviceData> unsent = store.loadPackets(3);
        // Only unsent records are loaded, lowest id first, up to the limit: 1, 2, 3, with 4
        // skipped as sent.
        assertEquals(List.of(1L, 2L, 3L), List.of(unsent.get(0).getId(), unsent.get(1).getId(), unsent.get(2).getId()));
        assertEquals("m1", unsent.get(0).getMeasurementData());

        store.deletePacket(2);
        store.deletePackets(2);
        // After id 2 is deleted and the store is trimmed with 2, only id 5 remains among unsent
        // records. Sent id 4 is never loaded in any case.
        List<DeviceData> left = store.loadPackets(10);
        assertEquals(1, left.size());
        assertEquals(5, left.get(0).getId());
        // The last id is still 5 after deletions.
        assertEquals(5, store.getLastId());
        database.close();
    }
}
