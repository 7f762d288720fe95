/*
 * Checks client pieces directly, without a server: JsonParser's choice of number types and its
 * null handling, OAuthSigner.computeSignature against a fixed expected string, DeviceInfoParser
 * mapping XML fields onto ObjectInfo, and FileMetadata turning a delta's entries into children.
 * Each test builds its input inline and asserts on the result, so the tests share no state.
 */
package com.sybedor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sybedor.client.model.AccessToken;
import com.sybedor.client.model.ConsumerKey;
import com.sybedor.client.model.FileMetadata;
import com.sybedor.client.model.ObjectInfo;
import com.sybedor.kss.transfer.util.JsonParser;
import com.sybedor.net.http.DeviceInfoParser;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules the API client rests on that the jobs against the stand-in server do not reach. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientRulesTest {

    @Test
    public void jsonGivesIntegerForIntsAndLongAbove() throws Exception {
        // 4194304 fits in an int and comes back as Integer, while 5000000000 exceeds
        // Integer.MAX_VALUE (2147483647) and comes back as Long, so callers must not cast every
        // number to the same type.
        Map m = (Map) JsonParser.parse(new StringReader(
                "{\"size\":4194304,\"big\":5000000000,\"list\":[{\"is_existed\":1}],\"none\":null}"));
        assertEquals(Integer.valueOf(4194304), m.get("size"));
        assertEquals(Long.valueOf(5000000000L), m.get("big"));
        assertEquals(Integer.valueOf(1), ((Map) ((List) m.get("list")).get(0)).get("is_existed"));
        // A JSON null is kept as a key mapped to null, not dropped from the map.
        assertTrue(m.containsKey("none") && m.get("none") == null);
    }

    @Test
    public void signatureMatchesTheVector() throws Exception {
        // TreeMap iterates its keys in sorted order, which the OAuth 1.0 signature base string
        // requires; the space in the path checks that parameter values are percent-encoded.
        TreeMap params = new TreeMap();
        params.put("root", "sybedor");
        params.put("path", "/a b/c.txt");
        params.put("oauth_nonce", "abcdefghij");
        params.put("oauth_timestamp", "1700000000");
        params.put("oauth_version", "1.0");
        params.put("oauth_signature_method", "HMAC-SHA1");
        assertEquals("wAOQqy8ktemBbdiWj3kjfQSZ+FE=", OAuthSigner.computeSignature("GET", "127.0.0.1:8080",
                "/1/fileops/delete", params, new ConsumerKey("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"),
                new AccessToken("tok", "toksecret"), false));
    }

    @Test
    public void pushAnswerFillsCursors() {
        // The answer's fields are carried in ObjectInfo's fields: deviceId in path, shareVer in
        // name and opVer in hash.
        ObjectInfo info = DeviceInfoParser.parseDeviceInfo(
                "<x><deviceId>d1</deviceId><shareVer>3-4</shareVer><opVer>17</opVer></x>");
        assertEquals("d1", info.path);
        assertEquals("3-4", info.name);
        assertEquals("17", info.hash);
    }

    @Test
    public void deltaEntriesBecomeChildren() throws Exception {
        FileMetadata delta = new FileMetadata((Map) JsonParser.parse(new StringReader(
                "{\"cursor\":\"5\",\"entries\":[{\"path\":\"/a\",\"type\":\"file\",\"is_deleted\":true}]}")));
        // Each delta entry becomes a FileMetadata child; is_deleted sets deleted and type "file"
        // makes isFile true.
        FileMetadata entry = (FileMetadata) delta.children.get(0);
        assertTrue(entry.deleted && entry.isFile());
    }
}
