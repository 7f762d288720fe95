/*
 * Message handler for FileBrowserActivity: what 0 hides the sort menu, and every other message
 * code falls through the switch and does nothing.
 */
package cn.sybedor.android.filebrowser.activity;

import android.os.Handler;
import android.os.Message;

class FileBrowserHandler extends Handler {
    final FileBrowserActivity activity;

    FileBrowserHandler(FileBrowserActivity _activity) {
        activity = _activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0: {
            activity.hideSortMenu();
            break;
        }
        }
    }
}
