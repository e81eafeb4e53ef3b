/*
 * Opens an SQLCipher database whose name, version and tables all come from a DatabaseSchema. On
 * first creation it runs one CREATE statement per table built by SqlTableBuilder and then passes
 * the database to the schema, while open and upgrade events go straight to the schema; each hook
 * logs a failure and rethrows it, so the open call fails.
 */
package com.brivono.fs.trframework;

import android.content.Context;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper
{
	private DatabaseSchema config;

	public DatabaseHelper(Context context, DatabaseSchema config)
	{
		// The null factory selects the default cursor factory.
		super(context, config.getDatabaseName(), null, config.getVersion());
		this.config = config;
	}

	private void logSql(String sql)
	{
		FrameworkLogger.logDebug(DatabaseHelper.class, "logSql", sql);
	}

	private void logException(String methodName, Throwable ex)
	{
		FrameworkLogger.logDebugThrowable(DatabaseHelper.class, "logException", methodName, ex);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			Vector<DbRecord> entities = this.config.getTables();
			int count = entities.size();
			for (int i = 0; i < count; i++)
			{
				String sql = SqlTableBuilder.buildCreateStatement(entities.elementAt(i));
				logSql(sql);
				db.execSQL(sql);
			}
			// Called only after every table exists, so schema code can rely on them.
			this.config.onCreate(db);
		}
		catch (Exception ex)
		{
			logException("onCreate", ex);
			throw ex;
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		// The base class runs first, so the schema sees a fully opened database.
		super.onOpen(db);
		try
		{
			this.config.onOpen(db);
		}
		catch (Exception ex)
		{
			logException("onOpen", ex);
			throw ex;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try
		{
			this.config.onUpgrade(db, oldVersion, newVersion);
		}
		catch (Exception ex)
		{
			logException("onUpgrade", ex);
			throw ex;
		}
	}
}
