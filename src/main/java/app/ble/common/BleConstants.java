/*
 * Shared BLE identifiers: service, characteristic and descriptor UUIDs, scan filters built from
 * them, a connection-state enum, a mutable capability value and a table from OS code to OS name.
 * The filters and the table are built once, when the class loads.
 */
package app.ble.common;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.UUID;

public class BleConstants {

    public enum ConnectState {
        CONNECT_IDLE, CONNECT_CONNECTING, CONNECT_CONNECTED, CONNECT_FINISH, CONNECT_FAILURE, CONNECT_DISCONNECT;
    }

    public static final ParcelUuid SERVICE_UUID_PRIMARY
            = ParcelUuid.fromString("00005246-0000-1000-8000-00805f9b34fb");

    public static final ParcelUuid SERVICE_UUID_SECONDARY
            = ParcelUuid.fromString("00005247-0000-1000-8000-00805f9b34fb");

    public static final ScanFilter PRIMARY_SCAN_FILTER = new ScanFilter.Builder()
            .setServiceUuid(SERVICE_UUID_PRIMARY )
            .build();

    /**
     * Same UUID as SERVICE_UUID_PRIMARY, so data keyed under either one matches both.
     */
    public static final ParcelUuid READY_FOR_DATA_UUID
            = ParcelUuid.fromString("00005246-0000-1000-8000-00805f9b34fb");

    /**
     * Service-data key of the zero-padded device name in the scan response (27 bytes of name fill
     * the 31-byte legacy payload with a 16-bit UUID).
     */
    public static final ParcelUuid DEVICE_NAME_DATA_UUID
            = ParcelUuid.fromString("00000720-0000-1000-8000-00805f9b34fb");

    public static final ParcelUuid FILE_EX_SERVICE_UUID
            = ParcelUuid.fromString("00003331-0000-1000-8000-008123456789");

    public static final ParcelUuid SERVICE_UUID_G
            = ParcelUuid.fromString("0000016e-0000-1000-8000-00805f9b34fb");

    public static final ParcelUuid SERVICE_UUID_H
            = ParcelUuid.fromString("00000101-0000-1000-8000-00805f9b34fb");

    /**
     * Matches on FILE_EX_SERVICE_UUID, not on SERVICE_UUID_SECONDARY.
     */
    public static final ScanFilter SECONDARY_SCAN_FILTER = new ScanFilter.Builder()
            .setServiceUuid(FILE_EX_SERVICE_UUID)
            .build();

    /**
     * Public and mutable, unlike the constants around it; any code can change it, and every later
     * reader sees the new value.
     */
    public static int capability = 0xA2;

    /**
     * java.util.UUID forms of the two service UUIDs, for APIs that do not take ParcelUuid.
     */
    public static final UUID PRIMARY_UUID
            = SERVICE_UUID_PRIMARY.getUuid();

    public static final UUID SECONDARY_UUID
            = SERVICE_UUID_SECONDARY.getUuid();

    public static final UUID CHARACTERISTIC_UUID_722
            = UUID.fromString("00000722-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID_724
            = UUID.fromString("00000724-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor, which a client writes
     * to turn notifications or indications on.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID
            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Device information
    public static final SparseArray<String> OS_NAMES = new SparseArray<>();

    static {
        UUID.fromString("00009955-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00009954-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00009953-0000-1000-8000-00805f9b34fb");
        OS_NAMES.put(0x01, "androidOS");
        OS_NAMES.put(0x07, "chromeOS");
        OS_NAMES.put(0x04, "windowsOS");
        OS_NAMES.put(0x05, "linuxOS");
        OS_NAMES.put(0x02, "iPhone");
        OS_NAMES.put(0x08, "ipadOS");
        OS_NAMES.put(0x03, "macOS");
    }
}
