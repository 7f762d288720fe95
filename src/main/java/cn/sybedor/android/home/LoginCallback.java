/*
 * Receives the login result. It dismisses the progress dialog, then either returns RESULT_OK and
 * finishes the activity or posts a failure runnable carrying the result.
 */
package cn.sybedor.android.home;

import android.app.Activity;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

class LoginCallback extends ICallback.Stub {

    final LoginActivity activity;

    LoginCallback(LoginActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void done(Result result) {
        activity.dismissProgressDialog();
        if (result.getError() == null) {
            // RESULT_OK lets the activity that launched this one treat the login as done.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            activity.runOnUiThread(new LoginFailedRunnable(this, result));
        }
    }
    
}
