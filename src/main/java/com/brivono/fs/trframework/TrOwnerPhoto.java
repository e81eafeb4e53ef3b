/*
 * Represents an image belonging to an owner, keyed by owner id plus name. fromJson fills the name,
 * image bytes and update time from a server object but not the owner id, which must be set
 * separately. The tr_owner_photo row holds owner_id, name and last_update, and getImageFileName
 * builds a file name from the same two key parts.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

// ===========================================================================
class TrOwnerPhoto implements JsonParcelable, DbRecord
{
   // ----------------------------------------
   Long ownerId;
   String name;
   byte[] binaryData;
   /**
    * Epoch milliseconds, from BinaryUpdateDate in JSON or the last_update column.
    */
   long lastUpdate;

   // ----------------------------------------
   public TrOwnerPhoto()
   {
   }

   String getImageFileName()
   {
      // For example owner 12 and name "front" give "OwnerImage_12_front"; a null ownerId prints as
      // "null".
      return String.format(Locale.US, "OwnerImage_%d_%s", ownerId, name);
   }

   // ----------------------------------------
   // JsonParcelable
   @Override
   public final void fromJson(JSONObject jsonObject)
   {
      // Sets no ownerId, so an object built only from JSON has a null owner until one is assigned.
      this.name = JsonUtils.getString(jsonObject, "Name");
      this.binaryData = JsonUtils.getBytes(jsonObject, "BinaryData");
      this.lastUpdate = JsonUtils.getDateMillis(jsonObject, "BinaryUpdateDate");
   }

   @Override
   public JSONObject toJson()
   {
      return EntityUtil.createJson(this);
   }

   // ----------------------------------------
   // DbRecord
   private String[] buildColumnNames(int addFlags)
   {
      ArrayList<String> lines = new ArrayList<>();

      // The list is empty unless addFlags is 1. Both getColumns and getColumnTypes pass 1.
      if (addFlags == 1) {
         lines.addAll(defaultColumnNames());
      }

      return CodecUtil.toArray(lines);
   }

   private String[] buildColumnTypes(int addFlags)
   {
      ArrayList<String> lines = new ArrayList<>();

      if (addFlags == 1) {
         lines.addAll(defaultColumnTypes());
      }

      return CodecUtil.toArray(lines);
   }

   /**
    * Order must match defaultColumnTypes entry by entry.
    */
   private static ArrayList<String> defaultColumnNames()
   {
      ArrayList<String> lines = new ArrayList<String>();
      lines.add(FIELD_ID);
      lines.add(FIELD_NAME);
      lines.add(FIELD_LASTUPDATE);
      return lines;
   }

   private static ArrayList<String> defaultColumnTypes()
   {
      ArrayList<String> lines = new ArrayList<String>();
      lines.add("INTEGER(8)");
      lines.add("TEXT");
      lines.add("INTEGER(8)");
      return lines;
   }

   // ----------------------------------------
   @Override
   public final String getTableName() { return "tr_owner_photo"; }

   @Override
   public String[] getColumns() { return buildColumnNames(1); }

   @Override
   public String[] getColumnTypes() { return buildColumnTypes(1); }

   /**
    * The order must match the placeholders in getKeyWhereClause: owner id first, then name.
    */
   @Override
   public final String[] getKeys() { return new String[] { String.valueOf(ownerId), name }; }

   @Override
   public final String getKeyWhereClause() { return String.format("%s = ? AND %s = ?", FIELD_ID, FIELD_NAME); }

   /**
    * Composite primary key; one owner may have several photos as long as their names differ.
    */
   @Override
   public final String getPrimaryKeyColumns() { return FIELD_ID + ", " + FIELD_NAME; }

   @Override
   public void readFrom(Cursor cursor)
   {
      // Reads no binary data, so binaryData stays as it was before the call.
      this.ownerId = cursor.getLong(cursor.getColumnIndex(FIELD_ID));
      this.name = cursor.getString(cursor.getColumnIndex(FIELD_NAME));
      this.lastUpdate = cursor.getLong(cursor.getColumnIndex(FIELD_LASTUPDATE));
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
      ContentValuesUtils.putLong(values, FIELD_ID, ownerId);
      ContentValuesUtils.putString(values, FIELD_NAME, name);
      ContentValuesUtils.putLong(values, FIELD_LASTUPDATE, lastUpdate);
      return values;
   }


   @Override
   public void writeJsonToParcel(Parcel dest, int flags)
   {
      EntityUtil.writeToParcel(this, dest, flags);
   }

   // ----------------------------------------
   @Override
   public String toString()
   {
      try {
         // A null ownerId prints as "null" under %d, so the format does not throw for it.
         String result = String.format(Locale.US, "ownerId: %d, name: %s, lastUpdate: %s", ownerId, name, UtcDates.formatUtcMillis(lastUpdate));
         return result;
      }
      catch (Exception e) {
         return super.toString();
      }
   }

   private final static String FIELD_ID = "owner_id";
   private final static String FIELD_NAME = "name";
   private final static String FIELD_LASTUPDATE = "last_update";


}
