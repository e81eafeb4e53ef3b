/*
 * Keeps the framework's encrypted SQLite store: it declares the table set and schema version,
 * builds and applies the SQL that creates the database or moves it between versions, and wraps the
 * queries the rest of the framework runs. Settings are id-keyed TrConfig rows, read and written
 * through small typed helpers, and two of them are cached in fields. Access cookies are looked up
 * by type, system code or serial number, and bytes at fixed offsets of the type 0 and type 1
 * cookies supply a serial number, an IV and a flag. Two secret tokens are stored encrypted under a
 * context key with a random IV and are decrypted on read. Tracking records, debug log entries,
 * beacons and remote programming completions are added during use, then read back in ordered,
 * limited pages and deleted in batches of at most 100 ids.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A DataWriter subclass reached through getSharedInstance once one of the open methods has run;
 * every query helper it calls without a definition here comes from DataWriter.
 */
final class TrFrameworkDatabase extends DataWriter {

    /**
     * Holds the serial_number setting once read, and is null until then. getCachedSerialNumber
     * fills it on first use, and setSerialNumber resets it to null so the next read reloads the
     * stored value.
     */
    private Long serialNumberCache;
    /**
     * Holds debug_logging_enabled, and null means not yet loaded. setDebugLogging writes the new
     * value straight into it, so a read right after a change needs no query.
     */
    private Boolean debugLoggingCache;
    /**
     * A random UUID made once, when the instance is constructed, and handed out unchanged by
     * getSessionId.
     */
    private final String sessionId = CodecUtil.randomUuid();

	/**
	 * Casts whatever DataWriter holds as its shared instance. It returns null when none is set and
	 * throws ClassCastException if the holder is another DataWriter subclass.
	 */
	public static TrFrameworkDatabase getSharedInstance() {
		return (TrFrameworkDatabase) DataWriter.sharedInstance;
	}

	/**
	 * Opening goes through DataWriter with this class as the type to build, and whatever
	 * FrameworkError that call yields is passed back. The named variant below differs only in
	 * passing an explicit databaseName.
	 */
	static FrameworkError getDatabase(Context context) {
		return DataWriter.openDatabase(context, TrFrameworkDatabase.class);
	}

	static FrameworkError getNamedDatabase(Context context, String databaseName) {
		return DataWriter.openNamedDatabase(context, TrFrameworkDatabase.class, databaseName);
	}

	@Override
	public String getDatabaseName() {
		return "trframework_db";
	}

	@Override
	public int getVersion() {
		// Must match the version handed to getTablesForVersion in getTables and to
		// addTablesForVersion in onCreate, and the highest step tested in onUpgrade. Raising it
		// needs a new case or step in each of those places.
		return 11;
	}

	@Override
	public Vector<DbRecord> getTables() {
		return getTablesForVersion(11);
	}

	/**
	 * Returns the record types present at a given schema version. Each case lists the whole set
	 * rather than the change, and a version without a case yields an empty vector. Versions 2 and
	 * 3 list TrDebugLog for the debug log, while 4 and later list DebugLogEntry, the step that
	 * adds the upload_state column.
	 */
	private Vector<DbRecord> getTablesForVersion(int version) {
		Vector<DbRecord> tables = new Vector<DbRecord>();
		switch (version) {
			case 1:
                tables.add(new AccessCookie());
                tables.add(new TrConfig());
				break;
			case 2:
			case 3:
                tables.add(new AccessCookie());
                tables.add(new TrConfig());
                tables.add(new TrackingRecord());
                tables.add(new TrDebugLog());
				break;
			case 4:
                tables.add(new AccessCookie());
                tables.add(new TrConfig());
                tables.add(new TrackingRecord());
                tables.add(new DebugLogEntry());
				break;
			case 5:
			case 6:
                tables.add(new AccessCookie());
                tables.add(new TrConfig());
                tables.add(new TrackingRecord());
                tables.add(new DebugLogEntry());
                tables.add(new OwnerData());
				break;
			case 7:
                tables.add(new AccessCookie());
                tables.add(new TrConfig());
                tables.add(new TrackingRecord());
                tables.add(new DebugLogEntry());
                tables.add(new OwnerData());
                tables.add(new CookieMetaData());
				break;
			case 8:
			case 9:
                tables.add(new AccessCookie());
                tables.add(new TrConfig());
                tables.add(new TrackingRecord());
                tables.add(new DebugLogEntry());
                tables.add(new OwnerData());
                tables.add(new CookieMetaData());
                tables.add(new ClientMetaData());
                tables.add(new TrOwnerPhoto());
				break;
            case 10:
                tables.add(new AccessCookie());
                tables.add(new TrConfig());
                tables.add(new TrackingRecord());
                tables.add(new DebugLogEntry());
                tables.add(new OwnerData());
                tables.add(new CookieMetaData());
                tables.add(new ClientMetaData());
                tables.add(new TrOwnerPhoto());
                tables.add(new DeviceEntity());
                tables.add(new DeviceNameEntity());
                tables.add(new FirmwareImage());
                tables.add(new FirmwareSet());
                tables.add(new RemoteProgrammingCookie());
                tables.add(new TrRemoteProgrammingCompletion());
                break;
            case 11:
                tables.add(new AccessCookie());
                tables.add(new TrConfig());
                tables.add(new TrackingRecord());
                tables.add(new DebugLogEntry());
                tables.add(new OwnerData());
                tables.add(new CookieMetaData());
                tables.add(new ClientMetaData());
                tables.add(new TrOwnerPhoto());
                tables.add(new DeviceEntity());
                tables.add(new DeviceNameEntity());
                tables.add(new FirmwareImage());
                tables.add(new FirmwareSet());
                tables.add(new RemoteProgrammingCookie());
                tables.add(new TrRemoteProgrammingCompletion());
                tables.add(new BeaconRecord());
                break;
		}
		return tables;
	}

	/**
	 * Nothing runs on open; schema work happens only in onCreate and onUpgrade.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the statements for the current version and hands them to executeSqlLines, so they
		// run as one transaction.
		ArrayList<String> sqlLines = new ArrayList<String>();
		this.addTablesForVersion(sqlLines, 11);
		executeSqlLines(db, sqlLines);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		FrameworkLogger.logDebug(TrFrameworkDatabase.class, "handleUpgrade", "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Statements from every step that applies are gathered into this one list first and
		// applied together. Example: going from 8 to 11 collects the steps for 9, 10 and 11 in
		// that order, and going from 11 to 9 collects dropBeaconTable and then dropFirmwareTables.
		// Only one direction can match, because each downgrade test needs oldVersion to be above
		// newVersion.
		ArrayList<String> sqlLines = new ArrayList<String>();

        // Upgrade steps first, then the matching downgrade steps in reverse order
        if (oldVersion < 2 && newVersion >= 2) {this.replaceKeyboxLogsWithDebugLog(sqlLines);}
        // Step k is chosen exactly when k lies in the range from oldVersion exclusive to
        // newVersion inclusive, so each step runs at most once. Example: 2 to 4 runs steps 3 and 4
        // only.
        if (oldVersion < 3 && newVersion >= 3) {this.addDebugLogTimestampIndex(sqlLines);}
        if (oldVersion < 4 && newVersion >= 4) {this.addUploadStateColumn(sqlLines);}
        if (oldVersion < 5 && newVersion >= 5) {this.addOwnerTables(sqlLines);}
        if (oldVersion < 6 && newVersion >= 6) {this.addTrackingColumns(sqlLines);}
        if (oldVersion < 7 && newVersion >= 7) {this.addCookieMetaTables(sqlLines);}
        if (oldVersion < 8 && newVersion >= 8) {this.addClientMetaAndPhotoTables(sqlLines);}
        if (oldVersion < 9 && newVersion >= 9) {this.addLocationAndNotesColumns(sqlLines);}
        if (oldVersion < 10 && newVersion >= 10) {this.addFirmwareTables(sqlLines);}
        if (oldVersion < 11 && newVersion >= 11) {this.addBeaconTables(sqlLines);}
        // Mirrors the upgrade tests: step k is undone when k lies in the range from newVersion
        // exclusive to oldVersion inclusive, highest step first.
        if (newVersion < 11 && oldVersion >= 11) {this.dropBeaconTable(sqlLines);}
        if (newVersion < 10 && oldVersion >= 10) {this.dropFirmwareTables(sqlLines);}
        if (newVersion < 9 && oldVersion >= 9) {this.removeLocationAndNotesColumns(sqlLines);}
        if (newVersion < 8 && oldVersion >= 8) {this.dropClientMetaAndPhotoTables(sqlLines);}
        if (newVersion < 7 && oldVersion >= 7) {this.dropCookieMetaTable(sqlLines);}
        if (newVersion < 6 && oldVersion >= 6) {this.removeTrackingColumns(sqlLines);}
        if (newVersion < 5 && oldVersion >= 5) {this.dropOwnerTables(sqlLines);}
        if (newVersion < 4 && oldVersion >= 4) {this.removeUploadStateColumn(sqlLines);}
        if (newVersion < 3 && oldVersion >= 3) {this.dropDebugLogTimestampIndex(sqlLines);}
        if (newVersion < 2 && oldVersion >= 2) {this.dropDebugLogTable(sqlLines);}

		// If any statement throws, executeSqlLines rethrows, and none of the collected steps is
		// committed.
		executeSqlLines(db, sqlLines);
	}

	/**
	 * Runs every statement in one transaction. setTransactionSuccessful is reached only if all
	 * lines ran, so one failing statement leaves the whole batch uncommitted. The exception is
	 * logged and rethrown, so the open fails and the new version is not recorded.
	 */
	private void executeSqlLines(SQLiteDatabase db, ArrayList<String> sqlLines) {
        try {
            // Begun before the loop so that every statement joins the same transaction.
            db.beginTransaction();
            for (String line : sqlLines) {
                // logSql is called before execSQL, so the last line logged is the one that was
                // running when a failure occurred.
                logSql(line);
                db.execSQL(line);
            }
            // Reached only when no statement threw; without this call, ending the transaction does
            // not commit the batch.
            db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			FrameworkLogger.logErrorThrowable(this.getClass(), "execSqlLines", ex);
			throw ex;
		}
        finally {
            // Runs on both the success path and the failure path, after the exception has been
            // logged.
            endTransaction(db);
        }
	}

