/*
 * Share link holding a URL and an optional access code, filled from a response map or left empty
 * by the no-argument constructor.
 */
package com.sybedor.client.model;

import java.util.Map;

public class ShareLink{

	public String url;   //直接访问的网页地址
	public String accessCode=null;  //访问密码

	public ShareLink(){}
	public ShareLink(Map response)
	{
		parseFields(response);
	}
	
	/**
	 * Reads the keys "url" and "access_code"; a missing key sets that field to null.
	 */
	protected void parseFields(Map response){
		this.url = (String)response.get("url");
		this.accessCode = (String) response.get("access_code");
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nurl=");
		sb.append(url);
		sb.append("\naccess_code=");
		sb.append(accessCode);
		return sb.toString();
	}

}
