/*
 * Finds the action bar and the content frame among its inflated children once inflation ends, then
 * hands them to screens through two getters.
 */
package cn.sybedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.sybedor.skyworth.R;

/**
 * The root of gd_content_dashboard and gd_content_empty: the action bar above the frame that
 * holds the screen's own layout.
 */
public class ActionBarHost extends LinearLayout {

    private ActionBar actionBar;
    private FrameLayout contentView;

    public ActionBarHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs only after the children are inflated. Both getters return null before this point or
        // when an id is absent, and a child of another type makes the cast throw.
        actionBar = (ActionBar) findViewById(R.id.gd_action_bar);
        contentView = (FrameLayout) findViewById(R.id.gd_action_bar_content_view);
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public FrameLayout getContentView() {
        return contentView;
    }
}
