/*
 * The position indexes the menu's entries, and item is the entry at that position.
 */
package cn.sybedor.widget;

/**
 * Told which entry of an ActionMenu was clicked; the menu has closed by then.
 */
public interface MenuActionListener {

    void onMenuAction(ActionMenu menu, int position, ActionMenuItem item);
}
