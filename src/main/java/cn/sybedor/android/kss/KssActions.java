/*
 * Builds the action strings used for intents and broadcasts. Each one appends a fixed suffix to
 * the application's package name, so with package name p, ACTION_PUSH is "p.PUSH".
 */
package cn.sybedor.android.kss;

import cn.sybedor.android.utils.AppContextProvider;

public class KssActions {
	/**
	 * This is read once when the class initializes, and every constant below depends on it. The
	 * context provider must therefore be able to return the package name before any of these
	 * constants is first used.
	 */
	public static final String PREFIX = AppContextProvider.getPackageName();
	
	public static final String ACTION_MAIN_SERVICE   = PREFIX + ".MAIN_SERVICE";
	public static final String ACTION_SERV_ACCOUNT = 	PREFIX + ".SERV_ACCOUNT";
	public static final String ACTION_SERV_FILEINFO = 	PREFIX + ".SERV_FILEINFO";
	public static final String ACTION_SERV_ACTION =		PREFIX + ".SERV_ACTION";
	public static final String ACTION_SERV_THUMB =		PREFIX + ".SERV_THUMB";
	public static final String ACTION_SERV_PUSH = 		PREFIX + ".SERV_PUSH";
	public static final String ACTION_SERV_BACKUP = 	PREFIX + ".SERV_BACKUP";
    public static final String ACTION_SERV_TRANS = 	    PREFIX + ".SERV_TRANS";
    
	public static final String ACTION_REFRESH = 		PREFIX + ".REFRESH";
	
	public static final String ACTION_DB_SYNC = 		PREFIX + ".DB_SYNC";
	public static final String ACTION_PUSH =			PREFIX + ".PUSH";
	
	public static final String ACTION_THUMB_LOADED =    PREFIX + ".THUMB_LOADED";
	public static final String ACTION_BACKUP_NOTIFICATION =    PREFIX + ".BACKUP_NOTIFICTION";
	public static final String ACTION_TRANS = PREFIX + ".TRANS";
	public static final String ACTION_TRANS_NOTIFICATION = PREFIX + ".TRANS_NOTIFICATION";
	
	public static final String ACTION_BACKUP_RETRY = PREFIX + ".ACTION_BACKUP_RETRY";
	
	public static final String ACTION_UPLOADFILES = PREFIX + ".ACTION_UPLOADFILES";
}
