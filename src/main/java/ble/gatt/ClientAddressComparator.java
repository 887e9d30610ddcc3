/*
 * Sorts GattClient objects by address, ignoring case. The single stateless INSTANCE serves every
 * caller.
 */
package ble.gatt;

import java.util.Comparator;

public final class ClientAddressComparator implements Comparator {
    public static final ClientAddressComparator INSTANCE = new ClientAddressComparator();

    // 忽略大小写比较
    @Override
    public final int compare(Object first, Object second) {
        // Orders GattClient objects by getAddress. Any other type throws ClassCastException.
        GattClient gattClient = (GattClient) first;
        GattClient gattClient2 = (GattClient) second;
        // Addresses that differ only in case, such as AA:BB and aa:bb, compare equal, so a sorted
        // set keeps just one of those clients.
        return gattClient.getAddress().compareToIgnoreCase(gattClient2.getAddress());
    }
}
