/*
 * Mutable holder for an HTTP reply's status, text body, raw stream and length; code is -1 until a
 * status is set, and toString omits a null body.
 */
package com.sybedor.client;

import java.io.InputStream;

public class HttpResult {
	
	 public int code;
     public String body;
     public InputStream stream;
     public long contentLength;
     
     public HttpResult() {
         this.code = -1;
     }
     
     @Override
     public String toString(){
    	 StringBuffer sb = new StringBuffer();
    	 sb.append("code=");
    	 sb.append(Integer.toString(this.code));
    	 sb.append("\n");
    	 if(this.body != null){
        	 sb.append("body=");
        	 sb.append(this.body);
        	 sb.append("\n");
    	 }
    	 return sb.toString();
     }
     
}