    /**
     * Only version 1 adds CREATE TABLE statements here: the two version 1 log tables, and
     * tr_tracking with its base columns. Any version of 3 or more adds the tr_debug_log timestamp
     * index, and version 2 adds nothing.
     */
    private void addTablesForVersion(ArrayList<String> sqlLines, int version) {
        if (version == 1) {
            sqlLines.add("CREATE TABLE tr_keybox_log (id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER(8), end_time INTEGER(8), keybox_serial_number INTEGER(8), keybox_system_code INTEGER(8), keybox_timestamp INTEGER(8), action INTEGER(4), exit_code INTEGER(4), exit_state INTEGER(4), last_command_id INTEGER(4), battery_status TEXT);");
            sqlLines.add("CREATE TABLE tr_server_log (id INTEGER PRIMARY KEY, start_time INTEGER(8), end_time INTEGER(8), end_network_time INTEGER(8), endpoint TEXT, http_status_code INTEGER(4), http_method TEXT,app_error_code INTEGER(4), app_error_message TEXT, server_error_code TEXT, server_error_message TEXT);");
            sqlLines.add(SqlTableBuilder.createTable("tr_tracking", TrackingRecord.baseColumnTypes(), null));
        }
        if (version >= 3) {
            this.addDebugLogTimestampIndex(sqlLines);
        }
    }

    /**
     * Step 5 adds the card category columns to the cookie table and then creates tr_owner_data.
     * dropOwnerTables undoes both parts.
     */
    private void addOwnerTables(ArrayList<String> sqlLines) {
		sqlLines.addAll(AccessCookie.cardCategoryColumns());
		// The version 5 shape, without web_url, which version 8 adds.
		sqlLines.add(SqlTableBuilder.createTable("tr_owner_data", OwnerData.getColumnDefinitions(), null));
	}

	/**
	 * Step 6, undone by removeTrackingColumns.
	 */
	private void addTrackingColumns(ArrayList<String> sqlLines) {
		sqlLines.addAll(TrackingRecord.buildHostSessionMigration());
	}

	/**
	 * Step 7, undone by dropCookieMetaTable. The table shape comes from the CookieMetaData record.
	 */
	private void addCookieMetaTables(ArrayList<String> sqlLines) {
		sqlLines.add(SqlTableBuilder.buildCreateStatement(new CookieMetaData()));
	}

    /**
     * Step 8 first extends tr_tracking, the cookie table and tr_owner_data with new columns, then
     * creates the two new tables. dropClientMetaAndPhotoTables undoes all five parts.
     */
    private void addClientMetaAndPhotoTables(ArrayList<String> sqlLines) {
        sqlLines.addAll(TrackingRecord.buildSessionColumnsMigration());
        sqlLines.addAll(AccessCookie.setIdColumns());
        sqlLines.addAll(OwnerData.getAddColumnSql());
        sqlLines.add(SqlTableBuilder.buildCreateStatement(new ClientMetaData()));
        sqlLines.add(SqlTableBuilder.buildCreateStatement(new TrOwnerPhoto()));
    }

	/**
	 * Step 9 adds columns to the cookie table and to tr_tracking, and
	 * removeLocationAndNotesColumns reverses both.
	 */
	private void addLocationAndNotesColumns(ArrayList<String> sqlLines) {
		sqlLines.addAll(AccessCookie.latitudeLongitudeColumns());
		sqlLines.addAll(TrackingRecord.buildAdditionalNotesMigration());
	}

    /**
     * Step 10 creates six tables from their record classes and then runs a tracking column
     * migration. dropFirmwareTables drops the same six tables and runs the matching tracking
     * chain.
     */
    private void addFirmwareTables(ArrayList<String> sqlLines) {
        sqlLines.add(SqlTableBuilder.buildCreateStatement(new DeviceEntity()));
        sqlLines.add(SqlTableBuilder.buildCreateStatement(new DeviceNameEntity()));
        sqlLines.add(SqlTableBuilder.buildCreateStatement(new FirmwareImage()));
        sqlLines.add(SqlTableBuilder.buildCreateStatement(new FirmwareSet()));
        sqlLines.add(SqlTableBuilder.buildCreateStatement(new RemoteProgrammingCookie()));
        sqlLines.add(SqlTableBuilder.buildCreateStatement(new TrRemoteProgrammingCompletion()));
        sqlLines.addAll(TrackingRecord.buildInstallEventMigration());
    }

    /**
     * Step 11, undone by dropBeaconTable.
     */
    private void addBeaconTables(ArrayList<String> sqlLines) {sqlLines.add(SqlTableBuilder.buildCreateStatement(new BeaconRecord()));}

    /**
     * Undoes step 5. The cookie table is migrated back before tr_owner_data is dropped.
     */
    private void dropOwnerTables(ArrayList<String> sqlLines) {
        sqlLines.addAll(AccessCookie.buildMigrationV1());
        sqlLines.add(SqlTableBuilder.dropTable("tr_owner_data"));
    }

    /**
     * Undoes step 7.
     */
    private void dropCookieMetaTable(ArrayList<String> sqlLines) {
        sqlLines.add(SqlTableBuilder.dropTable("tr_cookie_meta_data"));
    }

    /**
     * Undoes step 6.
     */
    private void removeTrackingColumns(ArrayList<String> sqlLines) {
        sqlLines.addAll(TrackingRecord.buildMigrationV2());
    }

	/**
	 * Step 2 migrates tr_tracking, creates the debug log table from TrDebugLog, and then drops the
	 * two version 1 log tables. The new table is created before the old ones are dropped.
	 */
	private void replaceKeyboxLogsWithDebugLog(ArrayList<String> sqlLines) {
		sqlLines.addAll(TrackingRecord.buildConnectionColumnsMigration());
		sqlLines.add(SqlTableBuilder.buildCreateStatement(new TrDebugLog()));
		sqlLines.add(SqlTableBuilder.dropTable("tr_keybox_log"));
		sqlLines.add(SqlTableBuilder.dropTable("tr_server_log"));
	}

	/**
	 * Undoes step 4 by rebuilding tr_debug_log in the TrDebugLog shape that versions 2 and 3 list.
	 */
	private void removeUploadStateColumn(ArrayList<String> sqlLines) {
		SqlTableBuilder.addRebuildTableSql(sqlLines, new TrDebugLog());
	}

	/**
	 * Undoes step 3.
	 */
	private void dropDebugLogTimestampIndex(ArrayList<String> sqlLines) {
		sqlLines.add(SqlTableBuilder.dropIndexSql("idx_tr_debug_log_timestamp"));
	}

	/**
	 * Undoes step 2. tr_tracking goes back through its base migration before tr_debug_log is
	 * dropped.
	 */
	private void dropDebugLogTable(ArrayList<String> sqlLines) {
		sqlLines.addAll(TrackingRecord.buildBaseMigration());
		sqlLines.add(SqlTableBuilder.dropTable("tr_debug_log"));
	}

