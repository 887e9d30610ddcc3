/*
 * An access-ordered LinkedHashMap that keeps at most maxSize entries, disconnecting an evicted
 * GattClient before it is dropped.
 */
package ble.gatt;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoundedLruMap<K, V> extends LinkedHashMap<K, V> {
    public final int maxSize;

    public BoundedLruMap(int maxSize) {
        // Capacity is maxSize / 0.75 + 1, so the table need not grow before the limit; maxSize 6
        // gives 9. Access order makes get mark an entry as recently used.
        super((int) Math.ceil(((double) maxSize) / 0.75d) + 1, 0.75f, true);
        this.maxSize = maxSize;
    }

    // 超出容量时先断开被移除的客户端
    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> entry) {
        int size = size();
        // The eldest entry is the least recently used; a GattClient is disconnected under its own
        // monitor before removal.
        if (size > this.maxSize) {
            V value = entry.getValue();
            if (value instanceof GattClient) {
                GattClient gattClient = (GattClient) value;
                synchronized (gattClient) {
                    gattClient.disconnectGatt(true);
                }
            }
        }
        // Returning true makes LinkedHashMap remove the eldest entry.
        return size() > this.maxSize;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<K, V> entry : entrySet()) {
            builder.append(String.format("%s:%s ", entry.getKey(), entry.getValue()));
        }
        return builder.toString();
    }
}
