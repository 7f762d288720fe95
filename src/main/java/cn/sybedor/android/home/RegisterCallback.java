/*
 * Receives the registration result and dismisses the progress dialog first. On success it posts
 * LoginRunnable on the UI thread with the stored credentials. Errors become a toast, specific for
 * code 38 and generic otherwise.
 */
package cn.sybedor.android.home;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;
import cn.sybedor.skyworth.R;
import com.sybedor.client.error.SybedorException;

class RegisterCallback extends ICallback.Stub {

    final LoginActivity activity;

    final String username;
    final String password;

    RegisterCallback(LoginActivity activity, String username, String password) {
        this.activity = activity;
        this.username = username;
        this.password = password;
    }
    
    @Override
    public void done(Result result) {
        activity.dismissProgressDialog();
        if (result.getError() == null) {
            activity.runOnUiThread(new LoginRunnable(this));
        } else if (result.getError() instanceof SybedorException) {
            SybedorException ke = (SybedorException) result.getError();
            // 38: the e-mail address is already registered
            if(ke.getErrorCode() == 38){
                activity.showToastOnUiThread(activity.getString(R.string.register_failed_email_exist));
            }else{
                activity.showToastOnUiThread(activity.getString(R.string.register_failed));
            }
        } else {
            activity.showToastOnUiThread(activity.getString(R.string.register_failed));
        }
    }
    
}
