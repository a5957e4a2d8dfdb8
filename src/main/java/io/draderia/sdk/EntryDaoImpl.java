/*
 * Stores, counts, pages through and deletes rows of the data_entries table through Room,
 * implementing EntryDao on top of the given RoomDatabase. Each operation is handed to
 * CoroutinesRoom.execute, so callers suspend on the supplied Continuation. Writes pass true as the
 * transaction flag and also open an explicit transaction. The two reads pass false and use a
 * cancellation signal. Records are encoded by dataConverter when inserted and decoded when loaded,
 * and dates go through dateConverter as Long timestamps. The fixed statements are built once in
 * the constructor and reused through acquire and release, while deleteByIds compiles a new
 * statement on each call.
 */
package io.draderia.sdk;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class EntryDaoImpl implements EntryDao {
   /**
    * Used in both directions: encodeRecord when binding an insert, decryptRecord when rebuilding
    * rows in loadEntriesAfter.
    */
   private final DataRecordConverter dataConverter = new DataRecordConverter();
   private final DateConverter dateConverter = new DateConverter();
   private final RoomDatabase database;
   /**
    * Holds the INSERT statement below and binds each DataEntryEntity's three columns into it.
    */
   private final EntityInsertionAdapter __insertAdapterOfDataEntryEntity;
   private final SharedSQLiteStatement clearStatement;
   private final SharedSQLiteStatement deleteOldestStatement;
   private final SharedSQLiteStatement deleteOlderStatement;

   public EntryDaoImpl(RoomDatabase database) {
      this.database = database;
      this.__insertAdapterOfDataEntryEntity = new EntityInsertionAdapter(database) {
         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            bind(statement, (DataEntryEntity) entity);
         }

         @Override
         protected String createQuery() {
            // The id goes through nullif(?, 0), so an id of 0 is stored as NULL and the column
            // picks its own value. A nonzero id that collides with an existing key replaces that
            // row because of OR REPLACE.
            return "INSERT OR REPLACE INTO `data_entries` (`data`,`date`,`id`) VALUES (?,?,nullif(?, 0))";
         }

         // Bind indexes 1 to 3 must follow the column order `data`,`date`,`id` in the query above.
         protected void bind(SupportSQLiteStatement statement, DataEntryEntity entity) {
            String data = EntryDaoImpl.this.dataConverter.encodeRecord(entity.getRecord());
            // A record that encodes to null is stored as SQL NULL rather than as a string.
            if (data == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, data);
            }

            Long timestamp = EntryDaoImpl.this.dateConverter.toTimestamp(entity.getDate());
            if (timestamp == null) {
               statement.bindNull(2);
            } else {
               statement.bindLong(2, timestamp);
            }

            // The id is always bound as a number; the SQL itself turns 0 into NULL.
            statement.bindLong(3, entity.getId());
         }
      };
      this.clearStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM data_entries";
         }
      };
      this.deleteOldestStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM data_entries WHERE id IN (SELECT id FROM data_entries ORDER BY date ASC LIMIT ?)";
         }
      };
      this.deleteOlderStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM data_entries WHERE date < ?";
         }
      };
   }

   @Override
   public Object insert(final DataEntryEntity entry, Continuation continuation) {
      return CoroutinesRoom.execute(this.database, true, new Callable() {
         @Override
         public Unit call() {
            // The transaction wraps a single insert. If the insert throws,
            // setTransactionSuccessful is skipped and endTransaction in finally rolls the insert
            // back.
            EntryDaoImpl.this.database.beginTransaction();

            try {
               EntryDaoImpl.this.__insertAdapterOfDataEntryEntity.insert(entry);
               EntryDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EntryDaoImpl.this.database.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object count(Continuation continuation) {
      // The query takes no arguments. It is released in the finally block only after its cursor
      // has been closed.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM data_entries", 0);
      CancellationSignal signal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, signal, new Callable() {
         @Override
         public Integer call() {
            Cursor _cursor = DBUtil.query(EntryDaoImpl.this.database, query, false, null);

            try {
               // A cursor with no row gives 0 rather than failing.
               return _cursor.moveToFirst() ? Integer.valueOf(_cursor.getInt(0)) : Integer.valueOf(0);
            } finally {
               _cursor.close();
               query.release();
            }
         }
      }, continuation);
   }

   @Override
   public Object deleteAll(Continuation continuation) {
      return CoroutinesRoom.execute(this.database, true, new Callable() {
         @Override
         public Integer call() {
            // The statement is borrowed from the shared pool. The outer finally returns it even
            // when the transaction throws.
            SupportSQLiteStatement _stmt = EntryDaoImpl.this.clearStatement.acquire();

            Integer _result;
            try {
               EntryDaoImpl.this.database.beginTransaction();

               try {
                  // executeUpdateDelete reports how many rows were removed, and that count becomes
                  // the suspended result.
                  _result = _stmt.executeUpdateDelete();
                  EntryDaoImpl.this.database.setTransactionSuccessful();
               } finally {
                  EntryDaoImpl.this.database.endTransaction();
               }
            } finally {
               EntryDaoImpl.this.clearStatement.release(_stmt);
            }

            return _result;
         }
      }, continuation);
   }

   @Override
   public Object deleteOldest(final int count_, Continuation continuation) {
      return CoroutinesRoom.execute(this.database, true, new Callable() {
         @Override
         public Integer call() {
            SupportSQLiteStatement _stmt = EntryDaoImpl.this.deleteOldestStatement.acquire();
            // The count is bound before the try block. With a count of 3, the three entries with
            // the earliest dates are removed. SQLite treats a negative LIMIT as no limit, so such
            // a value removes every row.
            _stmt.bindLong(1, count_);

            Integer _result;
            try {
               EntryDaoImpl.this.database.beginTransaction();

               try {
                  _result = _stmt.executeUpdateDelete();
                  EntryDaoImpl.this.database.setTransactionSuccessful();
               } finally {
                  EntryDaoImpl.this.database.endTransaction();
               }
            } finally {
               EntryDaoImpl.this.deleteOldestStatement.release(_stmt);
            }

            return _result;
         }
      }, continuation);
   }

   @Override
   public Object deleteOlderThan(final long cutoff, Continuation continuation) {
      return CoroutinesRoom.execute(this.database, true, new Callable() {
         @Override
         public Integer call() {
            SupportSQLiteStatement _stmt = EntryDaoImpl.this.deleteOlderStatement.acquire();
            // Only a strict less-than is applied. For a cutoff of 1000, a row dated 999 is deleted
            // and a row dated exactly 1000 is kept.
            _stmt.bindLong(1, cutoff);

            Integer _result;
            try {
               EntryDaoImpl.this.database.beginTransaction();

               try {
                  _result = _stmt.executeUpdateDelete();
                  EntryDaoImpl.this.database.setTransactionSuccessful();
               } finally {
                  EntryDaoImpl.this.database.endTransaction();
               }
            } finally {
               EntryDaoImpl.this.deleteOlderStatement.release(_stmt);
            }

            return _result;
         }
      }, continuation);
   }

   @Override
   public Object loadEntriesAfter(final long afterId, final int limit, Continuation continuation) {
      // Keyset paging: ask with afterId 0 and limit 50, then pass the last returned id to get the
      // next page, in ascending id order.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM data_entries WHERE id > ? ORDER BY id ASC LIMIT ?", 2);
      query.bindLong(1, afterId);
      query.bindLong(2, limit);
      CancellationSignal signal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, signal, new Callable() {
         @Override
         public List call() {
            Cursor _cursor = DBUtil.query(EntryDaoImpl.this.database, query, false, null);

            List _result;
            try {
               int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
               int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               // The list is presized from the cursor's row count.
               _result = new ArrayList(_cursor.getCount());

               while (_cursor.moveToNext()) {
                  String _tmp = _cursor.isNull(_cursorIndexOfData) ? null : _cursor.getString(_cursorIndexOfData);
                  // A NULL data column is passed to the converter as null.
                  DataRecord _tmpData = EntryDaoImpl.this.dataConverter.decryptRecord(_tmp);
                  Long _tmp_1 = _cursor.isNull(_cursorIndexOfDate) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDate));
                  Date _tmpDate = EntryDaoImpl.this.dateConverter.fromTimestamp(_tmp_1);
                  // A NULL date, or one the converter turns into null, aborts the whole load. The
                  // finally block still closes the cursor and releases the query.
                  if (_tmpDate == null) {
                     throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
                  }

                  long _tmpId = _cursor.getLong(_cursorIndexOfId);
                  _result.add(new DataEntryEntity(_tmpData, _tmpDate, _tmpId));
               }
            } finally {
               _cursor.close();
               query.release();
            }

            return _result;
         }
      }, continuation);
   }

   @Override
   public Object deleteByIds(final List ids, Continuation continuation) {
      return CoroutinesRoom.execute(this.database, true, new Callable() {
         @Override
         public Integer call() {
            StringBuilder builder = StringUtil.newStringBuilder();
            builder.append("DELETE FROM data_entries WHERE id IN (");
            // One placeholder is added per id, so three ids produce "IN (?,?,?)".
            StringUtil.appendPlaceholders(builder, ids.size());
            builder.append(")");
            String _sql = builder.toString();
            // This statement is compiled on each call because its placeholder count depends on the
            // list size, and it is not returned to any pool.
            SupportSQLiteStatement _stmt = EntryDaoImpl.this.database.compileStatement(_sql);
            int _argIndex = 1;

            // Each element is unboxed to bind it, so a null element throws before any delete runs.
            for (Long _item : (List<Long>) ids) {
               _stmt.bindLong(_argIndex, _item);
               _argIndex++;
            }

            // The transaction starts only after all ids are bound.
            EntryDaoImpl.this.database.beginTransaction();

            Integer _result;
            try {
               _result = _stmt.executeUpdateDelete();
               EntryDaoImpl.this.database.setTransactionSuccessful();
            } finally {
               EntryDaoImpl.this.database.endTransaction();
            }

            return _result;
         }
      }, continuation);
   }

   /**
    * Room needs no externally supplied type converters, because this class creates its converters
    * in its own fields.
    */
   public static List getRequiredConverters() {
      return Collections.EMPTY_LIST;
   }
}
