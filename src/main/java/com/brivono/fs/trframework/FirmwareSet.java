/*
 * Maps a firmware set between the server's JSON (fromJson), a row of tr_firmware_set
 * (toContentValues, readFrom and the column lists) and a Parcel or JSON built by EntityUtil. The
 * row holds seven columns keyed by firmware_set_id. The images list is filled only from JSON and
 * is not part of the row. ownerId comes only from the row or setOwnerId, since fromJson does not
 * read it.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class FirmwareSet implements JsonParcelable, DbRecord
{
	private Long firmwareSetId;
	private String desc;
	private Long modifiedDate;
	private String modifiedBy;
	private String product;
	private String version;
	private Long ownerId;
	/**
	 * Final and handed out as is by getImages, so callers share and may change this same list;
	 * fromJson refills it in place rather than replacing it.
	 */
	private final ArrayList<FirmwareImage> images = new ArrayList<FirmwareImage>();

	ArrayList<FirmwareImage> getImages()
	{
		return this.images;
	}

	@Override
	public final String getTableName()
	{
		return "tr_firmware_set";
	}

	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		// These seven names are the same as in getColumns, so a row written here reads back
		// through readFrom.
		ContentValuesUtils.putLong(values, "firmware_set_id", getFirmwareSetId());
		ContentValuesUtils.putString(values, "desc", getDesc());
		ContentValuesUtils.putLong(values, "modified_date", getModifiedDate());
		ContentValuesUtils.putString(values, "modified_by", getModifiedBy());
		ContentValuesUtils.putString(values, "product", getProduct());
		ContentValuesUtils.putString(values, "version", getVersion());
		ContentValuesUtils.putLong(values, "owner_id", getOwnerId());
		return values;
	}

	@Override
	public final String getKeyWhereClause()
	{
		// Gives "firmware_set_id = ?", whose single placeholder takes the one value from getKeys.
		return String.format("%s = ?", "firmware_set_id");
	}

	@Override
	public JSONObject toJson()
	{
		return EntityUtil.createJson(this);
	}

	@Override
	public final void fromJson(JSONObject json)
	{
		this.setFirmwareSetId(JsonUtils.getLong(json, "FirmwareSet_ID"));
		this.setDesc(JsonUtils.getString(json, "Description"));
		this.setVersion(JsonUtils.getString(json, "Version"));
		this.setModifiedBy(JsonUtils.getString(json, "ModifiedBy"));
		// The key is read as spelled here, "ModifedDate"; a missing key or a date that cannot be
		// parsed leaves modifiedDate null.
		this.setModifiedDate(JsonUtils.getDate(json, "ModifedDate"));
		this.setProduct(JsonUtils.getString(json, "Product"));
		this.setVersion(JsonUtils.getString(json, "Version"));
		// Cleared first, so images from an earlier parse do not remain. When "Images" is missing
		// or not an array, parseList gives null and the list stays empty.
		this.images.clear();
		ArrayList<FirmwareImage> images = JsonUtils.parseList(FirmwareImage.class, JsonUtils.getJsonArray(json, "Images"));
		if (images != null)
		{
			this.images.addAll(images);
		}
	}

	@Override
	public String[] getColumns()
	{
		// Order matters: getColumnTypes gives the type at the same index, e.g. index 2 is
		// modified_date as INTEGER(8) and index 1 is desc as TEXT.
		return new String[] { "firmware_set_id", "desc", "modified_date", "modified_by", "product", "version", "owner_id" };
	}

	@Override
	public void readFromParcel(Parcel parcel)
	{
		EntityUtil.readFromParcel(this, parcel);
	}

	@Override
	public final String[] getKeys()
	{
		// String.valueOf takes the Long as an Object here, so a null id gives the text "null" as
		// the key value.
		return new String[] { String.valueOf(getFirmwareSetId()) };
	}

	@Override
	public String[] getColumnTypes()
	{
		return new String[] { "INTEGER(8)", "TEXT", "INTEGER(8)", "TEXT", "TEXT", "TEXT", "INTEGER(8)" };
	}

	@Override
	public void readFrom(android.database.Cursor cursor)
	{
		// Each column is looked up by name, so the cursor must include all seven columns from
		// getColumns; their order in the query does not matter.
		this.setFirmwareSetId(cursor.getLong(cursor.getColumnIndex("firmware_set_id")));
		this.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
		this.setModifiedDate(cursor.getLong(cursor.getColumnIndex("modified_date")));
		this.setModifiedBy(cursor.getString(cursor.getColumnIndex("modified_by")));
		this.setProduct(cursor.getString(cursor.getColumnIndex("product")));
		this.setVersion(cursor.getString(cursor.getColumnIndex("version")));
		this.setOwnerId(cursor.getLong(cursor.getColumnIndex("owner_id")));
	}

	@Override
	public void writeJsonToParcel(Parcel parcel, int flags)
	{
		EntityUtil.writeToParcel(this, parcel, flags);
	}

	@Override
	public final String getPrimaryKeyColumns()
	{
		return "firmware_set_id";
	}

	void setFirmwareSetId(Long firmwareSetId)
	{
		this.firmwareSetId = firmwareSetId;
	}

	void setDesc(String desc)
	{
		this.desc = desc;
	}

	void setModifiedDate(Long modifiedDate)
	{
		this.modifiedDate = modifiedDate;
	}

	void setModifiedBy(String modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}

	void setOwnerId(Long ownerId)
	{
		this.ownerId = ownerId;
	}

	void setProduct(String product)
	{
		this.product = product;
	}

	void setVersion(String version)
	{
		this.version = version;
	}

	Long getFirmwareSetId()
	{
		return this.firmwareSetId;
	}

	@Override
	public String toString()
	{
		try
		{
			return String.format(Locale.US, "id: %d, version: %s", this.firmwareSetId, this.version);
		}
		catch (Exception ex)
		{
			return super.toString();
		}
	}

	String getDesc()
	{
		return this.desc;
	}

	Long getModifiedDate()
	{
		return this.modifiedDate;
	}

	String getModifiedBy()
	{
		return this.modifiedBy;
	}

	String getProduct()
	{
		return this.product;
	}

	String getVersion()
	{
		return this.version;
	}

	Long getOwnerId()
	{
		return this.ownerId;
	}
}
