/*
 * Implements PairedDeviceDao on a Room database table named paired_device, copying each row into a
 * PairedDevice and back. The constructor builds three write statements once: an insert adapter and
 * an update adapter that bind the six fields by position, and a shared delete keyed by deviceId.
 * Each write runs in its own transaction. Each read acquires a RoomSQLiteQuery, binds its
 * argument, runs it with DBUtil.query and copies columns into new objects, then closes the cursor
 * and releases the query in a finally block. observeAll wraps the same read in a LiveData that
 * reruns whenever the table is invalidated.
 */
package app.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PairedDeviceDaoImpl implements PairedDeviceDao {
    // Every query and statement in this class runs against this database, and the three write
    // wrappers below are built on it.
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<PairedDevice> __insertionAdapterOfPairedDevice;
    public final EntityDeletionOrUpdateAdapter<PairedDevice> __updateAdapterOfPairedDevice;
    public final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceId;

    // The insert, update and delete wrappers are created once per instance and reused by every
    // later write call.
    public PairedDeviceDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPairedDevice = new EntityInsertionAdapter<PairedDevice>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict abort this statement and makes
                // executeInsert throw, instead of replacing the stored row. Placeholders 1 to 6
                // match the bind indexes in bind().
                return "INSERT OR ABORT INTO `paired_device` (`deviceId`,`secretKey`,`deviceName`,`time`,`nonceDeviceId`,`sn`) VALUES (?,?,?,?,?,?)";
            }

            // Positions 1 to 6 follow the column list in createQuery, so reordering only one side
            // would store values in the wrong columns.
            @Override
            public void bind(SupportSQLiteStatement stmt, PairedDevice entity) {
                // bindString is only called with a non-null value, and an absent field is stored
                // as SQL NULL.
                if (entity.deviceId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, entity.deviceId);
                }

                if (entity.secretKey == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.secretKey);
                }

                if (entity.deviceName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.deviceName);
                }

                // time is a primitive long, so it has no null case and is always bound as a
                // number.
                stmt.bindLong(4, entity.time);
                if (entity.nonceDeviceId == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.nonceDeviceId);
                }

                if (entity.sn == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, entity.sn);
                }

            }
        };
        // Rewrites all six columns of the row whose sn equals the entity's sn. Here sn is the key,
        // while deleteByDeviceId, findByDeviceId and getSecretKey key on deviceId.
        this.__updateAdapterOfPairedDevice = new EntityDeletionOrUpdateAdapter<PairedDevice>(__db) {
            @Override
            public String createQuery() {
                // Placeholders 6 and 7 both take entity.sn, so this statement cannot change a
                // row's sn. If sn is null, `sn = NULL` is never true in SQL and no row is updated.
                return "UPDATE OR ABORT `paired_device` SET `deviceId` = ?,`secretKey` = ?,`deviceName` = ?,`time` = ?,`nonceDeviceId` = ?,`sn` = ? WHERE `sn` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PairedDevice entity) {
                if (entity.deviceId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, entity.deviceId);
                }

                if (entity.secretKey == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.secretKey);
                }

                if (entity.deviceName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.deviceName);
                }

                stmt.bindLong(4, entity.time);
                if (entity.nonceDeviceId == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.nonceDeviceId);
                }

                if (entity.sn == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, entity.sn);
                }

                // The row to update is matched by its sn
                if (entity.sn == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, entity.sn);
                }

            }
        };
        // One compiled DELETE that deleteByDeviceId acquires, binds at placeholder 1 and hands
        // back after each call.
        this.__preparedStmtOfDeleteByDeviceId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM paired_device WHERE deviceId = ?";
            }
        };
    }

    @Override
    public PairedDevice findBySn(String sn) {
        // Ascending time lets moveToFirst below pick the earliest stored row when several rows
        // share an sn. For example, rows with time 100 and 250 give the one at 100.
        String _sql = "SELECT * FROM paired_device WHERE sn = ? ORDER BY time";
        // The 1 is the number of placeholders in _sql. The query object comes from Room's pool, so
        // it must be released when done.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null sn binds NULL, and `sn = NULL` matches no row, so the method then returns null.
        if (sn == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sn);
        }

        // Room checks that this blocking read is not made from inside a suspending transaction.
        // The check runs before any cursor is opened.
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        try {
            // Columns are found by name because SELECT * fixes no column order in this code.
            // getColumnIndexOrThrow throws if the table lacks one of the six columns.
            int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
            int _cursorIndexOfSecretKey = CursorUtil.getColumnIndexOrThrow(_cursor, "secretKey");
            int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            int _cursorIndexOfNonceDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "nonceDeviceId");
            int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
            PairedDevice _result;
            // Only the first row is read and any further matches are ignored. An empty result
            // gives null.
            if (_cursor.moveToFirst()) {
                String _tmpDeviceId;
                if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                    _tmpDeviceId = null;
                } else {
                    _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                }

                String _tmpSecretKey;
                if (_cursor.isNull(_cursorIndexOfSecretKey)) {
                    _tmpSecretKey = null;
                } else {
                    _tmpSecretKey = _cursor.getString(_cursorIndexOfSecretKey);
                }

                String _tmpDeviceName;
                if (_cursor.isNull(_cursorIndexOfDeviceName)) {
                    _tmpDeviceName = null;
                } else {
                    _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
                }

                // No null check is made here because the target field is a primitive long.
                long _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                String _tmpNonceDeviceId;
                if (_cursor.isNull(_cursorIndexOfNonceDeviceId)) {
                    _tmpNonceDeviceId = null;
                } else {
                    _tmpNonceDeviceId = _cursor.getString(_cursorIndexOfNonceDeviceId);
                }

                String _tmpSn;
                if (_cursor.isNull(_cursorIndexOfSn)) {
                    _tmpSn = null;
                } else {
                    _tmpSn = _cursor.getString(_cursorIndexOfSn);
                }

                _result = new PairedDevice(_tmpDeviceId, _tmpSecretKey, _tmpDeviceName, _tmpTime, _tmpNonceDeviceId, _tmpSn);
            } else {
                _result = null;
            }

            return _result;
        } finally {
            // Runs on every path, including when a column lookup throws, so the cursor is closed
            // and the pooled query goes back for reuse.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<PairedDevice>> observeAll() {
        // GROUP BY deviceId collapses rows that share a deviceId into one entry. With no aggregate
        // in the select list, the query does not fix which row of a group supplies the other
        // columns. The groups are then ordered newest time first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM paired_device GROUP BY deviceId ORDER BY time DESC", 0);
        // Only changes to this table cause the LiveData to recompute.
        String[] tableNames = {"paired_device"};
        Callable<List<PairedDevice>> computeFunction = new Callable<List<PairedDevice>>() {
            @Override
            public List<PairedDevice> call() {
                // Runs once for each emission. The statement is not released here because the same
                // bound query is run again each time the table changes.
                Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                List<PairedDevice> _result;
                try {
                    int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
                    int _cursorIndexOfSecretKey = CursorUtil.getColumnIndexOrThrow(_cursor, "secretKey");
                    int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
                    int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                    int _cursorIndexOfNonceDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "nonceDeviceId");
                    int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
                    // Sized from the row count, so zero rows give an empty list, never null.
                    _result = new ArrayList<>(_cursor.getCount());

                    while (_cursor.moveToNext()) {
                        String _tmpDeviceId = _cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId);
                        String _tmpSecretKey = _cursor.isNull(_cursorIndexOfSecretKey) ? null : _cursor.getString(_cursorIndexOfSecretKey);
                        String _tmpDeviceName = _cursor.isNull(_cursorIndexOfDeviceName) ? null : _cursor.getString(_cursorIndexOfDeviceName);
                        long _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                        String _tmpNonceDeviceId = _cursor.isNull(_cursorIndexOfNonceDeviceId) ? null : _cursor.getString(_cursorIndexOfNonceDeviceId);
                        String _tmpSn = _cursor.isNull(_cursorIndexOfSn) ? null : _cursor.getString(_cursorIndexOfSn);
                        _result.add(new PairedDevice(_tmpDeviceId, _tmpSecretKey, _tmpDeviceName, _tmpTime, _tmpNonceDeviceId, _tmpSn));
                    }
                } finally {
                    _cursor.close();
                }
                return _result;
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        };
        // The tracker rejects table names it does not know.
        return this.__db.getInvalidationTracker().createLiveData(tableNames, false, computeFunction);
    }

    @Override
    public void update(PairedDevice pairedDevice) {
        this.__db.assertNotSuspendingTransaction();
        // Gives the update its own commit. If handle throws, endTransaction rolls back, because
        // setTransactionSuccessful was never reached.
        this.__db.beginTransaction();

        try {
            // The count of changed rows returned by handle is discarded. An update whose sn
            // matches no stored row therefore completes without error and changes nothing.
            this.__updateAdapterOfPairedDevice.handle(pairedDevice);

            // This is reached only if the update did not throw. endTransaction() in the finally
            // runs either way.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public PairedDevice findByDeviceId(String deviceId) {
        // Same steps as findBySn but keyed on deviceId. With ascending time, the earliest row for
        // that deviceId is returned when several exist.
        String _sql = "SELECT * FROM paired_device WHERE deviceId = ? ORDER BY time";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null deviceId matches no row, so the method returns null.
        if (deviceId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, deviceId);
        }

        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        try {
            int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
            int _cursorIndexOfSecretKey = CursorUtil.getColumnIndexOrThrow(_cursor, "secretKey");
            int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            int _cursorIndexOfNonceDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "nonceDeviceId");
            int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
            PairedDevice _result;
            if (_cursor.moveToFirst()) {
                String _tmpDeviceId;
                if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                    _tmpDeviceId = null;
                } else {
                    _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                }

                String _tmpSecretKey;
                if (_cursor.isNull(_cursorIndexOfSecretKey)) {
                    _tmpSecretKey = null;
                } else {
                    _tmpSecretKey = _cursor.getString(_cursorIndexOfSecretKey);
                }

                String _tmpDeviceName;
                if (_cursor.isNull(_cursorIndexOfDeviceName)) {
                    _tmpDeviceName = null;
                } else {
                    _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
                }

                long _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                String _tmpNonceDeviceId;
                if (_cursor.isNull(_cursorIndexOfNonceDeviceId)) {
                    _tmpNonceDeviceId = null;
                } else {
                    _tmpNonceDeviceId = _cursor.getString(_cursorIndexOfNonceDeviceId);
                }

                String _tmpSn;
                if (_cursor.isNull(_cursorIndexOfSn)) {
                    _tmpSn = null;
                } else {
                    _tmpSn = _cursor.getString(_cursorIndexOfSn);
                }

                _result = new PairedDevice(_tmpDeviceId, _tmpSecretKey, _tmpDeviceName, _tmpTime, _tmpNonceDeviceId, _tmpSn);
            } else {
                _result = null;
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<PairedDevice> getAll() {
        // Same statement as observeAll, run once on the calling thread. It gives one entry per
        // distinct deviceId, newest time first, and an empty list when the table has no rows.
        String _sql = "SELECT * FROM paired_device GROUP BY deviceId ORDER BY time DESC";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        try {
            int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
            int _cursorIndexOfSecretKey = CursorUtil.getColumnIndexOrThrow(_cursor, "secretKey");
            int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            int _cursorIndexOfNonceDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "nonceDeviceId");
            int _cursorIndexOfSn = CursorUtil.getColumnIndexOrThrow(_cursor, "sn");
            // The list is presized from the cursor's row count and filled in cursor order, which
            // keeps the newest-first ordering.
            List<PairedDevice> _result = new ArrayList<>(_cursor.getCount());

            while(_cursor.moveToNext()) {
                String _tmpDeviceId;
                if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                    _tmpDeviceId = null;
                } else {
                    _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                }

                String _tmpSecretKey;
                if (_cursor.isNull(_cursorIndexOfSecretKey)) {
                    _tmpSecretKey = null;
                } else {
                    _tmpSecretKey = _cursor.getString(_cursorIndexOfSecretKey);
                }

                String _tmpDeviceName;
                if (_cursor.isNull(_cursorIndexOfDeviceName)) {
                    _tmpDeviceName = null;
                } else {
                    _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
                }

                long _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                String _tmpNonceDeviceId;
                if (_cursor.isNull(_cursorIndexOfNonceDeviceId)) {
                    _tmpNonceDeviceId = null;
                } else {
                    _tmpNonceDeviceId = _cursor.getString(_cursorIndexOfNonceDeviceId);
                }

                String _tmpSn;
                if (_cursor.isNull(_cursorIndexOfSn)) {
                    _tmpSn = null;
                } else {
                    _tmpSn = _cursor.getString(_cursorIndexOfSn);
                }

                PairedDevice _item = new PairedDevice(_tmpDeviceId, _tmpSecretKey, _tmpDeviceName, _tmpTime, _tmpNonceDeviceId, _tmpSn);
                _result.add(_item);
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByDeviceId(String deviceId) {
        this.__db.assertNotSuspendingTransaction();
        // The parameter is bound before beginTransaction(). The statement is handed back only after
        // endTransaction().
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByDeviceId.acquire();
        if (deviceId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, deviceId);
        }

        // A single statement deletes every row with this deviceId, and no match is not an error. A
        // null deviceId binds NULL and deletes nothing.
        this.__db.beginTransaction();

        try {
            // The number of deleted rows is not checked or returned.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Handing the statement back after the transaction ends lets the next call reuse it,
            // even when the delete threw.
            this.__preparedStmtOfDeleteByDeviceId.release(_stmt);
        }

    }

    @Override
    public void insert(PairedDevice pairedDevice) {
        this.__db.assertNotSuspendingTransaction();
        // Each insert commits on its own, separate from any earlier or later write.
        this.__db.beginTransaction();

        try {
            // Under OR ABORT a conflict makes this throw, which skips setTransactionSuccessful().
            this.__insertionAdapterOfPairedDevice.insert(pairedDevice);

            this.__db.setTransactionSuccessful();
        } finally {
            // When the insert threw, ending without setTransactionSuccessful rolls the transaction
            // back, and the exception still reaches the caller.
            this.__db.endTransaction();
        }

    }

    @Override
    public String getSecretKey(String deviceId) {
        // Only one column is selected, so the value is read at index 0 instead of being looked up
        // by name. There is no ORDER BY.
        String _sql = "SELECT secretKey FROM paired_device WHERE deviceId = ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (deviceId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, deviceId);
        }

        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

        try {
            String _result;
            // Without an ORDER BY, when several rows share a deviceId the query does not fix which
            // row's secretKey comes first.
            if (_cursor.moveToFirst()) {
                // null is returned both when no row matches and when the stored secretKey is NULL,
                // so a caller cannot tell these apart from the result.
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
                }
            } else {
                _result = null;
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
