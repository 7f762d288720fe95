/*
 * Keeps one task record, keyed by path, type and extra, as a row in the file_task table reached
 * through KssProvider. The row tracks when the task started, whether it succeeded and when it last
 * succeeded. The commit methods call syncWithDB at most once to load the matching row, change
 * fields, then write through commitChange. isNeedRefresh judges staleness by type.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableDefinition;

import java.util.HashSet;

class DBTask extends AbsData{
	
	/**
	 * 45 days in milliseconds (3,888,000,000); the L keeps the product out of int overflow.
	 */
	private static final long EXPIRE_TIME = 1000L * 60 * 60 * 24 * 45; 
	/**
	 * Five seconds, the short expiry that isNeedRefresh applies to the two diff types.
	 */
	private static final long CURSOR_EXPIRE_TIME = 1000L * 5;
	
	public static final int TYPE_FOLDER_FILTER = 0;
	
	public static final int TYPE_METADATA = 1;
	public static final int TYPE_SHARE_METADATA = 2;
	public static final int TYPE_SHAREINFO = 3;
	public static final int TYPE_SHARE_USER = 4;
	public static final int TYPE_FILEDIFF = 5;
	public static final int TYPE_SHAREDIFF = 6;
	/**
	 * syncWithDB rejects types outside TYPE_MIN..TYPE_MAX, so a new type above 6 needs TYPE_MAX
	 * raised.
	 */
	private static final int TYPE_MAX = 6;
	private static final int TYPE_MIN = 0;
	
	/**
	 * Column names grouped by value type and passed to the super constructor.
	 */
	private static final HashSet COLUMNS_INT = new HashSet();
    private static final HashSet COLUMNS_STR = new HashSet();
    private static final HashSet COLUMNS_LONG = new HashSet();
    private static final HashSet COLUMNS_BOOL = new HashSet();
    
    static {
    	COLUMNS_INT.add("_id");
        COLUMNS_STR.add("path");
        COLUMNS_INT.add("type");
        COLUMNS_STR.add("extra");
        COLUMNS_LONG.add("update_time");
        COLUMNS_LONG.add("task_time");
        COLUMNS_BOOL.add("success");
    }

    /**
     * syncWithDB passes its selection arguments in this same order: path, type, extra.
     */
    private static final String WHERE = SqlUtils.buildWhereClause(new String[] {
    	"path", "type", "extra"
    });

    static final TableDefinition FILE_TASK_TABLE = new FileTaskTableDefinition("kss_file_task");

    /**
     * Set once syncWithDB completes, so the commit methods query the provider only on their first
     * use.
     */
    private boolean queryed;

    public DBTask(String path, int type, String extra) {
		super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		
		setString("path", path);
		setInt("type", type);
		// No extra is stored as '', the value syncWithDB looks the row up by.
		setString("extra", extra == null ? "" : extra);

		queryed = false;
	}
    
    private static Uri sContentUri = null;
	
    static Uri getContentUri(){
		if (sContentUri == null){
			sContentUri = Uri.withAppendedPath(KssProvider.getAuthorityUri(),
					"file_task");
		}
		return sContentUri;
	}


	private boolean isStarted(){
		// Started needs a positive id and a nonzero task_time; commitStart sets the time and
		// commitEnd clears it.
		return getId() > 0 && getLong("task_time") != 0;
	}
	
	private void syncIfNot(Context context){
		if (!queryed){
			syncWithDB(context);
		}
	}
	
	public synchronized void commitEnd(Context context, boolean success){
		syncIfNot(context);
		// For a task that was never started, no field changes and commitChange still runs.
		// update_time advances only on success, so a failed run leaves the task due for refresh.
		if (isStarted()){
			setLong("task_time", 0);
			setBoolean("success", success);
			if (success){
				setLong("update_time", 
						System.currentTimeMillis());
			}
		}
		commitChange(context.getContentResolver());
	}
	
	public synchronized void commitStart(Context context){
		// Syncing first loads any existing row's values before the start time is set.
		syncIfNot(context);
		setLong("task_time", System.currentTimeMillis());
		commitChange(context.getContentResolver());
	}
	
	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}
	
	protected boolean isForShare(){
		// Types 2, 3, 4 and 6 count as share tasks.
		switch(getInt("type")){
		case TYPE_SHARE_METADATA:
		case TYPE_SHAREINFO:
		case TYPE_SHARE_USER:
		case TYPE_SHAREDIFF:
			return true;
		default:
			return false;
		}
	}
	
	public synchronized boolean isNeedRefresh(){
		long maxTime;
		int type = getInt("type");
        // For example, a FILEDIFF task updated 6000 ms ago gives 6000 > 5000, so it needs refresh;
        // a METADATA task updated 10 days ago does not.
        if (type == TYPE_SHAREDIFF || type == TYPE_FILEDIFF){
        	maxTime = CURSOR_EXPIRE_TIME;
        } else{
        	maxTime = EXPIRE_TIME;
        }
        // A negative id needs refresh whatever update_time holds.
        return getId() < 0 || System.currentTimeMillis() - getLong(
        		"update_time") > maxTime;
	}
	
	public void syncWithDB(Context context){
		String path = getString("path");
		int type = getInt("type");
		String extra = getString("extra");
		
		// Only a null path or an out-of-range type is rejected; a null extra is queried as "".
		if (path == null || 
				type < TYPE_MIN || type > TYPE_MAX){
			throw new IllegalArgumentException();
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try{
			cursor = resolver.query(getContentUri(), 
    				null, 
    				WHERE, 
    				new String[]{
    					path, String.valueOf(type),
    					extra == null ? "" : extra
    				}, null);
    		// With no matching row, the fields keep their constructor values and queryed is still
    		// set.
    		if (cursor.moveToFirst()){
    			reload(cursor, false);
    		}
		} finally{
			// Exceptions from closing are swallowed.
			try{
				cursor.close();
			} catch (Exception e){		
			}
		}
		// Not reached if the query throws, so a later commit tries the sync again.
		queryed = true;
	}
}
