package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Base of the framework database: opens the schema's file through DatabaseHelper with the given
 * password, keeps the shared instance, and reads and writes DbRecord rows. Values always go in as
 * bound arguments; rows are matched by the record's getKeyWhereClause and getKeys.
 */
abstract class DataWriter implements DatabaseSchema
{
	static DataWriter sharedInstance;

	private Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	/**
	 * Resets the database: the open one is closed and its file deleted, so the next
	 * openNamedDatabase starts from an empty schema. Returns null when done.
	 */
	static synchronized FrameworkError openDatabase(Context context, Class<? extends DataWriter> type)
	{
		try
		{
			DataWriter old = sharedInstance;
			sharedInstance = null;
			if (old != null && old.helper != null) { old.helper.close(); }
			DataWriter writer = newInstance(type);
			context.deleteDatabase(writer.getDatabaseName());
			return null;
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(DataWriter.class, "openDatabase", e);
			return FrameworkError.undefinedWithMessage("Unable to reset database: " + e.getMessage());
		}
	}

	/**
	 * Opens (creating or upgrading) the schema's database file, keyed by password. The new
	 * instance is shared from the start; isInitialized stays false if the open fails.
	 */
	static synchronized FrameworkError openNamedDatabase(Context context, Class<? extends DataWriter> type, String password)
	{
		try
		{
			DataWriter writer = newInstance(type);
			writer.context = context;
			sharedInstance = writer;
			SQLiteDatabase.loadLibs(context);
			writer.helper = new DatabaseHelper(context, writer);
			writer.db = writer.helper.getWritableDatabase(password);
			return null;
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(DataWriter.class, "openNamedDatabase", e);
			return FrameworkError.undefinedWithMessage("Unable to open database: " + e.getMessage());
		}
	}

