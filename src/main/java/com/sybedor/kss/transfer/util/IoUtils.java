package com.sybedor.kss.transfer.util;

import com.sybedor.client.error.SybedorException;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpResponse;

public final class IoUtils {

    private IoUtils() {
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The response body as text; an empty response gives null. A read failure is code 31.
     */
    public static String readString(HttpResponse response) throws SybedorException {
        try {
            return response.getEntity() == null ? null
                    : StreamUtils.readStream(response.getEntity().getContent());
        } catch (IOException e) {
            throw new SybedorException(31, "read response ioexception", e);
        }
    }
}
