package com.motorola.zenvetra.db;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import b.t.l;
import b.t.p;
import b.t.r;

import app.db.PairedDeviceDao;
import app.util.AppLog;
import app.util.CommonUtils;
import app.ble.broadcast.BleBroadcastHelper;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SupportFactory;

/**
 * Single database file "EncryptR4A.db". Its passphrase is kept under "db_pass_phrase" in the store
 * "R4A_encrypted_file", which is opened with AES256_SIV keys and AES256_GCM values.
 */
public abstract class AppDatabase extends l {
    public static volatile AppDatabase instance;

    public abstract PairedDeviceDao getDao();

    /**
     * Builds a new object on each call, so go through getInstance to keep one per process. It
     * throws RuntimeException when the generated implementation cannot be loaded or created. It
     * throws IllegalArgumentException when auto migration specs or type converters do not match
     * the configuration.
     */
    public static AppDatabase buildDatabase(Context context) {
        boolean prc = CommonUtils.isPrc;
        String dbPassPhrase = "";
        try {
            b.v.a.a_2 keyGenParameterSpec = (b.v.a.a_2) b.v.a.a_2.a("R4A_encrypted_file", b.v.a.b_2.a(b.v.a.b_2.a), context,
                    b.v.a.a_2.c_2.AES256_SIV, b.v.a.a_2.d_2.AES256_GCM);
            String passPhrase = keyGenParameterSpec.getString("db_pass_phrase", "");
            AppLog.debug("CommonUtils", "passPhrase from shared, empty: " + TextUtils.isEmpty(passPhrase));
            // The passphrase is created only once: 16 random bytes, Base64-encoded into 24
            // characters (16 bytes give 6 groups of 4, the last padded). Replacing it leaves the
            // existing file unreadable with the new key.
            if (TextUtils.isEmpty(passPhrase)) {
                passPhrase = BleBroadcastHelper.encodeBase64(BleBroadcastHelper.generateRandom16Bytes());
                b.v.a.a_2.a_3 edit = (b.v.a.a_2.a_3) keyGenParameterSpec.edit();
                edit.putString("db_pass_phrase", passPhrase);
                // commit writes synchronously, so the key is stored before any database is opened
                // with it.
                edit.commit();
            }
            dbPassPhrase = passPhrase;
            AppLog.debug("CommonUtils", "passPhrase ready");
        } catch (Exception ex) {
            AppLog.warn("CommonUtils", "getDbPassPhrase exception:" + ex.toString());
        }
        byte[] passBytes = SQLiteDatabase.getBytes(dbPassPhrase.toCharArray());
        SupportFactory factory = new SupportFactory(passBytes);

        l.c_2 callback = new l.c_2();
        l.b_2 journalMode = l.b_2.WRITE_AHEAD_LOGGING;
        // Binds the configuration to the application context instead of the caller's context. The
        // null check guards only that value.
        Context context2 = context.getApplicationContext();
        if (context2 == null) {
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        }
        b.c.a.a.a_2 executor = b.c.a.a.a_2.a;
        ActivityManager am = (ActivityManager) context2.getSystemService("activity");
        if (am == null || am.isLowRamDevice()) {
            journalMode = l.b_2.TRUNCATE;
        }
        // The file name fixes which file on disk is opened. Changing it points at a different
        // file.
        b.t.c_2 configuration = new b.t.c_2(context2, "EncryptR4A.db", factory, callback,
                    null, true, journalMode, executor, executor,
                null, false, true, null, null, null,
                null, null, null);

        Class<AppDatabase> klass = AppDatabase.class;
        String pkg = klass.getPackage().getName();
        String fullPkg = klass.getCanonicalName();
        // Derives the implementation class name. For example, pkg "com.motorola.zenvetra.db"
        // gives name "AppDatabase" and loads "com.motorola.zenvetra.db.AppDatabase_Impl".
        // Dots in nested class names become underscores. Moving or renaming this class changes the
        // name that Class.forName looks for.
        String name = pkg.isEmpty() ? fullPkg : fullPkg.substring(pkg.length() + 1);
        String postPackageName = name.replace('.', '_') + "_Impl";
        try {
            String fullClassName = pkg.isEmpty() ? postPackageName : pkg + "." + postPackageName;
            l instance = (l) Class.forName(fullClassName, true, klass.getClassLoader()).newInstance();
            instance.d = instance.d(configuration);
            Set requiredAutoMigrationSpecs = instance.f();

            // Each required spec must match a configured one. The search runs from the end, so the
            // last match wins, and matched indexes are marked so unused entries can be rejected
            // below.
            BitSet used = new BitSet();
            for (Class spec : (Set<Class>) requiredAutoMigrationSpecs) {
                int foundIndex = -1;
                for (int length = configuration.f.size() - 1; length >= 0; length--) {
                    if (spec.isAssignableFrom(configuration.f.get(length).getClass())) {
                        used.set(length);
                        foundIndex = length;
                        break;
                    }
                }
                if (foundIndex < 0) {
                    throw new IllegalArgumentException("A required auto migration spec (" + spec.getCanonicalName() + ") is missing in the database configuration.");
                }
                instance.h_2.put(spec, configuration.f.get(foundIndex));
            }
            // Any configured spec that no requirement used is an error.
            for (int length = configuration.f.size() - 1; length >= 0; length--) {
                if (!used.get(length)) {
                    throw new IllegalArgumentException("Unexpected auto migration specs found. Annotate AutoMigrationSpec implementation with @ProvidedAutoMigrationSpec annotation or remove this spec from the builder.");
                }
            }
            for (b.t.s.b_2 autoMigration : instance.e(instance.h_2)) {
                if (!configuration.d.a.containsKey(0)) {
                    l.c_2 migrationContainer = configuration.d;
                    b.t.s.b_2[] b2Arr = {autoMigration};
                    if (migrationContainer != null) {
                        for (int i = 0; i < 1; i++) {
                            b.t.s.b_2 migration = b2Arr[i];
                            if (migration == null) {
                                throw null;
                            }
                            HashMap hashMap = migrationContainer.a;
                            Integer valueOf = 0;
                            TreeMap treeMap = (TreeMap) hashMap.get(valueOf);
                            if (treeMap == null) {
                                treeMap = new TreeMap();
                                migrationContainer.a.put(valueOf, treeMap);
                            }
                            b.t.s.b_2 existing = (b.t.s.b_2) treeMap.get(valueOf);
                            if (existing != null) {
                                StringBuilder outStr = new StringBuilder();
                                outStr.append("Overriding migration ");
                                outStr.append(existing);
                                outStr.append(" with ");
                                outStr.append(migration);
                                Log.w("ROOM", outStr.toString());
                            }
                            treeMap.put(valueOf, migration);
                        }
                    } else {
                        throw null;
                    }
                }
            }
            p autoMigrationCallback = (p) instance.n(p.class, instance.d);
            if (autoMigrationCallback != null) {
                autoMigrationCallback.g = configuration;
            }
            b.t.b_2 openHelperWrapper = (b.t.b_2) instance.n(b.t.b_2.class, instance.d);
            if (openHelperWrapper != null) {
                Objects.requireNonNull(instance.e);
                throw null;
            }
            // The flag follows the journal mode after the low-RAM check.
            boolean setWriteAheadLoggingEnabled = configuration.h == l.b_2.WRITE_AHEAD_LOGGING;
            instance.d.setWriteAheadLoggingEnabled(setWriteAheadLoggingEnabled);
            instance.g = null;
            instance.b_4 = configuration.i;
            Executor executorParam = configuration.j;
            instance.c_4 = new r(executorParam);
            instance.f = configuration.g;
            Map requiredTypeConverters = instance.g();

            // Type converters follow the same rule as migration specs: the last assignable one is
            // taken, and every provided converter must be used.
            BitSet used2 = new BitSet();
            for (Map.Entry entry : (Set<Map.Entry>) requiredTypeConverters.entrySet()) {
                for (Class type : (List<Class>) entry.getValue()) {
                    int foundIndex = -1;
                    int index = configuration.e.size() - 1;
                    while (true) {
                        if (index < 0) {
                            break;
                        } else if (type.isAssignableFrom(configuration.e.get(index).getClass())) {
                            used2.set(index);
                            foundIndex = index;
                            break;
                        } else {
                            --index;
                        }
                    }
                    if (foundIndex < 0) {
                        throw new IllegalArgumentException("A required type converter (" + type + ") for " + ((Class) entry.getKey()).getCanonicalName() + " is missing in the database configuration.");
                    }
                    instance.l_2.put(type, configuration.e.get(foundIndex));
                }
            }
            for (int index = configuration.e.size() - 1; index >= 0; index--) {
                if (!used2.get(index)) {
                    throw new IllegalArgumentException("Unexpected type converter " + configuration.e.get(index) + ". Annotate TypeConverter class with @ProvidedTypeConverter annotation or remove this converter from the builder.");
                }
            }
            return (AppDatabase) instance;
        } catch (ClassNotFoundException e) {
            StringBuilder outStr2 = new StringBuilder();
            outStr2.append("cannot find implementation for ");
            outStr2.append(klass.getCanonicalName());
            outStr2.append(". ");
            outStr2.append(postPackageName);
            outStr2.append(" does not exist");
            throw new RuntimeException(outStr2.toString());
        } catch (IllegalAccessException e2) {
            StringBuilder outStr3 = new StringBuilder();
            outStr3.append("Cannot access the constructor");
            outStr3.append(klass.getCanonicalName());
            throw new RuntimeException(outStr3.toString());
        } catch (InstantiationException e3) {
            StringBuilder outStr4 = new StringBuilder();
            outStr4.append("Failed to create an instance of ");
            outStr4.append(klass.getCanonicalName());
            throw new RuntimeException(outStr4.toString());
        }
    }

    /**
     * The first call builds the database while holding the class lock, so concurrent callers wait.
     * Later calls return the same object and ignore their context.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        AppDatabase appDatabase;
        synchronized (AppDatabase.class) {
            if (instance == null) {
                instance = buildDatabase(context);
            }
            appDatabase = instance;
        }
        return appDatabase;
    }
}
