package net.sqlcipher.database;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher), whose native
 * library cannot load on the JVM. Only the member the app calls: turning a passphrase into the
 * key bytes.
 */
public class SQLiteDatabase {

    /** The passphrase's characters as UTF-8 bytes. */
    public static byte[] getBytes(char[] data) {
        // Null input throws and an empty array gives empty bytes here; SQLCipher's getBytes
        // returns null for both.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(data));
        return Arrays.copyOf(encoded.array(), encoded.limit());
    }
}
