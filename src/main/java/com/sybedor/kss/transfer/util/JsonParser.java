package com.sybedor.kss.transfer.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses JSON into Map, List, String, Boolean, Double, Integer (whole numbers that fit an int),
 * Long (larger ones) and null.
 */
public final class JsonParser {

    private JsonParser() {
    }

    public static Object parse(Reader reader) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return convert(new JSONTokener(sb.toString()).nextValue());
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Map map = new HashMap();
            for (Iterator it = obj.keys(); it.hasNext();) {
                String key = (String) it.next();
                map.put(key, convert(obj.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof Number && !(value instanceof Double)) {
            long l = ((Number) value).longValue();
            return l == (int) l ? (Object) Integer.valueOf((int) l) : Long.valueOf(l);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
