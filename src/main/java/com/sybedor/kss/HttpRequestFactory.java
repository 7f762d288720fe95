/*
 * Builds GET and POST requests that go either straight to the target or, when a proxy URL is
 * selected, to that proxy with the real target in a Dest-Url header. BlockDownloader calls
 * nextProxy after timeouts to move the selection along the list.
 */
package com.sybedor.kss;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class HttpRequestFactory {
    private int proxyIndex;
    private String[] proxyUrls;

    public HttpGet newGet(String uri) {
        HttpGet get;
        if (!this.isProxyEnabled()) {
            get = new HttpGet(uri);
        } else {
            // Use proxy to access
            get = new HttpGet(this.currentProxy());
            get.addHeader("Dest-Url", uri);
        }
        return get;
    }
    
    public HttpPost newPost(URI uri) {
        HttpPost post;
        if (!this.isProxyEnabled()) {
            post = new HttpPost(uri);
        } else {
            post = new HttpPost(this.currentProxy());
            post.addHeader("Dest-Url", uri.toASCIIString());
        }
        return post;
    }
    
    public boolean isProxyEnabled() {
        // Any index from 0 up that points at a proxy URL means proxy mode. Otherwise requests go direct.
        return (proxyIndex > -1 && this.currentProxy() != null);
    }
    
    /**
     * Moves to the next URL and returns true if one exists; past the end it steps back, so the
     * index stays on the last proxy and false is returned. Without a list it returns false.
     */
    public boolean nextProxy() {
        boolean ret = false;
        if (proxyUrls != null) {
            proxyIndex ++;
            if (proxyIndex < proxyUrls.length) {
                ret = true;
            } else {
                proxyIndex --;
            }
        }
        return ret;
    }
    
    /**
     * Null when there is no list or the index falls outside it.
     */
    public String currentProxy() {
        String ret = null;
        if (proxyUrls != null 
                && proxyIndex >= 0 
                && proxyIndex < proxyUrls.length) {
            ret = proxyUrls[proxyIndex];
        }
        return ret;
    }
}
