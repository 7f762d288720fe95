/*
 * Puts an icon and a hidden, centred spinner in one frame, and setRefreshing swaps which of them
 * is visible.
 */
package cn.sybedor.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * An icon item that turns into a spinning progress while setRefreshing(true).
 */
public class RefreshAction extends ActionBarItem {

    private ImageButton icon;
    private ProgressBar progress;

    @Override
    protected View createItemView() {
        FrameLayout frame = new FrameLayout(context);
        icon = new ImageButton(context);
        // A clickable child would take the touch, so this lets the frame, which holds ActionBar's
        // click handler, receive it.
        icon.setClickable(false);
        frame.addView(icon);
        progress = new ProgressBar(context);
        progress.setVisibility(View.GONE);
        frame.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    /**
     * Needed because the item view is a FrameLayout, which the base class's cast to ImageButton
     * would reject.
     */
    @Override
    protected void updateItemView() {
        icon.setImageDrawable(drawable);
        itemView.setContentDescription(descriptionId == 0 ? null : context.getText(descriptionId));
    }

    public void setRefreshing(boolean refreshing) {
        // Builds the view if needed, so icon and progress are not null.
        getItemView();
        // INVISIBLE keeps the icon's space, so the frame keeps its size while the spinner shows.
        icon.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }
}
