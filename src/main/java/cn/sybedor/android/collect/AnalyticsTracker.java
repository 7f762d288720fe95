/*
 * Static entry points for usage tracking. Sessions and named events go through StatsFacade, which
 * the static initializer configures once. trackEventAsync instead starts a TrackEventThread, which
 * lazily creates the shared helper and queues a device report.
 */
package cn.sybedor.android.collect;

import android.content.Context;

import cn.sybedor.android.utils.NetworkUtils;

import com.b.stats.StatsFacade;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于统计用户行为
 */
public class AnalyticsTracker {
    static {
        // 2 * 60 * 1000 ms gives a two-minute session timeout, set when the class loads and before
        // any other call here reaches StatsFacade.
        StatsFacade.setSessionTimeout(2 * 60 * 1000L);
        StatsFacade.setDebugMode(false);
    }

    /**
     * Created on first use by TrackEventThread and reused by every later event.
     */
    static AnalysisHelper helper;

    public static void pauseSession(Context context) {
        StatsFacade.onPause(context);
    }

    /** 记录事件 */
    public static void trackEvent(Context context, String value) {
        AnalyticsTracker.trackEvent(context, value, null);
    }

    /** 记录事件 */
    @SuppressWarnings("unchecked")
    public static void trackEvent(Context context, String value, Map hash) {
        try {
            Map paramMap = new HashMap();
            // Put before the caller's entries, so a "network" key in hash replaces the detected
            // value.
            paramMap.put("network", getNetworkType(context));
            if (hash != null) {
                paramMap.putAll(hash);
            }
    
            StatsFacade.onEvent(context, value, paramMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startSession(Context context) {
        StatsFacade.init(context);
    }
    
    public synchronized static void trackEventAsync(Context context, String identify) {
        new TrackEventThread(context, identify).start();
    }
    
    public static void flushEvents(Context context) {
        StatsFacade.onResume(context);
    }
    
    private static String getNetworkType(Context context) {
        boolean wifi = NetworkUtils.checkNetwork(context, false, false);
        boolean wap = NetworkUtils.checkNetwork(context, true, true);
        // The Wi-Fi check wins; only when it fails does the second check choose between "mobile"
        // and "no_network".
        return wifi ? "wifi" : wap ? "mobile" : "no_network";
    }
}
