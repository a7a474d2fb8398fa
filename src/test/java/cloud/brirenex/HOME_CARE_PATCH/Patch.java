/*
 * Plays the patch's side of a GATT link for the service tests. attach must run on the app's
 * BluetoothGatt before any connection is reported: it keeps the app's own callback, offers the
 * patch service to discovery and installs a wrapper that logs writes and posts each answer to the
 * main looper, so answers arrive only when a test idles it. notify instead calls the app's
 * callback at once, as an incoming notification does. The characteristic objects are shared with
 * the app, so what it writes is what later reads and notifications start from.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: the patch's side of the link, played through Robolectric's Bluetooth shadows. It
 * offers the patch's GATT service, answers reads with the values it holds (a write changes them, as
 * on the patch), records every write, and answers each request after the call that made it has
 * returned, as a real patch does.
 */
final class Patch {
    static final UUID SERVICE = GattUuids.PATCH_SERVICE_UUID;

    final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** Each write that reached the patch, as "uuid hex". */
    final List<String> writes = new ArrayList<>();
    /** While false the patch takes writes but never answers them. */
    boolean answering = true;
    /**
     * app is the callback the app registered, kept by attach; every answer and notification goes
     * to it, so notify throws before attach has run.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    Patch() {
        // Readable characteristics start with values; the notifying ones hold none until the app
        // writes them or the patch notifies.
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notifyWrite = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
        add(GattUuids.DEVICE_TYPE_CHARACTERISTIC_UUID, readWrite, new byte[]{2});                 // device type
        add(GattUuids.SERIAL_CHARACTERISTIC_UUID, readWrite, new byte[]{0x00, 0x01, (byte) 0xE2, 0x40}); // serial 123456
        add(GattUuids.DATE_TIME_CHARACTERISTIC_UUID, readWrite, null);
        add(GattUuids.KEEPALIVE_CHARACTERISTIC_UUID, notifyWrite, null);                       // keepalive
        add(GattUuids.ONLINE_DATA_CHARACTERISTIC_UUID, notifyWrite, null);                       // online data
        add(GattUuids.OFFLINE_STATE_CHARACTERISTIC_UUID, notifyWrite, null);                        // offline data
        add(GattUuids.RAW_DATA_CHARACTERISTIC_UUID, notifyWrite, null);                        // raw data
        add(GattUuids.OFFLINE_RAW_CHARACTERISTIC_UUID, notifyWrite, null);                        // offline raw data
        add(GattUuids.AUTH_CHARACTERISTIC_UUID, notifyWrite, null);                        // auth
        add(GattUuids.BLE_VERSION_CHARACTERISTIC_UUID, readWrite, "4.5".getBytes());              // ble version
        add(GattUuids.MCU_VERSION_CHARACTERISTIC_UUID, readWrite, "1.2.3".getBytes());            // mcu version
        add(GattUuids.IBEACON_CHARACTERISTIC_UUID, readWrite, new byte[]{1});                // ibeacon
        add(GattUuids.OFFLINE_INTERVAL_CHARACTERISTIC_UUID, readWrite, new byte[]{0x03, (byte) 0x84});        // offline interval
        add(GattUuids.ACTIVE_TIME_CHARACTERISTIC_UUID, readWrite, new byte[]{0x00, 0x3C});               // active time
        // 0x0384 = 900 and 0x003C = 60 are kept by the app as offline interval and active time,
        // while for the interval it writes its own stored value instead of this 5.
        add(GattUuids.INTERVAL_CHARACTERISTIC_UUID, readWrite, new byte[]{0x00, 0x05});               // interval
        add(GattUuids.HW_COMMAND_CHARACTERISTIC_UUID, readWrite, null);                         // hw command
    }

    /**
     * Every characteristic gets a client configuration descriptor so the app can enable
     * notifications on any of them; writes to it are logged as notify.
     */
    private void add(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CHARACTERISTIC_CONFIG_UUID, 0));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
    }

    BluetoothGattCharacteristic get(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    /** Takes over the app's GATT link: the patch offers its service and answers from now on. */
    void attach(BluetoothGatt gatt) {
        this.gatt = gatt;
        // The app's callback is saved before it is replaced so the wrapper can pass everything on.
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).addDiscoverableService(service);
        // Answers are posted, not called, so they arrive after the app's request call has returned
        // and only when the main looper runs.
        final Handler later = new Handler(Looper.getMainLooper());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later.post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                later.post(() -> app.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Every write is logged, answered or not; with answering off the app never learns
                // the write finished, and whatever waits on it stays waiting.
                writes.add(c.getUuid() + " " + HexUtil.toHexString(c.getValue()).trim());
                if (answering) {
                    later.post(() -> app.onCharacteristicWrite(g, c, status));
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // Descriptor writes are logged under their characteristic's UUID and are always
                // answered, even with answering off.
                writes.add(d.getCharacteristic().getUuid() + " notify " + HexUtil.toHexString(d.getValue()).trim());
                later.post(() -> app.onDescriptorWrite(g, d, status));
            }
        });
    }

    /** The patch sends a notification. */
    void notify(UUID uuid, byte[] value) {
        // The app's callback is called directly rather than through the handler, so the
        // notification is handled before notify returns.
        BluetoothGattCharacteristic characteristic = get(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** The writes to one characteristic, as hex. */
    List<String> writesTo(UUID uuid) {
        List<String> values = new ArrayList<>();
        for (String write : writes) {
            // Matches the UUID followed by a space and drops that prefix, leaving for example 00
            // 0A or notify 01 00.
            if (write.startsWith(uuid + " ")) {
                values.add(write.substring(uuid.toString().length() + 1));
            }
        }
        return values;
    }

    /**
     * 27 bytes, all 1 except the GMT time at 18 to 23 and battery 87 at 24; those 1s are why the
     * service tests read an offline counter of 1.
     */
    static byte[] measurement(int[] dateTime) {
        byte[] packet = new byte[27];
        Arrays.fill(packet, (byte) 1);
        for (int i = 0; i < 6; i++) {
            packet[18 + i] = (byte) dateTime[i];
        }
        packet[24] = 87; // battery
        return packet;
    }
}
