/*
 * Stores the current elapsedRealtime in the context attribute "kss.connect_start" before each
 * request is sent. RetryHandler reads this value to measure how long ago the attempt began.
 */
package com.sybedor.net.http;

import android.os.SystemClock;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

class ConnectTimeInterceptor implements HttpRequestInterceptor {
    final HttpEngine eng;

    ConnectTimeInterceptor(HttpEngine engine) {
        eng = engine;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        context.setAttribute("kss.connect_start", SystemClock.elapsedRealtime());
    }
}
