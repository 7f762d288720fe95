/*
 * Device record built from a response map; only url and device are read, so clientVersion,
 * platform and accessType stay null.
 */
package com.sybedor.client.model;

import java.util.Map;

public class DeviceInfo
{
	public String url;
	public String device;
	public String clientVersion;
	public String platform;
	public FileMetadata accessType;

	public DeviceInfo(Map response)
	{
		parseFields(response);
	}
	
	private void parseFields(Map response){
		this.url = (String)response.get("url");
		this.device = (String) response.get("device");
	}
	

}
