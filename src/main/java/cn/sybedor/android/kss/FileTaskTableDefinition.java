/*
 * Creates the file task table through SqlUtils.createTable, passing the column list as one
 * comma-separated string. _ID is AUTOINCREMENT, so each task row gets a new id and ids of deleted
 * rows are not reused.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cn.sybedor.android.utils.SqlUtils;
import cn.sybedor.android.utils.TableCreator;
import cn.sybedor.android.utils.TableDefinition;

/**
 * 文件任务表
 */
final class FileTaskTableDefinition extends TableCreator implements TableDefinition {

	FileTaskTableDefinition(String name) {
		super(name);
	}

	/**
	 * The LONG type gives the time columns SQLite's NUMERIC affinity, which still stores whole
	 * numbers such as millisecond times as integers.
	 */
	@Override
	public void onCreate(Context context, SQLiteDatabase db) {
		// Only path is required. type defaults to 1; the times and success flag default to 0.
		StringBuilder sb = new StringBuilder();
		// 标识
		sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT")
			//文件路径
		.append(", ").append("path").append(" TEXT NOT NULL")
			//任务类型
		.append(", ").append("type").append(" INTEGER NOT NULL DEFAULT 1")
			//额外信息
		.append(", ").append("extra").append(" TEXT")
			//更新时间
		.append(", ").append("update_time").append(" LONG NOT NULL DEFAULT 0")
			//任务时间
		.append(", ").append("task_time").append(" LONG NOT NULL DEFAULT 0")
			//成功标记
		.append(", ").append("success").append(" INTEGER NOT NULL DEFAULT 0");
		// The table is always created as "kss_file_task".
		SqlUtils.createTable(db, "kss_file_task", sb.toString());
	}

}
