package com.motorola.zenvetra.db;

import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.db.PairedDeviceDao;
import app.db.PairedDeviceDaoImpl;

import b.t.k;
import b.t.m;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens the database and, before use, checks that the paired_device table on disk has exactly the
 * expected columns, foreign keys and indices. It also hands out a single shared DAO.
 */
public final class AppDatabase_Impl extends AppDatabase {
  public volatile PairedDeviceDao pairedDeviceDao;

  @Override
  public SupportSQLiteOpenHelper d(b.t.c_2 config) {
    final m _openCallback = new m(config, new m.a_2(3) {
      @Override
      public m.b_2 a(SupportSQLiteDatabase _db) {
        // Expected layout: six columns. Only sn has a nonzero primary key position (1), so sn
        // alone is the primary key. nonceDeviceId is the only column allowed to be null.
        final HashMap<String, b.t.t.c_2.a_2> _columnsPairedDevice = new HashMap<String, b.t.t.c_2.a_2>(6);
        _columnsPairedDevice.put("deviceId", new b.t.t.c_2.a_2("deviceId", "TEXT", true, 0, null, 1));
        _columnsPairedDevice.put("secretKey", new b.t.t.c_2.a_2("secretKey", "TEXT", true, 0, null, 1));
        _columnsPairedDevice.put("deviceName", new b.t.t.c_2.a_2("deviceName", "TEXT", true, 0, null, 1));
        _columnsPairedDevice.put("time", new b.t.t.c_2.a_2("time", "INTEGER", true, 0, null, 1));
        _columnsPairedDevice.put("nonceDeviceId", new b.t.t.c_2.a_2("nonceDeviceId", "TEXT", false, 0, null, 1));
        _columnsPairedDevice.put("sn", new b.t.t.c_2.a_2("sn", "TEXT", true, 1, null, 1));
        final HashSet<b.t.t.c_2.b_2> _foreignKeysPairedDevice = new HashSet<b.t.t.c_2.b_2>(0);
        final HashSet<b.t.t.c_2.d_2> _indicesPairedDevice = new HashSet<b.t.t.c_2.d_2>(0);
        final b.t.t.c_2 _infoPairedDevice = new b.t.t.c_2("paired_device", _columnsPairedDevice, _foreignKeysPairedDevice, _indicesPairedDevice);

        // Columns of the table as it exists on disk
        final Cursor _columnsCursor = _db.query("PRAGMA table_info(`paired_device`)");
        final HashMap<String, b.t.t.c_2.a_2> _existingColumns = new HashMap<String, b.t.t.c_2.a_2>();
        try {
          if (_columnsCursor.getColumnCount() > 0) {
            final int _nameIndex = _columnsCursor.getColumnIndex("name");
            final int _typeIndex = _columnsCursor.getColumnIndex("type");
            final int _notNullIndex = _columnsCursor.getColumnIndex("notnull");
            final int _pkIndex = _columnsCursor.getColumnIndex("pk");
            final int _defaultValueIndex = _columnsCursor.getColumnIndex("dflt_value");
            while (_columnsCursor.moveToNext()) {
              final String _name = _columnsCursor.getString(_nameIndex);
              final String _type = _columnsCursor.getString(_typeIndex);
              final boolean _notNull = _columnsCursor.getInt(_notNullIndex) != 0;
              // SQLite reports pk as the column's 1-based position within the primary key, and 0
              // for columns outside it.
              final int _primaryKeyPosition = _columnsCursor.getInt(_pkIndex);
              final String _defaultValue = _columnsCursor.getString(_defaultValueIndex);
              _existingColumns.put(_name, new b.t.t.c_2.a_2(_name, _type, _notNull, _primaryKeyPosition, _defaultValue, 2));
            }
          }
        } finally {
          _columnsCursor.close();
        }

        // Foreign keys of the table as it exists on disk
        final HashSet<b.t.t.c_2.b_2> _existingForeignKeys = new HashSet<b.t.t.c_2.b_2>();
        final Cursor _foreignKeysCursor = _db.query("PRAGMA foreign_key_list(`paired_device`)");
        try {
          final int _idIndex = _foreignKeysCursor.getColumnIndex("id");
          final int _seqIndex = _foreignKeysCursor.getColumnIndex("seq");
          final int _tableIndex = _foreignKeysCursor.getColumnIndex("table");
          final int _onDeleteIndex = _foreignKeysCursor.getColumnIndex("on_delete");
          final int _onUpdateIndex = _foreignKeysCursor.getColumnIndex("on_update");
          // The mappings are read from the same cursor first. The loop below positions the cursor
          // with moveToPosition, so where this call leaves it does not matter.
          final List<b.t.t.c_2.c_3> _mappings = b.t.t.c_2.a(_foreignKeysCursor);
          final int _count = _foreignKeysCursor.getCount();
          for (int _i = 0; _i < _count; _i++) {
            _foreignKeysCursor.moveToPosition(_i);
            // A multi-column foreign key appears as several rows with the same id and seq 0, 1,
            // and so on. Only the seq 0 row creates an entry, and that entry collects the columns
            // of every mapping with that id. For example, a two-column key gives rows (id 0, seq
            // 0) and (id 0, seq 1), which become one key with two from and two to columns.
            if (_foreignKeysCursor.getInt(_seqIndex) == 0) {
              final int _id = _foreignKeysCursor.getInt(_idIndex);
              final ArrayList<String> _fromColumns = new ArrayList<String>();
              final ArrayList<String> _toColumns = new ArrayList<String>();
              for (b.t.t.c_2.c_3 _mapping : _mappings) {
                if (_mapping.a == _id) {
                  _fromColumns.add(_mapping.c);
                  _toColumns.add(_mapping.d);
                }
              }
              _existingForeignKeys.add(new b.t.t.c_2.b_2(_foreignKeysCursor.getString(_tableIndex),
                  _foreignKeysCursor.getString(_onDeleteIndex), _foreignKeysCursor.getString(_onUpdateIndex),
                  _fromColumns, _toColumns));
            }
          }
        } finally {
          _foreignKeysCursor.close();
        }

        // Indices of the table as it exists on disk; null when they cannot be read
        final Cursor _indicesCursor = _db.query("PRAGMA index_list(`paired_device`)");
        // Null means the indices could not be read, which is different from an empty set meaning
        // the table has none.
        HashSet<b.t.t.c_2.d_2> _existingIndices = null;
        try {
          final int _nameIndex = _indicesCursor.getColumnIndex("name");
          final int _originIndex = _indicesCursor.getColumnIndex("origin");
          final int _uniqueIndex = _indicesCursor.getColumnIndex("unique");
          if (_nameIndex != -1 && _originIndex != -1 && _uniqueIndex != -1) {
            _existingIndices = new HashSet<b.t.t.c_2.d_2>();
            while (_indicesCursor.moveToNext()) {
              // Only indices created with CREATE INDEX (origin "c") are compared. Indices that
              // SQLite builds for UNIQUE or PRIMARY KEY constraints are skipped.
              if (!"c".equals(_indicesCursor.getString(_originIndex))) {
                continue;
              }
              final b.t.t.c_2.d_2 _index = b.t.t.c_2.b(_db, _indicesCursor.getString(_nameIndex),
                  _indicesCursor.getInt(_uniqueIndex) == 1);
              // One index that cannot be read makes the whole set null instead of leaving it
              // partly filled.
              if (_index == null) {
                _existingIndices = null;
                break;
              }
              _existingIndices.add(_index);
            }
          }
        } finally {
          _indicesCursor.close();
        }

        final b.t.t.c_2 _existingPairedDevice = new b.t.t.c_2("paired_device", _existingColumns, _existingForeignKeys, _existingIndices);
        // On a mismatch, the result carries both the expected and the found layout as text so the
        // difference can be seen.
        if (! _infoPairedDevice.equals(_existingPairedDevice)) {
          return new m.b_2(false, "paired_device(com.motorola.zenvetra.db.PairedDevice).\n"
                  + " Expected:\n" + _infoPairedDevice + "\n"
                  + " Found:\n" + _existingPairedDevice);
        }
        return new m.b_2(true, null);
      }
    }, "ea7704ba87d23fd8a05c2daefd80fca0", "5d7c6661dbac27ec1ea00117a247d40f");
    final Context _context = config.b;
    final String _name = config.c;
    // The context is checked only after the callback is built, and before any helper is created.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context,
        _name, _openCallback, false);
    final SupportSQLiteOpenHelper _helper = config.a.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<b.t.s.b_2> e(
      Map<Class<? extends b.t.s.a_2>, b.t.s.a_2> autoMigrationSpecs) {
    // There are no automatic migrations, so the list is always empty.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends b.t.s.a_2>> f() {
    final Set<Class<? extends b.t.s.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends b.t.s.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public k c() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // paired_device is the only table tracked. There are no shadow tables and no views.
    return new k(this, _shadowTablesMap, _viewTables, "paired_device");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> g() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO is registered with no type converters.
    _typeConvertersMap.put(PairedDeviceDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public PairedDeviceDao getDao() {
    // Double-checked locking: the volatile field makes a published DAO visible to every thread,
    // and the synchronized block ensures only one is ever created.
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
