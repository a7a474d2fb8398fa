/*
 * Keeps one MQTT client per process that publishes measurement records and events under a
 * per-installation topic prefix and takes settings commands from the command topic. create builds
 * the instance, opening the Room store and the client, and starts an asynchronous connect;
 * getInstance returns null until that has happened. Records go through saveRecord into the store,
 * sendMeasure publishes them, and each row is deleted on the broker's acknowledgement; every
 * connect, including automatic reconnects, publishes a batch of stored rows again. Status changes
 * go to the static connectionStatus and out as a broadcast intent, and command payloads are parsed
 * on the client's thread but applied on the main thread.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.room.Room;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The link to the cloud, an MQTT broker. Records are saved to the measurement store first and
 * removed once the broker has them, so unsent ones go out again later. The cloud's commands are
 * handed to the running service's DeviceManager.
 */
public class CloudManager {

    /**
     * Set by setStatus on every change, just before the broadcast; after closeSoftly it stays at
     * ConnectionLost.
     */
    public static AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus connectionStatus;

    /**
     * Handed to deletePackets after every saved record.
     */
    private static final int MAX_STORED_RECORDS = 1000;
    /**
     * How many stored rows resendPendingRecords loads and publishes per call; rows beyond it wait
     * for a later call, such as the next connect.
     */
    private static final int RESEND_BATCH = 20;
    /**
     * Delay before retrying a connect that failed before any connection was made; later drops are
     * left to the client's automatic reconnect.
     */
    private static final int RECONNECT_SECONDS = 5;

    /**
     * Replaced by create only when there is none yet or the current one has been closed.
     */
    private static CloudManager instance;

    /**
     * Not final because create swaps in the newest context when the instance is reused; broadcasts
     * go through it, and onCommand needs it to be the BluetoothLeService for commands to reach a
     * DeviceManager.
     */
    private Context context;
    private final HomeCarePatchDB database;
    private final PacketStore packetStore;
    private final MqttAsyncClient client;
    private final MqttConnectOptions options;
    private final ScheduledExecutorService reconnectExecutor = Executors.newSingleThreadScheduledExecutor();
    private final String measurementTopic;
    private final String eventTopic;
    private final String commandTopic;
    /**
     * Last id handed out in this process, so two saves in the same millisecond still get distinct,
     * increasing ids.
     */
    private long lastRecordId;
    /**
     * Set by closeSoftly; it stops further connect attempts and makes create build a fresh
     * instance.
     */
    private boolean closed;

    private CloudManager(File dir, Context context, boolean cleanSession) throws MqttException {
        this.context = context;
        // Room refuses main-thread queries unless allowed; saveRecord, resend and the publish
        // callbacks run their queries synchronously on whatever thread calls them.
        database = Room.databaseBuilder(context.getApplicationContext(), HomeCarePatchDB.class, "home_care_patch")
                .allowMainThreadQueries().build();
        packetStore = database.packetStore();

        // The id is made once and kept in preferences, so the broker client id and the topic
        // prefix stay the same across restarts; apply writes it to disk later.
        String clientId = PreferenceManager.getDefaultSharedPreferences(context).getString("device_uuid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_uuid", clientId).apply();
        }
        // With prefix P and id U the topics are P/U/measurement, P/U/event and P/U/command.
        String prefix = HexUtil.getConfigProperty("mqtt_topic_prefix") + "/" + clientId;
        measurementTopic = prefix + "/measurement";
        eventTopic = prefix + "/event";
        commandTopic = prefix + "/command";

