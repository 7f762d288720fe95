/*
 * Stand-in for the session settings of the analytics engine behind com.b.stats.
 */
package com.b.stats;

public class SessionSettings {
    /** Pause in milliseconds after which a resume starts a new session. */
    public static long sessionTimeout = 30 * 1000L;
}
