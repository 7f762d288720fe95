package com.sybedor.client.model;

import java.util.Map;

/**
 * The account's id, name, upload limit and quota, all sizes in bytes.
 */
public class AccountInfo
{
	public long userId;
	public String userName;
	public long maxFileSize;
	public long quotaTotal;
	public long quotaUsed;
	public long quotaRecycled;

	public AccountInfo(Map response)
	{
		parseFields(response);
	}

	private void parseFields(Map map){
		userId = toLong(map.get("user_id"));
		userName = (String) map.get("user_name");
		maxFileSize = toLong(map.get("max_file_size"));
		quotaTotal = toLong(map.get("quota_total"));
		quotaUsed = toLong(map.get("quota_used"));
		quotaRecycled = toLong(map.get("quota_recycled"));
	}

	private static long toLong(Object value){
		return value == null ? 0 : ((Number) value).longValue();
	}
}
