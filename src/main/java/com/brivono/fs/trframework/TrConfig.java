/*
 * Persists one named setting per row of tr_config, holding an int, long, string, blob or double.
 * Each typed setter also records valueType, which chooses the getter used for display, the column
 * write in toContentValues and the parse step in readFrom. Booleans are stored as Integer 1 or 0.
 * The type's enum name goes into the type column and the value into a single val column, so a row
 * reads back only through the type it was written with.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

// ==========================================================================
/**
Any global configuration info that needs to persist.
*/
final class TrConfig implements DbRecord
{
   // ----------------------------------------
   public enum ValueType
   {
      /**
       * Constant names are written to and read back from the type column with name() and valueOf,
       * so renaming one makes existing rows unreadable.
       */
      Integer,
      Long,
      String,
      Blob,
      Double
   }

   // ----------------------------------------
   private String recordId;
   /**
    * Set by every typed setter; the last setter called decides which value field is current.
    */
   private ValueType valueType;

   private Integer intValue;
   private Long longValue;
   private String stringValue;
   private byte[] blobValue;
   private Double doubleValue;

   // ----------------------------------------
   public TrConfig()
   {
   }

   public TrConfig(final String fieldId, final String configValue)
   {
      setRecordId(fieldId);
      setStringValue(configValue);
   }

   public TrConfig(final String fieldId, final int configValue)
   {
      setRecordId(fieldId);
      setIntValue(configValue);
   }

   public TrConfig(final String fieldId, final long configValue)
   {
      setRecordId(fieldId);
      setLongValue(configValue);
   }

   public TrConfig(final String fieldId, final byte[] configValue)
   {
      setRecordId(fieldId);
      setBlobValue(configValue);
   }

   public TrConfig(final String fieldId, final boolean configValue)
   {
      setRecordId(fieldId);
      // Stored as Integer 1 or 0, so the row's type column reads Integer.
      setBooleanValue(configValue);
   }

   // ----------------------------------------
   public final String getRecordId()
   {
      return recordId;
   }

   public final ValueType getValueType()
   {
      return valueType;
   }

   public final int getIntValue()
   {
      return intValue;
   }

   public final long getLongValue()
   {
      return longValue;
   }

   public final String getStringValue()
   {
      return stringValue;
   }

   public final byte[] getBlobValue()
   {
      return blobValue;
   }

   public final boolean getBooleanValue()
   {
      // Only an exact 1 counts as true; for example a stored 2 reads as false.
      return getIntValue() == 1;
   }

   public final double getDoubleValue()
   {
      return doubleValue;
   }

   public final float getFloatValue()
   {
      // Returns 0 when no double has been set; otherwise the double is narrowed to float, so for
      // example 0.1 loses precision.
      if (doubleValue == null) { return 0; }
      return (float)(double)doubleValue;
   }

   // ----------------------------------------
   @Override
   public String toString()
   {
      try {
         return String.format("field=%s, type=%s, value=%s", getRecordId(), getValueType(), describeValue());
      }
      catch (Exception e) {
         // A null valueType makes the switch in describeValue throw; that lands here and falls
         // back to the default text.
         return super.toString();
      }
   }

   private String describeValue()
   {
      switch (valueType) {
         case Integer: return String.valueOf(getIntValue());
         case Long: return String.valueOf(getLongValue());
         case String: return getStringValue();
         // Blobs are shown as hex, not raw bytes.
         case Blob: return CodecUtil.toHex(getBlobValue());
         case Double: return String.valueOf(getDoubleValue());
         default: return "null";
      }
   }

   // ----------------------------------------
   public final void setRecordId(String fieldId)
   {
      this.recordId = fieldId;
   }

   public final void setValueType(ValueType valueType)
   {
      this.valueType = valueType;
   }

   public final void setIntValue(int configInt)
   {
      setValueType(ValueType.Integer);
      this.intValue = configInt;
   }

   public final void setLongValue(long configLong)
   {
      setValueType(ValueType.Long);
      this.longValue = configLong;
   }

   public final void setStringValue(String configString)
   {
      setValueType(ValueType.String);
      this.stringValue = configString;
   }

   public final void setBlobValue(byte[] configBytes)
   {
      setValueType(ValueType.Blob);
      this.blobValue = configBytes;
   }

   public final void setBooleanValue(boolean configBoolean)
   {
      setIntValue(configBoolean ? 1 : 0);
   }

   public final void setDoubleValue(double configDouble)
   {
      setValueType(ValueType.Double);
      this.doubleValue = configDouble;
   }

   // ----------------------------------------
   @Override
   public final String getTableName() { return "tr_config"; }

   @Override
   public final String[] getColumns() { return new String[] { "id", "type", "val" }; }

   /**
    * val is a TEXT column, so readFrom reads numbers back as strings and parses them, for example
    * "42" becomes int 42.
    */
   @Override
   public final String[] getColumnTypes() { return new String[] { "TEXT", "INTEGER(4)", "TEXT" }; }

   /**
    * The single key fills the one placeholder in getKeyWhereClause.
    */
   @Override
   public final String[] getKeys() { return new String[] { getRecordId() }; }

   @Override
   public final String getKeyWhereClause() { return String.format("%s = ?", FIELD_ID); }

   @Override
   public final String getPrimaryKeyColumns() { return FIELD_ID; }

   @Override
   public final void readFrom(Cursor cursor)
   {
      this.setRecordId(cursor.getString(cursor.getColumnIndex(FIELD_ID)));
      // valueOf throws for a type name that matches no constant, and no value is read.
      this.setValueType(ValueType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));

      // Clears every value so a reused instance keeps nothing from an earlier row of a different
      // type.
      intValue = null;
      longValue = null;
      stringValue = null;
      blobValue = null;
      doubleValue = null;

      int columnIndex = cursor.getColumnIndex("val");
      switch (valueType) {
         case Integer: setIntValue(Integer.parseInt(cursor.getString(columnIndex))); break;
         case Long: setLongValue(Long.parseLong(cursor.getString(columnIndex))); break;
         case String: setStringValue(cursor.getString(columnIndex)); break;
         case Blob: setBlobValue(cursor.getBlob(columnIndex)); break;
         // Uses Double.parseDouble, so the text must be in a form it accepts, such as "3.5" or
         // "1.0E-4".
         case Double: setDoubleValue(Double.parseDouble(cursor.getString(columnIndex))); break;
      }
   }

   @Override
   public final ContentValues toContentValues()
   {
      ContentValues values = new ContentValues();
      ContentValuesUtils.putString(values, FIELD_ID, getRecordId());
      // name() throws if no setter or setValueType has run, because valueType is still null.
      ContentValuesUtils.putString(values, "type", getValueType().name());

      // Only the current type's value is written; the other value fields are not stored.
      switch (valueType) 
      {
         case Integer:  ContentValuesUtils.putInt(values, "val", getIntValue()); break;
         case Long: ContentValuesUtils.putLong(values, "val", getLongValue()); break;
         case String: ContentValuesUtils.putString(values, "val", getStringValue()); break;
         case Blob: ContentValuesUtils.putBlob(values, "val", getBlobValue()); break;
         case Double: ContentValuesUtils.putDouble(values, "val", getDoubleValue()); break;
      }

      return values;
   }

   // ----------------------------------------
   private final static String FIELD_ID = "id";
}
