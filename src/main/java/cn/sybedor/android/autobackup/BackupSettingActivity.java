/*
 * Builds the page from SettingItemBuilder containers: first the two switches and the add-folder
 * row, then the default and the custom folder lists. Once the backup service is ready, refresh
 * reads the switch states and the folder list from the service and redraws them. Every click and
 * every returned folder pick changes the service first and then calls refresh, so the page shows
 * what the service reports rather than any local flags.
 */
package cn.sybedor.android.autobackup;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.filebrowser.activity.FileAction;
import cn.sybedor.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.sybedor.android.kss.BackupInfo;
import cn.sybedor.android.setting.SettingItemBuilder;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

import com.sybedor.log.Logger;

/**
 * Auto backup settings, opened from SettingActivity: backup on/off, Wi-Fi only, the backed-up
 * folders, and a custom folder picked in LocalFileBrowserActivity. All of it goes through
 * IBackupService.
 */
public class BackupSettingActivity extends BasicActivity implements View.OnClickListener {

	/**
	 * Request code that ties onActivityResult back to the folder picker started in onClick.
	 */
	private static final int REQ_ADD_FOLDER = 250;
	/**
	 * Tags stored on the setting rows: onClick reads the clicked view's tag to tell the rows
	 * apart, and getItemView finds a row by it.
	 */
	private static final String TAG_ENABLE = "tag_enable";
	private static final String TAG_WIFI = "tag_wifi";
	private static final String TAG_ADD = "tag_add";

	private SettingItemBuilder itemBuilder;
	private LinearLayout sysFolders;
	private LinearLayout selfFolders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.auto_backup_set);
		itemBuilder = new SettingItemBuilder(this);
		LinearLayout infos = (LinearLayout) findViewById(R.id.layout_settings_infos);

		LinearLayout ll = itemBuilder.createInfoContainer(getString(R.string.auto_backup_set));
		ll.addView(itemBuilder.createInfoItem(this, null, getResources().getDrawable(R.drawable.bt_off),
				getString(R.string.auto_backup), getString(R.string.auto_backup_description), TAG_ENABLE, 0));
		ll.addView(itemBuilder.createInfoItem(this, null, getResources().getDrawable(R.drawable.bt_off),
				getString(R.string.backup_only_wifi), getString(R.string.backup_only_wifi_description), TAG_WIFI, 1));
		ll.addView(itemBuilder.createInfoItem(this, null, getResources().getDrawable(R.drawable.extend),
				getString(R.string.backup_add_custom_folder), getString(R.string.backup_add_custom_folder_description), TAG_ADD, 2));
		// createInfoContainer returns the inner list; its parent is the titled block that goes
		// into the page.
		infos.addView((View) ll.getParent());

		sysFolders = itemBuilder.createInfoContainer(getString(R.string.autobackup_sys_content));
		infos.addView((View) sysFolders.getParent());
		selfFolders = itemBuilder.createInfoContainer(getString(R.string.autobackup_self_content));
		infos.addView((View) selfFolders.getParent());
	}

	/**
	 * The service sends the folders as a parcelable list under the key backupfolders; the class
	 * loader has to be set first so the Bundle can rebuild BackupInfo entries.
	 */
	private ArrayList<BackupInfo> getFolders() throws RemoteException {
		Bundle b = backupService.getAllBackupInfos();
		b.setClassLoader(getClassLoader());
		return b.getParcelableArrayList("backupfolders");
	}

	private void showSwitch(String tag, boolean on) {
		// A switch row shows its state only through the icon in item_info_item_extend.
		ImageView icon = (ImageView) itemBuilder.getItemView(tag).findViewById(R.id.item_info_item_extend);
		icon.setImageResource(on ? R.drawable.bt_on : R.drawable.bt_off);
	}

	private void refresh() {
		try {
			showSwitch(TAG_ENABLE, backupService.isEnable());
			showSwitch(TAG_WIFI, backupService.isOnlyWifi());
			// Both lists are emptied before they are refilled, so repeated refreshes do not stack
			// duplicate rows.
			sysFolders.removeAllViews();
			selfFolders.removeAllViews();
			// isDefault picks the list: default folders go under the system heading and the rest
			// under the custom one. These rows get no click listener and no tag.
			for (BackupInfo info : getFolders()) {
				(info.isDefault ? sysFolders : selfFolders).addView(
						itemBuilder.createInfoItem(null, null, null, info.name, info.path, null, 1));
			}
		} catch (RemoteException e) {
			Logger.warn("BackupSettingActivity", e);
		}
	}

	@Override
	protected void onServiceReady(int connectFlag) {
		// Acts only for the flag this screen asks for in getServiceFlags, which is when
		// backupService can be called.
		if (connectFlag == 16) {
			refresh();
		}
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		try {
			if (TAG_ENABLE.equals(tag)) {
				// Each switch is toggled by reading the current value from the service and writing
				// back its opposite, so two quick clicks flip it twice.
				backupService.setEnable(!backupService.isEnable());
			} else if (TAG_WIFI.equals(tag)) {
				backupService.setOnlyWifi(!backupService.isOnlyWifi());
			} else if (TAG_ADD.equals(tag)) {
				Intent intent = new Intent(this, LocalFileBrowserActivity.class);
				intent.setAction(FileAction.ACTION_BACKUP.name());
				startActivityForResult(intent, REQ_ADD_FOLDER);
			}
		} catch (RemoteException e) {
			Logger.warn("BackupSettingActivity", e);
		}
		// Also runs after the picker is started and after a remote failure, redrawing from
		// whatever the service now reports.
		refresh();
	}

	/**
	 * Each folder picked in the browser is added as a custom backup folder; one already in the
	 * list only shows backup_exist.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQ_ADD_FOLDER || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			ArrayList<BackupInfo> folders = getFolders();
			for (String path : data.getStringArrayExtra("backup_dir_paths")) {
				BackupInfo info = new BackupInfo();
				info.path = path;
				info.name = new File(path).getName();
				info.addFolder = true;
				// contains uses BackupInfo.equals, which compares paths only, so a folder that is
				// already listed is reported whatever its name or flags.
				if (folders.contains(info)) {
					showToast(getString(R.string.backup_exist));
				} else {
					backupService.insertOrUpdate(info);
				}
			}
		} catch (RemoteException e) {
			Logger.warn("BackupSettingActivity", e);
		}
		refresh();
	}

	@Override
	public int getInnerLayoutId() {
		return R.layout.layout_settings;
	}

	@Override
	public int getServiceFlags() {
		return 16;
	}

	@Override
	public ActionBarIcon getActionBarType() {
		return ActionBarIcon.Back;
	}

	@Override
	public boolean onActionBarAction(int actionId) {
		finish();
		return true;
	}

	@Override
	public boolean handleActionBarItem(ActionBarItem item, int actionId) {
		return false;
	}
}
