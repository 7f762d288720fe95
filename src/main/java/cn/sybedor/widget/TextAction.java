/*
 * Shows the item's text in a centred white TextView; setText stores the word and shows it once the
 * view exists.
 */
package cn.sybedor.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * An item that shows a word instead of an icon; screens keep a toggle state in its text.
 */
public class TextAction extends ActionBarItem {

    @Override
    protected View createItemView() {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setPadding(16, 0, 16, 0);
        view.setBackgroundResource(android.R.drawable.list_selector_background);
        return view;
    }

    /**
     * Replaces the base update, which would cast this TextView to ImageButton; the drawable and
     * description are ignored.
     */
    @Override
    protected void updateItemView() {
        ((TextView) itemView).setText(text);
    }

    public void setText(String text) {
        this.text = text;
        if (itemView != null) {
            updateItemView();
        }
    }

    public void setText(int resId) {
        // Needs the context that newActionBarItem sets.
        setText(context.getString(resId));
    }
}
