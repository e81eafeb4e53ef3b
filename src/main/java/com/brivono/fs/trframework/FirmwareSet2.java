package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class FirmwareSet2 implements DbEntity, ParcelableEntity
{
	private Long firmwareSetId;
	private String desc;
	private Long modifiedDate;
	private String modifiedBy;
	private String product;
	private String version;
	private Long ownerId;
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
		ContentValuesUtil.putLong(values, "firmware_set_id", getFirmwareSetId());
		ContentValuesUtil.putString(values, "desc", getDesc());
		ContentValuesUtil.putLong(values, "modified_date", getModifiedDate());
		ContentValuesUtil.putString(values, "modified_by", getModifiedBy());
		ContentValuesUtil.putString(values, "product", getProduct());
		ContentValuesUtil.putString(values, "version", getVersion());
		ContentValuesUtil.putLong(values, "owner_id", getOwnerId());
		return values;
	}

	@Override
	public final String getPrimaryKey()
	{
		return String.format("%s = ?", "firmware_set_id");
	}

	@Override
	public JSONObject toJson()
	{
		return EntityUtil.toJson(this);
	}

	@Override
	public final void fromJson(JSONObject json)
	{
		this.setFirmwareSetId(JsonUtil.getLong(json, "FirmwareSet_ID"));
		this.setDesc(JsonUtil.getString(json, "Description"));
		this.setVersion(JsonUtil.getString(json, "Version"));
		this.setModifiedBy(JsonUtil.getString(json, "ModifiedBy"));
		this.setModifiedDate(JsonUtil.getLongOrNull(json, "ModifedDate"));
		this.setProduct(JsonUtil.getString(json, "Product"));
		this.setVersion(JsonUtil.getString(json, "Version"));
		this.images.clear();
		ArrayList<FirmwareImage> images = JsonUtil.getList(FirmwareImage.class, JsonUtil.getArray(json, "Images"));
		if (images != null)
		{
			this.images.addAll(images);
		}
	}

	@Override
	public String[] getColumns()
	{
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
		return new String[] { String.valueOf(getFirmwareSetId()) };
	}

	@Override
	public String[] getIndexes()
	{
		return new String[] { "INTEGER(8)", "TEXT", "INTEGER(8)", "TEXT", "TEXT", "TEXT", "INTEGER(8)" };
	}

	@Override
	public void readFrom(android.database.Cursor cursor)
	{
		this.setFirmwareSetId(cursor.getLong(cursor.getColumnIndex("firmware_set_id")));
		this.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
		this.setModifiedDate(cursor.getLong(cursor.getColumnIndex("modified_date")));
		this.setModifiedBy(cursor.getString(cursor.getColumnIndex("modified_by")));
		this.setProduct(cursor.getString(cursor.getColumnIndex("product")));
		this.setVersion(cursor.getString(cursor.getColumnIndex("version")));
		this.setOwnerId(cursor.getLong(cursor.getColumnIndex("owner_id")));
	}

	@Override
	public void writeToParcel2(Parcel parcel, int flags)
	{
		EntityUtil.writeToParcel(this, parcel, flags);
	}

	@Override
	public final String getWhereClause()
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
