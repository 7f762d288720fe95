/*
 * Stand-in for the QQ login SDK's listener (com.tencent.tauth.b.d): a(code, message) on failure,
 * a(result) on success.
 */
package com.tencent.tauth.b;

public interface d {
    void a(int code, String message);

    void a(Object result);
}
