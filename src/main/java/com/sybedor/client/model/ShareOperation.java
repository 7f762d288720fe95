/*
 * Enumerates the two share actions, write and unshare.
 */
package com.sybedor.client.model;

public enum ShareOperation
{
	write, unshare;

	private ShareOperation()
	{
	}
}
