/*
 * Holds one tracking entry for a device operation and moves it between a SessionData snapshot, a
 * row of the tr_tracking table, upload JSON and a Parcel. populateFrom copies session metrics,
 * location and error codes into the fields, and it packs the session settings and platform details
 * into the additionalNotes JSON string. toContentValues and readFrom map each field to and from
 * its column by name. toJsonObject builds the upload object and merges the stored notes back in.
 * Static helpers give per-version column lists, column types and SQL statement lists that either
 * rebuild the table or add columns with ALTER TABLE.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal tracking record persisted in the database.
 *
 * <p>Reads and writes its own ContentValues and keeps a JSON notes blob
 * in the {@code "additional_notes"} column.
 */
final class TrackingRecord implements JsonParcelable, DbRecord
{
    /**
     * Row id. It is null on a new record and is filled only through setRecordId or readFrom.
     * getKeys turns it into the single argument for getKeyWhereClause.
     */
    private Long recordId;
    /**
     * Written to upload JSON as uppercase hex by formatOperationCode. It is stored through
     * setOperationCode or readFrom only, because populateFrom never sets it.
     */
    private Integer operationCode;
    private Long keySerial;
    private Long deviceSerial;
    private Long deviceSystemCode;
    private Long activityTimestamp;
    private Long keyTimestamp;
    /**
     * Raw status bytes. formatBatteryLevel reads a number from them only when the array holds at
     * least two bytes.
     */
    private byte[] deviceBatteryStatus;
    /**
     * latitude, longitude, locationAccuracy and locationTimestamp are set together, and only when
     * the session has a last location. Otherwise all four stay null.
     */
    private Double latitude;
    private Double longitude;
    private Double locationAccuracy;
    private Long locationTimestamp;
    private String operationReason;
    private String optField0;
    private String optField1;
    private Long remoteProgrammingId;
    private Long actionDuration;
    private Long keyboxCommDuration;
    private String keyholderInfo;
    /**
     * Starts at 0 from the constructor instead of null, so a fresh record carries a download type
     * even if nothing else sets one.
     */
    private Integer downloadType;
    private Long brokerReferenceTime;

    private Long connectRetries;
    private Long keyboxErrorCode;
    private Long trErrorCode;
    private Long lastCommandId;
    private Long rxMissedPacketRequestCount;
    private Long rxTotalPackets;
    private Long txMissedPacketRequestCount;
    private Long txRetryPackets;
    private Long txTotalPackets;
    private Long brokerTimeAdjustment;
    private String logTag;
    /**
     * Holds the numeric code of the session's operation type. describeOperation turns it back into
     * a readable name for JSON and for getKbActionDescription.
     */
    private Long kbAction;
    private String hostSessionId;
    private Long connectDuration;
    private Long userIntentDuration;
    private Long activeDuration;
    /**
     * Stored as a BLOB and written as hex text under the bcn key of the notes.
     */
    private byte[] beaconMfgData;
    private Integer deviceRssiLevel;
    private String sessionIntent;
    private String sessionStateOnIntent;
    /**
     * JSON object text built at the end of populateFrom. appendAdditionalNotes parses it again and
     * merges its keys into the upload JSON.
     */
    private String additionalNotes;
    /**
     * Tri-state Boolean. Null and false both give InstallEvent 0 in toJsonObject. Of the migration
     * helpers, only buildInstallEventMigration adds its column.
     */
    private Boolean installEvent;

    /**
     * The constructor sets only the download type. Every other field stays null until
     * populateFrom, readFrom or a setter fills it.
     */
    TrackingRecord()
    {
        setDownloadType( 0 );
    }

    // ---- Column names versioned ----

    private static String[] columnNamesV1()
    {
        // Column list of the first schema: the 21 base columns that baseColumnTypes also defines.
        // buildBaseMigration copies exactly these from the renamed table.
        return new String[]{ "id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time" };
    }

    /**
     * Each later list repeats the previous one and appends to it. This one adds the 12 connection
     * counters and codes that buildConnectionColumnsMigration adds in place, for 33 columns in
     * all.
     */
    private static String[] columnNamesV2()
    {
        return new String[]{ "id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action" };
    }

    /**
     * 34 columns: the V2 list plus host_session_id.
     */
    private static String[] columnNamesV3()
    {
        return new String[]{ "id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action", "host_session_id" };
    }

    /**
     * 41 columns: the V3 list plus the seven session columns that buildSessionColumnsMigration
     * adds in place.
     */
    private static String[] columnNamesV4()
    {
        return new String[]{ "id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action", "host_session_id", "connect_duration", "user_intent_duration", "active_duration", "beacon_mfg_data", "device_rssi_level", "session_intent", "session_state_on_intent" };
    }

    /**
     * 42 columns with additional_notes. install_event is absent here and appears only in
     * getColumns and buildInstallEventMigration.
     */
    private static String[] columnNamesV5()
    {
        return new String[]{ "id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action", "host_session_id", "connect_duration", "user_intent_duration", "active_duration", "beacon_mfg_data", "device_rssi_level", "session_intent", "session_state_on_intent", "additional_notes" };
    }

    // ---- Column types versioned ----

    static Map<String, String> baseColumnTypes()
    {
        // Each call returns a new mutable HashMap, so the versioned type methods can add to it
        // without affecting another caller's map. A HashMap keeps no order, so this map gives only
        // names and types. The rebuild lists name the copied columns through the separate
        // columnNames arrays.
        Map<String, String> map = new HashMap();
        map.put( "id", "INTEGER PRIMARY KEY AUTOINCREMENT" );
        map.put( "operation_code", "INTEGER(4)" );
        map.put( "key_serial", "INTEGER(8)" );
        map.put( "device_serial", "INTEGER(8)" );
        map.put( "device_system_code", "INTEGER(8)" );
        map.put( "activity_timestamp", "INTEGER(8)" );
        map.put( "key_timestamp", "INTEGER(8)" );
        map.put( "device_battery_status", "BLOB" );
        map.put( "latitude", "REAL" );
        map.put( "longitude", "REAL" );
        map.put( "location_accuracy", "REAL" );
        map.put( "location_timestamp", "INTEGER(8)" );
        map.put( "operation_reason", "TEXT" );
        map.put( "opt_field0", "TEXT" );
        map.put( "opt_field1", "TEXT" );
        map.put( "remote_programming_id", "INTEGER(8)" );
        map.put( "action_duration", "INTEGER(8)" );
        map.put( "keybox_comm_duration", "INTEGER(8)" );
        map.put( "keyholder_info", "TEXT" );
        map.put( "download_type", "INTEGER(4)" );
        map.put( "broker_reference_time", "INTEGER(8)" );
        return map;
    }

