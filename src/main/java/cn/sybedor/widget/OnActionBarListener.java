/*
 * Set through ActionBar.setOnActionBarListener; without a listener, clicks are dropped.
 */
package cn.sybedor.widget;

/**
 * Receives the action bar's clicks: -2 the back icon, -1 the logo, 0 and up the position of the
 * clicked item.
 */
public interface OnActionBarListener {

    void onAction(int actionId);
}
