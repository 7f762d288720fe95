/*
 * Gives each subclassed screen a shared frame. onCreate binds the services picked by
 * getServiceFlags bits (1 account, 2 action, 8 trans, 16 backup; bit 4 binds nothing), inflates an
 * action bar host layout holding the subclass's inner layout, and registers for the exit
 * broadcast; onDestroy unregisters and unbinds. Each connection stores its proxy in a public field
 * and then posts onServiceReady with its flag through the handler, so subclasses should not use a
 * proxy before that call. Action bar clicks return through ActionBarItemListener to the two
 * abstract action methods, and pause and resume drive analytics and the app lock.
 */
package cn.sybedor.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import cn.sybedor.android.base.FrameworkActivity;
import cn.sybedor.android.collect.AnalyticsTracker;
import cn.sybedor.android.collect.FeedbackActivity;
import cn.sybedor.android.kss.IAccountService;
import cn.sybedor.android.kss.IActionService;
import cn.sybedor.android.kss.IBackupService;
import cn.sybedor.android.kss.ITransService;
import cn.sybedor.android.kss.KssActions;
import cn.sybedor.android.kss.UserInfo;
import cn.sybedor.android.lock.LockUtil;
import cn.sybedor.android.setting.SettingActivity;
import cn.sybedor.android.transport.TransportActivity;
import cn.sybedor.android.utils.AccountSession;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBar;
import cn.sybedor.widget.ActionBarHost;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.OnActionBarListener;

import com.sybedor.log.Logger;

public abstract class BasicActivity extends FrameworkActivity implements DialogInterface.OnCancelListener {

    /**
     * Built when the class loads, so a SybedorApplication instance must already exist at that
     * point.
     */
    public static final String EXIT_ACTION = SybedorApplication.getInstance().getPackageName() + ".EXIT";

    /**
     * This is the log tag only in dismissProgressDialog; the other log calls pass literal tags.
     */
    public String tag = "BasicActivity";

    /**
     * Called for action ids -1 and -2 by ActionBarItemListener, which ignores the return value.
     */
    public abstract boolean onActionBarAction(int actionId);

    /**
     * Called for every other action id, with the item getItem returned for that id.
     */
    public abstract boolean handleActionBarItem(ActionBarItem item, int actionId);

    /**
     * Read by both bindServices and unbindServices, so it must return the same mask each time;
     * unbinding a connection that was never bound throws IllegalArgumentException.
     */
    public abstract int getServiceFlags();

    public abstract int getInnerLayoutId();

    /**
     * Logo selects the empty content layout; any other value, null included, selects the dashboard
     * one.
     */
    public abstract ActionBarIcon getActionBarType();

    /**
     * Runs on the handler's thread each time a connection reports connected, with that service's
     * flag; the default does nothing.
     */
    protected void onServiceReady(int serviceFlag){};

    /**
     * Opens the screen that picks where the selected files go; the browsers override it.
     */
    public void onPostInit(){}

    protected boolean isLockEnabled(){
    	return true;
    }

    /**
     * Bound to the looper of the thread that constructs the activity, and every connected task
     * runs there.
     */
    Handler handler = new Handler();

    /**
     * Each proxy is null until its connection reports connected, and again after a disconnect.
     */
    public IAccountService accountService;
    public IActionService actionService;
    public ITransService transService;
    public IBackupService backupService;

    ServiceConnection accountConnection = new AccountServiceConnection(this);
    ServiceConnection actionConnection = new ActionServiceConnection(this);
    ServiceConnection reservedConnection = new ReservedServiceConnection(this);
    ServiceConnection transConnection = new TransServiceConnection(this);
    ServiceConnection backupConnection = new BackupServiceConnection(this);

    private int serviceFlags;
    protected ActionBarIcon actionBarType;

    private ActionBarHost actionBarHost;
    private AppHelper activityHelper;

    private OnActionBarListener actionBarListener = new ActionBarItemListener(this);
    private BroadcastReceiver finishReceiver = new FinishReceiver(this);

    /**
     * This also caches getActionBarType into actionBarType, which initActionBarHost reads during
     * setContentView; for example, Logo yields gd_content_empty.
     */
    public int getContentLayoutRes(){
        actionBarType = getActionBarType();
        return (actionBarType == ActionBarIcon.Logo ? R.layout.gd_content_empty
                : R.layout.gd_content_dashboard);
    }

    /**
     * Queries the application's account service, not the accountService field; any exception,
     * including one from a null service, is logged and an empty string is returned.
     */
    public String queryCurrentAccount(){
        String account = "";
        try {
            account = (SybedorApplication.getInstance().getAccountService().getCurrentAccount());
        } catch (Exception e) {
            Logger.error("BasicActivity","getCurrentAccount exception" ,e);
        }
        return account;
    }