    private static Map<String, String> columnTypesV2()
    {
        // Starts from the base map and adds the V2 columns with the same types that
        // buildConnectionColumnsMigration uses. The two must agree so both upgrade paths yield the
        // same schema.
        Map<String, String> map = baseColumnTypes();
        map.put( "connect_retries", "INTEGER(8)" );
        map.put( "keybox_error_code", "INTEGER(8)" );
        map.put( "tr_error_code", "INTEGER(8)" );
        map.put( "last_command_id", "INTEGER(8)" );
        map.put( "rx_missed_packet_request_count", "INTEGER(8)" );
        map.put( "rx_total_packets", "INTEGER(8)" );
        map.put( "tx_missed_packet_request_count", "INTEGER(8)" );
        map.put( "tx_retry_packets", "INTEGER(8)" );
        map.put( "tx_total_packets", "INTEGER(8)" );
        map.put( "broker_time_adjustment", "INTEGER(8)" );
        map.put( "log_tag", "TEXT" );
        map.put( "kb_action", "INTEGER(8)" );
        return map;
    }

    private static Map<String, String> columnTypesV3()
    {
        // The V2 types plus host_session_id as TEXT.
        Map<String, String> map = columnTypesV2();
        map.put( "host_session_id", "TEXT" );
        return map;
    }

    private static Map<String, String> columnTypesV4()
    {
        // The V3 types plus the seven session columns. The types match those in
        // buildSessionColumnsMigration.
        Map<String, String> map = columnTypesV3();
        map.put( "connect_duration", "INTEGER(8)" );
        map.put( "user_intent_duration", "INTEGER(8)" );
        map.put( "active_duration", "INTEGER(8)" );
        map.put( "beacon_mfg_data", "BLOB" );
        map.put( "device_rssi_level", "INTEGER(4)" );
        map.put( "session_intent", "TEXT" );
        map.put( "session_state_on_intent", "TEXT" );
        return map;
    }

    private static Map<String, String> columnTypesV5()
    {
        // The V4 types plus additional_notes as TEXT, 42 entries in all. install_event has no
        // entry.
        Map<String, String> map = columnTypesV4();
        map.put( "additional_notes", "TEXT" );
        return map;
    }

    // ---- Migration helpers ----

    static ArrayList<String> buildBaseMigration()
    {
        // Rebuilds tr_tracking with four statements that must run in this order: move the table
        // aside, create a fresh one, copy the listed columns across, then drop the old copy.
        // Dropping before copying would lose the rows, and creating before renaming would clash on
        // the table name. The statements are returned as strings and are not run here.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.renameTable( "tr_tracking", "tr_tracking_old" ) );
        sql.add( SqlTableBuilder.createTable( "tr_tracking", baseColumnTypes(), null ) );
        sql.add( SqlTableBuilder.copyRows( "tr_tracking_old", "tr_tracking", columnNamesV1() ) );
        sql.add( SqlTableBuilder.dropTable( "tr_tracking_old" ) );
        return sql;
    }

    static ArrayList<String> buildMigrationV2()
    {
        // Same four-step rebuild for the V2 schema. It uses its own temporary table name and
        // copies the 33 columns of columnNamesV2.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.renameTable( "tr_tracking", "tr_tracking_old_v2" ) );
        sql.add( SqlTableBuilder.createTable( "tr_tracking", columnTypesV2(), null ) );
        sql.add( SqlTableBuilder.copyRows( "tr_tracking_old_v2", "tr_tracking", columnNamesV2() ) );
        sql.add( SqlTableBuilder.dropTable( "tr_tracking_old_v2" ) );
        return sql;
    }

    static ArrayList<String> buildMigrationV3()
    {
        // Same rebuild for the V3 schema with 34 columns.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.renameTable( "tr_tracking", "tr_tracking_old_v3" ) );
        sql.add( SqlTableBuilder.createTable( "tr_tracking", columnTypesV3(), null ) );
        sql.add( SqlTableBuilder.copyRows( "tr_tracking_old_v3", "tr_tracking", columnNamesV3() ) );
        sql.add( SqlTableBuilder.dropTable( "tr_tracking_old_v3" ) );
        return sql;
    }

    static ArrayList<String> buildMigrationV4()
    {
        // Same rebuild for the V4 schema with 41 columns.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.renameTable( "tr_tracking", "tr_tracking_old_v4" ) );
        sql.add( SqlTableBuilder.createTable( "tr_tracking", columnTypesV4(), null ) );
        sql.add( SqlTableBuilder.copyRows( "tr_tracking_old_v4", "tr_tracking", columnNamesV4() ) );
        sql.add( SqlTableBuilder.dropTable( "tr_tracking_old_v4" ) );
        return sql;
    }

    /**
     * This path changes the table in place, unlike buildMigrationV2. Row ids and the other columns
     * stay as they were.
     */
    static ArrayList<String> buildConnectionColumnsMigration()
    {
        // This adds the V2 columns in place with ALTER TABLE, and existing rows get NULL in each
        // new column.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "connect_retries", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "keybox_error_code", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "tr_error_code", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "last_command_id", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "rx_missed_packet_request_count", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "rx_total_packets", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "tx_missed_packet_request_count", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "tx_retry_packets", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "tx_total_packets", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "broker_time_adjustment", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "log_tag", "TEXT" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "kb_action", "INTEGER(8)" ) );
        return sql;
    }

    static ArrayList<String> buildHostSessionMigration()
    {
        // A single ALTER TABLE that adds host_session_id. Existing rows read back null for it.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "host_session_id", "TEXT" ) );
        return sql;
    }

