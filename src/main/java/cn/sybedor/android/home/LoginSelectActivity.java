/*
 * Entry screen offering register, QR code, email login and QQ login. The first three start
 * activities with request code 1, and a RESULT_OK from any of them goes through onLoginSucceeded.
 * That method either returns RESULT_OK for a "send_file_login" launch or opens HomeActivity, then
 * finishes. QQ login runs through QQLoginHelper, whose receiver for "com.tencent.auth.BROWSER" is
 * registered in onCreate and unregistered in onDestroy.
 */
package cn.sybedor.android.home;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.qrcode.CaptureActivity;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

public class LoginSelectActivity extends BasicActivity implements View.OnClickListener {

    private QQLoginHelper qqLoginHelper;
    
    /**
     * Passed to QQLoginHelper in onCreate, so QQ auth outcomes come back to this activity.
     */
    private com.tencent.tauth.b.d authListener = new QQAuthListener(this);

    void showLoginFailed() {
        showToast(getString(R.string.login_failed));
    }

    void onLoginSucceeded() {
        final String ac = getIntent().getAction();
        // A "send_file_login" launch returns to its caller with RESULT_OK. Any other launch opens
        // the home screen.
        if ("send_file_login".equals(ac)) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }
        showToast(getString(R.string.login_success));
        finish();
    }
    
    @Override
    public boolean handleActionBarItem(ActionBarItem item, int id) {
        return false;
    }

    @Override
    public int getInnerLayoutId() {
        return R.layout.activity_select_login;
    }

    @Override
    public int getServiceFlags() {
        return 0;
    }

    @Override
    public ActionBarIcon getActionBarType() {
        return null;
    }

    @Override
    public boolean onActionBarAction(int id) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results and other request codes are ignored, leaving this screen open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            onLoginSucceeded();
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the exit broadcast instead of just closing this screen.
        super.sendExitBroadcast();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activity_select_login_register: {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("isLogin", false);
            startActivityForResult(intent, 1);
            break;
        }
        case R.id.activity_select_login_qrcode: {
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.putExtra("isLogin", true);
            startActivityForResult(intent, 1);
            break;
        }
        case R.id.activity_select_login_login: {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("isLogin", true);
            startActivityForResult(intent, 1);
            break;
        }
        case R.id.activity_select_login_qqlogin:
            qqLoginHelper.startLogin();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before registering, since the receiver comes from it. onDestroy
        // unregisters the same receiver.
        qqLoginHelper = new QQLoginHelper(this, authListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.auth.BROWSER");
        registerReceiver(qqLoginHelper.getReceiver(), filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(qqLoginHelper.getReceiver());
        super.onDestroy();
    }
}
