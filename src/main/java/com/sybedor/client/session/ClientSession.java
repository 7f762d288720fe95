/*
 * Holds a client's consumer key and at most one current credential, which setUserToken and
 * setRequestToken replace and clearCredentials removes. Only an AccessToken counts as authorized,
 * so a session holding a request token fails checkAuthorized.
 */
package com.sybedor.client.session;

import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.AccessToken;
import com.sybedor.client.model.ConsumerKey;
import com.sybedor.client.model.Credentials;
import com.sybedor.client.model.RequestToken;

public abstract class ClientSession
{
	public ConsumerKey consumerKey;
	public Credentials credentials;
	public String accessTypeName;

	/**
	 * A new session has no credentials and stays unauthorized until setUserToken is called.
	 */
	public ClientSession(String key, String secret, AccessType type)
	{
		consumerKey = new ConsumerKey(key, secret);
		credentials = null;
		if (type == null)
			type = AccessType.SYBEDOR;
		// The name becomes "sybedor" or "app_folder".
		accessTypeName = type.toString().toLowerCase();
	}

	public void setUserToken(String token, String tokenSecret)
	{
		credentials = new AccessToken(token, tokenSecret);
	}

	public boolean isAuthorized()
	{
		if (credentials == null)
			return false;
		return credentials instanceof AccessToken;
	}

	public void clearCredentials()
	{
		credentials = null;
	}

	public void setRequestToken(String key, String secret)
	{
		credentials = new RequestToken(key, secret);
	}

	/**
	 * Throws code 29 through the two-argument constructor, so no status-table lookup happens.
	 */
	public void checkAuthorized() throws SybedorException
	{
		if (!isAuthorized())
			throw new SybedorException(29,
					"client not login, token is not exist!");
	}
}
