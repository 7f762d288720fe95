package com.sybedor.net.http;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

/**
 * Per-route connection limit that allows 32 connections to every route, whatever its host.
 */
final class MaxConnPerRoute implements ConnPerRoute {

    MaxConnPerRoute() {
        super();
    }

    public int getMaxForRoute(HttpRoute route) {
        return 32;
    }

}
