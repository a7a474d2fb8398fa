/*
 * Starts a local mosquitto process on the port of the configured broker URL and waits until that
 * port accepts connections. A paho client then subscribes to everything under the configured topic
 * prefix and queues each message as "topic payload". Tests take messages from the queue with
 * next(). Call start() before watch(). stop() shuts down both the client and the process, after
 * which the same object can be started and watched again.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs Debian's mosquitto, the stand-in for the cloud's broker, on the address that
 * R.raw.conf gives, and watches what reaches it.
 */
final class Broker {
    /**
     * Taken from the app's own config, so the app under test and this broker meet at the same host
     * and port.
     */
    private final URI address = URI.create(HexUtil.getConfigProperty("mqtt_broker_url"));
    private Process process;
    private MqttClient watcher;
    /** Messages seen on the app's topics, as "topic payload". */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    Broker start() throws Exception {
        // The broker's combined output goes to target/mosquitto.log, which is the only place to
        // look when startup fails.
        process = new ProcessBuilder("mosquitto", "-p", String.valueOf(address.getPort()))
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        // Polls for up to 100 x 50 ms = 5 seconds, stopping as soon as a connection to the port
        // succeeds.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(50);
        }
        // Only a process that has already exited counts as a failure. One still running after the
        // wait is returned as started.
        if (!process.isAlive()) {
            throw new IllegalStateException("mosquitto did not start: see target/mosquitto.log");
        }
        return this;
    }

    Broker watch() throws MqttException {
        watcher = new MqttClient(address.toString(), "test-watcher", new MemoryPersistence());
        watcher.connect();
        // QoS 1 and the "/#" wildcard catch every topic under the prefix. The payload is decoded
        // with the platform charset.
        watcher.subscribe(HexUtil.getConfigProperty("mqtt_topic_prefix") + "/#", 1,
                (topic, message) -> received.add(topic + " " + new String(message.getPayload())));
        return this;
    }

    String next() throws InterruptedException {
        // Returns null if nothing arrives within 10 seconds, and callers treat null as no message.
        return received.poll(10, TimeUnit.SECONDS);
    }

    void publish(String topic, String payload) throws MqttException {
        watcher.publish(topic, payload.getBytes(), 1, false);
    }

    /**
     * Safe to call twice or before watch(). Nulling the watcher lets a later watch() create a
     * fresh client with the same id.
     */
    void stop() throws Exception {
        if (watcher != null && watcher.isConnected()) {
            watcher.disconnect();
            watcher.close();
        }
        watcher = null;
        if (process != null) {
            process.destroy();
            process.waitFor(5, TimeUnit.SECONDS);
        }
    }

    private boolean listening() {
        // A successful TCP connect means the broker is accepting. Any failure, such as connection
        // refused, means it is not ready yet.
        try (Socket ignored = new Socket(address.getHost(), address.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
