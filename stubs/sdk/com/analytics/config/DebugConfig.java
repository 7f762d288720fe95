/*
 * Stand-in for the debug switch of the analytics engine behind com.b.stats.
 */
package com.analytics.config;

public class DebugConfig {
    public static boolean debugMode = false;
}
