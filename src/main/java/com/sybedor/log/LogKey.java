/*
 * Field names in log-server reports; each constant's name becomes the JSON key.
 */
package com.sybedor.log;

/**
 * 发往日志服务器的数据字段
 */
public enum LogKey {
    infoType,
    deviceId,
    account,
    network,

    url,
    status,
    result,
    query,
    exception,

    speed,
    transType,
}