	/**
	 * Step 3. addTablesForVersion also emits this statement for new databases at version 3 or
	 * more.
	 */
	private void addDebugLogTimestampIndex(ArrayList<String> sqlLines) {
		sqlLines.add(SqlTableBuilder.createIndexSql("tr_debug_log",
				"idx_tr_debug_log_timestamp",
				"timestamp"));
	}

	/**
	 * Each setting is one TrConfig row keyed by id. The id is bound as a parameter and is never
	 * spliced into the SQL.
	 */
	private TrConfig findMetaById(String id) {
		return findFirst(TrConfig.class,
                String.format(Locale.US, "%s = ?", "id"),
                new String[] { id },
                null);
	}

	/**
	 * insertOrReplace under the same id supersedes the earlier row, so each setter leaves one row
	 * per id.
	 */
	private void setBooleanMeta(String id, boolean value) {
		this.insertOrReplace(TrConfig.class, new TrConfig(id, value));
	}

	private void setBytesMeta(String id, byte[] value) {
		this.insertOrReplace(TrConfig.class, new TrConfig(id, value));
	}

	private void setIntMeta(String id, int value) {
		this.insertOrReplace(TrConfig.class, new TrConfig(id, value));
	}

	private void setLongMeta(String id, long value) {
		this.insertOrReplace(TrConfig.class, new TrConfig(id, value));
	}

	private void setStringMeta(String id, String value) {
		this.insertOrReplace(TrConfig.class, new TrConfig(id, value));
	}

	/**
	 * A missing row reads as false.
	 */
	private boolean getBooleanMetaOrFalse(String id) {
		return this.getBooleanMeta(id, false);
	}

	/**
	 * The default is returned only when no row exists for the id.
	 */
	private boolean getBooleanMeta(String id, boolean defaultValue) {
		TrConfig meta = this.findMetaById(id);
		return meta != null ? meta.getBooleanValue() : defaultValue;
	}

	/**
	 * Null when unset.
	 */
	private byte[] getBytesMeta(String id) {
		return this.getBytesMetaOrDefault(id, null);
	}

	private byte[] getBytesMetaOrDefault(String id, byte[] defaultValue) {
		TrConfig meta = this.findMetaById(id);
		return meta != null ? meta.getBlobValue() : defaultValue;
	}

	private float getFloatMeta(String id, float defaultValue) {
		TrConfig meta = this.findMetaById(id);
		return meta != null ? meta.getFloatValue() : defaultValue;
	}

	private int getIntMeta(String id, int defaultValue) {
		TrConfig meta = this.findMetaById(id);
		return meta != null ? meta.getIntValue() : defaultValue;
	}

	private long getLongMeta(String id, long defaultValue) {
		TrConfig meta = this.findMetaById(id);
		return meta != null ? meta.getLongValue() : defaultValue;
	}

    /**
     * Returns 0 when unset. It is used for serial_number and last_credential_sync_time.
     */
    private long getLongMetaOrZero(String id) {return this.getLongMeta(id, 0);}

	private String getStringMeta(String id) {
		return this.getStringMetaOrDefault(id, null);
	}

	private String getStringMetaOrDefault(String id, String defaultValue) {
		TrConfig meta = this.findMetaById(id);
		return meta != null ? meta.getStringValue() : defaultValue;
	}

	/**
	 * Calls clearTable on each of the six tables that step 10 creates.
	 */
	void clearFirmwareTables() {
        this.clearTable("tr_firmware_image");
        this.clearTable("tr_firmware_set");
        this.clearTable("tr_device_name");
        this.clearTable("tr_device_entity");
        this.clearTable("tr_remote_programming_cookie");
        this.clearTable("tr_remote_programming_completion");
    }

	/**
	 * Deletes every cookie row whose type is neither 0 nor 1. This keeps the two cookies read by
	 * getStoredSerialNumber, getCookieIv and hasBitFlagSet, and clearCredentials maps to this
	 * method.
	 */
	final void deleteCookiesNotOfTypes() {
		this.deleteWhere("tr_cookie",
				String.format(Locale.US, "%s NOT IN (?, ?)", "type"),
				new String[] {
                    String.valueOf(0),
                    String.valueOf(1)
                });
	}

	final byte[] createIv(long counter) {
		byte[] kpinToken = this.getDecryptedKpinToken();
		// No IV can be built without the decrypted token, so callers get null.
		if (kpinToken == null) {return null;}
		// Java zero-fills new arrays, so bytes the token does not cover stay zero. Example: a
		// 12-byte token with counter 7 puts the counter in bytes 0 to 3 and the token in bytes 4
		// to 15. A 16-byte token fills the whole array from offset 0 with no counter.
		byte[] iv = new byte[16];
		int startAt = 0;
		// A 12-byte token is prefixed with the 4-byte counter
		if (kpinToken.length == 12) {
            ByteReader.writeUInt32(1, iv, startAt, counter);
			startAt += 4;
		}
        ByteReader.copyBytes(kpinToken, 0, iv, startAt, kpinToken.length);
		return iv;
	}

	final boolean hasValidKpinToken() {
		// Credentials are checked first, so a stored token alone is not enough. An empty decrypted
		// token also counts as invalid.
		if (!this.hasCompleteCredentials()) {return false;}
		byte[] kpinToken = this.getDecryptedKpinToken();
		return kpinToken != null && kpinToken.length > 0;
	}

	/**
	 * The DNS, authorization id and encryption key must all exist and be non-empty, and the checks
	 * stop at the first one that fails.
	 */
	final boolean hasCompleteCredentials() {
		String dns = this.getDns();
		if (dns == null || dns.length() <= 0) {return false;}
		byte[] authId = this.getAuthorizationId();
		if (authId == null || authId.length <= 0) {return false;}
		byte[] encKey = this.getEncryptionKey();
		return encKey != null && encKey.length > 0;
	}

	/**
	 * True only when a type 1 cookie exists and its access window covers the current clock time.
	 */
	final boolean isConfigCookieValid() {
		return this.hasCookieOfType(1) && this.isConfigCookieUpdatedForToday();
	}

	/**
	 * Returns false when no type 1 cookie is found, even though the count check in
	 * isConfigCookieValid has already run.
	 */
	private boolean isConfigCookieUpdatedForToday() {
		boolean result = true;
		AccessCookie configCookie = this.getCookieOfType(1);
		if (configCookie != null) {
			long cookieStart = configCookie.getAccessStart();
			long cookieEnd = configCookie.getAccessEnd();
			long now = System.currentTimeMillis();
			// The three formatted times only feed the debug line below.
			String cs = UtcDates.formatUtcMillis(cookieStart);
			String ce = UtcDates.formatUtcMillis(cookieEnd);
			String un = UtcDates.formatUtcMillis(now);
			FrameworkLogger.logDebug(TrFrameworkDatabase.class, "isConfigCookieUpdatedForToday", "CookieStart: " + cs + ", CookieEnd: " + ce + ", UTCNow: " + un);
			// The window is inclusive at both ends. Example: with start 1000 and end 2000, a now
			// of 2000 passes and 2001 fails.
			if (now < cookieStart || now > cookieEnd) {result = false;}
		}
		else {result = false;}
		return result;
	}

	final byte[] getCookieIv() {
		byte[] cookieData = this.getCookieData(1);
		if (cookieData != null) {
			// The data must be longer than 24 bytes, and bytes 8 to 23 become the IV. A blob of
			// exactly 24 bytes returns null even though those bytes exist.
			if (cookieData.length > 24) {
				byte[] iv = new byte[16];
                ByteReader.copyBytes(cookieData, 8, iv, 0, iv.length);
				return iv;
			}
		}
		return null;
	}

	final byte[] getEncryptionKey() {
        // The encryption key, authorization id and DNS are plain settings, and
        // hasCompleteCredentials needs all three to be non-empty.
        return this.getBytesMeta("encryption_key");
    }

    final byte[] getAuthorizationId() {
        return this.getBytesMeta("authorization_id");
    }

    final String getDns() {
        return this.getStringMeta("dns");
    }

	final void setAuthorizationId(byte[] value) {
        this.setBytesMeta("authorization_id", value);
    }

	final void setEncryptionKey(byte[] key) {
        this.setBytesMeta("encryption_key", key);
    }

	final void setDns(String dns) {
        this.setStringMeta("dns", dns);
    }

	/**
	 * Reads the setting on every call. addDebugLog uses the cached variant below instead.
	 */
	final long getSerialNumber() {return this.getLongMetaOrZero("serial_number");}

    /**
     * Loads the setting once and reuses it until setSerialNumber clears the field.
     */
    private long getCachedSerialNumber() {
	    if (this.serialNumberCache == null) {
	        this.serialNumberCache = this.getSerialNumber();
        }
	    return this.serialNumberCache;
    }

