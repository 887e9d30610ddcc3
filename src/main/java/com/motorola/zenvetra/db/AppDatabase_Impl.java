/*
 * Opens the Room database behind AppDatabase, with the single paired_device table keyed by sn.
 * createOpenHelper wires a RoomOpenHelper delegate into the configured SQLite helper factory: the
 * delegate creates or drops the table, checks its on-disk shape, and attaches the invalidation
 * tracker when the connection opens. createInvalidationTracker watches only paired_device. getDao
 * lazily builds one PairedDeviceDaoImpl on this instance and returns it on every later call.
 */
package com.motorola.zenvetra.db;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.db.PairedDeviceDao;
import app.db.PairedDeviceDaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens the database, creating the paired_device table on first open, and before use checks that
 * the table on disk has exactly the expected columns, foreign keys and indices. It also hands out a
 * single shared DAO.
 */
public final class AppDatabase_Impl extends AppDatabase {
  public volatile PairedDeviceDao pairedDeviceDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 3 passed to the delegate is the schema version Room compares with the version stored in
    // the file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The nullable nonceDeviceId column here must match the false notNull flag in
        // onValidateSchema, or validation fails on the next open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `paired_device` (`deviceId` TEXT NOT NULL, `secretKey` TEXT NOT NULL, `deviceName` TEXT NOT NULL, `time` INTEGER NOT NULL, `nonceDeviceId` TEXT, `sn` TEXT NOT NULL, PRIMARY KEY(`sn`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `paired_device`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // No database callbacks are registered, so there is nothing to tell.
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The invalidation tracker watches this connection, so observeAll's LiveData refreshes
        // after each write.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes name, affinity, notNull, primary key position (0 means not in the
        // key), default value and origin. Only sn has position 1, which makes it the sole key
        // column.
        final HashMap<String, TableInfo.Column> _columnsPairedDevice = new HashMap<String, TableInfo.Column>(6);
        _columnsPairedDevice.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
        _columnsPairedDevice.put("secretKey", new TableInfo.Column("secretKey", "TEXT", true, 0, null, 1));
        _columnsPairedDevice.put("deviceName", new TableInfo.Column("deviceName", "TEXT", true, 0, null, 1));
        _columnsPairedDevice.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        _columnsPairedDevice.put("nonceDeviceId", new TableInfo.Column("nonceDeviceId", "TEXT", false, 0, null, 1));
        _columnsPairedDevice.put("sn", new TableInfo.Column("sn", "TEXT", true, 1, null, 1));
        // Both sets are empty because the table declares no foreign keys or indices, and
        // TableInfo.equals compares these sets as well.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPairedDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPairedDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPairedDevice = new TableInfo("paired_device", _columnsPairedDevice, _foreignKeysPairedDevice, _indicesPairedDevice);

        // The table as it exists on disk: columns, foreign keys and indices
        final TableInfo _existingPairedDevice = TableInfo.read(_db, "paired_device");
        // A mismatch, such as a column renamed without a migration, returns an invalid result.
        // RoomOpenHelper then fails the open with this Expected/Found text rather than letting
        // queries run on the wrong shape.
        if (! _infoPairedDevice.equals(_existingPairedDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "paired_device(com.motorola.zenvetra.db.PairedDevice).\n"
                  + " Expected:\n" + _infoPairedDevice + "\n"
                  + " Found:\n" + _existingPairedDevice);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ea7704ba87d23fd8a05c2daefd80fca0", "5d7c6661dbac27ec1ea00117a247d40f");
    final Context _context = config.context;
    final String _name = config.name;
    // The factory cannot build a helper without a context, so a null context fails here with a
    // clear message.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context)
        .name(_name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so any version change has to come from migrations given in the
    // configuration, or from a destructive fallback.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // paired_device is the only table named, so only writes to it notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "paired_device");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO is registered with an empty list, meaning it needs no type converters.
    _typeConvertersMap.put(PairedDeviceDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Empties the one table in a single transaction.
    runInTransaction(() -> getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `paired_device`"));
  }

  @Override
  public PairedDeviceDao getDao() {
    // Double-checked locking. The field is volatile, so the unlocked read sees a fully built DAO.
    // The second null check inside the lock stops two threads from each creating one.
    if (pairedDeviceDao != null) {
      return pairedDeviceDao;
    } else {
      synchronized(this) {
        if(pairedDeviceDao == null) {
          pairedDeviceDao = new PairedDeviceDaoImpl(this);
        }
        return pairedDeviceDao;
      }
    }
  }
}
