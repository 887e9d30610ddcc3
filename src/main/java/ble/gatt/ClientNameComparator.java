package ble.gatt;

import java.util.Comparator;

public final class ClientNameComparator implements Comparator {
    public static final ClientNameComparator INSTANCE = new ClientNameComparator();

    // 忽略大小写比较
    @Override
    public final int compare(Object first, Object second) {
        // Orders GattClient objects by getAddress2. Any other type throws ClassCastException.
        GattClient gattClient = (GattClient) first;
        GattClient gattClient2 = (GattClient) second;
        return gattClient.getAddress2().compareToIgnoreCase(gattClient2.getAddress2());
    }
}
