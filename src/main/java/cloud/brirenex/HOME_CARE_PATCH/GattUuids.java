/*
 * Holds fixed UUID constants used to identify Bluetooth GATT services and characteristics, so
 * every part of the app refers to the same values. The constants are built once when the class
 * loads and are never reassigned, and the class has no methods or other state. Code elsewhere
 * compares reported UUIDs against these or passes them when looking up services and
 * characteristics.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import java.util.UUID;

public class GattUuids {

    /**
     * UUID.fromString accepts either letter case and stores only the numeric value, so the
     * upper-case entries compare equal to lower-case UUIDs reported by a device. All constants
     * share this one declaration, so a new entry needs a comma before the final semicolon.
     */
    public static final UUID
            ONLINE_RECORD_INTERVAL_CHARACTERISTIC_UUID = UUID.fromString("383c14a0-cabf-4cd9-9fe1-cfa7faae93df"),
            OFFLINE_RECORD_INTERVAL_CHARACTERISTIC_UUID = UUID.fromString("66138806-2025-4157-aced-8339190cdeee"),
            SERIAL_CHARACTERISTIC_UUID = UUID.fromString("0563f71e-5302-4201-84ff-cb0a93bacf1f"),
            INTERVAL_CHARACTERISTIC_UUID = UUID.fromString("eaed827d-be29-4bd2-b564-1e394f884d4a"),
            OFFLINE_INTERVAL_CHARACTERISTIC_UUID = UUID.fromString("c1bee243-33f7-442b-ad8e-74eb03cd906e"),
            ACTIVE_TIME_CHARACTERISTIC_UUID = UUID.fromString("7bcb4001-5134-4dc5-ac82-26375bc694fa"),

    DATE_TIME_CHARACTERISTIC_UUID = UUID.fromString("00002a08-0000-1000-8000-00805f9b34fb"),
            RAW_DATA_CHARACTERISTIC_UUID = UUID.fromString("d77fd63d-7fa6-44d5-b0b1-9d070599ebbd"),
            OFFLINE_STATE_CHARACTERISTIC_UUID = UUID.fromString("b68088c1-4898-41b0-9718-2430740bdac4"),
            OFFLINE_RAW_CHARACTERISTIC_UUID = UUID.fromString("93686236-6616-467f-a1f5-9fe5ee72d1b9"),
            MCU_VERSION_CHARACTERISTIC_UUID = UUID.fromString("916a0b8f-2b58-436e-ac95-3a9cbb91bbc3"),
            BLE_VERSION_CHARACTERISTIC_UUID = UUID.fromString("bb73d26e-f9cb-4a2f-9942-69946974fc2a"),
            AUTH_CHARACTERISTIC_UUID = UUID.fromString("9bffc5da-b6a2-4682-b16b-f14b7b700972"),
            ACC_CHARACTERISTIC_UUID = UUID.fromString("745e2a0f-3afe-4069-8d85-cb4719d93e07"),
            BIO_MEDICAL_CHARACTERISTIC_UUID = UUID.fromString("d42989bc-f37b-4d22-b75d-5d8cb40aecc4"),
            DEVICE_TYPE_CHARACTERISTIC_UUID = UUID.fromString("ce718a53-ded8-489d-907c-23891ffaef61"),
            KEEPALIVE_CHARACTERISTIC_UUID = UUID.fromString("16c38233-3ca4-44a1-90ee-f2a8d1fdd243"),
            IBEACON_CHARACTERISTIC_UUID = UUID.fromString("4b965e9f-5b3f-4c52-95e7-a5d7d66dd30e"),
            HW_COMMAND_CHARACTERISTIC_UUID = UUID.fromString("c2c11a3a-22aa-4812-b709-2a7ad00223b2"),
            TEMPERATURE_CHARACTERISTIC_UUID = UUID.fromString("0b88ff6d-5b13-4347-8db9-329408d046e8"),
            CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            ADVERTISED_SERVICE_UUID = UUID.fromString("3FD4750B-CFF6-405C-AF2C-BC0E76193183"),
            PATCH_SERVICE_UUID = UUID.fromString("2905B9AA-6B1F-4C49-9C26-9BFC88350290"),
            ONLINE_DATA_CHARACTERISTIC_UUID = UUID.fromString("220d5784-0975-4af0-b30f-f99d9b067ee7");
}
