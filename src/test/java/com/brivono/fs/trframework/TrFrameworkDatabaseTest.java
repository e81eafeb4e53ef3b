/*
 * Checks the framework database as getNamedDatabase opens it. It covers the version 11 schema on a
 * fresh file and after upgrades from older versions, and failed opens that leave the stored
 * version unchanged. It also covers cookie bulk loads and the authentication queries over them,
 * owners with their device names, tracking rows, config values with the KPIN token, and a
 * DeviceRecord parcel round trip. setUp opens the shared instance and tearDown asserts that
 * getDatabase returns null. Test cookies are 40-byte arrays holding a number, a type and a 32-bit
 * code at fixed offsets, sent to bulkInsertCookies as base64 Data fields in JSON.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.util.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The framework database as the controller opens it (getNamedDatabase with the derived key).
 */
@RunWith(RobolectricTestRunner.class)
public class TrFrameworkDatabaseTest {
	/**
	 * System code given to the system cookies (types 49 and 51) in the cookie tests.
	 */
	private static final long SYSTEM = 0x1A2B3C4DL;
	/**
	 * Box serial given to the identity cookie and the serial cookies (types 48 and 52).
	 */
	private static final long SERIAL = 1000001L;

	private final Application app = RuntimeEnvironment.getApplication();
	private TrFrameworkDatabase db;

	@Before
	public void setUp() {
		db = open();
	}

	@After
	public void tearDown() {
		assertNull(TrFrameworkDatabase.getDatabase(app));
	}

	private TrFrameworkDatabase open() {
		// getNamedDatabase returns null when the open succeeds and a non-null value when it fails,
		// as the failing-open test shows.
		assertNull(TrFrameworkDatabase.getNamedDatabase(app, "a2V5\n"));
		TrFrameworkDatabase opened = TrFrameworkDatabase.getSharedInstance();
		assertTrue(opened.isInitialized());
		return opened;
	}

