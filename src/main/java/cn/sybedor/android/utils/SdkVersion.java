/*
 * Returns the platform API level, or 0 when the SDK string fails to parse.
 */
package cn.sybedor.android.utils;

import android.os.Build;

public class SdkVersion {

	public static final int getSdkVersion(){
		int version = 0;
		try{
			version = Integer.valueOf(Build.VERSION.SDK);
		}catch(Exception e){
		}
		return version;
	}
}
