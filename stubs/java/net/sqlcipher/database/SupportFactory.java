package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * Stand-in for SQLCipher's SupportFactory (net.zetetic:android-database-sqlcipher): SQLCipher's
 * native library cannot load on the JVM, so the database is opened through androidx.sqlite's
 * framework factory, unencrypted. The passphrase is kept but not applied.
 */
public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
    public final byte[] passphrase;

    public SupportFactory(byte[] passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // SQLCipher's own factory by default zeroes the passphrase array once the database opens;
        // this stub leaves it unchanged.
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
