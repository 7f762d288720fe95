/*
 * Client kinds whose string form is the lowercase constant name, except IPAD, which renders as
 * "iPad".
 */
package com.sybedor.client;

/**
 * 客户端类型
 */
public enum ClientType {

    /**
     * 普通
     */
    NORMAL,

    /**
     * 安卓客户端
     */
    ANDROID,

    /**
     * iPad客户端
     */
    IPAD,

    /**
     * iPhone客户端
     */
    IPHONE;

    @Override
    public String toString() {
        if (this == IPAD) {
            return "iPad";
        } else {
        return this.name().toLowerCase();
        }
    }
}
