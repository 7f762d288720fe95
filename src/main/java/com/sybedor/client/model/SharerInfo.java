/*
 * Parses one sharer's name, id and file list from a response map.
 */
package com.sybedor.client.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SharerInfo
{
	public String userName;
	public Integer userId;
	public List files=null;

	public SharerInfo(Map response){
		parseFields(response);
	}
	
	/**
	 * A null map leaves every field null; files also stays null when the map has no "files" entry,
	 * otherwise each element map becomes one FileMetadata, in order.
	 */
	private void parseFields(Map map){
		if (map ==null)
			return;
		userName = (String)map.get("user_name");
		userId = (Integer)map.get("user_id");
		Collection list = (Collection) map.get("files");
		if (list !=null){
			Iterator iter = list.iterator();
			this.files = new LinkedList();
			while (iter.hasNext()){
				FileMetadata fileinfo = new FileMetadata((Map)iter.next());
				this.files.add(fileinfo);
			}		
		}
	}
	
}
