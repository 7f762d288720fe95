/*
 * Records each incoming cursor broadcast in the service's preferences and, when needed, starts an
 * incremental sync through the owning service. The intent's "cursor_type" picks the branch: 0
 * stores a share cursor, and any other value, including a missing extra that reads as -1, stores a
 * file cursor. The receiver asks for a diff sync only when that kind's synced flag is 2 and the
 * new cursor differs from the stored "current" cursor.
 */
package cn.sybedor.android.kss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class CursorChangeReceiver extends BroadcastReceiver {
    final KssFileInfoService service;

    CursorChangeReceiver(KssFileInfoService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent has no cursor to record, so nothing is stored or synced.
        if (null == intent) {
            return;
        }

        String curCursor = intent.getStringExtra("cursor");
        switch (intent.getIntExtra("cursor_type", -1)) {
        // Although "default" is written first, a switch still sends 0 to its case, so the file
        // branch gets every value except 0.
        default:
            // The latest cursor is committed before the comparison, so the "last" key holds the
            // newest value whether or not a sync starts.
            service.mPreferences.edit()
                    .putString("cursor_last_file", curCursor)
                    .commit();
            String lastCursor = service.mPreferences.getString(
                    "cursor_curent_file", null);
            // With no stored current cursor, lastCursor is null, so any non-null new cursor counts
            // as changed once the flag reads 2.
            if (service.mPreferences.getInt("file_synced", 0) == 2
                    && !TextUtils.equals(curCursor, lastCursor)) {
                service.syncDiff(false);
            }
            break;
        case 0:
            service.mPreferences.edit().putString("cursor_last_share", curCursor)
                    .commit();
            lastCursor = service.mPreferences.getString("cursor_curent_share",
                    null);
            if (service.mPreferences.getInt("share_synced", 0) == 2
                    && !TextUtils.equals(curCursor, lastCursor)) {
                // The true argument selects the share diff, matching the false passed for files
                // above.
                service.syncDiff(true);
            }
            break;
        }
    }

}
