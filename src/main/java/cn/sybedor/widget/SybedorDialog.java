/*
 * An AlertDialog bound to the given context that adds nothing of its own; DialogBuilder fills in
 * its content and buttons.
 */
package cn.sybedor.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog DialogBuilder makes: title, message or view, and up to three buttons. A managed
 * dialog is reused, so screens change its message with setMessage before it shows again.
 */
public class SybedorDialog extends AlertDialog {

    public SybedorDialog(Context context) {
        super(context);
    }
}
