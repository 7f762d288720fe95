/*
 * Callback that receives one parsed JSONObject through handle.
 */
package com.b.stats;

import org.json.JSONObject;

public interface JsonCallback {
    void handle(JSONObject obj);
}
