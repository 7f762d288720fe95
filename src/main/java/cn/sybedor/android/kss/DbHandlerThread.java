/*
 * Lazily provides one shared HandlerThread for database IO and starts it before returning it.
 */
package cn.sybedor.android.kss;

import android.os.HandlerThread;

/**
 * 数据库IO操作处理线程。IO处理线程单例向外提供
 */
public class DbHandlerThread extends HandlerThread {
	//IO处理线程单例
	private static DbHandlerThread instance;

	private DbHandlerThread() {
		super("KssFile DB Handle Thread", 1);
	}

	static DbHandlerThread getInstance() {
		// A thread that has finished cannot be restarted, so a dead instance is replaced.
		if (instance == null || !instance.isAlive())
			instance = new DbHandlerThread();

		if (!instance.isAlive())
			instance.start();

		return instance;
	}
}
