package com.motorola.zenvetra.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import app.db.PairedDeviceDao;
import app.util.AppLog;
import app.ble.broadcast.BleBroadcastHelper;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SupportFactory;

/**
 * Single database file "EncryptR4A.db". Its passphrase is kept under "db_pass_phrase" in the store
 * "R4A_encrypted_file", which is opened with AES256_SIV keys and AES256_GCM values.
 */
public abstract class AppDatabase extends RoomDatabase {
    public static volatile AppDatabase instance;

    public abstract PairedDeviceDao getDao();

    /**
     * Builds a new object on each call, so go through getInstance to keep one per process. It
     * throws IllegalStateException when the passphrase cannot be read or stored, and
     * RuntimeException when the generated implementation cannot be loaded or created. It
     * throws IllegalArgumentException when auto migration specs or type converters do not match
     * the configuration.
     */
    public static AppDatabase buildDatabase(Context context) {
        String dbPassPhrase = "";
        try {
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create("R4A_encrypted_file", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            String passPhrase = encryptedPrefs.getString("db_pass_phrase", "");
            AppLog.debug("CommonUtils", "passPhrase from shared, empty: " + TextUtils.isEmpty(passPhrase));
            // The passphrase is created only once: 16 random bytes, Base64-encoded into 24
            // characters (16 bytes give 6 groups of 4, the last padded). Replacing it leaves the
            // existing file unreadable with the new key.
            if (TextUtils.isEmpty(passPhrase)) {
                passPhrase = BleBroadcastHelper.encodeBase64(BleBroadcastHelper.generateRandom16Bytes());
                SharedPreferences.Editor edit = encryptedPrefs.edit();
                edit.putString("db_pass_phrase", passPhrase);
                // commit writes synchronously, so the key is stored before any database is opened
                // with it.
                edit.commit();
            }
            dbPassPhrase = passPhrase;
            AppLog.debug("CommonUtils", "passPhrase ready");
        } catch (Exception ex) {
            AppLog.warn("CommonUtils", "getDbPassPhrase exception:" + ex.toString());
            // Without its passphrase the database is not opened, rather than opened under an empty
            // key; instance stays null, so the next getInstance tries again.
            throw new IllegalStateException("database passphrase unavailable", ex);
        }
        byte[] passBytes = SQLiteDatabase.getBytes(dbPassPhrase.toCharArray());
        SupportFactory factory = new SupportFactory(passBytes);

        // The file name fixes which file on disk is opened. Changing it points at a different
        // file.
        return Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "EncryptR4A.db")
                .openHelperFactory(factory).allowMainThreadQueries().fallbackToDestructiveMigration().build();
    }

    /**
     * The first call builds the database while holding the class lock, so concurrent callers wait.
     * Later calls return the same object and ignore their context.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        synchronized (AppDatabase.class) {
            if (instance == null) {
                instance = buildDatabase(context);
            }
            return instance;
        }
    }
}
