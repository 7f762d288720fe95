/*
 * One screen serves both login and registration, chosen by the "isLogin" extra, which defaults to
 * login. onCreate reads the mode, then bindViews wires the fields, prefills a saved account,
 * builds the autocomplete suggestions and sets mode-specific texts. The button hides the keyboard,
 * validates input, checks the network and calls the account service with LoginCallback or
 * RegisterCallback. Those callbacks finish the activity or report failures back through it.
 */
package cn.sybedor.android.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.collect.AnalyticsTracker;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.StringUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

import com.sybedor.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BasicActivity implements View.OnClickListener{
    AutoCompleteTextView usernameEdit;
    EditText passwordEdit;
    private Button loginButton;
    /**
     * Overwritten from the intent in onCreate before bindViews, which depends on it.
     */
    private boolean isLoginMode = true;
    private TextWatcher usernameWatcher = new AccountTextWatcher(this);
    /**
     * Raw lists of StringBuilder items. The ArrayAdapter shows each item through toString.
     * recentAccounts keeps only saved accounts that pass the email check.
     */
    List accountSuggestions = new ArrayList();
    List recentAccounts = new ArrayList();

    private void loadAccountSuggestions(){
        if (isLoginMode) {
            try {
               List<String> suggestions = SybedorApplication.getInstance().getAccountService()
                       .getAccountList().getStringArrayList("extra_account_list");
                if(suggestions!=null){
                    for(String str:suggestions){
                        if(StringUtils.isValidEmail(str)){
                            recentAccounts.add(new StringBuilder(str));
                        }
                    }
                }
           } catch (Exception e) {
               // A failure to read the account list is only logged. The domain entries are still
               // added below.
               Logger.warn("LoginActivity",e);
           }
            accountSuggestions.addAll(recentAccounts);
        } 
            
        final String[] commonEmail = 
            getResources().getStringArray(R.array.array_suppotedmail);
        StringBuilder item = null;
        for(int i = 0; i < commonEmail.length; i++){
            item = new StringBuilder("@").append(commonEmail[i]);
            accountSuggestions.add(item);
        }
    }
    
    /**
     * The progress dialog is dismissed by LoginCallback when the call completes, or here if the
     * call throws.
     */
    void login(String username, String password){
        try{
            AnalyticsTracker.trackEvent(this, "login_sybedor");
            showProgressDialog(R.string.login_description);
            accountService.login(username, password,true,new LoginCallback(this));
        }catch(Exception e){
            dismissProgressDialog();
            Logger.warn("LoginActivity", e);
        }
    }
    
    /**
     * RegisterCallback keeps the credentials so it can act on them after a successful
     * registration.
     */
    private void register(String username, String password){
        try{
            AnalyticsTracker.trackEvent(this, "register");
            showProgressDialog(R.string.register_description);
            accountService.register(username, password, new RegisterCallback(this, username, password));
        }catch(Exception e){
            dismissProgressDialog();
            Logger.warn("LoginActivity", e);
        }
    }
    
    /**
     * For callbacks that run off the UI thread. The toast is posted through ShowMessageRunnable.
     */
    void showToastOnUiThread(String str) {
        runOnUiThread(new ShowMessageRunnable(this, str));
    }
    
    /**
     * matches needs the whole string to fit. For example, "a.b@c-d.com" passes, while "a@b" fails
     * because a dot and more word characters must follow the domain. A null argument throws, and
     * callers pass only trimmed, non-empty text.
     */
    private static boolean isValidEmail(String email) {
        String  regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        return email.matches(regex);
    }

    private void bindViews() {
        usernameEdit = (AutoCompleteTextView)findViewById(R.id.edittext_username);
        passwordEdit = (EditText)findViewById(R.id.edittext_password);
        loginButton = (Button)findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);
        final String defaultUsername = queryCurrentAccount();
        if (isLoginMode) {
            // The saved account is prefilled only in login mode and only if it looks like an email
            // address.
            if(StringUtils.isValidEmail(defaultUsername)){
                usernameEdit.setText(defaultUsername);
            }
        }
        setupUsernameAdapter();
        updateModeUi();
    }

    private void onLoginClicked() {
        String username = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        // Checks run in order: empty username, empty password, then network. Only when all pass
        // does login start.
        if (username.trim().length() <= 0) {
            showToast(getString(R.string.login_username_empty));
        } else if(password.trim().length() <= 0) {
            showToast(getString(R.string.login_password_empty));
        } else if (NetworkUtils.isNetworkConnected(this)){
            login(username, password);
        } else {
            showToast(getString(R.string.network_unavailable));
        }
    }

    /**
     * Checks run in order: empty username, empty password, username against the email regex,
     * password length, then network. Only when all pass does registration start.
     */
    private void onRegisterClicked() {
        String username = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        
        if (username.trim().length() <= 0) {
            showToast(getString(R.string.login_username_empty));
        }  else if(password.trim().length() <= 0) {
            showToast(getString(R.string.login_password_empty));
        } else if(!isValidEmail(username)){
            showToast(getString(R.string.register_userid_not_email));
        } else if (6 > password.length() || 32 < password.length()) {
            showToast(getString(R.string.register_password_length_error));
        } else if (password.length() != 0) {
            if (NetworkUtils.isNetworkConnected(this)) {
                register(username, password);
            } else {
                showMessage(getString(R.string.network_unavailable), 0);
            }
        } else {
            showToast(getString(R.string.login_password_empty));
        }
    }

    private void updateModeUi(){
        final TextView registerTitle = (TextView)findViewById(R.id.activity_login_register_id_title);
        final TextView registerLegal = (TextView)findViewById(R.id.activity_login_register_id_legal);
        if(isLoginMode){
            registerLegal.setVisibility(View.GONE);
            registerTitle.setVisibility(View.GONE);
            loginButton.setText(R.string.login);
            this.setTitle(getString(R.string.login_sybedor));    
            usernameEdit.setHint(R.string.textview_username);
            passwordEdit.setHint(R.string.textview_password);
        }else{
            registerLegal.setVisibility(View.VISIBLE);
            registerTitle.setVisibility(View.VISIBLE);
            // LinkMovementMethod is set so that links in the HTML legal text respond to taps.
            registerLegal.setMovementMethod(LinkMovementMethod.getInstance());
            registerLegal.setText(Html.fromHtml(getString(R.string.press_register_agree_legal)));
            loginButton.setText(R.string.register);
            this.setTitle(getString(R.string.register_sybedor));    
            usernameEdit.setHint(R.string.textview_username_register);
            passwordEdit.setHint(R.string.textview_password_register);
        }
    }

    private void setupUsernameAdapter(){
        
        loadAccountSuggestions();
        // The adapter is backed by the same list that loadAccountSuggestions filled, so the
        // suggestions must be built first.
        ArrayAdapter adapter = new ArrayAdapter<String>(this,
                R.layout.ui_dropdown_item_1line, accountSuggestions);
        usernameEdit.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        usernameEdit.addTextChangedListener(usernameWatcher);
        usernameEdit.setDropDownBackgroundResource(R.drawable.image_background_autocomplete);
        usernameEdit.setOnClickListener(new AccountDropDownListener(this));
    }
    
    @Override
    public boolean handleActionBarItem(ActionBarItem item, int id) {
        // Any action bar item acts as back.
        this.onBackPressed();
        return false;
    }

    @Override
    public int getInnerLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public int getServiceFlags() {
        return 1;
    }

    @Override
    public ActionBarIcon getActionBarType() {
        return ActionBarIcon.Back;
    }

    @Override
    public boolean onActionBarAction(int id) {
        switch(id){
        // Id -2 bypasses this class's handling and goes straight to the superclass back behaviour.
        case -2:
            super.onBackPressed();
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden from whichever view has focus, if any, before the input is
        // validated.
        View view = getCurrentFocus();
        if (view != null) {
           imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        switch (v.getId()) {
        case R.id.button_login:
            if (isLoginMode) {
                onLoginClicked();
            } else {
                onRegisterClicked();
            }
            break;
        default:
            break;
        }
    }


    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The keyboard stays hidden on entry, and the window resizes when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final Intent intent = getIntent();
        isLoginMode = intent.getBooleanExtra("isLogin", true);
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Assumes the superclass menu has at least two items. These are hidden on this screen.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
        return true;
    }
}
