/*
 * The two access scopes a session can request; SYBEDOR is ClientSession's default.
 */
package com.sybedor.client.session;

public enum AccessType
{
	SYBEDOR, APP_FOLDER;

	private AccessType()
	{
	}
}