	final void setSerialNumber(long value) {
        // The cache is cleared before the write, so the next getCachedSerialNumber reads the value
        // stored here.
        this.serialNumberCache = null;
        this.setLongMeta("serial_number", value);
    }

	final void setTrustKeyTime(boolean value) {
        this.setBooleanMeta("trust_key_time", value);
    }

	/**
	 * False when unset.
	 */
	final boolean isTrustKeyTimeSet() {return this.getBooleanMetaOrFalse("trust_key_time");}

	final void setNumBackReads(int value) {
        this.setIntMeta("num_back_reads", value);
    }

	final void setNoDeviceOnScanSyncDelay(int delay) {
        this.setIntMeta("no_device_on_scan_sync_delay", delay);
    }

	final int getNoDeviceOnScanSyncDelay() {
        // Returns 10 when unset.
        return this.getIntMeta("no_device_on_scan_sync_delay", 10);
    }

	/**
	 * Returns 60000 when unset.
	 */
	final long getSyncTimeout() {
        return this.getLongMeta("sync_timeout", 60000);
    }

    final void setLastAutoSyncTime(long value) {this.setLongMeta("last_auto_sync_time", value);}

	/**
	 * Auto sync counts as enabled until a false value is stored.
	 */
	final boolean isAutoSyncEnabled() {return this.getBooleanMeta("auto_sync_enabled", true);}

    final void setAutoSyncEnabled(boolean value) {this.setBooleanMeta("auto_sync_enabled", value);}

    final void setLastCredentialSyncTime(long value) {
        this.setLongMeta("last_credential_sync_time", value);
    }

    final int getCredentialSyncFrequency() {
        // Returns 1440 when unset. getAutosyncInterval returns this value.
        return this.getIntMeta("credential_sync_frequency", 1440);
    }

    final long getLastCredentialSyncTime() {
        // Returns 0 when unset.
        return this.getLongMetaOrZero("last_credential_sync_time");
    }

    final void setServerApiVersion(int value) {this.setIntMeta("server_api_version", value);}

    /**
     * Returns 0 when unset. getFeatureLevel returns this value.
     */
    final int getServerApiVersion() {return this.getIntMeta("server_api_version", 0);}

    /**
     * Each tuning getter from here on returns its literal default until a setting with exactly
     * that id is stored. The id strings must match the stored ids character for character.
     */
    final float getDefaultRssiAvgParam() {return this.getFloatMeta("default_rssi_avg_param", 0.75f);}

    final int getDefaultRssiFilterLevel() {return this.getIntMeta("default_rssi_filter_level", -120);}

	final int getDefaultRssiOutOfRangeFilterLevel() {
        return this.getIntMeta("default_rssi_out_of_range_filter_level", -130);
    }

	final float getDefaultUpdateFrequency() {return this.getFloatMeta("default_update_frequencey", 1.0f);}

	final float getDefaultOutOfRangeTimeout() {return this.getFloatMeta("default_out_of_range_timeout", 10.0f);}

	final float getDefaultIntentToOpenTime() {return this.getFloatMeta("default_intent_to_open_time", 1.0f);}

	final int getInvalidFrameAckLimit() {return this.getIntMeta("invalid_frame_ack_limit", 2);}

	final long getBrokerConnectTimeout() {return this.getLongMeta("broker_connect_timeout", 10000);}

	final int getBrokerConnectAttempts() {return this.getIntMeta("broker_connect_attempts", 5);}

	final float getDefaultIntentToOpenRssi() {return this.getFloatMeta("default_intent_to_open_rssi", -60f);}

	/**
	 * True when unset, like the scanning flag below.
	 */
	final boolean isFilterByPermission() {return this.getBooleanMeta("default_filter_by_permission", true);}

	final boolean useLollipopScanning() {return this.getBooleanMeta("default_use_lollipop_scanning", true);}

	final int getBtleMessageTimeout() {return this.getIntMeta("btle_message_timeout", 2000);}

	final long getBrokerCommSetupTimeout() {
        return this.getLongMeta("broker_comm_setup_timeout", 60000);
    }

	final float getDefaultScanRestartWatchdog() {
        return this.getFloatMeta("default_scan_restart_watchdog", 6f);
    }

	final int getBtlePostConnectSleep() {return this.getIntMeta("btle_post_connect_sleep", 500);}

    /**
     * The mode is stored as an enum name, and an unset value reads as Off. A stored string that is
     * not a ScopeMode constant name makes valueOf throw IllegalArgumentException.
     */
    final ScopeMode getBeaconLoggingMode() {
        return ScopeMode.valueOf(
                this.getStringMetaOrDefault(
                        "beacon_logging_mode",
                        ScopeMode.Off.name()));
    }

    // The names the controller, sessions and scanner call, each handing on to the member above
    // that does the job.
    final boolean isAutosyncEnabled() {return this.isAutoSyncEnabled();}
    final void setAutosyncEnabled(boolean value) {this.setAutoSyncEnabled(value);}
    final int getAutosyncInterval() {return this.getCredentialSyncFrequency();}
    /**
     * Decrypts the stored token on every call. Nothing is cached.
     */
    final byte[] getKPin() {return this.getDecryptedKpinToken();}
    final byte[] getEncryptedKPin() {return this.getCookieIv();}
    /**
     * Passes the counter through unchanged, so callers get null whenever no token is stored.
     */
    final byte[] getKPinForAddress(long counter) {return this.createIv(counter);}
    final boolean isKeyUpdated() {return this.isConfigCookieValid();}
    final boolean hasInstallerPermission() {return this.hasBitFlagSet();}
    final int getFeatureLevel() {return this.getServerApiVersion();}
    final void setSyncUrl(String url) {this.setDns(url);}
    final void setAuthenticationKey(byte[] key) {this.setEncryptionKey(key);}
    final void setAuthenticationHash(byte[] hash) {this.setAuthorizationId(hash);}
    final long getConnectTimeout() {return this.getBrokerConnectTimeout();}
    final int getConnectRetries() {return this.getBrokerConnectAttempts();}
    final long getCommandTimeout() {return this.getBrokerCommSetupTimeout();}
    final int getCommandRetries() {return this.getInvalidFrameAckLimit();}
    final int getScanRssiThreshold() {return this.getDefaultRssiFilterLevel();}
    /**
     * The float setting is narrowed by a cast that truncates toward zero. Example: -60.7f gives
     * -60.
     */
    final int getRssiThreshold() {return (int) this.getDefaultIntentToOpenRssi();}
    final void clearCredentials() {this.deleteCookiesNotOfTypes();}
    /**
     * Any positive level turns debug logging on, and zero or a negative level turns it off.
     */
    final void setLogLevel(int level) {this.setDebugLogging(level > 0);}
    final String getInstallationId() {return CipherUtil.getInstallationGuid(getContext());}
    final <T extends DbRecord> void putEntity(Class<T> type, T record) {this.insertOrUpdate(type, record);}
    final void recordEvent(String table, String tag) {this.logTableContents(table, tag);}

    /**
     * One id per opened database, that is per framework start.
     */
    final String getSessionId() {return this.sessionId;}

    /**
     * An app log line as a debug log entry: the event type is the severity code, and the session
     * id goes with the details into other_context.
     */
    final void addLogRecord(String className, String methodName, long eventType, String sessionId, String message, String details) {
        // eventType is cast to int before the severity lookup, so only its low 32 bits count. Key
        // serial and duration are both passed as 0.
        this.addDebugLog(className, methodName, TrDebugLog.LogSeverity.fromCode((int) eventType), 0, 0, message, sessionId + ": " + details);
    }

	/**
	 * Finds type 51 cookies by system_code. The type is inlined with %d and the code is bound.
	 * With several matches, findFirst is handed number as the ordering.
	 */
	final AccessCookie getSystemCookie(long systemCode) {
		return this.findFirst(AccessCookie.class,
                String.format(Locale.US, "%s = %d AND %s = ?",
                        "type",
                        51,
                        "system_code"),
                new String[] { String.valueOf(systemCode) },
                "number");
	}

	/**
	 * Same as getSystemCookie, but for type 52 cookies matched on serial_number.
	 */
	final AccessCookie getSerialCookie(long serial) {
		return this.findFirst(AccessCookie.class,
                String.format(Locale.US, "%s = %d AND %s = ?",
                        "type",
                        52,
                        "serial_number"),
                new String[] { String.valueOf(serial) },
                "number");
	}

