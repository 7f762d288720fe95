/*
 * Categories of log-server reports; the constant name is sent as infoType.
 */
package com.sybedor.log;

/**
 * 上报日志的类型分类
 */
public enum FailureType {

    remoteReqFaild,
    transSpeed,
    appError,
    connectFaild,
}
