/*
 * Builds and drives the settings screen. onCreate uses a SettingItemBuilder to lay out sections of
 * tagged rows, and onClick dispatches on a row's tag to dialogs, other activities or the update
 * check. Row texts are filled in later by refreshAll, which runs when onServiceReady gets flag 16
 * and after any child activity returns. Each refresh finds its row through the builder's tag map,
 * so the rows must exist first. Remote calls answer through small callback classes that post back
 * to the UI thread or to handler5, and the bind-account and cloud-path dialogs are managed dialogs
 * built in onCreateDialog and reset in onPrepareDialog.
 */
package cn.sybedor.android.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.autobackup.BackupSettingActivity;
import cn.sybedor.android.kss.UserInfo;
import cn.sybedor.android.lock.LockSettingActivity;
import cn.sybedor.android.lock.LockUtil;
import cn.sybedor.android.update.UpdateCallback;
import cn.sybedor.android.update.UpdateChecker;
import cn.sybedor.android.utils.AccountSession;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.StringUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.DialogBuilder;

import com.sybedor.log.Logger;

public class SettingActivity extends BasicActivity implements View.OnClickListener {

	/**
	 * Request codes for the lock and backup screens. onActivityResult ignores them and refreshes
	 * every row on any return.
	 */
	private static final int REQ_LOCK_SETTING = 240;
	private static final int REQ_BACKUP_SETTING = 241;
	/**
	 * Receives update-check results and closes the progress dialog that the version row opens
	 * before the check starts.
	 */
	private UpdateCallback updateListener = new UpdateCheckListener(this);
	private SettingItemBuilder itemBuilder;
	private LinearLayout infoContainer;
	private Drawable arrowDrawable;

	/**
	 * Bind-account progress, failure and result arrive here as messages 1, 2 and 3, posted by
	 * BindAccountListener and BindAccountCallback.
	 */
	Handler handler5 = new SettingHandler(this);

	/**
	 * Rewrites the cloud-path row's subtitle from the stored folder name. A missing or empty name
	 * shows the default text; a stored "Photos" shows the cloud_path_info string formatted with
	 * "Photos".
	 */
	final void updateCloudPathInfo() {
		View vCloudPath = itemBuilder.getItemView("tag_cloud_path");
		TextView tvSub = (TextView) vCloudPath
				.findViewById(R.id.item_info_des_bottom);
		String cloudPath = getAccountSession().getString(
				"picture_remote_name", null);

		String subString = TextUtils.isEmpty(cloudPath) ? getString(R.string.cloud_path_info_default)
				: getString(R.string.cloud_path_info, cloudPath);
		tvSub.setText(subString);

	}