	private static <T> T newInstance(Class<T> type) throws Exception
	{
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	final Context getContext() { return this.context; }

	final SQLiteDatabase getWritableDb() { return this.db; }

	final boolean isInitialized() { return this.db != null && this.db.isOpen(); }

	final void endTransaction(SQLiteDatabase database)
	{
		if (database != null) { database.endTransaction(); }
	}

	final void logSql(String sql)
	{
		FrameworkLogger.logDebug(this.getClass(), "logSql", sql);
	}

	final void logException(String methodName, Exception ex)
	{
		FrameworkLogger.logDebugThrowable(this.getClass(), "logException", methodName, ex);
	}

	/**
	 * Writes every row of the table to the debug log under the tag.
	 */
	final void logTableContents(String table, String tag)
	{
		Cursor cursor = null;
		try
		{
			cursor = this.db.query(table, null, null, null, null, null, null, null);
			FrameworkLogger.logDebug(this.getClass(), tag, table + ": " + cursor.getCount() + " rows");
			while (cursor.moveToNext()) { FrameworkLogger.logDebug(this.getClass(), tag, DatabaseUtils.dumpCurrentRowToString(cursor)); }
		}
		catch (Exception ex) { this.logException("logTableContents", ex); }
		finally { if (cursor != null) { cursor.close(); } }
	}

	final <T extends DbRecord> T findFirst(Class<T> type, String where, String[] args, String orderBy)
	{
		ArrayList<T> rows = this.findAll(type, where, args, orderBy, "1");
		return rows.size() > 0 ? rows.get(0) : null;
	}

	/**
	 * Every row matching where (all rows for null or empty), in orderBy order, at most limit
	 * rows. A failing query is logged and gives the rows read so far.
	 */
	final <T extends DbRecord> ArrayList<T> findAll(Class<T> type, String where, String[] args, String orderBy, String limit)
	{
		ArrayList<T> rows = new ArrayList<T>();
		Cursor cursor = null;
		try
		{
			String table = newInstance(type).getTableName();
			cursor = this.db.query(table, null, where, args, null, null, orderBy, limit);
			while (cursor.moveToNext())
			{
				T row = newInstance(type);
				row.readFrom(cursor);
				rows.add(row);
			}
		}
		catch (Exception ex) { this.logException("findAll", ex); }
		finally { if (cursor != null) { cursor.close(); } }
		return rows;
	}

	/**
	 * Replaces the row with the record's key by the record, in one transaction.
	 */
	final <T extends DbRecord> void insertOrReplace(Class<T> type, T record)
	{
		try
		{
			this.db.beginTransaction();
			this.db.delete(record.getTableName(), record.getKeyWhereClause(), record.getKeys());
			this.db.insert(record.getTableName(), null, record.toContentValues());
			this.db.setTransactionSuccessful();
		}
		catch (Exception ex) { this.logException("insertOrReplace", ex); }
		finally { this.endTransaction(this.db); }
	}

	/**
	 * Updates the row with the record's key, or inserts the record when there is none.
	 */
	final <T extends DbRecord> void insertOrUpdate(Class<T> type, T record)
	{
		try
		{
			int count = this.db.update(record.getTableName(), record.toContentValues(), record.getKeyWhereClause(), record.getKeys());
			if (count == 0) { this.db.insert(record.getTableName(), null, record.toContentValues()); }
		}
		catch (Exception ex) { this.logException("insertOrUpdate", ex); }
	}

	final <T extends DbRecord> void insertRecord(Class<T> type, T record)
	{
		try { this.db.insert(record.getTableName(), null, record.toContentValues()); }
		catch (Exception ex) { this.logException("insertRecord", ex); }
	}

	final <T extends DbRecord> void insertAll(Class<T> type, ArrayList<T> records)
	{
		try
		{
			this.db.beginTransaction();
			for (T record : records) { this.db.insert(record.getTableName(), null, record.toContentValues()); }
			this.db.setTransactionSuccessful();
		}
		catch (Exception ex) { this.logException("insertAll", ex); }
		finally { this.endTransaction(this.db); }
	}

	final void deleteWhere(String table, String where, String[] args)
	{
		try { this.db.delete(table, where, args); }
		catch (Exception ex) { this.logException("deleteWhere", ex); }
	}

	final void clearTable(String table) { this.deleteWhere(table, null, null); }

	/**
	 * Empties every table of the schema.
	 */
	final void clearAllTables()
	{
		for (DbRecord table : this.getTables()) { this.clearTable(table.getTableName()); }
	}

	final int countRows(String table, String where) { return this.countRows(table, where, null); }

	/**
	 * A null or empty where counts every row.
	 */
	final int countRows(String table, String where, String[] args)
	{
		String sql = "SELECT COUNT(*) FROM " + table + (where != null && where.length() > 0 ? " WHERE " + where : "");
		return (int) this.queryNumber(sql, args, 0);
	}

	/**
	 * The first column of the first row, or null when there is no row.
	 */
	final byte[] queryBlob(String sql, String[] args)
	{
		Cursor cursor = null;
		try
		{
			cursor = this.db.rawQuery(sql, args);
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		}
		catch (Exception ex) { this.logException("queryBlob", ex); return null; }
		finally { if (cursor != null) { cursor.close(); } }
	}

	final long queryNumber(String sql, int defaultValue) { return this.queryNumber(sql, null, defaultValue); }

	private long queryNumber(String sql, String[] args, long defaultValue)
	{
		Cursor cursor = null;
		try
		{
			cursor = this.db.rawQuery(sql, args);
			return cursor.moveToFirst() ? cursor.getLong(0) : defaultValue;
		}
		catch (Exception ex) { this.logException("queryNumber", ex); return defaultValue; }
		finally { if (cursor != null) { cursor.close(); } }
	}

	final ArrayList<Long> queryLongList(String sql, String[] args)
	{
		ArrayList<Long> values = new ArrayList<Long>();
		Cursor cursor = null;
		try
		{
			cursor = this.db.rawQuery(sql, args);
			while (cursor.moveToNext()) { values.add(cursor.getLong(0)); }
		}
		catch (Exception ex) { this.logException("queryLongList", ex); }
		finally { if (cursor != null) { cursor.close(); } }
		return values;
	}

	final void execSql(String sql)
	{
		try
		{
			this.logSql(sql);
			this.db.execSQL(sql);
		}
		catch (Exception ex) { this.logException("execSql", ex); }
	}
}
