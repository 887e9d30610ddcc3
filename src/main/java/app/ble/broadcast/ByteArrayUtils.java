/*
 * Thin wrapper that delegates to BleUtils.toHex with an empty separator, so all hex formatting
 * rules live there.
 */
package app.ble.broadcast;

import app.ble.common.BleUtils;

/**
 * Byte arrays in the form the logs show them.
 */
public class ByteArrayUtils {

    /**
     * Two upper-case hex digits a byte, without a divider: {0x1F, 0xA0} gives "1FA0". Null bytes
     * give null.
     */
    public static String format(byte[] bytes) {
        return BleUtils.toHex(bytes, "");
    }
}
