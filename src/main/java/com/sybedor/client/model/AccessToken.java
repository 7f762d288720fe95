/*
 * Credentials subtype marking a key and secret as an authorized user token.
 */
package com.sybedor.client.model;

public class AccessToken extends Credentials
{

	public AccessToken(String key, String secret)
	{
		super(key, secret);
	}

}
