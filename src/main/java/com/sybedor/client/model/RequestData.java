/*
 * Serializable HTTP request description holding a URL, an optional separate query and optional
 * headers; mergeQueryIntoUrl folds the query into the URL, after which the getters read it from
 * there.
 */
package com.sybedor.client.model;

import java.io.Serializable;
import java.util.HashMap;

public class RequestData implements Serializable
{
	public String url;
	public String query;
	public HashMap headers;
	
    public RequestData(String url)
    {
    	this(url,null);
    }
    
    public RequestData(String url, String query)
    {
    	this(url,query,null);
    }
    
    public RequestData(String url, String query, HashMap headers) 
    {
    	this.url = url;
    	this.query = query;
    	if (headers!=null){
    		this.headers = headers;
    	}
    }

    public void mergeQueryIntoUrl(){
    	this.url = getFullUrl();
    	this.query = null;
    }
    
    public String getFullUrl() {
    	if (this.query != null){
    		return this.url+"?"+this.query;
    	}else{
    		return this.url;
    	}
    }
    
    /**
     * When query is null it returns everything after the first '?'; if url has none, indexOf gives
     * -1, so the whole url comes back.
     */
    public String getQueryString()
    {
    	if (this.query == null)
    		return this.url.substring(this.url.indexOf('?')+1);
    	else
    		return this.query;
    }

    public String getBaseUrl() {
        int questionMark = url.indexOf("?");
        if (questionMark != -1) {
            return url.substring(0, questionMark);
        } else {
            return url;
        }
    }

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nurl=");
		sb.append(url);
		sb.append("\nquery=");
		if (query!=null){
			sb.append(query);
		}
		sb.append("\nheaders=");
		if (headers!=null){
			sb.append(headers.toString());
		}
		return sb.toString();
	}

}
