/*
 * Stand-in for the analytics engine behind com.b.stats (its Tracker), which is not served by any
 * package. It sends nothing: it keeps the events it is given in memory and the ids of recent
 * sessions in the stats preferences.
 */
package com.b.stats;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** One {eventId, parameters, value} per event. */
    public final List<Object[]> events = new ArrayList<Object[]>();
    public long sessionId = -1L;
    private long pausedAt = 0L;

    public synchronized void init(Context context) {
        sessionId = RecentIdQueue.load(context, "sessions").pop();
    }

    public synchronized void onEvent(Context context, String eventId, Map kv, long value) {
        events.add(new Object[] {eventId, kv, value});
    }

    /** A resume after more than SessionSettings.sessionTimeout of pause starts a new session. */
    public synchronized void onResume(Context context) {
        long now = System.currentTimeMillis();
        if (sessionId < 0 || now - pausedAt > SessionSettings.sessionTimeout) {
            sessionId = now;
            RecentIdQueue queue = RecentIdQueue.load(context, "sessions");
            queue.push(sessionId);
            queue.save();
        }
    }

    public synchronized void onPause(Context context) {
        pausedAt = System.currentTimeMillis();
    }
}
