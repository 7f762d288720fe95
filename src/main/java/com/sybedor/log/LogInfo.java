/*
 * Builds a flat string map of report fields for the log server and serializes it to JSON, adding
 * infoType at serialization time. The request-based constructor records the failed request's
 * query, URL, status and, when the body is JSON with a msg, that message.
 */
package com.sybedor.log;

import com.sybedor.client.ApiRequest;
import com.sybedor.kss.transfer.util.JsonParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发往日志服务器的数据
 */
public class LogInfo {

    public FailureType type;
    private Map params;

    public LogInfo(FailureType type) {
        params = new HashMap();
        this.type = type;
    }

    public LogInfo(ApiRequest request) {
        // Any failure, such as a null or non-JSON body, silently stops filling fields and keeps
        // those already put; type is set before the first put.
        try {
            params = new HashMap();
            this.type = FailureType.remoteReqFaild;
            put(LogKey.query, request.request.getQueryString());
            put(LogKey.url, request.request.getBaseUrl());
            put(LogKey.status, Integer.toString(request.result.code));
            Map result = new HashMap();
            StringReader reader = new StringReader(request.result.body);
            result = (Map) JsonParser.parse(reader);
            if (result != null && result.containsKey("msg")) {
                put(LogKey.result, (String) result.get("msg"));
            }
        } catch (Exception ex) {
            /* do nothing */
        }
    }

    public String toJson() {
        put(LogKey.infoType, this.type.toString());
        return (new JSONObject(this.params)).toString();
    }

    public void put(LogKey key, String value) {
        this.params.put(key.toString(), value);
    }
}