	/**
	 * Any cookie of the given type, with number as the ordering. The type is bound as a string
	 * argument.
	 */
	final AccessCookie getCookieOfType(int type) {
		return this.findFirst(AccessCookie.class,
                String.format(Locale.US, "%s = ?", "type"),
                new String[] { String.valueOf(type) },
                "number");
	}

	/**
	 * Synchronized on this instance, like hasSystemAuthCookie, so two calls on the same object do
	 * not interleave.
	 */
	synchronized ArrayList<AccessCookie> getAuthenticationCookies(final long systemCode, final long keyBoxSerial) {
		FrameworkLogger.logDebug(TrFrameworkDatabase.class, "getAuthenticationCookies", "SystemCode: " + Long.toHexString(systemCode) + ", Serial: " + keyBoxSerial);
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder whereStr = new StringBuilder();
		// A zero system code or serial leaves its clause out. Example: systemCode 0x1234 with
		// serial 0 gives system_code = ? AND type IN (?,?) with the arguments 4660, 49 and 51.
		if (systemCode != 0) {
			whereStr.append(
                    String.format(Locale.US, "%s = ? AND %s IN (?,?)",
                            "system_code",
                            "type"));
			args.add(String.valueOf(systemCode));
			args.add(String.valueOf(49));
			args.add(String.valueOf(51));
		}
		if (keyBoxSerial != 0) {
			// AND binds tighter than OR in SQL, so with both inputs set the clauses stay separate.
			// A row matches on the system code with type 49 or 51, or on the serial with type 48
			// or 52.
			if (whereStr.length() > 0) {whereStr.append(" OR ");}
			whereStr.append(
                    String.format(Locale.US, "%s = ? AND %s IN (?,?)",
                            "serial_number",
                            "type"));
			args.add(String.valueOf(keyBoxSerial));
			args.add(String.valueOf(48));
			args.add(String.valueOf(52));
		}
		// The argument order matches the placeholder order, because each clause appends its three
		// values right after its text.
		String[] selArgs = new String[args.size()];
		for (int i = 0; i < args.size(); i++) {selArgs[i] = args.get(i);}
		FrameworkLogger.logDebug(TrFrameworkDatabase.class, "getAuthenticationCookies", "WHERE: " + whereStr.toString() + ", Args: " + CodecUtil.join(selArgs, ", "));
		ArrayList<AccessCookie> cookies = findAll(AccessCookie.class,
                whereStr.toString(),
                selArgs,
                "number",
                null);
		// A null result is logged as having no cookies and is returned as null.
		if (cookies != null) {
			FrameworkLogger.logDebug(TrFrameworkDatabase.class, "getAuthenticationCookies", "There are " + cookies.size() + " authentication cookies.");
			for (AccessCookie cookie : cookies) {
                FrameworkLogger.logDebug(TrFrameworkDatabase.class, "getAuthenticationCookies", cookie.toString());
            }
		}
		else {FrameworkLogger.logDebug(TrFrameworkDatabase.class, "getAuthenticationCookies", "No authentication cookies!");}
		return cookies;
	}

	synchronized boolean hasSystemAuthCookie(long systemCode) {
		FrameworkLogger.logDebug(TrFrameworkDatabase.class, "hasSystemAuthCookie", "SystemCode: " + Long.toHexString(systemCode));
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder whereStr = new StringBuilder();
		// Only the system code clause from getAuthenticationCookies is built here. With systemCode
		// 0 the WHERE text is empty and no arguments are bound.
		if (systemCode != 0) {
			whereStr.append(
                    String.format(Locale.US, "%s = ? AND %s IN (?,?)",
                            "system_code",
                            "type"));
			args.add(String.valueOf(systemCode));
			args.add(String.valueOf(49));
			args.add(String.valueOf(51));
		}
		String[] selArgs = new String[args.size()];
		for (int i = 0; i < args.size(); i++) {selArgs[i] = args.get(i);}
		FrameworkLogger.logDebug(TrFrameworkDatabase.class, "hasSystemAuthCookie", "WHERE: " + whereStr.toString() + ", Args: " + CodecUtil.join(selArgs, ", "));
		return this.countRows("tr_cookie", whereStr.toString(), selArgs) > 0;
	}

	/**
	 * Like getSystemCookie, but returns every match, and each cookie gets its metadata rows
	 * attached.
	 */
	final ArrayList<AccessCookie> getSystemCookies(long systemCode) {
        ArrayList<AccessCookie> cookies = findAll(AccessCookie.class,
                String.format(Locale.US, "%s = %d AND %s = ?",
                        "type",
                        51,
                        "system_code"),
                new String[] { String.valueOf(systemCode) },
                "number",
                null);
		attachCookieMetas(cookies);
		return cookies;
	}

	final ArrayList<AccessCookie> getSerialCookies(long serial) {
        ArrayList<AccessCookie> cookies = findAll(AccessCookie.class,
                String.format(Locale.US, "%s = %d AND %s = ?",
                        "type",
                        52,
                        "serial_number"),
                new String[] { String.valueOf(serial) },
                "number",
                null);
		attachCookieMetas(cookies);
		return cookies;
	}

	/**
	 * Runs one metadata query per cookie, matched on cookie_number, and hands the rows to that
	 * cookie's setMetaDataFrom.
	 */
	private void attachCookieMetas(ArrayList<AccessCookie> cookies) {
		String where = String.format(Locale.US, "%s = ?", "cookie_number");
		for (AccessCookie cookie : cookies) {
			cookie.setMetaDataFrom(findAll(CookieMetaData.class,
                    where,
                    new String[] { String.valueOf(cookie.getNumber()) },
                    null,
                    null));
        }
	}

	ArrayList<DeviceEntity> getDeviceEntities() {
		return this.findAll(DeviceEntity.class, null, null, null, null);
	}

	/**
	 * Counts rather than loads. The type is inlined with %d and the system code is bound.
	 */
	final boolean hasCookieOfTypeForSystem(int type, long systemCode) {
		int count = this.countRows("tr_cookie",
                String.format(Locale.US, "%s = %d AND %s = ?",
                        "type",
                        type,
                        "system_code"),
                new String[] { String.valueOf(systemCode) });
		return count > 0;
	}

	/**
	 * Counts rather than loads. The type is inlined with %d and the serial is bound.
	 */
	final boolean hasCookieOfTypeAndSerial(int type, long serial) {
		int count = this.countRows("tr_cookie",
                String.format(Locale.US, "%s = %d AND %s = ?",
                        "type",
                        type,
                        "serial_number"),
                new String[] { String.valueOf(serial) });
		return count > 0;
	}

	/**
	 * Reads the byte at offset 24 of the type 1 cookie data and tests it with ByteReader.hasFlag
	 * against 8. Without a type 1 cookie the result is false.
	 */
	final boolean hasBitFlagSet() {
		byte[] cookieData = this.getCookieData(1);
		if (cookieData != null) {
            return ByteReader.hasFlag(ByteReader.readUInt8(cookieData, 24), 8);
        }
		return false;
	}

	/**
	 * Same offset and bit as hasBitFlagSet, and the byte is read the same way.
	 * getInventoryDns depends on this variant.
	 */
	final boolean hasBitFlagSetRaw() {
		byte[] cookieData = this.getCookieData(1);
		if (cookieData == null) {
            return false;
        }
		return ByteReader.hasFlag(ByteReader.readUInt8(cookieData, 24), 8);
	}

