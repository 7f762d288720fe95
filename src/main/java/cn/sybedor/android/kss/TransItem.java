/*
 * Models a file transfer task as a database row and builds its first state. The upload constructor
 * sizes and checks a local file, while the two download constructors start from remote metadata or
 * from a bare remote path. Each constructor sets the task type, status, paths, account and a
 * conflict key. Accessors pass straight through to AbsData, and isReadyToStart reports whether the
 * stored status lets a task begin.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.TableBuilder;

import com.sybedor.client.model.FileMetadata;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * One row of sybedor_trans. The column sets tell AbsData each column's type. Most accessors lock
 * on the item, so transfer threads and readers see whole edits.
 */
public class TransItem extends AbsData {
	static final TableBuilder TABLE_BUILDER = new TransTableCreator();
	public static final String TABLE_NAME = "sybedor_trans";
	
	public static final String DIRECT_TASK = "direct_task";
	public static final String TASK_TYPE = "task_type";
	public static final String STATUS = "status";
	public static final String FAIL_REASON = "fail_reason";
	public static final String CURSIZE = "cursize";
	public static final String SIZE = "size";
	public static final String SPEED = "speed";
	public static final String FINISHED_TIME = "finished_time";
	public static final String FILE_NAME = "file_name";
	public static final String LOCAL_PATH = "local_path";
	public static final String TEMP_PATH = "temp_path";
	public static final String REMOTE_PATH = "remote_path";
	public static final String ACCOUNT = "account";
	public static final String CONFLICT_PATH = "conflict_path";
	public static final String IS_RUNNING = "is_running";
	public static final String IDENTIFY_ID = "identify_id";
	
	/**
	 * TASK_UPLOAD_ANALYSE is set when the local path is not a regular file, and
	 * TASK_DOWNLOAD_ANALYSE when a download starts from a bare remote path instead of metadata.
	 */
	public static final int TASK_UPLOAD = 0;
	public static final int TASK_DOWNLOAD = 1;
	public static final int TASK_UPLOAD_ANALYSE = 2;
	public static final int TASK_DOWNLOAD_ANALYSE = 3;
	
	/**
	 * Codes stored in STATUS; only STATUS_WAITING makes isReadyToStart true.
	 */
	public static final int STATUS_RUNNING = 1400;
	public static final int STATUS_PAUSED = 1402;
	public static final int STATUS_WAITING = 1403;
	public static final int STATUS_FAILED = 1405;
	public static final int STATUS_CAN_NOT_RESUME = 1407;
	public static final int STATUS_SUCCEED = 1406;
	public static final int STATUS_DELETED = 1408;
	
	/**
	 * Codes stored in FAIL_REASON; the upload constructor sets FAIL_TOO_LARGE and FAIL_TOO_SMALL.
	 */
	public static final int FAIL_ERROR = 1600;
	public static final int FAIL_TOO_LARGE = 1601;
	public static final int FAIL_TOO_SMALL = 1602;
	public static final int FAIL_NET_TIME_OUT = 1604;
	public static final int FAIL_SPACE_OVER = 1605;
	public static final int FAIL_DATA_CORRUPTED = 1606;
	public static final int FAIL_NEED_REQUEST = 1607;
	
	/**
	 * Each column name sits in exactly one of these sets, which are handed to AbsData with every
	 * constructor.
	 */
	private static final Set COLUMNS_BOOL = new HashSet();
	private static final Set COLUMNS_INT = new HashSet();
	private static final Set COLUMNS_LONG = new HashSet();
	private static final Set COLUMNS_STR = new HashSet();
	static {
		COLUMNS_BOOL.add(DIRECT_TASK);
		COLUMNS_BOOL.add(IS_RUNNING);
		
		COLUMNS_INT.add(TASK_TYPE);
		COLUMNS_INT.add(STATUS);
		COLUMNS_INT.add(FAIL_REASON);
		COLUMNS_INT.add(SPEED);
		COLUMNS_INT.add(BaseColumns._ID);
		// Holds the int hash built by the constructors, not a path string.
		COLUMNS_INT.add(CONFLICT_PATH);
		COLUMNS_INT.add(IDENTIFY_ID);
		
		COLUMNS_STR.add(FILE_NAME);
		COLUMNS_STR.add(LOCAL_PATH);
		COLUMNS_STR.add(REMOTE_PATH);
		COLUMNS_STR.add(TEMP_PATH);
		COLUMNS_STR.add(ACCOUNT);
		
		COLUMNS_LONG.add(SIZE);
		COLUMNS_LONG.add(CURSIZE);
		COLUMNS_LONG.add(FINISHED_TIME);
	}
	
	TransThread mExtra;

	public TransItem(Cursor c) {
		super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}

