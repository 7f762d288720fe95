/*
 * Shows a horizontal progress bar under a title and message that are set once, at construction.
 */
package cn.sybedor.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress bar dialog with a title and a message; setMax and setProgress move the bar.
 */
public class SybedorProgressDialog extends ProgressDialog {

    public SybedorProgressDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
        // The horizontal style draws a filled bar instead of a spinner.
        setProgressStyle(STYLE_HORIZONTAL);
    }
}
