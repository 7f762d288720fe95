/*
 * Dialog-style activity that receives a VersionInfo through the extra_version extra. initViews
 * sets the window width to 95% of the display's shorter side and shows the version description.
 * onClick first stores how long to wait before the next update check. For the upgrade button it
 * then starts UpdateService with the version's url and version, and for any button it finishes.
 */
package cn.sybedor.android.update;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

import com.sybedor.client.model.VersionInfo;

/**
 * Shows the description of a new version and lets the user start its download.
 */
public class UpdateActivity extends BasicActivity implements View.OnClickListener {
	
	private TextView descriptionView;
	private CheckBox checkBox;
	
	private VersionInfo versionInfo;
	
	@Override
	public ActionBarIcon getActionBarType() {
		return null;
	}

	@Override
	public boolean onActionBarAction(int position) {
		return false;
	}

	@Override
	public boolean handleActionBarItem(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public int getInnerLayoutId() {
		return R.layout.activity_update_info;
	}

	@Override
	public int getServiceFlags() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}
	
	private void initViews() {
		Display display = getWindowManager().getDefaultDisplay();
		Intent intent = getIntent();
		versionInfo = (VersionInfo)(intent.getSerializableExtra("extra_version"));
		
		int w = display.getWidth();
		int h = display.getHeight();
		int short_side = Math.min(w, h);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// For a 720 by 1280 display the short side is 720, so the width becomes 684 pixels; the
		// height is left unchanged.
		lp.width = (int) (short_side * 0.95F);
		getWindow().setAttributes(lp);
		
		checkBox = (CheckBox) findViewById(R.id.activity_upgrade_info_checkbox);
		descriptionView = (TextView) findViewById(R.id.activity_upgrade_info_description);
		if(versionInfo != null && versionInfo.description != null) {
			descriptionView.setText(versionInfo.description);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// check again after one week if checked, otherwise after one day
			if(checkBox.isChecked())UpdateChecker.saveCheckDuration(UpdateActivity.this, 604800000L, true);
			else UpdateChecker.saveCheckDuration(UpdateActivity.this, 86400000L, true);
			
			// Clicking any view stores the duration and closes the activity; only the upgrade
			// button starts the download.
			switch (v.getId()) {
				case R.id.activity_upgrade_info_upgrade_btn:
					showToast(getString(R.string.new_version_downloading));
					Intent intent = new Intent(this, UpdateService.class);
					intent.putExtra("url",versionInfo.url);
					intent.putExtra("version", versionInfo.version);
					startService(intent);
					break;
				default:
					break;
			}
			// Inside the try, so if storing preferences or starting the service throws, the stack
			// trace is printed and the activity stays open.
			finish();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