    public void setActionBarIcon(int drawableResId){
        this.setActionBarIcon(getResources().getDrawable(drawableResId));
    }

    public void setActionBarIcon(Drawable icon){
        actionBarHost.getActionBar().setLeftIcon(icon);
    }

    /**
     * Sets the standard layout only when no host has been found yet, so repeated calls keep the
     * existing views.
     */
    protected void ensureContentView(){
        if(!hasActionBarHost()){
            setContentView(getContentLayoutRes());
        }
    }

    public FrameLayout getContentLayout(){
        ensureContentView();
        return actionBarHost.getContentView();
    }

    public void setActionBarContentView(View view){
        FrameLayout parent = getContentLayout();
        parent.removeAllViews();
        parent.addView(view);
    }

    /**
     * Clears the frame, then inflates straight into it; inflating with a parent attaches the new
     * views.
     */
    public void setInnerLayout(int layoutId){
        FrameLayout parent = getContentLayout();
        parent.removeAllViews();
        LayoutInflater.from(this).inflate(layoutId, parent);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        getAppActionBar().setTitle(title);
    }

    /**
     * Runs from onContentChanged after every setContentView. The layout must hold a view with id
     * gd_action_bar_host or this throws, and the host receives the cached actionBarType and the
     * click listener.
     */
    public void initActionBarHost(){
        actionBarHost = (ActionBarHost) this.findViewById(R.id.gd_action_bar_host);
        if(actionBarHost == null){
            throw new RuntimeException("Your content must have an ActionBarHost" +
                                        " whose id attribute is R.id.gd_action_bar_host");
        }
        actionBarHost.getActionBar().setType(actionBarType);
        actionBarHost.getActionBar().setOnActionBarListener(actionBarListener);
    }

    protected boolean hasActionBarHost(){
        return actionBarHost != null;
    }

