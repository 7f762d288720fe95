package com.sybedor.client.session;

/**
 * Session built from an app key and secret. A null access type becomes SYBEDOR.
 */
public class AppSession extends ClientSession
{

	public AppSession(String key, String secret, AccessType type)
	{
		super(key, secret, type);
	}

}
