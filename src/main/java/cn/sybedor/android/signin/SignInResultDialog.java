/*
 * Dialog that shows a sign-in result with title, info and size texts. It can be closed by its
 * button, a touch outside, or the back key.
 */
package cn.sybedor.android.signin;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.sybedor.skyworth.R;

public class SignInResultDialog extends Dialog {
    
    /**
     * Each string is set unchanged on its own TextView in the inflated layout.
     */
    public SignInResultDialog(Context context, String title, String info,
            String size) {
        super(context, R.style.Dialog);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_signin_result, null);
        TextView textView = (TextView) view
                .findViewById(R.id.dialog_signin_result_title);
        textView.setText(title);
        textView = (TextView) view.findViewById(R.id.dialog_signin_result_info);
        textView.setText(info);
        textView = (TextView) view.findViewById(R.id.dialog_signin_result_size);
        textView.setText(size);
        // The content must be added before the findViewById below, because the button is looked up
        // through the dialog rather than the inflated view.
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button button = (Button) findViewById(R.id.dialog_signin_result_button);
        // The button cancels rather than dismisses, so closing by button, by touching outside and
        // by back all go the same way.
        button.setOnClickListener(new DismissClickListener(this));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }
}
