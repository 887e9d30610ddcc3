/*
 * A mutable, serializable holder for a single int value.
 */
package ble.gatt;

import java.io.Serializable;

public class IntHolder implements Serializable {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
