/*
 * HttpClient whose factory methods, called by DefaultHttpClient when it builds its components,
 * take settings from an HttpEngine. The engine's reuseConnection flag chooses whether connections
 * are kept alive. Every request passes the connect-time and logging interceptors, in that order.
 * Failed requests are retried by a RetryHandler. Routes go through ProxyRoutePlanner, which adds
 * the device proxy when there is one.
 */
package com.sybedor.net.http;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;

/**
 * Methods
 * <ul>
 * <li>{@link #createConnectionReuseStrategy()}</li>
 * <li>{@link #createHttpProcessor()}</li>
 * <li>{@link #createHttpRequestRetryHandler()}</li>
 * <li>{@link #createHttpRoutePlanner()}</li>
 * </ul>
 */
class KssHttpClient extends DefaultHttpClient {

    final HttpEngine eng;

    KssHttpClient(HttpEngine eng, ClientConnectionManager conman,
            HttpParams params) {
        super(conman, params);

        this.eng = eng;
    }

    @Override
    protected ConnectionReuseStrategy createConnectionReuseStrategy() {
        // With reuseConnection false every connection is closed after its response.
        return eng.reuseConnection ? new DefaultConnectionReuseStrategy() : new NoConnectionReuseStrategy();
    }

    @Override
    protected BasicHttpProcessor createHttpProcessor() {
        BasicHttpProcessor p = super.createHttpProcessor();
        // The connect-time interceptor is added before the log interceptor, so the start time is
        // recorded before any logging.
        p.addRequestInterceptor(new ConnectTimeInterceptor(eng));
        p.addRequestInterceptor(new RequestLogInterceptor(eng));

        return p;
    }

    @Override
    protected HttpRequestRetryHandler createHttpRequestRetryHandler() {
        // Up to 3 retries. Requests already sent are retried only for a SocketException within
        // 10000 ms of the recorded connect start.
        return new RetryHandler(3, false, 10000);
    }

    @Override
    protected HttpRoutePlanner createHttpRoutePlanner() {
        // The planner uses this client's scheme registry, so routes resolve the same schemes as
        // the connection manager.
        return new ProxyRoutePlanner(getConnectionManager().getSchemeRegistry());
    }

}
