/*
 * Lets the user send feedback with a contact address, a message, a category and an optional log
 * upload. A submit click shows a progress dialog and fills a FeedbackData with the user id, device
 * details and form values. If the log box is ticked, the log upload runs first and its callback
 * later calls sendFeedback on the UI thread; otherwise sendFeedback is called at once.
 * sendFeedback then either closes the dialog or starts a SubmitThread, which reports the outcome
 * through runnables posted to this activity.
 */
package cn.sybedor.android.collect;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.kss.IAccountService;
import cn.sybedor.android.kss.UserInfo;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.StringUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;
import com.sybedor.log.Logger;

import org.json.JSONObject;

public class FeedbackActivity extends BasicActivity implements View.OnClickListener {
    private Button submitButton;
    private CheckBox logCheckBox;
    private Spinner typeSpinner;
    private TextView emailView;
    private TextView contentView;
    
    /**
     * Falls back to "1.0" when the lookup fails or versionName is null.
     */
    private String getVersionName() {
        String versionName = "1.0";
        final PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi.versionName != null) {
                versionName = pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
    
    /**
     * Each path either dismisses the progress dialog opened by submitFeedback or hands that job to
     * SubmitThread. A null feedback only closes the dialog.
     */
    void sendFeedback(FeedbackData feedback) {
        if (feedback == null) {
            dismissProgressDialog();
        } else if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.network_unavailable));
            dismissProgressDialog();
        } else {
            new SubmitThread(this, feedback).start();
        }
    }
    
    private void initViews() {
        // The fields are looked up before initTypeSpinner, fillEmail and bindListeners, which all
        // use them.
        setTitle(R.string.feedback_title);
        emailView = (TextView) findViewById(R.id.feedback_email);
        contentView = (TextView) findViewById(R.id.feedback_content);
        typeSpinner = (Spinner) findViewById(R.id.feedback_type);
        logCheckBox = (CheckBox) findViewById(R.id.feedback_log);
        submitButton = (Button) findViewById(R.id.feedback_submit);
        initTypeSpinner();
        fillEmail();
        bindListeners();
    }
    
    private void initTypeSpinner() {
        // The order of these items fixes the positions that submitFeedback maps to FeedbackType.
        final String[] data = {
                getString(R.string.type_bug),
                getString(R.string.type_advice),
                getString(R.string.type_not_understand),
                getString(R.string.type_other),
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data);
        typeSpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
    
    private void fillEmail() {
        // The contact field is prefilled only when the current account name is a valid email;
        // otherwise it stays empty.
        final String name = queryCurrentAccount();
        if (StringUtils.isValidEmail(name)) {
            emailView.setText(name);
        }
    }
    
    private void bindListeners() {
        submitButton.setOnClickListener(this);
    }
    
    private void submitFeedback() {
        showProgressDialog(R.string.submitting);
        final FeedbackData feedback = new FeedbackData();
        {
            // Stays 0 when nobody is signed in, when no user info exists, or when the account
            // service throws.
            long userId = 0;
            try {
                SybedorApplication application = SybedorApplication.getInstance();
                IAccountService as = application.getAccountService();
                String uid = as.getCurrentAccount();
                if (uid != null) {
                    UserInfo ui = as.getUserInfo(uid);
                    if (ui != null) {
                        userId = ui.getUserId();
                    }
                }
            } catch (Exception e) {
                Logger.warn(tag, e);
                userId = 0;
            }
            feedback.userId = userId;
        }
        {
            // If building this JSON fails, others stays null and the feedback is still sent.
            try {
                JSONObject json = new JSONObject();
                json.put("model", Build.MODEL);
                json.put("sdk", Build.VERSION.SDK_INT);
                json.put("version", getVersionName());
                feedback.others = json.toString();
            } catch (Exception e) {
                Logger.warn(tag, e);
            }
        }
        feedback.contact = emailView.getText().toString();
        feedback.message = contentView.getText().toString();
        // Positions follow the array in initTypeSpinner. Any other position, such as none
        // selected, maps to other.
        switch (typeSpinner.getSelectedItemPosition()) {
        case 0:
            feedback.type = FeedbackType.bug;
            break;
        case 1:
            feedback.type = FeedbackType.advice;
            break;
        case 2:
            feedback.type = FeedbackType.understand;
            break;
        case 3:
            feedback.type = FeedbackType.other;
            break;
        default:
            feedback.type = FeedbackType.other;
            break;
        }
        // With logs requested, sending waits for the upload callback. The feedback goes out
        // whether or not the upload succeeds; only logName differs.
        if (logCheckBox.isChecked()) {
            Logger.enqueueUpload(new LogUploadCallback(this, feedback));
        } else {
            sendFeedback(feedback);
        }
    }
    
    @Override
    public boolean handleActionBarItem(ActionBarItem item, int position) {
        return false;
    }
    
    @Override
    public int getInnerLayoutId() {
        return R.layout.feedback;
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
    public boolean onActionBarAction(int type) {
        onBackPressed();
        return true;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.feedback_submit:
            submitFeedback();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
