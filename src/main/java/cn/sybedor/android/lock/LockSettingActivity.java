/*
 * Shows the lock settings page, made of an on/off item and a reset item that are built with
 * SettingItemBuilder and identified by their view tags. Clicking either one launches LockActivity
 * in the matching mode for a result. Every return, like the service-ready callback for id 1, calls
 * refreshLockState, so the toggle icon and the reset item's visibility match whether LockUtil
 * holds a stored hash. refreshLockState looks the items up by tag, so it relies on onCreate having
 * built them first.
 */
package cn.sybedor.android.lock;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.collect.AnalyticsTracker;
import cn.sybedor.android.setting.SettingItemBuilder;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

/**
 * 隐私锁定设置
 */
public class LockSettingActivity extends BasicActivity implements View.OnClickListener {
	
	protected static final String TAG_ONOFF = "tag_onoff";
	protected static final String TAG_RESET = "tag_reset";
	
	private Drawable onIcon;
	private Drawable offIcon;
	private Drawable resetIcon;
	
	private LinearLayout settingsLayout;
	private SettingItemBuilder settingsHelper;
	
	/**
	 * Starts with the on icon whatever the state; refreshLockState swaps in the real one.
	 */
	private View createOnOffItem(int id) {
		Drawable icon = getResources().getDrawable(R.drawable.bt_on);
		String summry = getString(R.string.lock_screen);
		String description = getString(R.string.lock_screen_description);
		return settingsHelper.createInfoItem(this, 
				null, icon, summry, description,
				TAG_ONOFF, id);
	}
	
	private View createResetItem(int id) {
		String summry = getString(R.string.reset_password);
		String description = getString(R.string.reset_password_description);
		return settingsHelper.createInfoItem(this, 
				null, resetIcon, summry, description, 
				TAG_RESET, id);
	}
	
	private void setupViews() {
		setTitle(R.string.setting_lock_screen);
		settingsLayout.addView(buildLockSection());
	}
	
	@Override
	protected void onServiceReady(int id) {
		if (id == 1) {
			refreshLockState();
		}
	}
	
	private void refreshLockState() {
		boolean enableLock = LockUtil.isLockEnabled(this);
		View onOff = settingsHelper.getItemView(TAG_ONOFF);
		ImageView icon = (ImageView) onOff.findViewById(
				R.id.item_info_item_extend);
		Drawable draw = enableLock ? onIcon : offIcon;
		icon.setImageDrawable(draw);
		
		View reset = settingsHelper.getItemView(TAG_RESET);
		// Reset is hidden while no code exists, since changing a code needs an old one to verify.
		reset.setVisibility(enableLock ? View.VISIBLE : View.GONE);
	}
	
	private View buildLockSection() {
		String title = getString(R.string.lock_screen);
		LinearLayout sectionView = settingsHelper.createInfoContainer(title);
		sectionView.addView(createOnOffItem(0));
		sectionView.addView(createResetItem(2));
		// Returns the container's parent, so the whole section, not just the item list, is added
		// to settingsLayout.
		return (View)sectionView.getParent();
	}
	
	@Override
	public ActionBarIcon getActionBarType() {
		return ActionBarIcon.Back;
	}

	@Override
	public boolean onActionBarAction(int actionId) {
		onBackPressed();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes regardless of resultCode, so a cancelled LockActivity still leaves the page
		// matching the stored state.
		refreshLockState();
	}
	
	@Override
	public void onBackPressed() {
		// Reports RESULT_OK on every exit, including the action-bar back, which routes here.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		String tag = (String)v.getTag();
		if (tag == null) {
			return;
		}
		
		if (TAG_ONOFF.equals(tag)) {
			boolean isLockEnabled = LockUtil.isLockEnabled(this);
			Intent intent = new Intent(this, LockActivity.class);
			// An enabled lock is closed through CLOSE_PASSWORD, which asks for the current code;
			// otherwise CONFIRM sets a new one.
			if (isLockEnabled) {
				AnalyticsTracker.trackEvent(this, "lock_off");
				intent.putExtra(LockUtil.MODE_NAME, LockUtil.CLOSE_PASSWORD);
			} else {
				AnalyticsTracker.trackEvent(this, "lock_on");
				intent.putExtra(LockUtil.MODE_NAME, LockUtil.CONFIRM);
			}
			startActivityForResult(intent, 240);
		} else {
			if (TAG_RESET.equals(tag)) {
				Intent intent = new Intent(this, LockActivity.class);
				intent.putExtra(LockUtil.MODE_NAME, LockUtil.CHANGE_PASSWORD);
				startActivityForResult(intent, 240);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean handleActionBarItem(ActionBarItem item, int id) {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingsHelper = new SettingItemBuilder(this);
		settingsLayout = (LinearLayout) findViewById(R.id.layout_settings_infos);
		onIcon = getResources().getDrawable(R.drawable.bt_on);
		offIcon = getResources().getDrawable(R.drawable.bt_off);
		resetIcon = getResources().getDrawable(R.drawable.extend);
		
		// setupViews needs settingsHelper and resetIcon, so it runs after they are assigned.
		setupViews();
	}
	
	@Override
	public int getInnerLayoutId() {
		return R.layout.layout_settings;
	}
	
	@Override
	public int getServiceFlags() {
		return 1;
	}

}
