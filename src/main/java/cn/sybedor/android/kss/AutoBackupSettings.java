/*
 * Per-account auto-backup settings, kept in one Bundle stored in the account's AccountSession
 * under "config_backup_user". The constructor builds the default folder list, then loadSettings
 * fills missing flags. When external storage is ready, loadSettings also merges each existing
 * default folder into the "extra_info" list of BackupInfo entries. Readers query the in-memory
 * Bundle. Every mutator edits it and calls saveSettings, which commits the whole Bundle and then
 * notifies each SettingsChangeListener. Merged defaults stay in memory only until the next save.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import cn.sybedor.skyworth.R;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.AccountSession;
import cn.sybedor.android.utils.PrefsEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 自动备份相关设置
 */
public class AutoBackupSettings {
	//根目录
	private static final String storageRoot = FormatUtils.getStorageRoot();

	private String account;
	private Context context;
	
	private Bundle settings;
	
	//默认备份的几个文件夹
	private ArrayList defaultFolders;
	
	//观察者
	private List listeners;

	public AutoBackupSettings(String account, Context context) {
		super();
		this.context = context;
		this.account = account;

		// initDefaultFolders must run before loadSettings, because loadSettings iterates
		// defaultFolders.
		initDefaultFolders();
		loadSettings();
		listeners = new ArrayList();
	}

	/**
	 * 加载设置，在用户之间区分，记录备份的路径
	 */
	private void loadSettings() {
		AccountSession controller = getPreferences();
		Bundle b = controller.getBundle("config_backup_user", null);
		if (b == null) {
			b = new Bundle();
		}
		settings = b;

		// Lets the Bundle unparcel the stored BackupInfo entries with this app's class loader.
		settings.setClassLoader(getClass().getClassLoader());
		// Missing flags get defaults: backup off and Wi-Fi only on, the same defaults the getters
		// use.
		if (!settings.containsKey("extra_enable")) {
			settings.putBoolean("extra_enable", false);
		}
		if (!settings.containsKey("extra_only_wifi")) {
			settings.putBoolean("extra_only_wifi", true);
		}

		//外置存储未准备好
		if (!FormatUtils.isExternalStorageReady()) {
			// Without storage, the loaded list is kept as is and no default folder is merged.
			return;
		}

		//当前用户的备份列表
		ArrayList info = new ArrayList();
		// Starts from a copy of the stored list, so entries already present keep their state.
		info.addAll(getBackupList());
		Iterator iterator = defaultFolders.iterator();
		while (iterator.hasNext()) {
			Pair pair = (Pair) iterator.next();
			File file = new File((String) pair.first);
			// Only default paths that exist as directories are added. Several paths can share one
			// display name: if both /DCIM/Camera and /Camera exist, two camera entries are added.
			if (file.exists() && file.isDirectory()) {
				BackupInfo backupinf = new BackupInfo();
				backupinf.path = (String) pair.first;
				backupinf.name = (String) pair.second;
				backupinf.isDefault = true;
				backupinf.finished = false;
				//当前备份列表中存在，则不重复备份
				if (!info.contains(backupinf)) {
					info.add(backupinf);
				}
			}
		}
		// Replaces the list in memory only; nothing is committed here.
		settings.putParcelableArrayList("extra_info", info);
	}

	/**
	 * 加载默认备份文件路径
	 */
	private void initDefaultFolders() {
		// Each Pair holds an absolute path under the storage root and a display name taken from
		// string resources.
		defaultFolders = new ArrayList();
		defaultFolders.add(new Pair(storageRoot + "/DCIM/100MEDIA", 
				context.getString(R.string.folder_camera)));
		defaultFolders.add(new Pair(storageRoot + "/Camera", 
				context.getString(R.string.folder_camera)));
		defaultFolders.add(new Pair(storageRoot + "/DCIM/Camera", 
				context.getString(R.string.folder_camera)));
		defaultFolders.add(new Pair(storageRoot + "/ScreenCapture", 
				context.getString(R.string.folder_screenshots)));
		defaultFolders.add(new Pair(storageRoot + "/Pictures/Screenshots", 
				context.getString(R.string.folder_screenshots)));
		defaultFolders.add(new Pair(storageRoot + "/MIUI/screen_cap", 
				context.getString(R.string.folder_screenshots)));
		defaultFolders.add(new Pair(storageRoot + "/Pictures/Screenshotst", 
				context.getString(R.string.folder_screenshots)));
		defaultFolders.add(new Pair(storageRoot + "/Recorder", 
				context.getString(R.string.folder_sound)));
		defaultFolders.add(new Pair(storageRoot + "/Sounds", 
				context.getString(R.string.folder_sound)));
		defaultFolders.add(new Pair(storageRoot + "/MIUI/sound_recorder", 
				context.getString(R.string.folder_sound)));
	}

