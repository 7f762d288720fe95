/*
 * Document formats; parse upper-cases its input to find the constant, returns null for null,
 * throws IllegalArgumentException for unknown names, while toString lowercases.
 */
package com.sybedor.client;

/**
 * 文档类型选项
 */
public enum DocType {

    PDF,

    DOC,

    WPS,

    CSV,

    PRN,

    XLS,

    ET,

    PPT,

    DPS,

    TXT,

    RTF;

    public static DocType parse(String param) {
        return param == null ? null
                : DocType.valueOf(param.toUpperCase());
    }

    @Override
    public String toString() {
        return this.name().toLowerCase();
    }
}
