/*
 * Stand-in for the QQ login SDK's openId result (com.tencent.tauth.a.a_2); a() gives the openId.
 */
package com.tencent.tauth.a;

public class a_2 {
    private final String openId;

    public a_2(String openId) {
        this.openId = openId;
    }

    public String a() {
        return openId;
    }
}
