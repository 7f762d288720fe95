package com.sybedor.client;

/**
 * 应用与账户绑定结果
 */
public enum BindResult {

    /**
     * 绑定成功
     */
    ok,

    /**
     * 此email已绑定过
     */
    sameEmailRegisteredBefore,

    /**
     * 无法绑定
     */
    cannotBind
}
