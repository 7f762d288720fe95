/*
 * Wraps a single SybedorDialog made with the builder, forwards each setter to it and returns the
 * builder for chaining. The resource-id overloads turn ids into text through the context first.
 * create finishes building and returns that same dialog, and show also displays it. A builder
 * therefore yields only one dialog, and calling show twice shows the same object.
 */
package cn.sybedor.widget;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

/**
 * Builds a SybedorDialog. Every button closes the dialog after its listener, if any, has run.
 */
public class DialogBuilder {

    private final Context context;
    private final SybedorDialog dialog;

    public DialogBuilder(Context context) {
        this.context = context;
        // The dialog exists from construction, so every setter writes straight into it.
        this.dialog = new SybedorDialog(context);
    }

    public DialogBuilder setTitle(int titleId) {
        return setTitle(context.getText(titleId));
    }

    public DialogBuilder setTitle(CharSequence title) {
        dialog.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(int messageId) {
        return setMessage(context.getText(messageId));
    }

    public DialogBuilder setMessage(CharSequence message) {
        dialog.setMessage(message);
        return this;
    }

    public DialogBuilder setView(View view) {
        dialog.setView(view);
        return this;
    }

    public DialogBuilder setPositiveButton(int textId, OnClickListener listener) {
        return setPositiveButton(context.getText(textId), listener);
    }

    public DialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
        // A second call for the same button replaces its text and listener; a null listener still
        // gives a button.
        dialog.setButton(SybedorDialog.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(int textId, OnClickListener listener) {
        return setNegativeButton(context.getText(textId), listener);
    }

    public DialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
        dialog.setButton(SybedorDialog.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    /**
     * There is no resource-id overload for the neutral button, so callers pass text they have
     * already resolved.
     */
    public DialogBuilder setNeutralButton(CharSequence text, OnClickListener listener) {
        dialog.setButton(SybedorDialog.BUTTON_NEUTRAL, text, listener);
        return this;
    }

    /** Lays the dialog out at once, so findViewById finds the given view before it shows. */
    public SybedorDialog create() {
        dialog.create();
        return dialog;
    }

    public SybedorDialog show() {
        create().show();
        return dialog;
    }
}
