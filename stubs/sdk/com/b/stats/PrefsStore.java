/*
 * Stand-in for the preference store of the analytics engine behind com.b.stats.
 */
package com.b.stats;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("b_stats", Context.MODE_PRIVATE);
    }
}
