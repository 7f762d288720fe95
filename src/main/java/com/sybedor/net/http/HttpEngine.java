package com.sybedor.net.http;

import com.sybedor.transfer.core.SecureSocketFactory;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * HttpClient over KssHttpClient: pooled connections (MaxConnPerRoute), https through
 * SecureSocketFactory, proxy routing and retries. One shared engine each for KSS transfers,
 * downloads and API calls; createClient makes a separate one.
 */
public class HttpEngine implements HttpClient {

    private static HttpEngine instance;
    private static HttpEngine downloadClient;
    private static HttpEngine apiClient;

    boolean reuseConnection;
    Logger logger;

    private final HttpClient client;

    private HttpEngine(boolean reuseConnection) {
        this.reuseConnection = reuseConnection;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new MaxConnPerRoute());
        ConnManagerParams.setMaxTotalConnections(params, 64);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https",
                new SecureSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()), 443));
        client = new KssHttpClient(this, new ThreadSafeClientConnManager(params, registry), params);
    }

    public static synchronized HttpEngine getInstance() {
        if (instance == null) {
            instance = new HttpEngine(true);
        }
        return instance;
    }

    public static synchronized HttpEngine getDownloadClient() {
        if (downloadClient == null) {
            downloadClient = new HttpEngine(true);
        }
        return downloadClient;
    }

    public static synchronized HttpClient getClient() {
        if (apiClient == null) {
            apiClient = new HttpEngine(true);
        }
        return apiClient;
    }

    public static HttpClient createClient(boolean reuseConnection) {
        return new HttpEngine(reuseConnection);
    }

    /**
     * "GET http://h/p", followed by one "name: value" line per header when withHeaders is set.
     */
    public static String requestToString(HttpUriRequest request, boolean withHeaders) {
        StringBuilder sb = new StringBuilder();
        sb.append(request.getMethod()).append(' ').append(request.getURI());
        if (withHeaders) {
            for (Header header : request.getAllHeaders()) {
                sb.append('\n').append(header.getName()).append(": ").append(header.getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public HttpParams getParams() {
        return client.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return client.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return client.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        return client.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler)
            throws IOException {
        return client.execute(request, handler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler,
            HttpContext context) throws IOException {
        return client.execute(request, handler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> handler) throws IOException {
        return client.execute(target, request, handler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> handler, HttpContext context) throws IOException {
        return client.execute(target, request, handler, context);
    }
}