    static ArrayList<String> buildSessionColumnsMigration()
    {
        // Adds the seven V4 session columns in place, in the same order as columnNamesV4. Existing
        // rows keep NULL in each.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "connect_duration", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "user_intent_duration", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "active_duration", "INTEGER(8)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "beacon_mfg_data", "BLOB" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "device_rssi_level", "INTEGER(4)" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "session_intent", "TEXT" ) );
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "session_state_on_intent", "TEXT" ) );
        return sql;
    }

    static ArrayList<String> buildAdditionalNotesMigration()
    {
        // In-place counterpart of buildAdditionalNotesMigrationChain. It adds only the one column.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "additional_notes", "TEXT" ) );
        return sql;
    }

    static ArrayList<String> buildAdditionalNotesMigrationChain()
    {
        // Rebuild to the 42-column V5 schema. It reuses the temporary name tr_tracking_old_v4,
        // which is free again only because each rebuild list drops its temporary table as its last
        // statement.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.renameTable( "tr_tracking", "tr_tracking_old_v4" ) );
        sql.add( SqlTableBuilder.createTable( "tr_tracking", columnTypesV5(), null ) );
        sql.add( SqlTableBuilder.copyRows( "tr_tracking_old_v4", "tr_tracking", columnNamesV5() ) );
        sql.add( SqlTableBuilder.dropTable( "tr_tracking_old_v4" ) );
        return sql;
    }

    static ArrayList<String> buildInstallEventMigration()
    {
        // Adds install_event as INTEGER(1). No rebuild list in this class creates that column, so
        // this statement is how it enters the table.
        ArrayList<String> sql = new ArrayList();
        sql.add( SqlTableBuilder.addColumn( "tr_tracking", "install_event", "INTEGER(1)" ) );
        return sql;
    }

    /** Maps an {@link OperationType} enum to its integer operation code. */
    private static int mapOperationToCode( OperationType operation )
    {
        // Only seven operation types have a code here. Any other type, such as
        // VerifyAuthPermission or None, yields -1. For example, HostCommand gives 51 and
        // ReadBrokerConfig gives 2.
        switch( operation )
        {
            case ObtainKey: { return 0; }
            case ReadBrokerConfig: { return 2; }
            case WriteBrokerConfig: { return 3; }
            case RemoteRtcUpdate: { return 48; }
            case StartHostSession: { return 49; }
            case EndHostSession: { return 50; }
            case HostCommand: { return 51; }
            default: { return -1; }
        }
    }

    /** Maps a framework error code to its integer category code. */
    private static int mapStatusToCategory( int statusCode )
    {
        // Several status codes share one category: 39466, 39457, 39468, 39469 and 39470 all give
        // 34. Any code not listed, including 0, falls through to 40. resolveOperationCode calls
        // this only when the exit code is nonzero.
        switch( statusCode )
        {
            case 36903: { return 36; }
            case 39447: { return 35; }
            case 36940: { return 37; }
            case 39466: { return 34; }
            case 39457: { return 34; }
            case 39468: { return 34; }
            case 39469: { return 34; }
            case 39470: { return 34; }
            case 36992: { return 39; }
            case 36977: { return 38; }
            case 36978: { return 38; }
            case 36979: { return 38; }
            case 36982: { return 36; }
            case 36983: { return 36; }
            case 36984: { return 36; }
            case 36985: { return 36; }
            case 36986: { return 36; }
            case 36989: { return 36; }
            default: { return 40; }
        }
    }

    /**
     * Computes the operation code for a session data object.
     * Returns -1 if the session settings have no state on intent.
     */
    static int resolveOperationCode( SessionData data )
    {
        // The -1 start is returned unchanged when stateCode is null. Otherwise a zero exitCode
        // selects the operation's own code and a nonzero one selects an error category. For
        // example, exitCode 0 with StartHostSession gives 49, and exitCode 36977 gives 38.
        int code = -1;
        if( data.settings.stateCode != null )
        {
            if( data.exitCode == 0 )
            {
                code = mapOperationToCode( data.operationType );
            }
            else
            {
                code = mapStatusToCategory( data.exitCode );
            }
        }
        return code;
    }

    // ---- Notes generation ----

    void populateFrom( SessionData session )
    {
        // Plain copies come first. The blocks further down may overwrite trErrorCode,
        // deviceSerial, deviceSystemCode and activityTimestamp, so these copies must stay ahead of
        // them.
        setDeviceBatteryStatus( session.deviceInfoBytes );
        setDeviceSerial( session.serialNumber );
        setDeviceSystemCode( session.systemCode );
        setActivityTimestamp( session.deviceTime );
        setActionDuration( session.metrics.totalTimer.getElapsed() );
        setKeyboxCommDuration( session.metrics.getCommDuration() );
        setActiveDuration( session.metrics.getActiveDuration() );
        setUserIntentDuration( session.metrics.userIntentTimer.getElapsed() );
        setConnectDuration( session.metrics.getConnectDuration() );
        setBrokerReferenceTime( session.brokerReferenceTime );
        // Each metric counter is widened to Long by the cast before it is stored. The counts
        // therefore reach toContentValues as non-null values.
        setConnectRetries( (long) session.metrics.getConnectRetryCount() );
        setTxMissedPacketRequestCount( (long) session.metrics.statusIndications );
        setTxRetryPackets( (long) session.metrics.packetsResent );
        setTxTotalPackets( (long) session.metrics.packetsSent );
        setRxMissedPacketRequestCount( (long) session.metrics.missedPacketRequests );
        setRxTotalPackets( (long) session.metrics.rxTotalPackets );
        setBrokerTimeAdjustment( (long) session.adjustedTicks );
        // keyboxErrorCode keeps the raw exit code. The framework error code is derived separately
        // below.
        setKeyboxErrorCode( (long) session.exitCode );
        setLastCommandId( (long) session.lastCommand );
        // session.operationType must be non-null, because its code is read without a check.
        setKbAction( (long) session.operationType.code );
        setLogTag( session.logTag );
        // Defaults to 0 so a successful session stores 0 rather than null. The nonzero-exit block
        // below is the only place that replaces it.
        setTrErrorCode( 0L );
        setHostSessionId( session.hostSessionId );
        setBeaconMfgData( session.advertisedMfgData );
        setDeviceRssiLevel( session.advertisedRssi );
        // settings.sessionType must be non-null, because toString is called on it directly.
        setSessionIntent( session.settings.sessionType.toString() );
        // toEnumName gives None when the state code is null or unknown to ConnectionState.
        setSessionStateOnIntent( toEnumName( session.settings.stateCode ) );
        // Taken from the phone clock when the record is built. It must be set before the serial
        // fallback below, which reads it back.
        setKeyTimestamp( System.currentTimeMillis() );

        // An error code on the session error takes priority. Without one, the code is derived from
        // exitCode through FrameworkError.toErrorCode.
        if( session.exitCode != 0 )
        {
            FrameworkError err = session.error;
            setTrErrorCode( (long) ( err != null && err.getErrorCode() != null ? session.error.getErrorCode() : FrameworkError.toErrorCode( session.exitCode ) ).getValue() );
        }

        // A null or zero serial is replaced from the peripheral along with the system code.
        // activityTimestamp then takes the keyTimestamp set just above.
        if( deviceSerial == null || deviceSerial.longValue() == 0L )
        {
            // These lines write the fields directly and skip the setters. Both values come from
            // the peripheral, so the serial stays 0 if the peripheral also reports 0.
            deviceSerial = session.peripheral.getSerialNumber();
            deviceSystemCode = session.peripheral.getSystemCode();
            setActivityTimestamp( getKeyTimestamp() );
        }

        // A null location leaves all four location fields null, and the JSON and ContentValues
        // then carry no position. Accuracy is a float that is widened to double.
        Location location = session.lastLocation;
        if( location != null )
        {
            setLatitude( location.getLatitude() );
            setLongitude( location.getLongitude() );
            setLocationAccuracy( (double) location.getAccuracy() );
            setLocationTimestamp( location.getTime() );
        }

        // The notes start from the session settings JSON. Then platform, OS version, a fixed
        // framework version string, the permission id and the connection mode are added under
        // short keys.
        JSONObject settingsJson = session.settings.toJson();
        JsonUtils.put( settingsJson, "plat", PhoneInfo.getOsPlatform() );
        JsonUtils.put( settingsJson, "osv", PhoneInfo.getOsVersion() );
        JsonUtils.put( settingsJson, "fwv", "3.1.0.200" );
        JsonUtils.put( settingsJson, "pId", session.permissionId );
        JsonUtils.put( settingsJson, "connMode", session.encryptionMode );

        // Each exit code string becomes one element of retryErrors, in the order getExitCodes
        // returns them. An empty list gives an empty array.
        ArrayList<String> errorCodes = session.getExitCodes();
        JSONArray errorArray = new JSONArray();
        for( String errCode : errorCodes )
        {
            errorArray.put( errCode );
        }
        JsonUtils.put( settingsJson, "retryErrors", errorArray );

        // The whole object is stored as text, so it passes through the additional_notes column and
        // is parsed again by appendAdditionalNotes at upload time.
        setAdditionalNotes( settingsJson.toString() );
    }

    /**
     * Merges the stored notes into target key by key, so a notes key with the same name as an
     * existing key replaces it. A null parse result adds nothing. An exception while reading
     * values is logged as a warning and keeps the keys merged so far.
     */
    private void appendAdditionalNotes( JSONObject target )
    {
        try
        {
            JSONObject extra = JsonUtils.parseObject( additionalNotes );
            if( extra != null )
            {
                Iterator<String> keys = extra.keys();
                while( keys.hasNext() )
                {
                    String key = keys.next();
                    Object value = extra.get( key );
                    JsonUtils.put( target, key, value );
                }
            }
        }
        catch( Exception ex )
        {
            FrameworkLogger.logWarningThrowable( TrackingRecord.class, "appendAdditionalNotes", ex );
        }
    }

    /**
     * Writes the connection counters and identifiers under short keys, then merges the notes last,
     * so notes keys win over same-named keys here. lastCmd is uppercase hex: lastCommandId 171
     * gives AB. kbAction is written only when set, and bcn holds the beacon bytes as hex.
     */
    private void populateJson( JSONObject o )
    {
        JsonUtils.put( o, "connRetry", getConnectRetries() );
        JsonUtils.put( o, "txTot", getTxTotalPackets() );
        JsonUtils.put( o, "rxTot", getRxTotalPackets() );
        JsonUtils.put( o, "txMiss", getTxMissedPacketRequestCount() );
        JsonUtils.put( o, "rxMiss", getRxMissedPacketRequestCount() );
        JsonUtils.put( o, "txRetry", getTxRetryPackets() );
        JsonUtils.put( o, "lastCmd", toUpperHex( getLastCommandId() ) );
        if( kbAction != null )
        {
            JsonUtils.put( o, "kbAction", describeOperation( kbAction.intValue() ) );
        }
        JsonUtils.put( o, "logTag", getLogTag() );
        JsonUtils.put( o, "hsId", hostSessionId );
        JsonUtils.put( o, "rssi", getDeviceRssiLevel() );
        JsonUtils.put( o, "bcn", CodecUtil.toHex( getBeaconMfgData() ) );
        appendAdditionalNotes( o );
    }

    /**
     * The name comes from the enum that OperationType.fromCode finds. An unknown code, or a type
     * this switch does not list, falls through to Unknown-<code> formatted with Locale.US. For
     * example, 999 gives Unknown-999.
     */
    private static String describeOperation( int code )
    {
        OperationType type = OperationType.fromCode( code );
        if( type != null )
        {
            switch( type )
            {
                case ObtainKey: { return "Open Device"; }
                case VerifyAuthPermission: { return "Verify Auth Permission"; }
                case FlashFirmware: { return "Flash Firmware"; }
                case ProgramBroker: { return "Program Broker"; }
                case RemoteRtcUpdate: { return "Remote RTC Update"; }
                case WriteRtc: { return "Write RTC"; }
                case StartHostSession: { return "Start Host Session"; }
                case HostCommand: { return "Host Command"; }
                case EndHostSession: { return "End Host Session"; }
                case ReadAllVersions: { return "Read All Versions"; }
                case ReadOneVersion: { return "Read One Version"; }
                case ReadBrokerConfig: { return "Read Broker Config"; }
                case WriteBrokerConfig: { return "Write Broker Config"; }
                case RemoteProgram: { return "Remote Program"; }
                case None: { return "None"; }
            }
        }
        return String.format( Locale.US, "Unknown-%d", code );
    }

    /**
     * Integer.toHexString treats negatives as unsigned, so 49 gives 31 and -1 gives FFFFFFFF
     * before CodecUtil.padLeft is applied with '0' and 2.
     */
    private String formatOperationCode()
    {
        return CodecUtil.padLeft( Integer.toHexString( operationCode.intValue() ).toUpperCase(), '0', 2 );
    }

    /**
     * Null and one-byte arrays report 0. Otherwise the level is the value ByteReader.readUInt16
     * returns for the array, as decimal text.
     */
    private String formatBatteryLevel()
    {
        int level = 0;
        if( deviceBatteryStatus != null && deviceBatteryStatus.length > 1 )
        {
            level = ByteReader.readUInt16( 0, deviceBatteryStatus, 0 );
        }
        return String.valueOf( level );
    }

    /**
     * Builds a separate object so the upload's Notes field holds one JSON string nested in the
     * outer object, not merged keys. The full text and its length are logged at debug level.
     */
    private String formatNotesForUpload()
    {
        JSONObject o = new JSONObject();
        populateJson( o );
        String notes = o.toString();
        FrameworkLogger.logDebug( TrackingRecord.class, "formatNotesForUpload", String.format( Locale.US, "Notes for upload (%d) - %s", notes.length(), notes ) );
        return notes;
    }

    /**
     * Every date field of the upload JSON goes through here. Null input is passed to
     * UtcDates.formatIsoUtc as is.
     */
    private String formatTimestamp( Long epochMs )
    {
        return UtcDates.formatIsoUtc( epochMs );
    }

    /**
     * Null stays null so absent codes reach JsonUtils.put as null. Otherwise the value is
     * uppercase hex read as unsigned 64-bit: 255 gives FF and -1 gives sixteen F digits.
     */
    private String toUpperHex( Long value )
    {
        if( value != null )
        {
            return Long.toHexString( value.longValue() ).toUpperCase();
        }
        return null;
    }

    /**
     * Returns the ConnectionState text for a known code. It returns None both for a null code and
     * for a code that fromCode does not recognise.
     */
    private String toEnumName( Integer code )
    {
        if( code != null )
        {
            Enum<?> state = ConnectionState.fromCode( code );
            if( state != null )
            {
                return state.toString();
            }
        }
        return "None";
    }

    // ---- Public toJsonObject ----

    public JSONObject toJsonObject( boolean includeNotes )
    {
        // Builds the upload object with capitalised keys, formatting dates, codes and the system
        // code as text. With includeNotes the counters and notes go into one Notes string. Without
        // it, populateJson merges the same keys directly into this object, where a notes key could
        // replace a key written above.
        JSONObject o = new JSONObject();
        JsonUtils.put( o, "DeviceSerial", getDeviceSerial() );
        JsonUtils.put( o, "KeySerial", getKeySerial() );
        JsonUtils.put( o, "ActivityDate", formatTimestamp( getActivityTimestamp() ) );
        JsonUtils.put( o, "OperationCode", formatOperationCode() );
        JsonUtils.put( o, "DownloadType", getDownloadType() );
        JsonUtils.put( o, "DeviceBatteryLevel", formatBatteryLevel() );
        JsonUtils.put( o, "KeyholderInfo", getKeyholderInfo() );
        // The system code is sent as hex text made by CodecUtil.toHexLong, not as a number.
        JsonUtils.put( o, "SystemCode", CodecUtil.toHexLong( getDeviceSystemCode() ) );
        JsonUtils.put( o, "KeyTime", formatTimestamp( getKeyTimestamp() ) );
        JsonUtils.put( o, "Opt1", getOptField0() );
        JsonUtils.put( o, "Opt2", getOptField1() );
        JsonUtils.put( o, "GpsLatitude", getLatitude() );
        JsonUtils.put( o, "GpsLongitude", getLongitude() );
        JsonUtils.put( o, "GpsAccuracy", getLocationAccuracy() );
        JsonUtils.put( o, "GpsDate", formatTimestamp( getLocationTimestamp() ) );
        JsonUtils.put( o, "OperationReason", getOperationReason() );
        JsonUtils.put( o, "RemoteProgrammingCommandID", getRemoteProgrammingId() );
        // OperationDurationMS carries activeDuration. OperationTotalDurationMS further down
        // carries actionDuration, the total timer's elapsed time.
        JsonUtils.put( o, "OperationDurationMS", getActiveDuration() );
        JsonUtils.put( o, "OperationCommDurationMS", getKeyboxCommDuration() );
        JsonUtils.put( o, "OperationConnectDurationMS", getConnectDuration() );
        JsonUtils.put( o, "OperationTotalDurationMS", getActionDuration() );
        JsonUtils.put( o, "OperationUserIntentDurationMS", getUserIntentDuration() );
        JsonUtils.put( o, "HostEventDate", formatTimestamp( getBrokerReferenceTime() ) );
        // Read from the clock each time this method runs. It is not a stored field, so two calls
        // on the same record can differ.
        JsonUtils.put( o, "KeyEntryDate", formatTimestamp( System.currentTimeMillis() ) );
        JsonUtils.put( o, "KeyboxErrorCode", toUpperHex( getKeyboxErrorCode() ) );
        JsonUtils.put( o, "FrameworkErrorCode", toUpperHex( getTrErrorCode() ) );
        JsonUtils.put( o, "SessionStartReason", getSessionIntent() );
        JsonUtils.put( o, "SessionStateOnIntent", getSessionStateOnIntent() );
        // Only an explicit TRUE gives 1. Both false and a null from an old row give 0.
        JsonUtils.put( o, "InstallEvent", installEvent != null && installEvent.booleanValue() ? 1 : 0 );

        if( includeNotes )
        {
            JsonUtils.put( o, "Notes", formatNotesForUpload() );
        }
        else
        {
            populateJson( o );
        }
        return o;
    }

    // ---- DbRecord implementation ----

    @Override
    public String getTableName()
    {
        // Must match the literal tr_tracking used by every migration helper above.
        return "tr_tracking";
    }

    @Override
    public final String[] getColumns()
    {
        // The current full schema of 43 columns: columnNamesV5 plus install_event at the end.
        // toContentValues and readFrom use the same names, so any column added here must be added
        // there too.
        return new String[]{ "id", "operation_code", "key_serial", "device_serial", "device_system_code", "activity_timestamp", "key_timestamp", "device_battery_status", "latitude", "longitude", "location_accuracy", "location_timestamp", "operation_reason", "opt_field0", "opt_field1", "remote_programming_id", "action_duration", "keybox_comm_duration", "keyholder_info", "download_type", "broker_reference_time", "connect_retries", "keybox_error_code", "tr_error_code", "last_command_id", "rx_missed_packet_request_count", "rx_total_packets", "tx_missed_packet_request_count", "tx_retry_packets", "tx_total_packets", "broker_time_adjustment", "log_tag", "kb_action", "host_session_id", "connect_duration", "user_intent_duration", "active_duration", "beacon_mfg_data", "device_rssi_level", "session_intent", "session_state_on_intent", "additional_notes", "install_event" };
    }

    @Override
    public final String[] getColumnTypes()
    {
        // These entries pair by position with getColumns, 43 entries in the same order. A
        // column added to one array must be added at the same index in the other.
        return new String[]{ "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(4)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "BLOB", "REAL", "REAL", "REAL", "INTEGER(8)", "TEXT", "TEXT", "TEXT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "TEXT", "INTEGER(4)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "TEXT", "INTEGER(8)", "TEXT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "BLOB", "INTEGER(4)", "TEXT", "TEXT", "TEXT", "INTEGER(1)" };
    }

    @Override
    public final ContentValues toContentValues()
    {
        // Puts one entry for each of the 43 columns in getColumns, including id. Each value is
        // read through its getter except installEvent, which is passed as the raw, possibly null,
        // Boolean.
        ContentValues cv = new ContentValues();
        ContentValuesUtils.putLong( cv, "id", getRecordId() );
        ContentValuesUtils.putInt( cv, "operation_code", getOperationCode() );
        ContentValuesUtils.putLong( cv, "key_serial", getKeySerial() );
        ContentValuesUtils.putLong( cv, "device_serial", getDeviceSerial() );
        ContentValuesUtils.putLong( cv, "device_system_code", getDeviceSystemCode() );
        ContentValuesUtils.putLong( cv, "activity_timestamp", getActivityTimestamp() );
        ContentValuesUtils.putLong( cv, "key_timestamp", getKeyTimestamp() );
        ContentValuesUtils.putBlob( cv, "device_battery_status", getDeviceBatteryStatus() );
        ContentValuesUtils.putDouble( cv, "latitude", getLatitude() );
        ContentValuesUtils.putDouble( cv, "longitude", getLongitude() );
        ContentValuesUtils.putDouble( cv, "location_accuracy", getLocationAccuracy() );
        ContentValuesUtils.putLong( cv, "location_timestamp", getLocationTimestamp() );
        ContentValuesUtils.putString( cv, "operation_reason", getOperationReason() );
        ContentValuesUtils.putString( cv, "opt_field0", getOptField0() );
        ContentValuesUtils.putString( cv, "opt_field1", getOptField1() );
        ContentValuesUtils.putLong( cv, "remote_programming_id", getRemoteProgrammingId() );
        ContentValuesUtils.putLong( cv, "action_duration", getActionDuration() );
        ContentValuesUtils.putLong( cv, "keybox_comm_duration", getKeyboxCommDuration() );
        ContentValuesUtils.putString( cv, "keyholder_info", getKeyholderInfo() );
        ContentValuesUtils.putInt( cv, "download_type", getDownloadType() );
        ContentValuesUtils.putLong( cv, "broker_reference_time", getBrokerReferenceTime() );
        ContentValuesUtils.putLong( cv, "connect_retries", getConnectRetries() );
        ContentValuesUtils.putLong( cv, "keybox_error_code", getKeyboxErrorCode() );
        ContentValuesUtils.putLong( cv, "tr_error_code", getTrErrorCode() );
        ContentValuesUtils.putLong( cv, "last_command_id", getLastCommandId() );
        ContentValuesUtils.putLong( cv, "rx_missed_packet_request_count", getRxMissedPacketRequestCount() );
        ContentValuesUtils.putLong( cv, "rx_total_packets", getRxTotalPackets() );
        ContentValuesUtils.putLong( cv, "tx_missed_packet_request_count", getTxMissedPacketRequestCount() );
        ContentValuesUtils.putLong( cv, "tx_retry_packets", getTxRetryPackets() );
        ContentValuesUtils.putLong( cv, "tx_total_packets", getTxTotalPackets() );
        ContentValuesUtils.putLong( cv, "broker_time_adjustment", getBrokerTimeAdjustment() );
        ContentValuesUtils.putString( cv, "log_tag", getLogTag() );
        ContentValuesUtils.putLong( cv, "kb_action", getKbAction() );
        ContentValuesUtils.putString( cv, "host_session_id", getHostSessionId() );
        ContentValuesUtils.putLong( cv, "connect_duration", getConnectDuration() );
        ContentValuesUtils.putLong( cv, "user_intent_duration", getUserIntentDuration() );
        ContentValuesUtils.putLong( cv, "active_duration", getActiveDuration() );
        ContentValuesUtils.putBlob( cv, "beacon_mfg_data", getBeaconMfgData() );
        ContentValuesUtils.putInt( cv, "device_rssi_level", getDeviceRssiLevel() );
        ContentValuesUtils.putString( cv, "session_intent", getSessionIntent() );
        ContentValuesUtils.putString( cv, "session_state_on_intent", getSessionStateOnIntent() );
        ContentValuesUtils.putString( cv, "additional_notes", getAdditionalNotes() );
        ContentValuesUtils.putBoolean( cv, "install_event", installEvent );
        return cv;
    }

    @Override
    public void readFromParcel( Parcel parcel )
    {
        // Parcel reading is delegated entirely to EntityUtil, which fills this instance in place.
        EntityUtil.readFromParcel( this, parcel );
    }

    public final String getSortOrder()
    {
        return null;
    }

    @Override
    public final void readFrom( Cursor cursor )
    {
        // Columns are read by name rather than by position, so the physical column order of the
        // table does not matter here. The null passed to getDoubleObjOr is the fallback for the
        // three location doubles.
        setRecordId( CursorReader.getLongObj( cursor, "id" ) );
        setOperationCode( CursorReader.getInteger( cursor, "operation_code" ) );
        setKeySerial( CursorReader.getLongObj( cursor, "key_serial" ) );
        setDeviceSerial( CursorReader.getLongObj( cursor, "device_serial" ) );
        setDeviceSystemCode( CursorReader.getLongObj( cursor, "device_system_code" ) );
        setActivityTimestamp( CursorReader.getLongObj( cursor, "activity_timestamp" ) );
        setKeyTimestamp( CursorReader.getLongObj( cursor, "key_timestamp" ) );
        setDeviceBatteryStatus( CursorReader.getBlob( cursor, "device_battery_status" ) );
        setLatitude( CursorReader.getDoubleObjOr( cursor, "latitude", null ) );
        setLongitude( CursorReader.getDoubleObjOr( cursor, "longitude", null ) );
        setLocationAccuracy( CursorReader.getDoubleObjOr( cursor, "location_accuracy", null ) );
        setLocationTimestamp( CursorReader.getLongObj( cursor, "location_timestamp" ) );
        setOperationReason( CursorReader.getString( cursor, "operation_reason" ) );
        setOptField0( CursorReader.getString( cursor, "opt_field0" ) );
        setOptField1( CursorReader.getString( cursor, "opt_field1" ) );
        setRemoteProgrammingId( CursorReader.getLongObj( cursor, "remote_programming_id" ) );
        setActionDuration( CursorReader.getLongObj( cursor, "action_duration" ) );
        setKeyboxCommDuration( CursorReader.getLongObj( cursor, "keybox_comm_duration" ) );
        setKeyholderInfo( CursorReader.getString( cursor, "keyholder_info" ) );
        setDownloadType( CursorReader.getInteger( cursor, "download_type" ) );
        setBrokerReferenceTime( CursorReader.getLongObj( cursor, "broker_reference_time" ) );
        setConnectRetries( CursorReader.getLongObj( cursor, "connect_retries" ) );
        setKeyboxErrorCode( CursorReader.getLongObj( cursor, "keybox_error_code" ) );
        setTrErrorCode( CursorReader.getLongObj( cursor, "tr_error_code" ) );
        setLastCommandId( CursorReader.getLongObj( cursor, "last_command_id" ) );
        setRxMissedPacketRequestCount( CursorReader.getLongObj( cursor, "rx_missed_packet_request_count" ) );
        setRxTotalPackets( CursorReader.getLongObj( cursor, "rx_total_packets" ) );
        setTxMissedPacketRequestCount( CursorReader.getLongObj( cursor, "tx_missed_packet_request_count" ) );
        setTxRetryPackets( CursorReader.getLongObj( cursor, "tx_retry_packets" ) );
        setTxTotalPackets( CursorReader.getLongObj( cursor, "tx_total_packets" ) );
        setBrokerTimeAdjustment( CursorReader.getLongObj( cursor, "broker_time_adjustment" ) );
        setLogTag( CursorReader.getString( cursor, "log_tag" ) );
        setKbAction( CursorReader.getLongObj( cursor, "kb_action" ) );
        setHostSessionId( CursorReader.getString( cursor, "host_session_id" ) );
        setConnectDuration( CursorReader.getLongObj( cursor, "connect_duration" ) );
        setUserIntentDuration( CursorReader.getLongObj( cursor, "user_intent_duration" ) );
        setActiveDuration( CursorReader.getLongObj( cursor, "active_duration" ) );
        setBeaconMfgData( CursorReader.getBlob( cursor, "beacon_mfg_data" ) );
        setDeviceRssiLevel( CursorReader.getInteger( cursor, "device_rssi_level" ) );
        setSessionIntent( CursorReader.getString( cursor, "session_intent" ) );
        setSessionStateOnIntent( CursorReader.getString( cursor, "session_state_on_intent" ) );
        setAdditionalNotes( CursorReader.getString( cursor, "additional_notes" ) );
        // Assigned directly because setInstallEvent takes a primitive boolean. The field keeps
        // whatever CursorReader.getBoolean returns.
        installEvent = CursorReader.getBoolean( cursor, "install_event" );
    }

    @Override
    public final String getKeyWhereClause()
    {
        // The format yields "id = ?". The single placeholder is filled by the one element of
        // getKeys.
        return String.format( "%s = ?", "id" );
    }

    @Override
    public final String getPrimaryKeyColumns()
    {
        // The id column declares its own key (AUTOINCREMENT).
        return null;
    }

    @Override
    public final String[] getKeys()
    {
        // One element: the record id as decimal text, matching the placeholder in
        // getKeyWhereClause.
        return new String[]{ String.valueOf( getRecordId() ) };
    }

    @Override
    public void fromJson( JSONObject json )
    {
        // JSON reading is delegated to EntityUtil, which fills this instance in place.
        EntityUtil.readFromJson( this, json );
    }

    @Override
    public JSONObject toJson()
    {
        // The JsonParcelable form is the upload layout with counters and notes packed into the
        // Notes string.
        return toJsonObject( true );
    }

    @Override
    public void writeJsonToParcel( Parcel parcel, int flags )
    {
        // Parcel writing is delegated to EntityUtil alongside readFromParcel.
        EntityUtil.writeToParcel( this, parcel, flags );
    }

    // ---- Getters and Setters ----

    Long getRecordId()
    {
        return recordId;
    }

    void setRecordId( Long id )
    {
        recordId = id;
    }

    Integer getOperationCode()
    {
        return operationCode;
    }

    void setOperationCode( Integer value )
    {
        operationCode = value;
    }

    Long getKeySerial()
    {
        return keySerial;
    }

    void setKeySerial( Long value )
    {
        keySerial = value;
    }

    Long getDeviceSerial()
    {
        return deviceSerial;
    }

    void setDeviceSerial( Long value )
    {
        deviceSerial = value;
    }

    private Long getDeviceSystemCode()
    {
        return deviceSystemCode;
    }

    private void setDeviceSystemCode( Long value )
    {
        deviceSystemCode = value;
    }

    Long getActivityTimestamp()
    {
        return activityTimestamp;
    }

    void setActivityTimestamp( Long value )
    {
        activityTimestamp = value;
    }

    Long getKeyTimestamp()
    {
        return keyTimestamp;
    }

    void setKeyTimestamp( Long value )
    {
        keyTimestamp = value;
    }

    private byte[] getDeviceBatteryStatus()
    {
        return deviceBatteryStatus;
    }

    private void setDeviceBatteryStatus( byte[] value )
    {
        deviceBatteryStatus = value;
    }

    private Double getLatitude()
    {
        return latitude;
    }

    private void setLatitude( Double value )
    {
        latitude = value;
    }

    private Double getLongitude()
    {
        return longitude;
    }

    private void setLongitude( Double value )
    {
        longitude = value;
    }

    private Double getLocationAccuracy()
    {
        return locationAccuracy;
    }

    private void setLocationAccuracy( Double value )
    {
        locationAccuracy = value;
    }

    private Long getLocationTimestamp()
    {
        return locationTimestamp;
    }

    private void setLocationTimestamp( Long value )
    {
        locationTimestamp = value;
    }

    private String getOperationReason()
    {
        return operationReason;
    }

    private void setOperationReason( String value )
    {
        operationReason = value;
    }

    private String getOptField0()
    {
        return optField0;
    }

    private void setOptField0( String value )
    {
        optField0 = value;
    }

    private String getOptField1()
    {
        return optField1;
    }

    private void setOptField1( String value )
    {
        optField1 = value;
    }

    private Long getRemoteProgrammingId()
    {
        return remoteProgrammingId;
    }

    private void setRemoteProgrammingId( Long value )
    {
        remoteProgrammingId = value;
    }

    private Long getActionDuration()
    {
        return actionDuration;
    }

    private void setActionDuration( Long value )
    {
        actionDuration = value;
    }

    private Long getKeyboxCommDuration()
    {
        return keyboxCommDuration;
    }

    private void setKeyboxCommDuration( Long value )
    {
        keyboxCommDuration = value;
    }

    String getKeyholderInfo()
    {
        return keyholderInfo;
    }

    void setKeyholderInfo( String value )
    {
        keyholderInfo = value;
    }

    private Integer getDownloadType()
    {
        return downloadType;
    }

    void setDownloadType( Integer value )
    {
        downloadType = value;
    }

    private Long getBrokerReferenceTime()
    {
        return brokerReferenceTime;
    }

    private void setBrokerReferenceTime( Long value )
    {
        brokerReferenceTime = value;
    }

    private Long getConnectRetries()
    {
        return connectRetries;
    }

    private void setConnectRetries( Long value )
    {
        connectRetries = value;
    }

    private Long getKeyboxErrorCode()
    {
        return keyboxErrorCode;
    }

    private void setKeyboxErrorCode( Long value )
    {
        keyboxErrorCode = value;
    }

    private Long getTrErrorCode()
    {
        return trErrorCode;
    }

    private void setTrErrorCode( Long value )
    {
        trErrorCode = value;
    }

    private Long getLastCommandId()
    {
        return lastCommandId;
    }

    private void setLastCommandId( Long value )
    {
        lastCommandId = value;
    }

    private Long getRxMissedPacketRequestCount()
    {
        return rxMissedPacketRequestCount;
    }

    private void setRxMissedPacketRequestCount( Long value )
    {
        rxMissedPacketRequestCount = value;
    }

    private Long getRxTotalPackets()
    {
        return rxTotalPackets;
    }

    private void setRxTotalPackets( Long value )
    {
        rxTotalPackets = value;
    }

    private Long getTxMissedPacketRequestCount()
    {
        return txMissedPacketRequestCount;
    }

    private void setTxMissedPacketRequestCount( Long value )
    {
        txMissedPacketRequestCount = value;
    }

    private Long getTxRetryPackets()
    {
        return txRetryPackets;
    }

    private void setTxRetryPackets( Long value )
    {
        txRetryPackets = value;
    }

    private Long getTxTotalPackets()
    {
        return txTotalPackets;
    }

    private void setTxTotalPackets( Long value )
    {
        txTotalPackets = value;
    }

    private Long getBrokerTimeAdjustment()
    {
        return brokerTimeAdjustment;
    }

    private void setBrokerTimeAdjustment( Long value )
    {
        brokerTimeAdjustment = value;
    }

    String getLogTag()
    {
        return logTag;
    }

    private void setLogTag( String value )
    {
        logTag = value;
    }

    private Long getKbAction()
    {
        return kbAction;
    }

    private void setKbAction( Long value )
    {
        kbAction = value;
    }

    /**
     * Gives the same names as the kbAction key in populateJson. It returns Unknown when no action
     * is set, where populateJson leaves the key out.
     */
    String getKbActionDescription()
    {
        String result = "Unknown";
        if( kbAction != null )
        {
            result = describeOperation( kbAction.intValue() );
        }
        return result;
    }

    private String getHostSessionId()
    {
        return hostSessionId;
    }

    private void setHostSessionId( String value )
    {
        hostSessionId = value;
    }

    private Long getConnectDuration()
    {
        return connectDuration;
    }

    private void setConnectDuration( Long value )
    {
        connectDuration = value;
    }

    private Long getUserIntentDuration()
    {
        return userIntentDuration;
    }

    private void setUserIntentDuration( Long value )
    {
        userIntentDuration = value;
    }

    private Long getActiveDuration()
    {
        return activeDuration;
    }

    private void setActiveDuration( Long value )
    {
        activeDuration = value;
    }

    private byte[] getBeaconMfgData()
    {
        return beaconMfgData;
    }

    private void setBeaconMfgData( byte[] value )
    {
        beaconMfgData = value;
    }

    private Integer getDeviceRssiLevel()
    {
        return deviceRssiLevel;
    }

    private void setDeviceRssiLevel( Integer value )
    {
        deviceRssiLevel = value;
    }

    private String getSessionIntent()
    {
        return sessionIntent;
    }

    private void setSessionIntent( String value )
    {
        sessionIntent = value;
    }

    private String getSessionStateOnIntent()
    {
        return sessionStateOnIntent;
    }

    private void setSessionStateOnIntent( String value )
    {
        sessionStateOnIntent = value;
    }

    private String getAdditionalNotes()
    {
        return additionalNotes;
    }

    private void setAdditionalNotes( String value )
    {
        additionalNotes = value;
    }

    /**
     * Setting a value makes the field non-null. toContentValues then writes install_event, which
     * exists in the table once buildInstallEventMigration has run.
     */
    void setInstallEvent( boolean value )
    {
        installEvent = Boolean.valueOf( value );
    }

    @Override
    public String toString()
    {
        // Prints the ContentValues form. If building it throws, this falls back to
        // Object.toString, so printing a record whose values cannot be assembled does not throw.
        String result;
        try
        {
            result = toContentValues().toString();
        }
        catch( Exception ex )
        {
            result = super.toString();
        }
        return result;
    }
}