    /**
     * Throws NullPointerException if called before a content view containing the host is set.
     */
    public ActionBar getAppActionBar(){
        return actionBarHost.getActionBar();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOADING:{
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setCancelable(true);
                ((ProgressDialog)dialog).setCanceledOnTouchOutside(false);
                ((ProgressDialog)dialog).setOnCancelListener(this);
                break;
            }
            default:{
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onContentChanged() {
    	super.onContentChanged();
    	initActionBarHost();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding starts first, but ready callbacks are posted to the handler, so none can run
        // until this method returns on the same thread.
        bindServices();
        AnalyticsTracker.startSession(this);

    	// Android requires window features to be requested before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Evaluating getContentLayoutRes first sets actionBarType, which the onContentChanged path
        // reads.
        setContentView(getContentLayoutRes());
        int innerId = getInnerLayoutId();
        setInnerLayout(innerId);
        // A null type still gets the dashboard layout with a bar, so the bar is hidden here.
        if(this.actionBarType == null){
            getAppActionBar().setVisibility(View.GONE);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(EXIT_ACTION);
        registerReceiver(finishReceiver, filter);

        // The message helpers below depend on this, so they fail if called before onCreate reaches
        // this line.
        activityHelper = ((SybedorApplication) this.getApplication()).getAppHelper();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id){
            case DIALOG_LOADING:{
                ProgressDialog loadingDialog = (ProgressDialog) dialog;
                try {
                    loadingDialog.setMessage(getString(messageResId));
                } catch (Exception e) {
                    loadingDialog.setMessage(null);
                }
                break;
            }
            default:{
                break;
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Set only by showProgressDialog with a positive id; a zero or negative id keeps the previous
     * message.
     */
    int messageResId;
    protected static final int DIALOG_LOADING = 1001;
    public void showProgressDialog(int messageId) {
        if(messageId > 0){
            this.messageResId = messageId;
        }
        this.showDialog(DIALOG_LOADING);
    }

    /**
     * Skips dismissal while finishing, and logs any error, such as when the dialog was never
     * shown, so repeated calls only log.
     */
    public void dismissProgressDialog() {
        try {
            if (!isFinishing()) {
                dismissDialog(DIALOG_LOADING);
            }
        } catch (Throwable e) {
            Logger.debug(tag, "dismissProgressDialog", e);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * 是否已经登陆
     * @param account 帐号
     * @return 是否已登陆
     */
    public boolean isAccountLogined(final String account) {
        // Any failure, including one from a null account service, is logged and reported as not
        // logged in.
        boolean isLogined = false;
        try {
            isLogined = (SybedorApplication.getInstance().getAccountService()
                    .isLogined(account));
        } catch (Exception e) {
            Logger.error("BasicActivity","getCurrentAccount exception" ,e);
        }
        return isLogined;
    }

    /**
     * Returns null when either call on the application's account service throws.
     */
    public UserInfo getCurrentUserInfo(){
        UserInfo userInfo = null;
        try {
            IAccountService accountService = SybedorApplication.getInstance().getAccountService();
            userInfo = accountService.getUserInfo(accountService.getCurrentAccount());
        } catch (Exception e) {
            Logger.error("BasicActivity","getUserInfo exception" ,e);
            userInfo = null;
        }
        return userInfo;
    }

    /**
     * Example: flags 9 (1 + 8) bind the account and trans services; BIND_AUTO_CREATE starts a
     * service that is not running.
     */
    public void bindServices() {
        serviceFlags = getServiceFlags();
        if ((serviceFlags & 1) > 0) {
            bindService(new Intent(KssActions.ACTION_SERV_ACCOUNT), accountConnection, BIND_AUTO_CREATE);
        }
        if ((serviceFlags & 2) > 0) {
            bindService(new Intent(KssActions.ACTION_SERV_ACTION), actionConnection, BIND_AUTO_CREATE);
        }
        if ((serviceFlags & 4) > 0) {
            // the reserved service is never bound
        }
        if ((serviceFlags & 8) > 0) {
            bindService(new Intent(KssActions.ACTION_SERV_TRANS), transConnection, BIND_AUTO_CREATE);
        }
        if ((serviceFlags & 16) > 0) {
            bindService(new Intent(KssActions.ACTION_SERV_BACKUP), backupConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Only the reserved unbind is wrapped in a try, because unbinding a connection that was never
     * bound throws IllegalArgumentException.
     */
    public void unbindServices() {
        serviceFlags = getServiceFlags();
        if ((serviceFlags & 1) > 0) {
            unbindService(accountConnection);
        }
        if ((serviceFlags & 2) > 0) {
            unbindService(actionConnection);
        }
        if ((serviceFlags & 4) > 0) {
            try {
                unbindService(reservedConnection);
            } catch (IllegalArgumentException e) {
                // the reserved service is never bound
            }
        }
        if ((serviceFlags & 8) > 0) {
            unbindService(transConnection);
        }
        if ((serviceFlags & 16) > 0) {
            unbindService(backupConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.pauseSession(this);
        if (isLockEnabled()) {
            LockUtil.scheduleLock(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.flushEvents(this);
        if (isLockEnabled()) {
			LockUtil.lockIfNeeded(this);
		}
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
        unbindServices();
    }

    /**
     * Unlike the other account helpers, this one rethrows any failure as IllegalStateException, so
     * callers get an exception rather than a null.
     */
    public AccountSession getAccountSession(){
        AccountSession session;
        try {
            session = AccountSession.forAccount(this, 
                    SybedorApplication.getInstance().getAccountService().getCurrentAccount());
        } catch (Exception e) {
            Logger.error("BasicAcitivity","AccountService error" ,e);
            throw new IllegalStateException("AccountService error", e);
        }
        return session;
    }

    /**
     * Uses the content frame's window token, which identifies the whole window, so it does not
     * matter which view has focus; the call also creates the content view if needed.
     */
    public void hideSoftInput(){
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getContentLayout();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public void sendExitBroadcast(){
        Intent intent = new Intent();
        intent.setAction(EXIT_ACTION);
        this.sendBroadcast(intent);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.ui_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item starts its screen, and the result still comes from the superclass.
        if (item.getItemId() == R.id.ui_main_menu_option_task_manage) {
        	startActivity(new Intent(this, TransportActivity.class));
        } else if (item.getItemId() == R.id.ui_main_menu_option_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (item.getItemId() == R.id.ui_main_menu_option_help) {
            startActivity(new Intent(this, FeedbackActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    public void showNetworkUnavailable() {
        this.activityHelper.showNetworkUnavailable();
    }

    public void showStorageUnavailable() {
        this.activityHelper.showStorageUnavailable();
    }

    /**
     * 显示提示文字
     * @param msg 提示文字
     */
    public void showMessage(String msg, int time) {
        this.activityHelper.showMessage(msg, time);
    }

    public void showToast(String msg){
        this.activityHelper.showToast(msg);
    }

    public ActionBarItem addActionBarItem(ActionBarItem item){
        return this.getAppActionBar().addItem(item);
    }

    public ActionBarItem insertActionBarItem(ActionBarItem item, int index){
        return this.getAppActionBar().addItem(item, index);
    }

    public void removeActionBarItem(ActionBarItem item){
        this.getAppActionBar().removeItem(item);
    }
}
