/*
 * Routes a popup menu choice to the activity. It reads the first selected path once, then hands
 * that path and the chosen item's action id to the activity method that owns the id. The listener
 * keeps no state beyond the activity reference, so it always acts on whatever the activity's
 * selection holds when the menu fires.
 */
package cn.sybedor.android.filebrowser.activity;

import cn.sybedor.widget.ActionMenu;
import cn.sybedor.widget.ActionMenuItem;
import cn.sybedor.widget.MenuActionListener;

/**
 * Handle Popup Menu action in FileBrowser
 *
 */
class BrowserMenuListener implements MenuActionListener {
    final FileBrowserBasicActivity activity;

    BrowserMenuListener(FileBrowserBasicActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onMenuAction(ActionMenu menu, int position, ActionMenuItem item) {
        // Read before the switch, so every branch gets the same path, including ids that end up
        // doing nothing.
        String selectPath = activity.getFirstSelectedPath();
        int actionItem = item.getActionId();
        // 0, 2, 4, 5 and 6 go to handleMenuAction, 1 and 7 to handleFileOperation, and 3 opens the
        // file. Other ids are ignored.
        switch (actionItem) {
        case 0:
        case 2:
        case 4:
        case 5:
        case 6:
            activity.handleMenuAction(actionItem, selectPath);
            break;
        case 1:
        case 7:
            activity.handleFileOperation(actionItem, selectPath);
            break;
        case 3:
            activity.openFile(selectPath);
            break;
        default:
            break;
        }

    }
}