	/**
	 * 存储设置
	 */
	private void saveSettings() {
		((PrefsEditor) getPreferences().edit())
			.putBundle("config_backup_user", settings).commit();
		// Listeners run after the commit, so they see the new values.
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			SettingsChangeListener listener = (SettingsChangeListener) iterator.next();
			listener.onSettingsChanged();
		}
	}

	/**
	 * 获取当前用户的设置存储
	 * 
	 * @return 当前用户的设置存储
	 */
	private AccountSession getPreferences() {
		// Looked up by account, so each account keeps its own stored Bundle.
		return AccountSession.forAccount(context, account);
	}
	
	/**
	 * 获取当前用户的备份列表，包含系统默认备份情况
	 * 
	 * @return 当前用户的备份列表
	 */
	public ArrayList getBackupList() {
		ArrayList list = settings.getParcelableArrayList(
				"extra_info");
		// Returns a new list holding the same BackupInfo objects, so adding or removing items does
		// not touch the stored list. The result is empty when nothing is stored.
		ArrayList ls = new ArrayList();
		if (list != null) {
			for (BackupInfo b : (ArrayList<BackupInfo>) list) {
				ls.add(b);
			}
		}
		return ls;
	}
	
	/**
	 * 根据备份完成状态获取备份列表，包含系统默认备份情况
	 * 
	 * @param finished 备份完成状态
	 * @return 当前用户的备份列表
	 */
	public ArrayList getBackupListByState(boolean finished) {
		ArrayList originalList = settings.getParcelableArrayList(
				"extra_info");
		ArrayList resultList = new ArrayList();
		if (originalList == null) {
			return resultList;
		}
		for (BackupInfo b : (ArrayList<BackupInfo>) originalList) {
			if (b.finished == finished) {
				resultList.add(b);
			}
		}
		return resultList;
	}

	/**
	 * 删除用户自动备份文件夹
	 * 
	 * @param b 用户自动备份信息
	 */
	public void removeBackup(BackupInfo b) {
		ArrayList list = settings.getParcelableArrayList(
				"extra_info");
		// Matching uses BackupInfo's equality, and nothing is saved or notified when no entry
		// matched.
		if (list != null && list.remove(b)) {
			settings.putParcelableArrayList("extra_info", 
					list);
			saveSettings();
		}
	}
	
	/**
	 * 添加或更新自动备份文件夹
	 * 
	 * @param b 用户自动备份信息
	 */
	public void addOrUpdateBackup(BackupInfo b) {
		ArrayList list = settings.getParcelableArrayList(
				"extra_info");
		if (list == null) {
			list = new ArrayList();
		}
		// An equal entry is replaced in place, which keeps the order: [A, B, C] with b equal to B
		// gives [A, b, C]. Otherwise b is appended.
		int index = list.indexOf(b);
		if (index != -1) {
			list.remove(index);
			list.add(index, b);
		} else {
			list.add(b);
		}
		
		settings.putParcelableArrayList("extra_info", list);
		saveSettings();
	}

	/**
	 * 设置是否开启自动备份
	 * 
	 * @param enable 是否开启
	 */
	public void setEnabled(boolean enable) {
		boolean isEnabled = isEnabled();
		// Saves and notifies listeners only when the value actually changes.
		if (isEnabled != enable) {
			settings.putBoolean("extra_enable", enable);
			saveSettings();
		}
	}

	/**
	 * 判断是否开启自动备份
	 * 
	 * @return true则开启
	 */
	public boolean isEnabled() {
		return settings.getBoolean("extra_enable", false);
	}

	/**
	 * 设置只在Wifi状态下开启自动备份
	 * 
	 * @param onlyWifi 只在Wifi状态下开启备份
	 */
	public void setOnlyWifi(boolean onlyWifi) {
		boolean isOnlyWifi = isOnlyWifi();
		if (isOnlyWifi != onlyWifi) {
			settings.putBoolean("extra_only_wifi", onlyWifi);
			saveSettings();
		}
	}

	/**
	 * 判断是否在Wifi下同步文件
	 * 
	 * @return true则只在WIFI下同步
	 */
	public boolean isOnlyWifi() {
		return settings.getBoolean("extra_only_wifi", true);
	}
}
