/*
 * Route planner that adds the device's current proxy, when there is one, before the standard
 * planning runs. The proxy is set on a ProxyAwareParams wrapper around the request's params, so
 * the caller's params object is not changed. The wrapper then replaces the request's params, and
 * DefaultHttpRoutePlanner reads the default proxy from there.
 */
package com.sybedor.net.http;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.protocol.HttpContext;

import cn.sybedor.android.utils.NetworkUtils;

/**
 * Methods
 * <ul>
 * <li>{@link #determineRoute(HttpHost, HttpRequest, HttpContext)}
 * </ul>
 */
public class ProxyRoutePlanner extends DefaultHttpRoutePlanner {

    /**
     * @param schreg the scheme registry.
     * @see DefaultHttpRoutePlanner#DefaultHttpRoutePlanner(SchemeRegistry)
     */
    public ProxyRoutePlanner(SchemeRegistry schreg) {
        super(schreg);
    }

    @Override
    public HttpRoute determineRoute(HttpHost target, HttpRequest request,
            HttpContext context) throws HttpException {
        // The proxy is looked up on every route decision, so a change in network settings takes
        // effect on the next request.
        HttpHost proxy = NetworkUtils.getProxyHost();
        if (proxy != null) {
            ProxyAwareParams params = new ProxyAwareParams(this,
                    request.getParams());
            ConnRouteParams.setDefaultProxy(params, proxy);
            // Later reads of this request's params see the wrapper. When no proxy exists, the
            // request keeps its own params and the base behaviour.
            request.setParams(params);
        }
        return super.determineRoute(target, request, context);
    }
}
