package com.brivono.fs.trframework;

import org.json.JSONObject;

/**
 * An owner as the app sees it: the public handle on a stored owner row (OwnerData).
 */
public class Owner
{
	private OwnerData owner;

	Owner()
	{
		this.owner = new OwnerData();
	}

	Owner(OwnerData owner)
	{
		this.owner = owner;
	}

	public Long getId()
	{
		return this.owner.getId();
	}

	public Long getOwnerId()
	{
		return this.owner.getId();
	}

	/**
	 * Reads what toJson writes, with the names the server uses for owners.
	 */
	void readFromJson(JSONObject json)
	{
		this.owner = new OwnerData();
		this.owner.fromJson(json);
	}

	JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		JsonUtils.put(json, "ID", this.owner.getId());
		JsonUtils.put(json, "Name", this.owner.getName());
		JsonUtils.put(json, "SystemCode", this.owner.getSystemCode());
		JsonUtils.put(json, "Address", this.owner.getAddress());
		JsonUtils.put(json, "WebUrl", this.owner.getWebUrl());
		JsonUtils.put(json, "Email", this.owner.getEmail());
		JsonUtils.put(json, "Phone", this.owner.getPhone());
		return json;
	}
}