	/**
	 * Shows the remote backup path when the backup service is enabled and the off text when it is
	 * not. Any exception is printed and the row keeps its current text.
	 */
	private void updateAutoBackupInfo() {
		try {
			boolean on = backupService.isEnable();
			View vCloudPath = itemBuilder.getItemView("tag_back_up");
			TextView tvSub = (TextView) vCloudPath
					.findViewById(R.id.item_info_des_bottom);
			tvSub.setText(on ? backupService.getRemoteBackupPath() : getString(R.string.auto_backup_off));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each section method fills the container from createInfoContainer and returns that
	 * container's parent, which initViews adds to the screen. The numbers passed are line styles:
	 * 0 and 1 show a divider under the row, 2 and 3 hide it, so here only logout, the last row,
	 * has no divider.
	 */
	private View createUserInfoSection() {
		LinearLayout ll = itemBuilder.createInfoContainer(getString(R.string.user_info));
		ll.addView(createUserInfoItem(0));
		ll.addView(createBindAccountItem(1));
		ll.addView(createLogoutItem(2));
		return (View) ll.getParent();
	}

	/**
	 * Cloud path and lock screen both use style 1, so they show a divider like the backup row.
	 * Only clear cache, the last row, hides it.
	 */
	private View createAdvancedSection() {
		LinearLayout ll = itemBuilder.createInfoContainer(getString(R.string.advanced_settings));
		ll.addView(createBackUpItem(0));
		ll.addView(createCloudPathItem(1));
		ll.addView(createLockScreenItem(1));
		ll.addView(createClearCacheItem(2));
		return (View) ll.getParent();
	}

	/**
	 * Style 3 hides the divider under this section's only row.
	 */
	private View createRecommendSection() {
		LinearLayout ll = itemBuilder.createInfoContainer(getString(R.string.setting_items_recommand));
		ll.addView(createSoftRecommendItem(3));
		return (View) ll.getParent();
	}
	
	private View createAboutSection() {
		LinearLayout ll = itemBuilder.createInfoContainer(getString(R.string.about_sybedor));
		ll.addView(createVersionItem(0));
		ll.addView(createLearnMoreItem(2));
		return (View) ll.getParent();
	}

	/**
	 * Reads the boolean "recommend_flag" from this activity's manifest meta-data. The recommend
	 * section is shown unless that key is present and false. A missing bundle, a missing key or a
	 * failed lookup all count as enabled.
	 */
	private boolean isRecommendEnabled()
	{
		try {
			PackageManager pm = getPackageManager();
			ActivityInfo ai = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			if(aBundle != null && aBundle.containsKey("recommend_flag")) {
				return aBundle.getBoolean("recommend_flag");
			} else {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
		
	}
	/**
	 * OK starts the clear through ClearCacheListener. Cancel has no listener, so it only closes
	 * the dialog.
	 */
	private void showClearCacheDialog() {
		new DialogBuilder(this).setTitle(R.string.clear_cache)
				.setMessage(getString(R.string.clear_cache_question))
				.setPositiveButton(getString(R.string.text_ok), new ClearCacheListener(this))
				.setNegativeButton(getString(R.string.text_cancel), null).create().show();
	}

	/**
	 * OK starts the logout through LogoutListener. Cancel only closes the dialog.
	 */
	private void showLogoutDialog() {
		new DialogBuilder(this).setTitle(R.string.exit_logout)
				.setMessage(getString(R.string.exit_logout_question))
				.setPositiveButton(getString(R.string.text_ok), new LogoutListener(this))
				.setNegativeButton(getString(R.string.text_cancel), null).show();
	}

	/**
	 * Once the account name is a valid email, the row shows that email and is disabled so it can
	 * no longer be clicked. Otherwise it shows the bind prompt and stays enabled. A null uInfo
	 * counts as not bound.
	 */
	void updateBindAccountItem(UserInfo uInfo) {
		View vView = itemBuilder.getItemView("tag_bindaccount");
		TextView tvLeft = (TextView) vView
				.findViewById(R.id.item_info_item_left);

		TextView tvSub = (TextView) vView
				.findViewById(R.id.item_info_des_bottom);

		tvSub.setText(uInfo != null
				&& StringUtils.isValidEmail(uInfo.getAccount()) ? uInfo
				.getAccount() : getString(R.string.bind_account_info));

		if (uInfo != null && StringUtils.isValidEmail(uInfo.getAccount())) {
			vView.setEnabled(false);
		} else {
			vView.setEnabled(true);
		}
	}

	/**
	 * Fills the user-info row. With uInfo null, the name shows the loading text and the subtitle
	 * shows keyErrorHint, which is the loading text from loadUserInfo and the load-error text from
	 * UserInfoRefresher. With uInfo present, the subtitle shows the used space as a rounded
	 * percentage followed by the used and total sizes.
	 */
	void updateUserInfoItem(UserInfo uInfo, String keyErrorHint) {

		View vView = itemBuilder.getItemView("tag_userinfo");
		TextView tvLeft = (TextView) vView
				.findViewById(R.id.item_info_item_left);
		TextView tvSub = (TextView) vView
				.findViewById(R.id.item_info_des_bottom);

		String name = getString(R.string.loading);
		String messge = keyErrorHint;
		if (uInfo != null) {
			name = uInfo.getAccount();
			if (TextUtils.isEmpty(name)) {
				// 使用第三方登录，但accountName为空
				String currentAccount = queryCurrentAccount();
				// The current account id is matched against suffix markers without regard to case.
				// An id with no matching marker leaves the name empty.
				if(currentAccount.toLowerCase().endsWith("[QQ]".toLowerCase())) {
					name = getString(R.string.qq_user);
				}else if(currentAccount.toLowerCase().endsWith("[WeiBo]".toLowerCase())) {
					name = getString(R.string.sina_weibo_user);
				}else if (currentAccount.toLowerCase().endsWith("[SKYWORTH]".toLowerCase())) {
					name = getString(R.string.skyworth_user);
				}
			}
			// The computation is done in float and then rounded. For example, used 512 of total
			// 2048 gives 51200 / 2048 = 25.0, which is shown as "25%(" followed by both formatted
			// sizes.
			int rate = Math.round(uInfo.getUsedSpace() * 100f
					/ uInfo.getTotalSpace());
			messge = rate + "%(" + FormatUtils.formatSize(uInfo.getUsedSpace())
					+ "/" + FormatUtils.formatSize(uInfo.getTotalSpace()) + ")";
		}

		tvLeft.setText(name);
		tvSub.setText(getString(R.string.used_space) + messge);
	}

	/**
	 * Placeholder row. loadUserInfo and UserInfoRefresher replace its texts.
	 */
	private View createUserInfoItem(int lineStyle) {
		String left = getString(R.string.loading);
		String des = getString(R.string.used_space)
				+ getString(R.string.loading);
		return itemBuilder.createInfoItem(this, null, null, left, des,
				"tag_userinfo", lineStyle);
	}

	/**
	 * Built from the cached getCurrentUserInfo, using the same bound-email rule as
	 * updateBindAccountItem, so the row looks right before fresh info arrives.
	 */
	private View createBindAccountItem(int lineStyle) {
		String left = getString(R.string.bind_account);
		UserInfo uInfo = getCurrentUserInfo();
		String des = uInfo != null
				&& StringUtils.isValidEmail(uInfo.getAccount()) ? uInfo
				.getAccount() : getString(R.string.bind_account_info);

		View vView = itemBuilder.createInfoItem(this, null, null, left, des,
				"tag_bindaccount", lineStyle);
		if (uInfo != null && StringUtils.isValidEmail(uInfo.getAccount())) {
			vView.setEnabled(false);
		} else {
			vView.setEnabled(true);
		}

		return vView;
	}

	/**
	 * Starts with the loading text; updateCacheSize fills in the real size.
	 */
	private View createClearCacheItem(int lineStyle) {
		String left = getString(R.string.clear_cache);

		String des = getString(R.string.local_cache)
				+ getString(R.string.loading);
		return itemBuilder.createInfoItem(this, null, null, left, des,
				"tag_clear_cache", lineStyle);
	}

	/**
	 * The initial subtitle says on, and updateAutoBackupInfo corrects it when refreshAll runs. The
	 * arrow drawable makes the builder show a clickable right icon that carries the same tag.
	 */
	private View createBackUpItem(int lineStyle) {
		String left = getString(R.string.auto_backup);
		String des = getString(R.string.auto_backup_on);
				
		return itemBuilder.createInfoItem(this, null, arrowDrawable, left, des,
				"tag_back_up", lineStyle);
	}
	/**
	 * The initial subtitle says off, and updateLockScreenInfo sets the real state during
	 * refreshAll.
	 */
	private View createLockScreenItem(int lineStyle) {
		String left = getString(R.string.lock_screen);
		String des = getString(R.string.lock_code_off);
				
		return itemBuilder.createInfoItem(this, null, arrowDrawable, left, des,
				"tag_lock_screen", lineStyle);
	}
	
	/**
	 * Uses the same empty-or-default rule as updateCloudPathInfo, applied once when the row is
	 * built.
	 */
	private View createCloudPathItem(int lineStyle) {
		String left = getString(R.string.cloud_path_title);
		String cloudPath = getAccountSession().getString(
				"picture_remote_name", null);
		String des = TextUtils.isEmpty(cloudPath) ? getString(R.string.cloud_path_info_default)
				: getString(R.string.cloud_path_info, cloudPath);

		return itemBuilder.createInfoItem(this, null, arrowDrawable, left, des,
				"tag_cloud_path", lineStyle);
	}

	private View createLogoutItem(int lineStyle) {
		String left = getString(R.string.exit_logout);
		String des = getString(R.string.exit_logout_info);

		return itemBuilder.createInfoItem(this, null, null, left, des,
				"tag_logout", lineStyle);
	}
	
	private View createSoftRecommendItem(int lineStyle)
	{
		String left = getString(R.string.setting_soft_recommand);
		String des = getString(R.string.setting_soft_recommand_description);

		return itemBuilder.createInfoItem(this, null, arrowDrawable, left, des,
				"tag_soft_recommand", lineStyle);
	}

	/**
	 * The subtitle is the installed versionName. On any exception the trace is printed and null is
	 * returned.
	 */
	private View createVersionItem(int lineStyle) {
		View rt = null;
		try {
			String left = getString(R.string.check_version);
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String des = getString(R.string.current_version) + pi.versionName;

			rt = itemBuilder.createInfoItem(this, null, null, left, des,
					"tag_version", lineStyle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rt;
	}

	/**
	 * Plain row with no arrow. Its description comes from a string resource.
	 */
	private View createLearnMoreItem(int lineStyle) {
		String left = getString(R.string.to_learn_sybedor);
		String des = getString(R.string.about_url_bbs);

		return itemBuilder.createInfoItem(this, null, null, left, des,
				"tag_learn_more", lineStyle);
	}

	/**
	 * Sections are added top to bottom in this order. The recommend section is included only when
	 * isRecommendEnabled allows it.
	 */
	private void initViews() {
		setTitle(R.string.setting);

		infoContainer.addView(createUserInfoSection());
		infoContainer.addView(createAdvancedSection());
		if(isRecommendEnabled()){
			infoContainer.addView(createRecommendSection());
		}
		infoContainer.addView(createAboutSection());

	}

	/**
	 * Refreshes every row whose text depends on services or stored settings. The rows must already
	 * have been created by initViews.
	 */
	private void refreshAll() {
		loadUserInfo();
		updateCacheSize();
		updateLockScreenInfo();
		updateAutoBackupInfo();
	}

	/**
	 * Asks the account service for the current account's local data size and shows it formatted.
	 * It is called from refreshAll and from ClearCacheFinisher; on failure the trace is printed
	 * and the old text stays.
	 */
	final void updateCacheSize() {
		try {
			View vView = itemBuilder.getItemView("tag_clear_cache");
			TextView tvSub = (TextView) vView
					.findViewById(R.id.item_info_des_bottom);
			SybedorApplication application = SybedorApplication.getInstance();

			long sumSize = application.getAccountService().getUserDataSize(queryCurrentAccount());
			tvSub.setText(getString(R.string.local_cache) + FormatUtils.formatSize(sumSize));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * First shows the cached user info, falling back to the loading text, and then requests fresh
	 * info. UserInfoCallback hands the fresh result to UserInfoRefresher on the UI thread.
	 */
	final void loadUserInfo() {
		try {
			updateUserInfoItem(getCurrentUserInfo(), getString(R.string.loading));

			SybedorApplication.getInstance()
					.getAccountService().updateUserInfo(queryCurrentAccount(),
							new UserInfoCallback(this));
		} catch (Exception e) {
			Logger.warn("SettingActivity", e);
		}
	}

	private void updateLockScreenInfo() {
		boolean enable = LockUtil.isLockEnabled(this);
		TextView subText = (TextView) itemBuilder.getItemView("tag_lock_screen").findViewById(R.id.item_info_des_bottom);
		subText.setText(enable?getString(R.string.lock_code_on):getString(R.string.lock_code_off));
		
	}
	@Override
	public boolean handleActionBarItem(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public int getInnerLayoutId() {
		return R.layout.layout_settings;
	}

	@Override
	public int getServiceFlags() {
		return 19;
	}

	@Override
	protected void onServiceReady(int connectFlag) {
		// Only connect flag 16 triggers the refresh; any other flag is ignored.
		if (connectFlag == 16) {
			refreshAll();
		}
	}

	@Override
	public ActionBarIcon getActionBarType() {
		return ActionBarIcon.Back;
	}

	@Override
	public boolean onActionBarAction(int position) {
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshAll();
	}
	@Override
	public void onClick(View v) {
		// Rows and their right-hand icons carry the same tag, so clicking either one takes the
		// same branch. Views without a tag are ignored.
		String tag = (String) v.getTag();
		if (tag != null) {
			if ("tag_version".equals(tag)) {
				// The progress dialog is closed by UpdateCheckListener when the check reports
				// back.
				showProgressDialog(R.string.version_checking);
				UpdateChecker.startCheck(this, queryCurrentAccount(),
						updateListener);

			} else if ("tag_logout".equals(tag)) {
				showLogoutDialog();
			}else if ("tag_soft_recommand".equals(tag)){
				startActivity(new Intent(this,SoftRecommandActivity.class));
			}else if("tag_lock_screen".equals(tag)){
				startActivityForResult(new Intent(this,LockSettingActivity.class), REQ_LOCK_SETTING);
			}else if ("tag_back_up".equals(tag)) {
				startActivityForResult(new Intent(this,BackupSettingActivity.class), REQ_BACKUP_SETTING);
			} else if("tag_clear_cache".equals(tag)) {
				showClearCacheDialog();
			} else if ("tag_bindaccount".equals(tag)) {
				// showDialog builds each dialog only once, through onCreateDialog, and runs
				// onPrepareDialog before every showing.
				showDialog(DIALOG_BIND_ACCOUNT);
			} else if("tag_cloud_path".equals(tag)) {
				showDialog(DIALOG_CLOUD_PATH);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The builder and the arrow drawable must exist before initViews, because every row is
		// created there.
		itemBuilder = new SettingItemBuilder(this);
		arrowDrawable = getResources().getDrawable(R.drawable.extend);
		infoContainer = (LinearLayout) findViewById(R.id.layout_settings_infos);
		initViews();
	}

	private static final int DIALOG_BIND_ACCOUNT = 1;
	private static final int DIALOG_CLOUD_PATH = 2;

	/**
	 * Builds each managed dialog once. The bind listener keeps the inflated view so it can read
	 * the fields. In the cloud-path dialog, OK goes to CloudPathSaveListener, and Cancel goes to
	 * CloudPathResetListener, which only makes sure a stored value exists. Any other id is passed
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (id) {
		case DIALOG_BIND_ACCOUNT:
			View bindAtView = mInflater.inflate(R.layout.bind_account_dialog,
					null);

			dialog = new DialogBuilder(this)
					.setTitle(R.string.title_bind_account)
					.setView(bindAtView)
					.setPositiveButton(R.string.confirm, new BindAccountListener(this, bindAtView))
					.setNegativeButton(R.string.cancel, null).create();
			break;
		case DIALOG_CLOUD_PATH :
		{
			final AccountSession preferences = getAccountSession();
			
			View dialogView = mInflater.inflate(R.layout.dialog_edittext_layout, null);
			
			final EditText inputEditText = (EditText) dialogView
					.findViewById(R.id.edittext_input);
			
			dialog = new DialogBuilder(this)
					.setTitle(R.string.dialog_title_set_upload_path)
					.setView(dialogView)
					.setPositiveButton(R.string.text_ok, new CloudPathSaveListener(this, inputEditText ,preferences))
					.setNegativeButton(R.string.cancel, new CloudPathResetListener(this, preferences)).create();
			
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs before every showing. For the cloud-path dialog it sets the info text and loads the
	 * stored name into the field, or "" when none is stored, so text discarded on an earlier
	 * showing does not come back.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CLOUD_PATH :

			EditText inputEditText = (EditText) dialog
					.findViewById(R.id.edittext_input);
			TextView infoText = (TextView) dialog
					.findViewById(R.id.textview_info);
			infoText.setText(R.string.dialog_info_set_upload_path);
			String fileName = getAccountSession().getString(
					"picture_remote_name", "");
			inputEditText.setText(fileName);
			break;
		
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// getItem(1) throws if the menu has fewer than two items.
		menu.getItem(1).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
}
