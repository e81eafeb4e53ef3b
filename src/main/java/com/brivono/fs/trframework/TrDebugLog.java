/*
 * Represents one debug log entry. It is stored as a row of tr_debug_log, serialized to JSON, and
 * moved across parcels through EntityUtil. Severity is stored as its numeric code and shown as a
 * one-letter code in toString. Long fields that may be missing are read back as nullable through
 * CursorReader. The id comes from the database's autoincrement column, while toJson leaves it out
 * and converts the timestamp to an ISO UTC EntryDate.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

// ===========================================================================
class TrDebugLog implements JsonParcelable, DbRecord
{
   // ----------------------------------------
   private Long id;
   /**
    * Epoch milliseconds; toString passes it to Date and toJson to formatIsoUtc.
    */
   private Long timestamp;
   private LogSeverity severity;
   private String app;
   private String category;
   private String action;
   private String logMessage;
   private Long keySerial;
   private Long deviceSerial;
   private String otherContext;
   private String machineName;
   private Long actionDuration;

   // ----------------------------------------
   public enum LogSeverity { All(0), Error(1), Warning(2), Info(3), Debug(4);
      /**
       * Written to the severity column and decoded again by fromCode.
       */
      private int code;

      LogSeverity(int code)
      {
         this.code = code;
      }

      public final int getCode() { return code; }

      /**
       * Unknown codes map to Debug, for example a stored 7 reads back as Debug rather than
       * failing.
       */
      public static LogSeverity fromCode(int code)
      {
         switch (code) {
            case 0: return All;
            case 1: return Error;
            case 2: return Warning;
            case 3: return Info;
            case 4: return Debug;
            default: return Debug;
         }
      }
   }

   // ----------------------------------------
   public final static String severityCode(LogSeverity severity) {
      // Gives one-letter codes for display; the default branch is reached only by a constant with
      // no case above, and a null severity makes the switch throw.
      switch (severity) {
         case Error: return "E";
         case Warning: return "W";
         case Info: return "I";
         case Debug: return "D";
         case All: return "All";
         default: return String.valueOf(severity.getCode());
      }
   }

   // ----------------------------------------
   public TrDebugLog()
   {
   }

   // ----------------------------------------
   public Long getId()
   {
      return id;
   }

   public Long getTimestamp()
   {
      return timestamp;
   }

   public LogSeverity getSeverity()
   {
      return severity;
   }

   public String getApp()
   {
      return app;
   }

   public String getCategory()
   {
      return category;
   }

   public String getAction()
   {
      return action;
   }

   public String getLogMessage()
   {
      return logMessage;
   }

   public Long getKeySerial()
   {
      return keySerial;
   }

   public Long getDeviceSerial()
   {
      return deviceSerial;
   }

   public String getOtherContext()
   {
      return otherContext;
   }

   public String getMachineName()
   {
      return machineName;
   }

   public Long getActionDuration()
   {
      return actionDuration;
   }

   // ----------------------------------------
   @Override
   public String toString()
   {
      try {
         // A null timestamp throws when unboxed here, and toString then falls back to the default
         // text.
         Date date = new Date(this.timestamp);
         // Uses the device's default time zone, so the same entry prints differently on devices
         // set to different zones; the shape is "time, E/category:action, message".
         return String.format(Locale.US, "%s, %s/%s:%s, %s",
            UtcDates.formatDate(date, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault()),
            severityCode(this.severity),
            this.category,
            this.action,
            this.logMessage);
      }
      catch (Exception e) {
         return super.toString();
      }
   }

   // ----------------------------------------
   public void setId(Long id)
   {
      this.id = id;
   }

   public void setTimestamp(Long timestamp)
   {
      this.timestamp = timestamp;
   }

   public void setSeverity(LogSeverity severity)
   {
      this.severity = severity;
   }

   public void setApp(String app)
   {
      this.app = app;
   }

   public void setCategory(String category)
   {
      this.category = category;
   }

   public void setAction(String action)
   {
      this.action = action;
   }

   public void setLogMessage(String logMessage)
   {
      this.logMessage = logMessage;
   }

   public void setKeySerial(Long keySerial)
   {
      this.keySerial = keySerial;
   }

   public void setDeviceSerial(Long deviceSerial)
   {
      this.deviceSerial = deviceSerial;
   }

   public void setOtherContext(String otherContext)
   {
      this.otherContext = otherContext;
   }

   public void setMachineName(String machineName)
   {
      this.machineName = machineName;
   }

   public void setActionDuration(Long actionDuration)
   {
      this.actionDuration = actionDuration;
   }

   // ----------------------------------------
   @Override
   public final String getTableName() { return "tr_debug_log"; }

   @Override
   public String[] getColumns() {
      // Names match getColumnTypes by position, so adding a column means adding its type at the
      // same index.
      return new String[]
         { FIELD_ID, "timestamp", "severity", "app", "category", "action", "log_message", "key_serial", "device_serial", "other_context", "machine_name", "action_duration" };
   }

   @Override
   public String[] getColumnTypes() {
      // The id column is declared as its own autoincrement primary key.
      return new String[]
         { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "INTEGER(4)", "TEXT", "TEXT", "TEXT", "TEXT",
         "INTEGER(8)", "INTEGER(8)", "TEXT", "TEXT", "INTEGER(8)" };
   }

   /**
    * A null id becomes the text "null", which matches no row.
    */
   @Override
   public final String[] getKeys() { return new String[] { String.valueOf(this.getId()) }; }

   @Override
   public final String getKeyWhereClause() { return String.format("%s = ?", FIELD_ID); }

   /**
    * Null because the id column's type already declares the primary key.
    */
   @Override
   public final String getPrimaryKeyColumns() { return null; }

   @Override
   public void readFrom(Cursor cursor)
   {
      this.setId(cursor.getLong(cursor.getColumnIndex(FIELD_ID)));
      this.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
      this.setSeverity(LogSeverity.fromCode(cursor.getInt(cursor.getColumnIndex("severity"))));
      this.setApp(cursor.getString(cursor.getColumnIndex("app")));
      this.setCategory(cursor.getString(cursor.getColumnIndex("category")));
      this.setAction(cursor.getString(cursor.getColumnIndex("action")));
      this.setLogMessage(cursor.getString(cursor.getColumnIndex("log_message")));
      // Read as nullable Long objects so an empty column stays null rather than becoming 0.
      this.setKeySerial(CursorReader.getLongObj(cursor, "key_serial"));
      this.setDeviceSerial(CursorReader.getLongObj(cursor, "device_serial"));
      this.setOtherContext(cursor.getString(cursor.getColumnIndex("other_context")));
      this.setMachineName(cursor.getString(cursor.getColumnIndex("machine_name")));
      this.setActionDuration(CursorReader.getLongObj(cursor, "action_duration"));
   }

   @Override
   public ContentValues toContentValues()
   {
      ContentValues values = new ContentValues();
      ContentValuesUtils.putLong(values, FIELD_ID, getId());
      ContentValuesUtils.putLong(values, "timestamp", getTimestamp());
      // Throws if severity is null, because getCode is called on it.
      ContentValuesUtils.putInt(values, "severity", getSeverity().getCode());
      ContentValuesUtils.putString(values, "app", getApp());
      ContentValuesUtils.putString(values, "category", getCategory());
      ContentValuesUtils.putString(values, "action", getAction());
      ContentValuesUtils.putString(values, "log_message", getLogMessage());
      ContentValuesUtils.putLong(values, "key_serial", getKeySerial());
      ContentValuesUtils.putLong(values, "device_serial", getDeviceSerial());
      ContentValuesUtils.putString(values, "other_context", getOtherContext());
      ContentValuesUtils.putString(values, "machine_name", getMachineName());
      ContentValuesUtils.putLong(values, "action_duration", getActionDuration());
      return values;
   }

   @Override
   public final JSONObject toJson()
   {
      JSONObject resultsJson = new JSONObject();

      // The timestamp is sent as an ISO UTC string, not the raw milliseconds, and the id is not
      // sent.
      JsonUtils.putValue(resultsJson, "EntryDate", UtcDates.formatIsoUtc(this.timestamp));
      JsonUtils.putValue(resultsJson, "Severity", this.severity);
      JsonUtils.putValue(resultsJson, "App", this.app);
      JsonUtils.putValue(resultsJson, "Category", this.category);
      JsonUtils.putValue(resultsJson, "Action", this.action);
      JsonUtils.putValue(resultsJson, "LogMessage", this.logMessage);
      JsonUtils.putValue(resultsJson, "KeySerialNumber", this.keySerial);
      JsonUtils.putValue(resultsJson, "DeviceSerialNumber", this.deviceSerial);
      JsonUtils.putValue(resultsJson, "OtherContext", this.otherContext);
      JsonUtils.putValue(resultsJson, "MachineName", this.machineName);
      JsonUtils.putValue(resultsJson, "ActionDuration", this.actionDuration);

      return resultsJson;
   }

   @Override
   public void writeJsonToParcel(Parcel dest, int flags)
   {
      // Parceling is done by EntityUtil on the JSON form; readFromParcel mirrors it.
      EntityUtil.writeToParcel(this, dest, flags);
   }

   @Override
   public void readFromParcel(Parcel in)
   {
      EntityUtil.readFromParcel(this, in);
   }

   @Override
   public void fromJson(JSONObject jsonObject)
   {
      EntityUtil.readFromJson(this, jsonObject);
   }

   private static final String FIELD_ID  = "id";
}
