/*
 * Callback that AutoBackupSettings invokes on each listener after a commit.
 */
package cn.sybedor.android.kss;

/**
 * 设置改变监听接口，被AutoBackupSettings类使用
 * 
 * @see AutoBackupSettings
 */
public interface SettingsChangeListener {
	
	public void onSettingsChanged();
}
