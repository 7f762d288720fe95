/*
 * The two HTTP verbs; OauthParams stores the chosen one's name.
 */
package com.sybedor.client;

public enum HttpMethod {
	
	GET,
	
	POST
	
	
	
}