	private Set<String> query(String sql) {
		Set<String> rows = new HashSet<>();
		try (Cursor c = db.getWritableDb().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(c.getColumnIndexOrThrow("name")));
			}
		}
		return rows;
	}

	/** Every table of version 11 with exactly its record's columns, the index, and the version. */
	private void assertVersion11Schema() {
		Set<String> tables = new HashSet<>();
		for (DbRecord record : db.getTables()) {
			tables.add(record.getTableName());
			// Each record's declared columns must match the stored table's columns exactly, with
			// none missing and none extra.
			assertEquals(record.getTableName(), new HashSet<>(Arrays.asList(record.getColumns())),
					query("PRAGMA table_info(" + record.getTableName() + ")"));
		}
		// The schema must have 15 distinct tables.
		assertEquals(15, tables.size());
		// Leaves out SQLite's and Android's own bookkeeping tables so the stored set must equal
		// the records' set.
		Set<String> stored = query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('sqlite_sequence', 'android_metadata')");
		assertEquals(tables, stored);
		// The debug-log timestamp index is the only index apart from SQLite's automatic ones.
		assertEquals(Set.of("idx_tr_debug_log_timestamp"), query("SELECT name FROM sqlite_master WHERE type = 'index' AND name NOT LIKE 'sqlite_%'"));
		// -1 is the fallback if the query yields no number.
		assertEquals(11, db.queryNumber("PRAGMA user_version", -1));
	}

	@Test
	public void freshDatabaseHasEveryTableOfVersion11() {
		assertVersion11Schema();
	}

	@Test
	public void upgradesFromVersions1And5And10ReachVersion11AndKeepTheRows() throws Exception {
		for (int version : new int[] {1, 5, 10}) {
			// Clears the cookies so each round starts with exactly one cookie, number 7.
			db.getWritableDb().execSQL("DELETE FROM tr_cookie");
			db.bulkInsertCookies(reader("{\"Cookies\":[" + entry(cookie(7, 0x33, SYSTEM), null) + "]}"));
			// The code's own downgrade steps give the older schema, as an app of that version left it
			SQLiteDatabase old = db.getWritableDb();
			// Running onUpgrade from 11 down to the older version yields that version's schema;
			// user_version is then set by hand so the next open sees the older version.
			db.onUpgrade(old, 11, version);
			old.execSQL("PRAGMA user_version = " + version);
			// The table added at version 11 is gone, so the downgrade took effect.
			assertFalse(query("SELECT name FROM sqlite_master WHERE type = 'table'").contains("tr_beacon"));

			// Reopening upgrades from the older version to 11; the cookie loaded before must
			// survive.
			db = open();
			assertVersion11Schema();
			assertEquals(Integer.valueOf(7), db.getSystemCookie(SYSTEM).getNumber());
		}
	}

	/** The schema version stored in the database file, read past the framework. */
	private int storedVersion() {
		// Opened with Android's own SQLiteDatabase instead of the framework's SQLCipher class,
		// just to read the stored version.
		android.database.sqlite.SQLiteDatabase file = android.database.sqlite.SQLiteDatabase.openDatabase(
				app.getDatabasePath("trframework_db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
		try {
			return file.getVersion();
		} finally {
			file.close();
		}
	}

	@Test
	public void aFailingCreateOrUpgradeStepFailsTheOpenAndLeavesTheVersionUnrecorded() {
		// The step to version 11 creates tr_beacon, which this file already has
		db.getWritableDb().execSQL("PRAGMA user_version = 10");
		// The open reports an error, the instance stays uninitialised, and user_version still
		// reads 10, so the failed step recorded nothing.
		assertNotNull(TrFrameworkDatabase.getNamedDatabase(app, "a2V5\n"));
		assertFalse(TrFrameworkDatabase.getSharedInstance().isInitialized());
		assertEquals(10, storedVersion());

		// A new file whose tr_cookie table is already there: the create fails and records nothing
		assertNull(TrFrameworkDatabase.getDatabase(app));
		// Creates a plain file with a tr_cookie table, so creating the schema fails on its first
		// clash.
		android.database.sqlite.SQLiteDatabase file = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("trframework_db"), null);
		file.execSQL("CREATE TABLE tr_cookie (number INTEGER)");
		file.close();
		assertNotNull(TrFrameworkDatabase.getNamedDatabase(app, "a2V5\n"));
		// Version 0 means the failed create left no version behind.
		assertEquals(0, storedVersion());
	}

	/**
	 * Layout used here: the cookie number as uint16 at offset 0, the type at byte 2, and the code
	 * as uint32 at offset 4; the other bytes stay zero.
	 */
	private static byte[] cookie(int number, int type, long code) {
		byte[] data = new byte[40];
		ByteReader.writeUInt16(1, data, 0, number);
		data[2] = (byte) type;
		ByteReader.writeUInt32(1, data, 4, code);
		return data;
	}

	private static String entry(byte[] data, String extra) {
		// Builds one Cookies entry; extra adds further fields such as DeviceName and MetaData.
		return "{\"Data\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\"" + (extra != null ? "," + extra : "") + "}";
	}

	private static JsonReader reader(String json) {
		return new JsonReader(new StringReader(json));
	}

	private static List<Integer> numbers(List<AccessCookie> cookies) {
		List<Integer> result = new ArrayList<>();
		for (AccessCookie c : cookies) {
			result.add(c.getNumber());
		}
		return result;
	}

	@Test
	public void bulkLoadedCookiesAnswerTheAuthenticationQueries() {
		// Loads an identity cookie for SERIAL, system cookies 11 (type 51) and 10 (type 49),
		// cookie 12 for another system, serial cookies 13 (type 48) and 14 (type 52) for SERIAL,
		// and cookie 15 for another serial.
		db.bulkInsertCookies(reader("{\"Identity\":" + entry(cookie(1, 0, SERIAL), null) + ",\"Cookies\":["
				+ entry(cookie(11, 0x33, SYSTEM), null) + "," + entry(cookie(10, 0x31, SYSTEM), null) + ","
				+ entry(cookie(12, 0x31, 0x55667788L), null) + "," + entry(cookie(13, 0x30, SERIAL), null) + ","
				+ entry(cookie(14, 0x34, SERIAL), "\"DeviceName\":\"SVC-100\",\"MetaData\":{\"door\":\"front\"}") + ","
				+ entry(cookie(15, 0x34, 2000002L), null) + "]}"));

		// Cookies 12 and 15 belong to another system or serial and are left out, and 10 comes
		// before 11 even though 11 was loaded first.
		assertEquals(List.of(10, 11, 13, 14), numbers(db.getAuthenticationCookies(SYSTEM, SERIAL)));
		// A serial of 0 gives only the system cookies, and a system code of 0 gives only the
		// serial cookies.
		assertEquals(List.of(10, 11), numbers(db.getAuthenticationCookies(SYSTEM, 0)));
		assertEquals(List.of(13, 14), numbers(db.getAuthenticationCookies(0, SERIAL)));
		assertTrue(db.hasSystemAuthCookie(SYSTEM));
		assertFalse(db.hasSystemAuthCookie(0x01020304L));
		// Cookies 14 and 15 are both type 52, whatever their serial.
		assertEquals(2, db.countCookiesOfType(0x34));
		// Index 0 is the Identity entry, whose code field holds SERIAL.
		assertEquals(SERIAL, AccessCookie.readSerialNumber(db.getCookieData(0)));
		// Only the type 52 cookie of this serial, with its name and meta-data
		ArrayList<AccessCookie> serialCookies = db.getSerialCookies(SERIAL);
		assertEquals(List.of(14), numbers(serialCookies));
		assertEquals("SVC-100", serialCookies.get(0).getDeviceName());
		assertEquals(Map.of("door", "front"), serialCookies.get(0).getMetaData());
		assertEquals(List.of(14), numbers(db.getCookiesWithDeviceName()));
		// The cookie key is taken from the first cookie of type 48, 49 or 51
		assertArrayEquals(Arrays.copyOfRange(cookie(10, 0x31, SYSTEM), 15, 33), db.extractCookieKey(db.getAuthenticationCookies(SYSTEM, SERIAL)));

		// A new load replaces every cookie and its meta-data
		db.bulkInsertCookies(reader("{\"Cookies\":[" + entry(cookie(20, 0x33, SYSTEM), null) + "]}"));
		// After the reload only cookie 20 is left, and the meta-data of cookie 14 went with it.
		assertEquals(List.of(20), numbers(db.getAuthenticationCookies(SYSTEM, SERIAL)));
		assertEquals(0, db.countRows("tr_cookie_meta_data", null));
	}

	@Test
	public void ownersComeBackInIdOrderWithTheirDeviceNames() throws Exception {
		// Owner 816 comes first, with one image, then owner 12 with a one-digit system code and no
		// images.
		for (String json : new String[] {"{\"ID\":816,\"Name\":\"Acme\",\"SystemCode\":\"1a2b3c4d\","
				+ "\"Images\":[{\"Name\":\"front\",\"BinaryUpdateDate\":\"2024-03-01T10:00:00.123456Z\"}]}", "{\"ID\":12,\"Name\":\"Other\",\"SystemCode\":\"5\"}"}) {
			OwnerData owner = new OwnerData();
			owner.fromJson(new JSONObject(json));
			db.insertOrReplace(OwnerData.class, owner);
			db.insertAll(TrOwnerPhoto.class, owner.images != null ? owner.images : new ArrayList<>());
		}
		for (String json : new String[] {"{\"OwnerID\":816,\"DeviceName\":\"SVC-100\",\"DeviceName_ID\":1,\"iBeaconEnabled\":false}",
				"{\"OwnerID\":12,\"DeviceName\":\"ELSEWHERE\",\"DeviceName_ID\":3,\"iBeaconEnabled\":false}", "{\"OwnerID\":816,\"DeviceName\":\"SVC-200\",\"DeviceName_ID\":2,\"iBeaconEnabled\":true}"}) {
			DeviceNameEntity name = new DeviceNameEntity();
			name.fromJson(new JSONObject(json));
			db.insertRecord(DeviceNameEntity.class, name);
		}

		ArrayList<OwnerData> owners = db.getOwners();
		// Owners come back ordered by ID, so 12 precedes 816 despite the insertion order.
		assertEquals(List.of(12L, 816L), List.of(owners.get(0).getId(), owners.get(1).getId()));
		// Short system codes are padded to eight hex digits
		assertEquals("00000005", owners.get(0).getSystemCode());
		// The photo's ISO date is kept in milliseconds
		assertEquals(1, owners.get(1).images.size());
		// The fraction .123456 seconds is kept as 123 milliseconds; digits beyond milliseconds are
		// dropped.
		assertEquals(UtcDates.utcMillis(2024, 3, 1, 10, 0, 0) + 123, owners.get(1).images.get(0).lastUpdate);
		List<String> names = new ArrayList<>();
		for (BeaconDevice device : db.getOwnerDeviceNames(new Owner(owners.get(1)))) {
			names.add(device.getDeviceName());
		}
		// ELSEWHERE belongs to owner 12, so only owner 816's two names are listed.
		assertEquals(List.of("SVC-100", "SVC-200"), names);
	}

	private SessionData session(long serial, Integer stateCode, int exitCode) {
		SessionData s = new SessionData();
		// A null stateCode gives a session that records no tracking row.
		s.settings = new ConnectionSettings(app);
		s.settings.sessionType = SessionType.RequestOpen;
		s.settings.stateCode = stateCode;
		s.operationType = OperationType.ObtainKey;
		s.serialNumber = serial;
		s.exitCode = exitCode;
		s.markStart();
		s.markEnd();
		return s;
	}

	@Test
	public void trackingRowsAreReadBackInOrderAndDeletedInBatches() {
		// Rows are written with a 1 ms sleep between them and are expected back in serial order 1
		// to 206.
		for (long serial = 1; serial <= 205; serial++) {
			db.recordTrackingIfNeeded(session(serial, ConnectionState.Connected.code, 0));
			SystemClock.sleep(1);
		}
		// No state on intent: nothing to record
		db.recordTrackingIfNeeded(session(999, null, 0));
		// A failed session records the category of its exit code
		db.recordTrackingIfNeeded(session(206, ConnectionState.Connected.code, 39466));

		ArrayList<TrackingRecord> rows = db.getTrackingEntries(1000);
		// 205 successful rows plus the failed one make 206; the session without a state added
		// nothing.
		assertEquals(206, rows.size());
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(Long.valueOf(i + 1), rows.get(i).getDeviceSerial());
		}
		// A successful connected session records operation code 0, "Open Device", and exit code
		// 39466 records operation code 34.
		assertEquals(Integer.valueOf(0), rows.get(0).getOperationCode());
		assertEquals("Open Device", rows.get(0).getKbActionDescription());
		assertEquals(Integer.valueOf(34), rows.get(205).getOperationCode());
		// The limit caps how many rows come back.
		assertEquals(2, db.getTrackingEntries(2).size());

		db.deleteTrackingInBatches(rows);
		// Deleting empties the list that was passed in as well as the table.
		assertTrue(rows.isEmpty());
		assertEquals(0, db.countRows("tr_tracking", null));
	}

	@Test
	public void configValuesRoundTripAndDefaultOnlyWithoutARow() {
		// With no stored rows the getters give their defaults: autosync on, 1440, 10, beacon
		// logging off, and incomplete credentials.
		assertTrue(db.isAutosyncEnabled());
		assertEquals(1440, db.getAutosyncInterval());
		assertEquals(10, db.getNoDeviceOnScanSyncDelay());
		assertEquals(ScopeMode.Off, db.getBeaconLoggingMode());
		assertFalse(db.hasCompleteCredentials());

		db.setAutosyncEnabled(false);
		// A stored 0 must read back as 0, not as the default 10.
		db.setNoDeviceOnScanSyncDelay(0);
		db.setSerialNumber(5000001L);
		db.setServerApiVersion(2);
		db.setSyncUrl("auth-host.example");
		db.setAuthenticationKey(new byte[] {1, 2, 3});
		db.setAuthenticationHash(new byte[] {4, 5});
		db.setLastCredentialSyncTime(1234567890123L);

		assertFalse(db.isAutosyncEnabled());
		assertEquals(0, db.getNoDeviceOnScanSyncDelay());
		assertEquals(5000001L, db.getSerialNumber());
		// Values read back under other names: server API version as feature level, sync URL as
		// DNS, authentication key as encryption key, and authentication hash as authorization id.
		assertEquals(2, db.getFeatureLevel());
		assertEquals("auth-host.example", db.getDns());
		assertArrayEquals(new byte[] {1, 2, 3}, db.getEncryptionKey());
		assertArrayEquals(new byte[] {4, 5}, db.getAuthorizationId());
		assertEquals(1234567890123L, db.getLastCredentialSyncTime());
		// With serial, key, hash and the other values set, the credentials count as complete.
		assertTrue(db.hasCompleteCredentials());

		// The KPIN token is stored encrypted with its own IV and read back decrypted
		byte[] token = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2};
		db.storeKpinToken(token);
		assertArrayEquals(token, db.getKPin());
		assertTrue(db.hasValidKpinToken());
	}

	@Test
	public void deviceRecordKeepsLongitudeKeyAndVoltageThroughTheParcel() {
		DeviceRecord record = new DeviceRecord();
		record.gpsLatitude = 43.6;
		record.gpsLongitude = -79.4;
		// The 0xFF byte checks that a negative signed byte survives the parcel.
		record.derivedEventDataKey = new byte[] {1, 2, 3, (byte) 0xFF};
		record.batteryVoltage = 3.2f;
		Parcel parcel = Parcel.obtain();
		record.writeToParcel(parcel, 0);
		// The parcel is rewound so reading starts where writing began.
		parcel.setDataPosition(0);
		DeviceRecord copy = DeviceRecord.CREATOR.createFromParcel(parcel);
		assertEquals(Double.valueOf(43.6), copy.gpsLatitude);
		assertEquals(Double.valueOf(-79.4), copy.gpsLongitude);
		assertArrayEquals(record.derivedEventDataKey, copy.derivedEventDataKey);
		// The float voltage must come back exactly, with zero tolerance.
		assertEquals(3.2f, copy.batteryVoltage, 0f);
	}
}
