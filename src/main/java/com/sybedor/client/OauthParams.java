/*
 * Validates and stores the pieces of a signed request: host and location must be non-empty and
 * consumer and method non-null, else IllegalStateException. The host passes through
 * ServerSetting.host, and HTTPS is enabled only when requested and ServerSetting.address() returns
 * null.
 */
package com.sybedor.client;

import android.text.TextUtils;

import com.sybedor.client.model.ConsumerKey;
import com.sybedor.client.model.Credentials;

import java.util.Map;

public class OauthParams {

	String host;
	String location;
	Map params;
	ConsumerKey consumer;
	Credentials options;
	boolean enabled;
	Map headers;
	String method;

	public OauthParams(String host, String location, Map params,
			ConsumerKey consumer, Credentials options, boolean httpsEnabled,
			Map headers, HttpMethod method) {

		if (TextUtils.isEmpty(host) || TextUtils.isEmpty(location)
				|| consumer == null || method == null) {
			throw new IllegalStateException(
					"construction class OauthParams, Params 'host、location、consumer、methoud' don't be null");
		}

		this.host = ServerSetting.host(host);

		this.location = location;

		this.params = params;

		this.consumer = consumer;

		this.options = options;

		this.enabled = httpsEnabled && ServerSetting.address() == null;

		this.headers = headers;

		this.method = method.toString();
	}
}
