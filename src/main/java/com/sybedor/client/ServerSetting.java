package com.sybedor.client;

/**
 * The JVM property sybedor.server=HOST:PORT points every server host the code names at that one
 * address over plain http. Unset, hosts and schemes stay as written.
 */
public final class ServerSetting {

    private ServerSetting() {
    }

    /**
     * HOST:PORT from the property, or null when it is unset.
     */
    public static String address() {
        return System.getProperty("sybedor.server");
    }

    public static String host(String host) {
        String address = address();
        return address == null ? host : address;
    }

    /**
     * With the property set, "https://openapi.example/a?b=1" becomes "http://HOST:PORT/a?b=1".
     */
    public static String url(String url) {
        String address = address();
        if (address == null) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return "http://" + address + (end < 0 ? "" : url.substring(end));
    }
}
