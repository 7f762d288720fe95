/*
 * Static entry point for stats calls. Lifecycle, init and event calls go to a single shared
 * Tracker, with onEvent always passing -1L as its last argument. The session-timeout and
 * debug-mode setters write static fields of other classes directly.
 */
package com.b.stats;

import android.content.Context;

import java.util.Map;

import com.analytics.config.DebugConfig;

public class StatsFacade {
    public static void setSessionTimeout(long millis) {
        SessionSettings.sessionTimeout = millis;
    }

    private static final Tracker tracker = new Tracker();

    public static void init(Context context) {
        tracker.init(context);
    }
    /**
     * 记录事件
     */
    public static void onEvent(Context context, final String eventId, final Map kv) {
        tracker.onEvent(context, eventId, kv, -1L);
    }

    public static void setDebugMode(boolean v) {
        DebugConfig.debugMode = v;
    }

    public static void onResume(Context context) {
        tracker.onResume(context);
    }

    public static void onPause(Context context) {
        tracker.onPause(context);
    }
}
