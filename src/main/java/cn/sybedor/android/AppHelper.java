/*
 * Notices go through showToast to showMessage, which posts a Runnable to a Handler bound to the
 * main looper. The toast is built there with the application as its context, so no Activity has to
 * be alive when it shows.
 */
package cn.sybedor.android;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.sybedor.skyworth.R;

/**
 * The application's notices for every screen: "no network" (start), "no storage card" (stop) and
 * plain messages. Each is shown on the main thread, whichever thread asks.
 */
public class AppHelper {
    final SybedorApplication application;
    /**
     * Bound to the main looper when the helper is created, so a post from a worker thread still
     * runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    AppHelper(SybedorApplication application) {
        this.application = application;
    }

    public void showNetworkUnavailable() {
        showToast(application.getString(R.string.network_unavailable));
    }

    public void showStorageUnavailable() {
        showToast(application.getString(R.string.sdcard_invalid));
    }

    /**
     * time is a Toast duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG.
     */
    public void showMessage(final String msg, final int time) {
        // Posting defers the toast, so this call returns before the toast is built or shown.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(application, msg, time).show();
            }
        });
    }

    public void showToast(String msg) {
        showMessage(msg, Toast.LENGTH_SHORT);
    }
}
