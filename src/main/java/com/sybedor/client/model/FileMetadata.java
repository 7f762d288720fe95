package com.sybedor.client.model;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A file or folder on the server. Times arrive as epoch milliseconds. A listed folder carries its
 * children under "files" and its full child count under "total"; a delta answer carries the
 * changed items under "entries", which fill children as well.
 */
public class FileMetadata
{
	public String path;
	public String name;
	public String type;
	public String fileId;
	public String sha1;
	public String rev;
	public String key;
	public String preview;
	public String source;
	public long size;
	public int childCount;
	public boolean deleted;
	public Date createTime;
	public Date modifyTime;
	public List children;

	public FileMetadata(){}

	public FileMetadata(Map response)
	{
		parseFields(response);
	}

	private void parseFields(Map map){
		if (map == null)
			return;
		path = (String) map.get("path");
		name = (String) map.get("name");
		type = (String) map.get("type");
		fileId = (String) map.get("file_id");
		sha1 = (String) map.get("sha1");
		rev = (String) map.get("rev");
		key = (String) map.get("key");
		preview = (String) map.get("preview");
		source = (String) map.get("source");
		size = toLong(map.get("size"));
		childCount = (int) toLong(map.get("total"));
		deleted = Boolean.TRUE.equals(map.get("is_deleted"));
		createTime = toDate(map.get("create_time"));
		modifyTime = toDate(map.get("modify_time"));
		Collection list = (Collection) (map.containsKey("files") ? map.get("files") : map.get("entries"));
		if (list != null){
			children = new LinkedList();
			for (Iterator iter = list.iterator(); iter.hasNext();)
				children.add(new FileMetadata((Map) iter.next()));
		}
	}

	private static long toLong(Object value){
		return value == null ? 0 : ((Number) value).longValue();
	}

	private static Date toDate(Object value){
		return value == null ? null : new Date(toLong(value));
	}

	public boolean isFolder(){
		return "folder".equals(type);
	}

	public boolean isFile(){
		return "file".equals(type);
	}
}
