package com.sybedor.net.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Methods
 * <ul>
 * <li>{@link #retryRequest(IOException, int, HttpContext)}
 * </ul>
 */
public class RetryHandler implements HttpRequestRetryHandler {

    private final int maxRetries;

    private final boolean retryIfRequestSent;

    /**
     * The window is compared inclusively, so 0 accepts only a failure in the same millisecond as
     * the stamp.
     */
    private final int retryWindowMillis;

    /**
     * Create the request retry handler using the specified maximum retry count
     * 
     * @param maxRetries Maximum number of retries
     * @param requestSentRetryEnabled true if requests should be
     *            retried after request data has been sent to the server,
     *            false otherwise
     * @param retryWindowMillis time after the connect start within which a
     *            SocketException on an already sent request is still retried
     */
    public RetryHandler(int maxRetries, boolean requestSentRetryEnabled,
            int retryWindowMillis) {
        super();
        this.maxRetries = maxRetries;
        this.retryIfRequestSent = requestSentRetryEnabled;
        this.retryWindowMillis = retryWindowMillis;
    }

    /**
     * Creates the request retry handler with a retry count of 3, requestSentRetryEnabled false
     * and retryWindowMillis 0;
     */
    public RetryHandler() {
        this(3, false, 0);
    }

    @Override
    public boolean retryRequest(final IOException e, final int execCount,
            final HttpContext context) {
        if (e == null) {
            throw new IllegalArgumentException(
                    "Exception parameter may not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("HTTP context may not be null");
        }
        // execCount counts attempts so far. With maxRetries 3, up to 4 executions happen before
        // this gives up.
        if (execCount > this.maxRetries) {
            // Do not retry if over max retry count
            return false;
        }
        // This is checked before the sent flag, so a dropped connection is retried even when the
        // request was already sent.
        if (e instanceof NoHttpResponseException) {
            // Retry if the server dropped connection on us
            return true;
        }

        if (e instanceof InterruptedIOException) {
            // Timeout
            return false;
        }

        if (e instanceof UnknownHostException) {
            // Unknown host
            return false;
        }

        if (e instanceof SSLHandshakeException) {
            // SSL handshake exception
            return false;
        }

        Boolean b = (Boolean) context
                .getAttribute(ExecutionContext.HTTP_REQ_SENT);
        Long cst = (Long) context.getAttribute("kss.connect_start");
        boolean sent = (b != null && b.booleanValue());
        // Without a stamp, connect stays 0 and the elapsed time equals the device uptime, normally
        // far beyond the window.
        long connect = 0;
        if (cst != null) {
            connect = cst.longValue();
        }
        // Example with a 10000 ms window: a stamp at 50000 and a SocketException at 58000 give
        // 8000 <= 10000, so the request counts as unsent and is retried.
        long now = SystemClock.elapsedRealtime();

        // A socket failure shortly after connecting is treated as if the
        // request had not been sent, so it gets retried.
        sent = sent && e instanceof SocketException
                && now - connect <= retryWindowMillis ? false : sent;

        if (!sent || this.retryIfRequestSent) {
            // Retry if the request has not been sent fully or
            // if it's ok to retry methods that have been sent
            return true;
        }

        return false;
    }
}
