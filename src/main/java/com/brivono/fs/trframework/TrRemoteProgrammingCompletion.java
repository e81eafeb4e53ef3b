/*
 * Records a system code programmed onto a device by serial number, with the programming owner and
 * time, stored as a row of tr_remote_programming_completion. Every field is a nullable Long, read
 * through CursorReader so empty columns stay null. toJson leaves out the record id, converts the
 * date to ISO UTC and sends the system code as an eight-digit uppercase hex string. Parcels and
 * JSON input go through EntityUtil.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.Locale;

import org.json.JSONObject;

/** TrRemoteProgrammingCompletion
Records a system code programmed onto a device, reported to the server.
*/
class TrRemoteProgrammingCompletion implements JsonParcelable, DbRecord
{
   // ---------------------------------------------------------------------------------
   private Long recordId;
   private Long deviceSerialNumber;
   private Long programmedSystemCode;
   private Long programmedOwnerId;
   private Long programmedDate;

   // ---------------------------------------------------------------------------------
   void setRecordId(Long recordId) { this.recordId = recordId; }
   void setDeviceSerialNumber(Long deviceSerialNumber) { this.deviceSerialNumber = deviceSerialNumber; }
   void setProgrammedOwnerId(Long programmedOwnerId) { this.programmedOwnerId = programmedOwnerId; }
   void setProgrammedSystemCode(Long programmedSystemCode) { this.programmedSystemCode = programmedSystemCode; }
   void setProgrammedDate(Long programmedDate) { this.programmedDate = programmedDate; }

   // ---------------------------------------------------------------------------------
   Long getRecordId() { return recordId; }
   Long getDeviceSerialNumber() { return deviceSerialNumber; }
   Long getProgrammedOwnerId() { return programmedOwnerId; }
   Long getProgrammedSystemCode() { return programmedSystemCode; }
   Long getProgrammedDate() { return programmedDate; }

   // ---------------------------------------------------------------------------------
   @Override
   public String toString()
   {
      try {
         // The system code shows as uppercase hex, for example 255 as "FF".
         String text = String.format(Locale.US, "deviceSerial: %d, updatedSystemCode: %X", deviceSerialNumber, programmedSystemCode);
         return text;
      }
      catch (Exception e) {
         return super.toString();
      }
   }

   // ---------------------------------------------------------------------------------
   @Override
   public final String getTableName() { return "tr_remote_programming_completion"; }

   @Override
   public String[] getColumns() {
      return new String[] { FIELD_ID, "device_serial_number", "programmed_owner_id", "programmed_system_code", "programmed_date" };
   }

   /**
    * The id is an autoincrement primary key assigned by the database on insert.
    */
   @Override
   public String[] getColumnTypes() { return new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)" }; }

   /**
    * A record not yet inserted has a null id and gives the key "null".
    */
   @Override
   public final String[] getKeys() { return new String[] { String.valueOf(this.getRecordId()) }; }

   /**
    * Null because the id column's type already declares the primary key.
    */
   @Override
   public final String getPrimaryKeyColumns() { return null; }

   @Override
   public final String getKeyWhereClause() { return String.format("%s = ?", FIELD_ID); }

   @Override
   public void readFrom(Cursor cursor)
   {
      // Nullable reads keep empty columns null, not 0.
      setRecordId(CursorReader.getLongObj(cursor, FIELD_ID));
      setDeviceSerialNumber(CursorReader.getLongObj(cursor, "device_serial_number"));
      setProgrammedOwnerId(CursorReader.getLongObj(cursor, "programmed_owner_id"));
      setProgrammedSystemCode(CursorReader.getLongObj(cursor, "programmed_system_code"));
      setProgrammedDate(CursorReader.getLongObj(cursor, "programmed_date"));
   }

   @Override
   public final JSONObject toJson()
   {
      JSONObject resultsJson = new JSONObject();

      JsonUtils.putValue(resultsJson, "DeviceSerialNumber", this.deviceSerialNumber);
      // Sent as ISO UTC text rather than milliseconds.
      JsonUtils.putValue(resultsJson, "ProgrammedDate", UtcDates.formatIsoUtc(this.programmedDate));
      JsonUtils.putValue(resultsJson, "ProgrammedOwner_ID", this.programmedOwnerId);
      // Zero-padded to at least eight hex digits, for example 255 becomes "000000FF"; a negative
      // value such as -1 prints as all sixteen digits of the long, "FFFFFFFFFFFFFFFF".
      JsonUtils.putValue(resultsJson, "ProgrammedSystemCode", String.format(Locale.US, "%08X", programmedSystemCode));

      return resultsJson;
   }

   @Override
   public void writeJsonToParcel(Parcel dest, int flags)
   {
      EntityUtil.writeToParcel(this, dest, flags);
   }

   @Override
   public void readFromParcel(Parcel in)
   {
      EntityUtil.readFromParcel(this, in);
   }

   @Override
   public ContentValues toContentValues()
   {
      ContentValues values = new ContentValues();
      ContentValuesUtils.putLong(values, FIELD_ID, getRecordId());
      ContentValuesUtils.putLong(values, "device_serial_number", getDeviceSerialNumber());
      ContentValuesUtils.putLong(values, "programmed_owner_id", getProgrammedOwnerId());
      ContentValuesUtils.putLong(values, "programmed_system_code", getProgrammedSystemCode());
      ContentValuesUtils.putLong(values, "programmed_date", getProgrammedDate());
      return values;
   }

   @Override
   public void fromJson(JSONObject jsonObject)
   {
      EntityUtil.readFromJson(this, jsonObject);
   }

   private static final String FIELD_ID  = "id";
}
