/*
 * Ends a QQ authorisation dialog: it dismisses the progress dialog, then posts a success or
 * failure runnable to the UI thread depending on whether the result has an error.
 */
package cn.sybedor.android.home;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.Result;

class AuthDialogCallback extends ICallback.Stub {
    
    /**
     * Must be assigned before done runs, since done reads holder.activity.
     */
    LoginSelectHolder holder;

    @Override
    public void done(Result result) {
        holder.activity.dismissProgressDialog();
        if (result.getError() == null) {
            holder.activity.runOnUiThread(new AuthDialogSuccessRunnable(this));
        } else {
            holder.activity.runOnUiThread(new AuthDialogFailedRunnable(this));
        }
    }
    
}