        // File persistence under dir holds in-flight QoS 1 and 2 messages, so with a non-clean
        // session they can outlive the process.
        client = new MqttAsyncClient(HexUtil.getConfigProperty("mqtt_broker_url"), clientId,
                new MqttDefaultFilePersistence(dir.getAbsolutePath()));
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // connectComplete runs for the first connect and for every automatic reconnect, so
                // the subscription and the resend are repeated each time; a clean session makes
                // the broker forget subscriptions, so this is where they are renewed.
                setStatus(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected);
                try {
                    client.subscribe(commandTopic, 1);
                } catch (MqttException e) {
                    AppLogger.logException(e);
                }
                resendPendingRecords();
            }

            @Override
            public void connectionLost(Throwable cause) {
                // Paho reconnects by itself after a lost connection.
                setStatus(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                onCommand(new String(message.getPayload()));
            }

            // Left empty; row deletion is done by the per-publish listener in sendMeasure.
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        // With automatic reconnect on, the client retries after a lost connection by itself; the
        // timeout bounds each attempt to 10 seconds.
        options = new MqttConnectOptions();
        options.setCleanSession(cleanSession);
        options.setAutomaticReconnect(true);
        options.setConnectionTimeout(10);
    }

    /**
     * Makes the one instance, or keeps the open one, and connects it in the background.
     */
    public static synchronized void create(File dir, Context context, boolean cleanSession) {
        // A reused instance keeps its client, store and dir and ignores cleanSession; only the
        // context is updated.
        if (instance != null && !instance.closed) {
            instance.context = context;
            return;
        }
        // connect logs its own errors, so this catch covers the constructor; if that throws,
        // instance keeps its old value, which may be null or a closed manager.
        try {
            instance = new CloudManager(dir, context, cleanSession);
            instance.connect();
        } catch (MqttException e) {
            e.printStackTrace();
            AppLogger.logException(e);
        }
    }

    /**
     * Null before the first successful create; after closeSoftly it returns the closed instance
     * until create runs again.
     */
    public static CloudManager getInstance() {
        return instance;
    }

    /**
     * Returns at once; a successful connect is reported through connectComplete in the client
     * callback, not through onSuccess.
     */
    private void connect() {
        if (closed) {
            return;
        }
        setStatus(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting);
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // Paho retries only connections that were once made, so a first connect is
                    // retried here.
                    setStatus(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost);
                    // Each failure schedules one more attempt, so retries repeat every 5 seconds
                    // until one succeeds or closed is set.
                    reconnectExecutor.schedule(CloudManager.this::connect, RECONNECT_SECONDS, TimeUnit.SECONDS);
                }
            });
        } catch (MqttException e) {
            // A synchronous failure is only logged; no retry is scheduled for it.
            AppLogger.logException(e);
        }
    }

    /**
     * Reached from the client's threads, the retry executor and the caller of closeSoftly; every
     * change is logged and then broadcast.
     */
    private void setStatus(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status) {
        AppLogger.logLine(AppLogger.cloudLog, AppLogger.LogLevel.INFO, "cloud status: " + status);
        connectionStatus = status;
        broadcastCloudStatus();
    }

    public void broadcastCloudStatus() {
        // Receivers get the status as its enum name, or the string "null" before any status was
        // set.
        Intent intent = new Intent("com.brirenex.bluetooth.le.ACTION_CLOUD_STATUS");
        intent.putExtra("com.brirenex.bluetooth.le.EXTRA_DATA", String.valueOf(connectionStatus));
        context.sendBroadcast(intent);
    }

    /**
     * Gives the record a new row id, later than every stored one, and stores it.
     */
    public void saveRecord(DeviceData record) {
        // The id is the current time in milliseconds unless that is not past both the last id
        // given here and getLastId, in which case it is one more than the larger of them. Example:
        // time 5000, lastRecordId 5000 and stored 4990 give max(5000, 5001) = 5001.
        lastRecordId = Math.max(DateFormatter.getInstance().currentTimeMillis(), Math.max(lastRecordId, packetStore.getLastId()) + 1);
        record.setId(lastRecordId);
        packetStore.savePacket(record);
        // Trimming runs after the insert, so the new record counts toward MAX_STORED_RECORDS.
        packetStore.deletePackets(MAX_STORED_RECORDS);
    }

    /**
     * Publishes the record while connected; once the broker has it, its row is removed.
     */
    public void sendMeasure(final DeviceData record, int qos) {
        // While offline the record simply stays in the store and goes out through
        // resendPendingRecords after the next connect.
        if (!client.isConnected()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // The JSON field names are the BB_Measurements column names.
            json.put("id", record.getId());
            json.put("sent", record.isSent());
            json.put("measurement_data", record.getMeasurementData());
            json.put("raw_data", record.getRawData());
            json.put("serial", record.getSerial());
            json.put("app_timestamp", record.getAppTimestamp());
            json.put("app_os_timestamp", record.getAppOsTimestamp());
            json.put("online_device", record.getOnlineDevice());
            // Not retained; with QoS 0 the success callback fires once the message is written out,
            // with QoS 1 once the broker acknowledges it.
            client.publish(measurementTopic, json.toString().getBytes(), qos, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Deleting only on success keeps failed records stored for a later resend.
                    packetStore.deletePacket(record.getId());
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // The row is kept, so a later resendPendingRecords publishes it again.
                    AppLogger.logLine(AppLogger.sentDbLog, AppLogger.LogLevel.ERROR, "record " + record.getId() + " not sent");
                }
            });
        } catch (JSONException | MqttException e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Publishes with QoS 1 so each row is deleted only after the broker's acknowledgement.
     */
    public void resendPendingRecords() {
        if (!client.isConnected()) {
            return;
        }
        for (DeviceData record : packetStore.loadPackets(RESEND_BATCH)) {
            sendMeasure(record, 1);
        }
    }

    public void requestDeviceData(String serial) {
        publishEvent("device_data", serial, null);
    }

    public void sendSleep(boolean sleep, int serial) {
        // sendSleep(true, 12) publishes an object with type "sleep", serial "12" and sleep true.
        publishEvent("sleep", String.valueOf(serial), new Object[]{"sleep", sleep});
    }

    public void sendDisconnect(int serial) {
        publishEvent("disconnect", String.valueOf(serial), null);
    }

    public void sendDeviceVersions(int serial, String mcuVersion, String bleVersion) {
        publishEvent("versions", String.valueOf(serial), new Object[]{"mcu_version", mcuVersion, "ble_version", bleVersion});
    }

    /**
     * One message on the event topic: its type, the patch's serial and the given name, value pairs.
     */
    private void publishEvent(String type, String serial, Object[] values) {
        // Events are dropped, not queued, while disconnected.
        if (!client.isConnected()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("serial", serial);
            // values holds name, value pairs, so its length must be even and every even slot a
            // String; null adds no extra fields.
            for (int i = 0; values != null && i < values.length; i += 2) {
                json.put((String) values[i], values[i + 1]);
            }
            // QoS 1 and not retained; this overload returns without waiting for delivery.
            client.publish(eventTopic, json.toString().getBytes(), 1, false);
        } catch (JSONException | MqttException e) {
            AppLogger.logException(e);
        }
    }

    /**
     * A command message is a JSON object whose keys name the settings to change.
     */
    private void onCommand(String payload) {
        // Runs on the client's callback thread; only parsing happens here, and a payload that is
        // not a JSON object is logged and ignored.
        final JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            AppLogger.logLine(AppLogger.cloudLog, AppLogger.LogLevel.ERROR, "bad command: " + payload);
            return;
        }
        // The context check runs inside the posted task, so a context swapped in by create before
        // it runs is the one used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Commands are dropped when the current context is not the running
                // BluetoothLeService or it has no DeviceManager yet.
                if (!(context instanceof BluetoothLeService) || ((BluetoothLeService) context).deviceManager == null) {
                    return;
                }
                DeviceManager deviceManager = ((BluetoothLeService) context).deviceManager;
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys are applied in the object's iteration order, and unknown keys are
                    // ignored.
                    switch (key) {
                        case "profile": {
                            // A profile that is not an array is skipped. Each element is cut to
                            // its low byte, so 300 becomes 44, -1 becomes 0xFF, and a non-numeric
                            // element becomes 0.
                            JSONArray array = json.optJSONArray(key);
                            if (array == null) {
                                break;
                            }
                            byte[] profile = new byte[array.length()];
                            for (int i = 0; i < profile.length; i++) {
                                profile[i] = (byte) array.optInt(i);
                            }
                            deviceManager.setProfile(profile);
                            break;
                        }
                        case "interval":
                            // optInt gives 0 for a non-numeric value, so such a command sets 0.
                            deviceManager.setInterval(json.optInt(key));
                            break;
                        case "offline_interval":
                            deviceManager.setOfflineInterval(json.optInt(key));
                            break;
                        case "active_time":
                            deviceManager.setActiveTime(json.optInt(key));
                            break;
                        case "hw_command":
                            deviceManager.sendHwCommand(json.optInt(key));
                            break;
                    }
                }
            }
        });
    }

    /**
     * Disconnects and closes the store; nothing it meets is thrown.
     */
    public void closeSoftly() {
        // closed is set first so a retry that fires during shutdown returns at once, and
        // shutdownNow cancels pending retries.
        closed = true;
        reconnectExecutor.shutdownNow();
        setStatus(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost);
        try {
            if (client.isConnected()) {
                // Waits up to 2 seconds for the disconnect before the client is closed.
                client.disconnect().waitForCompletion(2000);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        try {
            client.close();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        try {
            // The instance cannot be used again after this; create builds a new one with its own
            // database.
            database.close();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }
}