	/**
	 * The type is an int formatted with %d, so no outside text enters the SQL. Callers treat a
	 * null result as meaning there is no such cookie.
	 */
	final byte[] getCookieData(int type) {
		String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d;",
				"data",
                "tr_cookie",
                "type",
                type);
		return this.queryBlob(sql, null);
	}

	final long getStoredSerialNumber() {
		byte[] serialBytes = this.getCookieData(0);
		// Reads an unsigned 32-bit value at offset 8 of the type 0 cookie data. Without that
		// cookie the result is 0.
		return serialBytes != null ? ByteReader.readUInt32(1, serialBytes, 8) : 0;
	}

	final String getSerialNumberHex() {
		long serial = this.getStoredSerialNumber();
		// Zero maps to null rather than eight zeros. Any other value gives eight uppercase hex
		// digits. Example: 0x1A2B becomes 00001A2B.
		return serial != 0 ? String.format(Locale.US, "%08X", serial) : null;
	}

	/**
	 * When two rows share a key, the later row's value wins, because HashMap.put replaces the
	 * earlier value.
	 */
	final HashMap<String, String> getDeviceNameMap() {
		HashMap<String, String> map = new HashMap<String, String>();
        for (ClientMetaData row : this.findAll(ClientMetaData.class, null, null, null, null)) {
            map.put(row.getKey(), row.getValue());
        }
		return map;
	}

	/**
	 * Owner rows are matched by the hex serial in their system_code column. The result is null
	 * when there is no serial or no matching owner.
	 */
	final Owner getOwnerSession() {
		String serialHex = this.getSerialNumberHex();
		if (serialHex == null) {return null;}
		OwnerData owner = this.findFirst(OwnerData.class, "system_code = ?", new String[] { serialHex }, null);
		return owner != null ? new Owner(owner) : null;
	}

	final int countCookiesOfType(int type) {
		return this.countRows("tr_cookie",
                String.format(Locale.US, "%s = ?", "type"),
                new String[] { String.valueOf(type) });
	}

	/**
	 * Gives the same count as countCookiesOfType, but with the type inlined. The -1 default keeps
	 * the answer false when the query yields nothing.
	 */
	private boolean hasCookieOfType(int type) {
		String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE %s = %d;",
				"tr_cookie",
                "type",
				type);
		return this.queryNumber(sql, -1) > 0;
	}

	/**
	 * Returns 18 bytes taken from offset 15, that is bytes 15 to 32, of the data of the first
	 * cookie in list order whose type is 48, 49 or 51. Type 52 cookies are passed over. A null
	 * list or no match gives null.
	 */
	final byte[] extractCookieKey(ArrayList<AccessCookie> cookies) {
		if (cookies != null) {
			for (AccessCookie cookie : cookies) {
				int type = cookie.getType();
				if (type == 48 || type == 49 || type == 51) {
					byte[] cookieKey = new byte[18];
                    ByteReader.copyBytes(cookie.getData(), 15, cookieKey, 0, cookieKey.length);
					return cookieKey;
				}
			}
		}
		return null;
	}

	final void storeSyncToken(String token) {
		byte[] context = CipherUtil.getContextKey(getContext());
		if (context != null) {
			// A fresh random IV is made for every write, as long as the context key.
			byte[] iv = CipherUtil.randomBytes(context.length);
			byte[] tokenBytes = CodecUtil.toUtf8Bytes(token);
			if (iv != null && tokenBytes != null) {
				// The ciphertext and the IV are written as two separate settings, and getSyncToken
				// needs both. If the key, IV or UTF-8 bytes are null, nothing is written, and any
				// older pair stays in place.
				this.setBytesMeta("sync_token", CipherUtil.aesCbcEncrypt(context, iv, tokenBytes));
				this.setBytesMeta("sync_token_iv", iv);
			}
		}
	}

	/**
	 * Uses the same scheme as storeSyncToken, but for raw bytes. A null key argument stores
	 * nothing.
	 */
	final void storeKpinToken(byte[] key) {
		byte[] context = CipherUtil.getContextKey(getContext());
		if (context != null) {
			byte[] iv = CipherUtil.randomBytes(context.length);
			if (iv != null && key != null) {
				this.setBytesMeta("kpin_token", CipherUtil.aesCbcEncrypt(context, iv, key));
				this.setBytesMeta("kpin_token_iv", iv);
			}
		}
	}

	/**
	 * Returns null when the context key, either stored part, or the decryption result is missing.
	 * Otherwise the plaintext is decoded as UTF-8.
	 */
	final String getSyncToken() {
		byte[] context = CipherUtil.getContextKey(getContext());
		byte[] iv = this.getBytesMeta("sync_token_iv");
		byte[] sync = this.getBytesMeta("sync_token");
		if (context != null && iv != null && sync != null) {
			byte[] plainTextBytes = CipherUtil.aesCbcCrypt(context, iv, sync, true);
			if (plainTextBytes != null) {return CodecUtil.decodeUtf8(plainTextBytes);}
		}
		return null;
	}

	/**
	 * Returns null if any of the three parts is missing. Otherwise it returns whatever aesCbcCrypt
	 * gives, with the same flag that getSyncToken passes.
	 */
	final byte[] getDecryptedKpinToken() {
		byte[] context = CipherUtil.getContextKey(getContext());
		byte[] iv = this.getBytesMeta("kpin_token_iv");
		byte[] cipher = this.getBytesMeta("kpin_token");
		return context != null && iv != null && cipher != null ?
				CipherUtil.aesCbcCrypt(context, iv, cipher, true) :
				null;
	}

	final String getInventoryDns() {
		// With the flag clear, the result is the empty string, not null. With it set, the result
		// is the stored inventory_dns or the literal default.
		if (this.hasBitFlagSetRaw()) {return this.getStringMetaOrDefault("inventory_dns", "stock-service.example");}
		else {return "";}
	}

    final String getPendingUserPin() {
	    // Null when unset.
	    return this.getStringMeta("pending_user_pin");
    }

	/**
	 * Maps the arguments onto addDebugLog: the tag becomes the category, the message becomes the
	 * action, the JSON becomes the log message, the type becomes the other context, and entryTime
	 * becomes the action duration. The severity is always Debug.
	 */
	void logTrackingEvent(String logTag, String logMsg, long keySerial, long entryTime, String trackingJson, String trackingType) {
		this.addDebugLog(logTag,
                logMsg,
                TrDebugLog.LogSeverity.Debug,
                keySerial,
                entryTime,
                trackingJson,
                trackingType);
	}

	public void addDebugLog(String type, String event, TrDebugLog.LogSeverity severity, long keySerial, long entryTime, String other, String trackingType) {
		// Nothing is built or stored while debug logging is off. The check reads the cached flag,
		// so a change made through setDebugLogging takes effect at once.
		if (this.isDebugLoggingEnabled()) {
			DebugLogEntry log = new DebugLogEntry();
			// The timestamp is taken from the clock at insert time, not from the caller.
			log.setTimestamp(System.currentTimeMillis());
			log.setSeverity(severity);
			log.setApp("TRFramework_Android");
			log.setCategory(type);
			log.setAction(event);
			log.setLogMessage(other);
			log.setOtherContext(trackingType);
			log.setMachineName(PhoneInfo.getModel(getContext()));
			log.setKeySerial(keySerial);
			// The device serial comes from the cached setting, so only the first log after a
			// serial change costs a query.
			log.setDeviceSerial(this.getCachedSerialNumber());
			// entryTime is stored as the action duration. The tracking callers pass the session's
			// total elapsed time here.
			log.setActionDuration(entryTime);
			// prepareForSave runs on the finished entry just before the insert.
			log.prepareForSave();
			this.insertRecord(DebugLogEntry.class, log);
		}
	}

	final void setDebugLogging(boolean value) {
        // The setting is written before the cache, so if the write throws, the cache keeps its old
        // value.
        this.setBooleanMeta("debug_logging_enabled", value);
        this.debugLoggingCache = value;
    }

	final boolean isDebugLoggingEnabled() {
		// Loads the flag on first use, and a missing setting reads as false.
		if (this.debugLoggingCache == null) {
			this.debugLoggingCache = this.loadDebugLogging();
		}

		return this.debugLoggingCache;
	}

    private boolean loadDebugLogging() {
        return this.getBooleanMetaOrFalse("debug_logging_enabled");
    }

	final ArrayList<DebugLogEntry> getPendingDebugLogs(int limit) {
		String orderBy = String.format(Locale.US, "%s ASC", "timestamp");
		// Selects entries with upload_state 1, oldest timestamp first, up to limit rows. The limit
		// reaches the query as a string.
		return this.findAll(DebugLogEntry.class, "upload_state = ?", new String[] { String.valueOf(1) }, orderBy, String.valueOf(limit));
	}

	final void markAllDebugLogsPending() {
		// Sets upload_state to 1 on every row, which is the value getPendingDebugLogs selects.
		this.execSql(String.format(Locale.US, "UPDATE %s SET %s = %d;", "tr_debug_log", "upload_state", 1));
	}

	final void deleteDebugLogsInBatches(ArrayList<DebugLogEntry> entries) {
		// Drains the caller's list by removing entries from the front in chunks of up to 100, so
		// the list is empty afterwards. Example: 250 entries give deletes of 100, 100 and 50.
		while (entries.size() > 0) {
			ArrayList<DebugLogEntry> batch = new ArrayList<DebugLogEntry>();
			for (int i = 0; i < 100 && entries.size() > 0; i++) {
				batch.add(entries.remove(0));
			}
			if (batch.size() > 0) {this.deleteDebugLogs(batch);}
		}
	}

	private void deleteDebugLogs(ArrayList<DebugLogEntry> entries) {
		// Builds id IN (?,?,...) with one placeholder per entry and commas only between them.
		// Example: three entries give id IN (?,?,?). Batching keeps the count at 100 or fewer.
		StringBuilder where = new StringBuilder();
		where.append("id IN (");
		int entryCount = entries.size();
		String[] args = new String[entryCount];
		for (int i = 0; i < entryCount; i++) {
			where.append("?");
			args[i] = entries.get(i).getRecordId().toString();
			if (i < (entryCount - 1)) {where.append(",");}
		}
		where.append(")");
		this.deleteWhere("tr_debug_log", where.toString(), args);
	}

	/**
	 * Stores an install-event record with operation code 1 for a device assignment. The log entry
	 * uses key serial 0 and the session's total time.
	 */
	void setLastDeviceAssignment(SessionData data, long relayAt) {
		TrackingRecord trackingRecord = new TrackingRecord();
		trackingRecord.populateFrom(data);
		trackingRecord.setOperationCode(1);
		trackingRecord.setKeySerial(this.getSerialNumber());
		trackingRecord.setActivityTimestamp(relayAt);
		trackingRecord.setInstallEvent(true);
		this.insertRecord(TrackingRecord.class, trackingRecord);
		String logMsg = trackingRecord.getKbActionDescription();
		String json = trackingRecord.toJsonObject(false).toString();
		this.logTrackingEvent("TRTracking", logMsg, 0, data.metrics.totalTimer.getElapsed(), json, trackingRecord.getLogTag());
	}

	/**
	 * Same as setLastDeviceAssignment, but with operation code 13 for a remote programming and
	 * entryAt as the activity timestamp.
	 */
	void recordRemoteProgramming(SessionData data, long entryAt) {
		TrackingRecord trackingRecord = new TrackingRecord();
		trackingRecord.populateFrom(data);
		trackingRecord.setOperationCode(13);
		trackingRecord.setKeySerial(this.getSerialNumber());
		trackingRecord.setActivityTimestamp(entryAt);
		trackingRecord.setInstallEvent(true);
		this.insertRecord(TrackingRecord.class, trackingRecord);
		String logMsg = trackingRecord.getKbActionDescription();
		String json = trackingRecord.toJsonObject(false).toString();
		this.logTrackingEvent("TRTracking", logMsg, 0, data.metrics.totalTimer.getElapsed(), json, trackingRecord.getLogTag());
	}

	void recordTrackingIfNeeded(SessionData data) {
		// resolveOperationCode returns -1 when the session needs no tracking record. Otherwise the
		// record is stored without the activity timestamp and install flag that the two methods
		// above set.
		int code = TrackingRecord.resolveOperationCode(data);
		if (code != -1) {
			TrackingRecord trackingRecord = new TrackingRecord();
			trackingRecord.populateFrom(data);
			trackingRecord.setOperationCode(code);
			// The record's key serial is the stored serial_number setting, read fresh rather than
			// from the cache.
			trackingRecord.setKeySerial(this.getSerialNumber());
			// The record is stored whether or not debug logging is on. The log line after it is
			// kept only when logging is enabled.
			this.insertRecord(TrackingRecord.class, trackingRecord);
			String logMsg = trackingRecord.getKbActionDescription();
			String json = trackingRecord.toJsonObject(false).toString();
			this.logTrackingEvent("TRTracking", logMsg, 0, data.metrics.totalTimer.getElapsed(), json, trackingRecord.getLogTag());
		}
	}

	final ArrayList<OwnerData> getOwners() {
		// Returns owners in id order, and each one has its photos loaded by a separate query.
		ArrayList<OwnerData> owners = this.findAll(OwnerData.class, null, null, "id", null);
		for (OwnerData owner : owners) {
			this.loadOwnerPhotos(owner);
		}
		return owners;
	}

	ArrayList<Long> getOwnerIds() {
		String sql = String.format(Locale.US, "SELECT %s FROM %s", "id", "tr_owner_data");
		return this.queryLongList(sql, null);
	}

	private void loadOwnerPhotos(OwnerData owner) {
		String where = String.format(Locale.US, "%s = ?", "owner_id");
		String[] args = new String[] {
            String.valueOf(owner.getId())
        };
		// Overwrites owner.images with the photo rows whose owner_id matches this owner's id.
		owner.images = this.findAll(TrOwnerPhoto.class, where, args, "owner_id", null);
	}

	final ArrayList<TrackingRecord> getTrackingEntries(int limit) {
		String orderBy = String.format(Locale.US, "%s ASC", "key_timestamp");
		// Returns the oldest key_timestamp first, up to limit rows, with no filter.
		return this.findAll(TrackingRecord.class, null, null, orderBy, String.valueOf(limit));
	}

	final void deleteTrackingInBatches(ArrayList<TrackingRecord> entries) {
		// Drains the list in batches of 100, as deleteDebugLogsInBatches does, but against
		// tr_tracking.
		while (entries.size() > 0) {
			ArrayList<TrackingRecord> batch = new ArrayList<TrackingRecord>();
			for (int i = 0; i < 100 && entries.size() > 0; i++) {
				batch.add(entries.remove(0));
			}
			if (batch.size() > 0) {this.deleteTrackingEntries(batch);}
		}
	}

	private void deleteTrackingEntries(ArrayList<TrackingRecord> entries) {
		StringBuilder where = new StringBuilder();
		where.append("id IN (");
		int entryCount = entries.size();
		String[] args = new String[entryCount];
		for (int i = 0; i < entryCount; i++) {
			where.append("?");
			args[i] = entries.get(i).getRecordId().toString();
			if (i < (entryCount - 1)) {where.append(",");}
		}
		where.append(")");
		this.deleteWhere("tr_tracking", where.toString(), args);
	}

    void deleteDeviceNamesForOwner(long ownerId) {
    	// Removes every tr_device_name row bound to the owner, with the id bound as a parameter.
    	this.deleteWhere("tr_device_name",
                String.format(Locale.US, "%s = ?", "owner_id"),
                new String[] { String.valueOf(ownerId) });
    }

    /**
     * Builds one BeaconDevice per name row of the owner, each sharing the same Owner object.
     */
    ArrayList<BeaconDevice> getOwnerDeviceNames(Owner owner) {
        String query = String.format(Locale.US, "%s = ?", "owner_id");
        String[] selArgs = new String[] { String.valueOf(owner.getOwnerId()) };
        ArrayList<DeviceNameEntity> deviceNames = this.findAll(DeviceNameEntity.class, query, selArgs, null, null);
        ArrayList<BeaconDevice> records = new ArrayList<BeaconDevice>();
        for (DeviceNameEntity nameEntity : deviceNames) {
            records.add(new BeaconDevice(nameEntity, owner));
        }
        return records;
    }

	/**
	 * The device serial number is taken from data.serialNumber and the system code from data.systemCode.
	 */
	void addRemoteProgrammingCompletion(SessionData data, long ownerId) {
		TrRemoteProgrammingCompletion entry = new TrRemoteProgrammingCompletion();
		entry.setDeviceSerialNumber(data.serialNumber);
		// The programmed date is taken from the clock at insert time, not from the session.
		entry.setProgrammedDate(System.currentTimeMillis());
		entry.setProgrammedOwnerId(ownerId);
		entry.setProgrammedSystemCode(data.systemCode);
		this.insertRecord(TrRemoteProgrammingCompletion.class, entry);
	}

	final void deleteCompletionsInBatches(ArrayList<TrRemoteProgrammingCompletion> entries) {
		// Drains the list in batches of 100, against tr_remote_programming_completion.
		while (entries.size() > 0) {
			ArrayList<TrRemoteProgrammingCompletion> batch = new ArrayList<TrRemoteProgrammingCompletion>();
			for (int i = 0; i < 100 && entries.size() > 0; i++) {
				batch.add(entries.remove(0));
			}
			if (batch.size() > 0) {this.deleteRemoteProgrammingCompletions(batch);}
		}
	}

	private void deleteRemoteProgrammingCompletions(ArrayList<TrRemoteProgrammingCompletion> entries) {
		StringBuilder where = new StringBuilder();
		where.append("id IN (");
		int entryCount = entries.size();
		String[] args = new String[entryCount];
		for (int i = 0; i < entryCount; i++) {
			where.append("?");
			args[i] = entries.get(i).getRecordId().toString();
			if (i < (entryCount - 1)) {where.append(",");}
		}
		where.append(")");
		this.deleteWhere("tr_remote_programming_completion", where.toString(), args);
	}

	void addDeviceEntity(DeviceEntity entity) {
		// Uses insertOrUpdate, the call putEntity makes for any record type.
		this.insertOrUpdate(DeviceEntity.class, entity);
	}

	RemoteProgrammingCookie getRemoteProgrammingCookie(long deviceSerial) {
		// Returns the first cookie for the device serial, with number as the ordering. The serial
		// is bound as a parameter.
		return this.findFirst(RemoteProgrammingCookie.class,
                String.format(Locale.US, "%s = ?", "device_serial_number"),
                new String[] { String.valueOf(deviceSerial) },
                "number");
	}

	final ArrayList<AccessCookie> getCookiesWithDeviceName() {
		// Only cookies whose device_name column is not NULL, ordered by number.
		String whereStr = String.format(Locale.US, "%s IS NOT NULL", "device_name");
		return this.findAll(AccessCookie.class, whereStr, null, "number", null);
	}

    /**
     * Replaces an owner's firmware. Its old sets and images are deleted first, along with any rows
     * that have no owner, and then each set and each of its images is stamped with ownerId. The
     * sets are inserted before the images, which are gathered from all sets into one list, and
     * both tables are logged at the end.
     */
    void replaceFirmwareSets(ArrayList<FirmwareSet> sets, long ownerId) {
        this.removeFirmwareSets(ownerId);
        for (FirmwareSet s : sets) {
            s.setOwnerId(ownerId);
            for (FirmwareImage i : s.getImages()) {
                i.setOwnerId(ownerId);
            }
        }
        this.insertAll(FirmwareSet.class, sets);
        ArrayList<FirmwareImage> images = new ArrayList<FirmwareImage>();
        for (FirmwareSet s : sets) {
            images.addAll(s.getImages());
        }
        this.insertAll(FirmwareImage.class, images);
        this.logTableContents("tr_firmware_set", "replaceFirmwareSets");
        this.logTableContents("tr_firmware_image", "replaceFirmwareSets");
    }

    void removeFirmwareSets(long ownerId) {
        // Both tables are logged before the deletes. Rows whose owner_id is NULL are deleted
        // whatever owner id is given.
        this.logTableContents("tr_firmware_set", "removeFirmwareSets");
        this.logTableContents("tr_firmware_image", "removeFirmwareSets");
        this.deleteWhere("tr_firmware_set",
                String.format(Locale.US, "%s = ? OR %s IS NULL", "owner_id", "owner_id"),
                new String[] { String.valueOf(ownerId) });
        this.deleteWhere("tr_firmware_image",
                String.format(Locale.US, "%s = ? OR %s IS NULL", "owner_id", "owner_id"),
                new String[] { String.valueOf(ownerId) });
    }

    void addBeacon(BeaconRecord beacon) {this.insertRecord(BeaconRecord.class, beacon);}

    final ArrayList<BeaconRecord> getBeaconsBefore(int limit, long timestamp) {
        // Returns rows strictly earlier than timestamp, oldest first, up to limit rows.
        String orderBy = String.format(Locale.US, "%s ASC", "timestamp");
        return this.findAll(BeaconRecord.class,
                "timestamp < ?",
                new String[] { String.valueOf(timestamp) },
                orderBy,
                String.valueOf(limit));
    }

    final void deleteBeaconsInBatches(ArrayList<BeaconRecord> entries) {
        // Drains the list in batches of 100, against tr_beacon.
        while (entries.size() > 0) {
            ArrayList<BeaconRecord> batch = new ArrayList<BeaconRecord>();
            for (int i = 0; i < 100 && entries.size() > 0; i++) {
                batch.add(entries.remove(0));
            }
            if (batch.size() > 0) {this.deleteBeacons(batch);}
        }
    }

    private void deleteBeacons(ArrayList<BeaconRecord> entries) {
        StringBuilder where = new StringBuilder();
        where.append("id IN (");
        int entryCount = entries.size();
        String[] args = new String[entryCount];
        for (int i = 0; i < entryCount; i++) {
            where.append("?");
            // Takes the ids from getId, where the other delete helpers use getRecordId.
            args[i] = entries.get(i).getId().toString();
            if (i < (entryCount - 1)) {where.append(",");}
        }
        where.append(")");
        this.deleteWhere("tr_beacon", where.toString(), args);
    }

    /**
     * Undoes step 11.
     */
    private void dropBeaconTable(ArrayList<String> sqlLines) {sqlLines.add(SqlTableBuilder.dropTable("tr_beacon"));}

    /**
     * Undoes step 8. tr_tracking, the cookie table and tr_owner_data are migrated back before the
     * two tables are dropped.
     */
    private void dropClientMetaAndPhotoTables(ArrayList<String> sqlLines) {
        sqlLines.addAll(TrackingRecord.buildMigrationV3());
        sqlLines.addAll(AccessCookie.buildMigrationV3());
        sqlLines.addAll(OwnerData.getUpgradeSql());
        sqlLines.add(SqlTableBuilder.dropTable("tr_client_meta_data"));
        sqlLines.add(SqlTableBuilder.dropTable("tr_owner_photo"));
    }

    /**
     * Undoes step 10. The six tables are dropped first, and then the tracking chain runs.
     */
    private void dropFirmwareTables(ArrayList<String> sqlLines) {
        sqlLines.add(SqlTableBuilder.dropTable("tr_device_entity"));
        sqlLines.add(SqlTableBuilder.dropTable("tr_device_name"));
        sqlLines.add(SqlTableBuilder.dropTable("tr_firmware_image"));
        sqlLines.add(SqlTableBuilder.dropTable("tr_firmware_set"));
        sqlLines.add(SqlTableBuilder.dropTable("tr_remote_programming_cookie"));
        sqlLines.add(SqlTableBuilder.dropTable("tr_remote_programming_completion"));
        sqlLines.addAll(TrackingRecord.buildAdditionalNotesMigrationChain());
    }

    /**
     * Undoes step 9 for the cookie table and tr_tracking.
     */
    private void removeLocationAndNotesColumns(ArrayList<String> sqlLines) {
        sqlLines.addAll(AccessCookie.buildMigrationV4());
        sqlLines.addAll(TrackingRecord.buildMigrationV4());
    }

    /**
     * Step 4 adds upload_state as INTEGER(4), the column that getPendingDebugLogs filters on.
     */
    private void addUploadStateColumn(ArrayList<String> sqlLines) {
        sqlLines.add(SqlTableBuilder.addColumn("tr_debug_log",
                "upload_state",
                "INTEGER(4)"));
    }

	/**
	 * Replaces every cookie and cookie metadata row from a JSON stream inside one transaction. The
	 * top level must be an object, and each of its values is either one cookie object or an array
	 * of cookie objects. The names are read and ignored. Any exception is logged, not rethrown, so
	 * setTransactionSuccessful is skipped and the old rows stay. A null reader does nothing.
	 */
	final void bulkInsertCookies(JsonReader reader) {
	    if (reader != null) {
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDb();
                db.beginTransaction();
                // The old rows are deleted before parsing starts, but inside the transaction, so
                // they come back if anything later fails.
                db.delete("tr_cookie", null, null);
                db.delete("tr_cookie_meta_data", null, null);
                // One cookie object and one metadata object are reused for every row, and each
                // insert takes their values as they are at that moment.
                AccessCookie cookie = new AccessCookie();
                reader.beginObject();
                CookieMetaData metaData = new CookieMetaData();
                // The count only feeds the debug line after the loop.
                int count = 0;
                while (reader.hasNext()) {
                    reader.nextName();
                    JsonToken next = reader.peek();
                    if (next == JsonToken.BEGIN_OBJECT) {
                        this.insertCookieFromJson(db, cookie, metaData, reader);
                        count++;
                    } else if (next == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            this.insertCookieFromJson(db, cookie, metaData, reader);
                            count++;
                        }
                        reader.endArray();
                    }
                }
                reader.endObject();
                FrameworkLogger.logDebug(this.getClass(), "bulkInsertCookiesFromJsonReader", "Processed " + count + " cookies from json");
                // Reached only after endObject succeeds, so a stream cut off partway commits
                // nothing.
                db.setTransactionSuccessful();
            }
            catch (Exception ex) {this.logException("bulkInsertCookiesFromJsonReader", ex);}
            finally {this.endTransaction(db);}}
    }

    /**
     * Reads the next cookie object into the shared cookie and inserts it. It then inserts one
     * metadata row for each entry of the cookie's metadata map, and each of those rows carries the
     * cookie's number.
     */
    private void insertCookieFromJson(SQLiteDatabase db, AccessCookie cookie, CookieMetaData metaData, JsonReader reader) {
        cookie.fillFromJsonReader(reader);
        db.insert(cookie.getTableName(), null, cookie.toContentValues());
        // Set once per cookie, before the loop, so every metadata row of this cookie gets the same
        // cookie_number while key and value change per entry.
        metaData.setCookieNumber(cookie.getNumber());
        for (String key : cookie.getMetaData().keySet()) {
            String value = cookie.getMetaData().get(key);
            metaData.setKey(key);
            metaData.setValue(value);
            db.insert(metaData.getTableName(), null, metaData.toContentValues());
        }
    }
}