	/**
	 * A regular file becomes TASK_UPLOAD with its length as SIZE; anything else, such as a
	 * directory or a missing path, becomes TASK_UPLOAD_ANALYSE and waits.
	 */
	public TransItem(Context context, String localPath, String remotePath, String account, long maxFileSize) {
		super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		
		File f = new File(localPath);
		
		if(f.isFile()){
			setInt(TASK_TYPE, TASK_UPLOAD);
			setLong(SIZE, f.length());
			// With maxFileSize 100, a 150-byte file fails as too large and an empty file as too
			// small, both with STATUS_CAN_NOT_RESUME; a 50-byte file waits.
			if(f.length() > maxFileSize){
				setInt(STATUS, STATUS_CAN_NOT_RESUME);
				setInt(FAIL_REASON, FAIL_TOO_LARGE);
			}else if(f.length() == 0){
				setInt(STATUS, STATUS_CAN_NOT_RESUME);
				setInt(FAIL_REASON, FAIL_TOO_SMALL);
			}else{
				setInt(STATUS, STATUS_WAITING);
			}
		}else{
			setInt(TASK_TYPE, TASK_UPLOAD_ANALYSE);
			setInt(STATUS, STATUS_WAITING);
		}
		
		// The remote target is the folder plus the file name, passed through
		// KssFile.resolveSharePath before it is stored.
		String path = KssFile.resolveSharePath(context.getContentResolver(), remotePath + "/" + f.getName());
		setString(REMOTE_PATH, path);
		setString(FILE_NAME, f.getName());
		setString(REMOTE_PATH, path);
		setString(LOCAL_PATH, f.getAbsolutePath());
		setString(ACCOUNT, account);
		
		path += "/" + f.getName();
		// Stores String.hashCode of "upload|" joined with path, as extended above, and the
		// original localPath, so two requests with the same key store the same int.
		setInt(CONFLICT_PATH, ("upload|" + path + "|" + localPath).hashCode());
	}
	
	/**
	 * Downloads a file known by its metadata into the folder path; partial data goes to TEMP_PATH,
	 * a file in that folder named by the file id.
	 */
	public TransItem(Context context, boolean direct, FileMetadata metaData, String path, String account) {
		super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		
		setInt(TASK_TYPE, TASK_DOWNLOAD);
		setLong(SIZE, metaData.size);
		setString(FILE_NAME, metaData.name);
		setInt(STATUS, STATUS_WAITING);
		
		String remotePath = KssFile.resolveSharePath(context.getContentResolver(), metaData.path);
		setString(REMOTE_PATH, remotePath);
		
		setString(LOCAL_PATH, path);
		setString(TEMP_PATH, path + "/" + metaData.fileId);
		setString(ACCOUNT, account);
		setBoolean(DIRECT_TASK, direct);
		
		// Unlike REMOTE_PATH, this key uses the metadata path before resolveSharePath.
		setInt(CONFLICT_PATH, ("download|" + metaData.path + "|" + path).hashCode());
	}
	/**
	 * Downloads by remote path alone: FILE_NAME is the path's last segment as File.getName gives
	 * it, and no size or temp path is set.
	 */
	public TransItem(Context context, boolean direct, String remotePath, String localPath, String account) {
		super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		
		File f = new File(remotePath);
		
		setInt(TASK_TYPE, TASK_DOWNLOAD_ANALYSE);
		setString(FILE_NAME, f.getName());
		setInt(STATUS, STATUS_WAITING);
		
		remotePath = KssFile.resolveSharePath(context.getContentResolver(), remotePath);
		setString(REMOTE_PATH, remotePath);
		
		setString(LOCAL_PATH, localPath);
		setString(ACCOUNT, account);
		setBoolean(DIRECT_TASK, direct);
		
		// This key uses the resolved remote path.
		setInt(CONFLICT_PATH, ("download|" + remotePath + "|" + localPath).hashCode());
	}

	@Override
	protected Uri getBaseUri() {
		// Base URI for this row type: the transfer provider's content URI.
		return TransProvider.getContentUri();
	}
	@Override
	public synchronized String getString(String column){
		return super.getString(column);
	}
	@Override
	public long getLong(String column){
		return super.getLong(column);
	}
	@Override
	protected synchronized void setInt(String column, int value) {
		super.setInt(column, value);
	}
	@Override
	protected synchronized void setLong(String column, long value) {
		super.setLong(column, value);
	}
	@Override
	public synchronized void setString(String column, String value) {
		super.setString(column, value);
	}
	@Override
	public synchronized void commitChange(ContentResolver resolver){
		super.commitChange(resolver);
	}
	@Override
	public synchronized void setBoolean(String column, Boolean value) {
		super.setBoolean(column, value);
	}
	@Override
	public synchronized int getInt(String column) {
		return super.getInt(column);
	}

	/**
	 * True only for STATUS_WAITING; running, paused, failed, finished and deleted tasks all return
	 * false.
	 */
	public boolean isReadyToStart() {
		boolean ready = false;
		int status = getInt(STATUS);
		switch(status){
		case STATUS_WAITING:
			ready = true;
			break;
		}
		return ready ;
	}

}
