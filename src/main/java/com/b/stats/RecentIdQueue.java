/*
 * Keeps up to four Long ids in a small LIFO queue and persists them in SharedPreferences under one
 * key as a comma-joined string. load rebuilds a queue from that string, push and pop change it in
 * memory, and save writes it back. Because toString drains the queue, a save leaves the in-memory
 * queue empty; an empty queue removes the key instead of storing a value.
 */
package com.b.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Vector;

class RecentIdQueue {
    private Context context;
    /**
     * Raw Vector with the newest id at the end; push holds its size at four.
     */
    private Vector ids = new Vector(4);
    private String key;

    public RecentIdQueue(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    /**
     * Takes from the end, so the newest id comes out first; an empty queue yields -1 instead of
     * null.
     */
    public Long pop() {
        Long id = -1L;
        if (ids.size() > 0) {
            id = (Long)ids.remove(ids.size() - 1);
        }
        return id;
    }

    public void push(Long id) {
        // Drops from the front until there is room, so pushing 5 onto [1,2,3,4] gives [2,3,4,5].
        while (ids.size() >= 4) {
            ids.remove(0);
        }
        ids.add(id);
    }

    public void save() {
        // Calling toString here also clears ids, and an empty queue gives null, which removes the
        // key.
        String s = toString();
        SharedPreferences prefs = PrefsStore.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (TextUtils.isEmpty(s)) {
            editor.remove(key).commit();
        }
        else {
            editor.putString(key, s).commit();
        }
    }

    // Joins the queued ids with commas and empties the queue.
    @Override
    public String toString() {
        int size = ids.size();
        if (size <= 0) {
            return null;
        }

        StringBuffer buffer = new StringBuffer(4);
        for (int i = 0; i < size; i++) {
            buffer.append(ids.get(i));
            if (i != size - 1) {
                buffer.append(",");
            }
        }

        ids.clear();
        return buffer.toString();
    }

    /**
     * Blank and unparsable parts are skipped, so "3, x,,7" pushes 3 then 7. If more than four ids
     * are stored, push keeps only the last four.
     */
    public static RecentIdQueue load(Context context,
            String key) {
        SharedPreferences prefs = PrefsStore.getPrefs(context);
        String idsString = prefs.getString(key, null);
        RecentIdQueue queue = new RecentIdQueue(context, key);
        if (!TextUtils.isEmpty(idsString)) {
            String[] arr = idsString.split(",");
            Long id = -1L;
            for (String s : arr) {
                s = s.trim();
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                try {
                    id = Long.parseLong(s);
                }
                catch (Exception ignored) {
                    continue;
                }
                queue.push(id);
            }
        }
        return queue;
    }
}
