/*
 * Runs as a background thread that long-polls the push server and reports file and share cursor
 * changes. initialize first gets the push server info, then fills both cursors from preferences,
 * falling back to the API. It broadcasts each cursor fetched there with is_init true. run then
 * calls syncCursor in a loop, which saves any changed cursor and broadcasts it with cursor_type 1
 * for files and 0 for shares. Error 15 marks the account's auth as expired and ends the thread.
 * Other failures back off, doubling the wait from 120 s up to a 30-minute cap, until quit clears
 * the running flag.
 */
package cn.sybedor.android.kss;

import android.content.Intent;
import android.content.SharedPreferences;

import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.DeviceInfo;
import com.sybedor.client.model.ObjectInfo;
import com.sybedor.client.model.SharerList;

class PushSyncThread extends Thread {
    /**
     * Reuses the push server's DeviceInfo as the thread's state: clientVersion holds the file
     * cursor, platform holds the share cursor, url is the long-poll address, and device identifies
     * this client.
     */
    DeviceInfo cursorState;

    final KssPushService service;

    /**
     * Read and written only through the synchronized isStopped and quit, so a quit from another
     * thread is seen by the loops.
     */
    boolean running = false;

    PushSyncThread(KssPushService service) {
        this.service = service;
    }

    private String loadCursor(String key) {
        return service.mPreferences.getString(key, null);
    }

    private void syncCursor(int timeout) throws SybedorException {
        // A matching device in info.path marks the change as this client's own (is_self). A new
        // info.hash replaces the file cursor.
        ObjectInfo info = service.mApi.getLongRequest(cursorState.url, timeout);
        if (null != info) {
            boolean is_self = cursorState.device.equals(info.path);
            if (!cursorState.clientVersion.equals(info.hash)) {
                cursorState.clientVersion = info.hash;
                saveCursor("file_cursor", info.hash);
                broadcastCursor(1, info.hash, false, is_self);
            }

            // The share cursor is stored as "name-suffix", and only the part before the first "-"
            // is compared with info.name. For example, with "abc-7" stored and name "abd", "abd-7"
            // is saved and broadcast.
            int last = cursorState.platform.indexOf("-");
            if (!cursorState.platform.substring(0, last).equals(info.name)) {
                String store = info.name
                        + cursorState.platform.substring(last);
                saveCursor("share_cursor", store);
                cursorState.platform = store;
                broadcastCursor(0, store, false, is_self);
            }
        }
    }

    private void saveCursor(String key, String cursor) {
        SharedPreferences.Editor editor = service.mPreferences.edit();
        editor.putString(key, cursor);
        editor.commit();
    }

    private boolean initialize() {
        // The first pause doubles this before sleeping, so waits run 240 s, 480 s, 960 s, then
        // 1800 s from then on.
        long sleepTime = 120000L;
        while (!isStopped()) {
            boolean needPause = false;
            try {
                // Set push cmd
                if (null == cursorState) {
                    // Fetched once and kept across retries; later passes only refill the cursors.
                    cursorState = service.mApi.getPushServer();
                }
                // Set cursor
                if (null != cursorState) {
                    // Preferences are checked first on every pass, so the API is called only for a
                    // cursor never saved before.
                    cursorState.clientVersion = loadCursor("file_cursor");
                    cursorState.platform = loadCursor("share_cursor");

                    if (null == cursorState.clientVersion) {
                        DeviceInfo files = service.mApi.getSyncFiles(null, true);
                        if (null != files) {
                            cursorState.clientVersion = files.clientVersion;
                            saveCursor("file_cursor", files.clientVersion);
                            broadcastCursor(1, cursorState.clientVersion, true, false);
                        }
                    }
                    
                    if (null == cursorState.platform) {
                        SharerList share = service.mApi.getShareFrom();
                        if (null != share) {
                            saveCursor("share_cursor", share.cursor);
                            cursorState.platform = share.cursor;
                            broadcastCursor(0, cursorState.platform, true, false);
                        }
                    }
                }
                // Setup succeeds only when the push info and both cursors are present. Otherwise
                // the loop tries again while the thread is running.
                if ((null != cursorState) && (null != cursorState.clientVersion) && (null != cursorState.platform)) {
                    return true;
                }
            } catch (Exception e) {
                // Error 15 marks the account's auth as expired and returns false, so run never
                // starts polling.
                if ((e instanceof SybedorException)
                        && (((SybedorException) e).getErrorCode() == 15)) {
                    KssAccountService as = (KssAccountService) service.mContext
                            .getSubService(KssAccountService.class);
                    as.markAuthExpired(service.mAccount);
                    return false;
                }
                needPause = true;
            }

            if (needPause) {
                // sleepTime is shifted before the cap is applied, and the doubled value is kept
                // for the next failure.
                sleepTime = Math.min(1800000L, sleepTime << 1);
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e2) {
                }
            }
        }
        return false;
    }

    public synchronized void quit() {
        running = false;
    }

    public void broadcastCursor(int type, String cursor, boolean is_init, boolean is_self) {
        if (null != service.mContext) {
            Intent intent = new Intent("cn.sybedor.android.push");
            intent.putExtra("cursor", cursor);
            intent.putExtra("is_init", is_init);
            intent.putExtra("is_self", is_self);
            intent.putExtra("account", service.mAccount);
            intent.putExtra("cursor_type", type);
            service.mContext.sendBroadcast(intent);
        }
    }

    public synchronized boolean isStopped() {
        return !running;
    }

    /******************** functions running in cursor sync thread *************************/
    @Override
    public void run() {
        if (initialize()) {
            long sleepTime = 120000L;
            while (!isStopped()) {
                boolean needPause = false;
                try {
                    // Passes 900000 as the long request's timeout on every poll.
                    syncCursor(900000);
                } catch (Exception e) {
                    if (e instanceof SybedorException && ((SybedorException) e).getErrorCode() == 15) {
                        KssAccountService as = (KssAccountService) service.mContext.getSubService(KssAccountService.class);
                        as.markAuthExpired(service.mAccount);
                        return;
                    } else if (e instanceof SybedorException && ((SybedorException) e).getErrorCode() == 30) {
                        sleepTime = 120000L;
                    } else {
                        needPause = true;
                    }
                }

                if (needPause) {
                    sleepTime = Math.min(1800000L, sleepTime << 1);
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    @Override
    public void start() {
        // Without an API the thread is never started and isStopped stays true. running is set
        // before super.start so that the loops see it as true.
        if (null != service.mApi) {
            running = true;
            super.start();
        }
    }
}
