/*
 * Room's concrete database for AnalyticsDatabase. It builds the SQLite open helper that creates,
 * checks and opens the data_entries table, tracks that table for invalidation, clears it, and
 * hands out one lazily created EntryDaoImpl. createOpenHelper wires a RoomOpenHelper delegate for
 * schema version 1 into the configured helper factory, and Room calls the delegate as the file is
 * created, migrated or opened. Room compares the two hash strings passed beside the delegate with
 * the hash stored in room_master_table, which createAllTables writes.
 */
package io.draderia.sdk.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.draderia.sdk.EntryDao;
import io.draderia.sdk.EntryDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Room implementation of [AnalyticsDatabase], found by Room under this name. The identity hash
 * is checked on every open, so it stays fixed for version 1.
 */
public final class AnalyticsDatabase_Impl extends AnalyticsDatabase {
   /**
    * Volatile, so the double-checked creation in entryDao publishes a fully built DAO to other
    * threads.
    */
   private volatile EntryDao _entryDao;

   @Override
   protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
      // The 1 is the schema version; a file stored at any other version goes through Room's
      // migration path.
      final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
         @Override
         public void createAllTables(SupportSQLiteDatabase db) {
            // Because id is AUTOINCREMENT, SQLite never reuses an id, even after the rows with the
            // highest ids are deleted. date is NOT NULL, while data may be null.
            db.execSQL("CREATE TABLE IF NOT EXISTS `data_entries` (`data` TEXT, `date` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
            db.execSQL(RoomMasterTable.CREATE_QUERY);
            // Stores the identity hash in room_master_table so that later opens can compare it
            // with the one this code expects.
            db.execSQL(RoomMasterTable.createInsertQuery("5c1f0e2ad7b34a0f9e8d6c4b2a190817"));
         }

         @Override
         public void dropAllTables(SupportSQLiteDatabase db) {
            // Dropping the table loses every stored entry; registered callbacks then learn of it
            // through onDestructiveMigration.
            db.execSQL("DROP TABLE IF EXISTS `data_entries`");
            final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
            if (_callbacks != null) {
               for (RoomDatabase.Callback _callback : _callbacks) {
                  _callback.onDestructiveMigration(db);
               }
            }
         }

         @Override
         public void onCreate(SupportSQLiteDatabase db) {
            final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
            if (_callbacks != null) {
               for (RoomDatabase.Callback _callback : _callbacks) {
                  _callback.onCreate(db);
               }
            }
         }

         @Override
         public void onOpen(SupportSQLiteDatabase db) {
            // mDatabase is set before the invalidation tracker starts and before the callbacks
            // run, so both can use the open database.
            mDatabase = db;
            internalInitInvalidationTracker(db);
            final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
            if (_callbacks != null) {
               for (RoomDatabase.Callback _callback : _callbacks) {
                  _callback.onOpen(db);
               }
            }
         }

         @Override
         public void onPreMigrate(SupportSQLiteDatabase db) {
            // There are no FTS tables here, so no sync triggers exist to drop.
            DBUtil.dropFtsSyncTriggers(db);
         }

         @Override
         public void onPostMigrate(SupportSQLiteDatabase db) {
         }

         @Override
         public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
            // Each column is given as name, type, not-null flag, position in the primary key (1
            // for id, 0 otherwise), default value and origin.
            final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(3);
            _columns.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columns.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
            final TableInfo _info = new TableInfo("data_entries", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
            // The live table is read from the file and compared with the expected one. Any
            // difference in name, type, nullability or key position fails validation, and Room
            // then throws with this message.
            final TableInfo _existing = TableInfo.read(db, "data_entries");
            if (!_info.equals(_existing)) {
               return new RoomOpenHelper.ValidationResult(false, "data_entries(io.draderia.sdk.DataEntryEntity).\n"
                     + " Expected:\n" + _info + "\n"
                     + " Found:\n" + _existing);
            }
            return new RoomOpenHelper.ValidationResult(true, null);
         }
      }, "5c1f0e2ad7b34a0f9e8d6c4b2a190817", "0d9a3f6e1c2b4d5a8f7e6c5b4a392817");
      // config.name is the database file name; a null name gives an in-memory database.
      final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name).callback(_openCallback).build();
      return config.sqliteOpenHelperFactory.create(_sqliteConfig);
   }

   @Override
   protected InvalidationTracker createInvalidationTracker() {
      final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
      final HashMap<String, java.util.Set<String>> _viewTables = new HashMap<String, java.util.Set<String>>(0);
      // Only data_entries is observed; there are no shadow tables and no views.
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "data_entries");
   }

   @Override
   public void clearAllTables() {
      // Throws when called on the main thread, because the delete and the VACUUM below block.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      try {
         super.beginTransaction();
         _db.execSQL("DELETE FROM `data_entries`");
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         // The checkpoint runs after the transaction ends and copies the write-ahead log into the
         // main file. VACUUM then rebuilds the file to release freed pages. SQLite refuses VACUUM
         // inside a transaction, which is why it is guarded by the check.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }
      }
   }

   @Override
   protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
      // EntryDaoImpl reports the type converters it needs, which Room checks against those given
      // to the builder.
      _typeConvertersMap.put(EntryDao.class, EntryDaoImpl.getRequiredConverters());
      return _typeConvertersMap;
   }

   @Override
   public EntryDao entryDao() {
      // The unsynchronized read serves the common case, and the second check inside the lock
      // ensures that only one EntryDaoImpl is ever created.
      if (_entryDao != null) {
         return _entryDao;
      } else {
         synchronized (this) {
            if (_entryDao == null) {
               _entryDao = new EntryDaoImpl(this);
            }
            return _entryDao;
         }
      }
   }
}
