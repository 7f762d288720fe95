/*
 * Key and secret pair, fixed at construction, shared by the token and consumer-key subtypes.
 */
package com.sybedor.client.model;

public abstract class Credentials
{
	public final String key;
	public final String secret;

	public Credentials(String inKey, String inSecret)
	{
		key = inKey;
		secret = inSecret;
	}

	/**
	 * Produces key=<key>;secret=<secret>, printing null for an absent value.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("key=");
		sb.append(key);
		sb.append(";");
		sb.append("secret=");
		sb.append(secret);
		return sb.toString();
	}
}
