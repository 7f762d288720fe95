/*
 * Logs each outgoing request through the engine's logger when one is set and its tag is enabled.
 * Only HttpUriRequest instances are logged, since requestToString needs a URI request.
 */
package com.sybedor.net.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

class RequestLogInterceptor implements HttpRequestInterceptor {

    final HttpEngine eng;

    RequestLogInterceptor(HttpEngine eng) {
        this.eng = eng;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        Logger il = eng.logger;
        // The loggable check comes first, so the request string is built only when it will be
        // written.
        if (il != null && il.isLoggable()) {
            if (request instanceof HttpUriRequest) {
                il.log(HttpEngine.requestToString((HttpUriRequest) request, false));
            }
        }
    }
}
