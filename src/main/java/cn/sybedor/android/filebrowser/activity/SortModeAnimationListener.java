/*
 * Finishes the switch between select mode and normal mode once an animation ends. In
 * onAnimationEnd it rearranges FileBrowserActivity's action bar items, toolbar and bottom bar. The
 * selectMode flag, fixed at construction, picks the direction.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;
import android.view.animation.Animation;

import cn.sybedor.skyworth.R;

class SortModeAnimationListener implements Animation.AnimationListener {
    final FileBrowserActivity activity;
    final boolean selectMode;

    SortModeAnimationListener(FileBrowserActivity _activity, boolean selectMode) {
        activity = _activity;
        this.selectMode = selectMode;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Refresh is removed in both directions; the normal-mode branch adds it back after
        // dropping select-all.
        activity.removeActionBarItem(activity.refreshItem);
        if (selectMode) {
            // Select mode resets the select-all label, inserts it under id 2002, swaps the toolbar
            // for the bottom bar sliding in, and shows the close icon.
            activity.selectAllItem.setText(R.string.select_all);
            activity.insertActionBarItem(activity.selectAllItem, 2002);
            activity.toolBar.setVisibility(View.GONE);
            activity.bottomActionBar.setVisibility(View.VISIBLE);
            activity.bottomActionBar.startAnimation(activity.showAnimation);
            activity.setActionBarIcon(R.drawable.gd_action_bar_close);
        } else {
            // Normal mode reverses those steps, showing the toolbar with the same show animation
            // and the back icon.
            activity.removeActionBarItem(activity.selectAllItem);
            activity.addActionBarItem(activity.refreshItem);
            activity.bottomActionBar.setVisibility(View.GONE);
            activity.toolBar.setVisibility(View.VISIBLE);
            activity.toolBar.startAnimation(activity.showAnimation);
            activity.setActionBarIcon(R.drawable.gd_action_bar_back);
        }
    }

    /**
     * Repeat and start need no work; only the end of the animation changes the layout.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
