/*
 * Message handler for SharedInFileBrowserActivity: what 0 hides the sort menu, which is how the
 * delayed auto-hide posted by showSortMenu arrives; other codes are ignored.
 */
package cn.sybedor.android.filebrowser.activity;

import android.os.Handler;
import android.os.Message;

class SharedFileHandler extends Handler {
    final SharedInFileBrowserActivity activity;

    SharedFileHandler(SharedInFileBrowserActivity _activity) {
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
