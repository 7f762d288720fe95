/*
 * Click handler that cancels the given dialog, which runs any cancel listener before dismissing
 * it.
 */
package cn.sybedor.android.signin;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    
    final SignInResultDialog dialog;
    
    DismissClickListener(SignInResultDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
