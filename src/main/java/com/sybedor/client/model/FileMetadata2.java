/*
 * Serializable file record whose name, path, hash, revision, time and size are all strings.
 */
package com.sybedor.client.model;

import java.io.Serializable;

public class FileMetadata2 implements Serializable
{

	public String name;
	public String path;
	public String hash;
	public String revision;
	public String modifiedTime;
	public String size;

}
