/*
 * Holder pairing two byte arrays; the fields cannot be reassigned, but the arrays themselves stay
 * shared and mutable.
 */
package app.bytes;

public final class BytePair {

    public final byte[] first;
    public final byte[] second;

    public BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
