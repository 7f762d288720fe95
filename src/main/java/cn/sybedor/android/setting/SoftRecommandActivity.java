/*
 * Shows a web page for the settings recommend row. onCreate keeps the soft keyboard hidden, lets
 * the window resize for input, and loads an address built by ServerSetting.url with caching turned
 * off. The back action in the action bar goes through onBackPressed.
 */
package cn.sybedor.android.setting;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;
import com.sybedor.client.ServerSetting;

public class SoftRecommandActivity extends BasicActivity {

	WebView webView;
	
	@Override
	public boolean handleActionBarItem(ActionBarItem item, int position) {
		return false;
	}

	@Override
	public int getInnerLayoutId() {
		return R.layout.activity_soft_recommand;
	}

	@Override
	public int getServiceFlags() {
		return 0;
	}

	@Override
	public ActionBarIcon getActionBarType() {
		return ActionBarIcon.Back;
	}

	@Override
	public boolean onActionBarAction(int position) {
		onBackPressed();
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		webView = (WebView) findViewById(R.id.activity_soft_recommand_webview);
		setTitle(getString(R.string.setting_soft_recommand));
		WebSettings webSettings = webView.getSettings();
		// LOAD_NO_CACHE makes the WebView fetch the page from the network on each load instead of
		// reusing cached copies.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.loadUrl(ServerSetting.url("http://recommend.example/android/"));
		
	}
	
	
}
