/*
 * Queues device snapshot reports on disk and posts them to a collector endpoint. The constructor
 * loads or creates the serialized cache file. addEvent builds a Base64 JSON payload describing the
 * device, appends it to the shared in-memory list and writes the list back to disk. When a network
 * is available it then calls sendPending, which posts every queued payload in order. Payloads that
 * post successfully are removed and the list is saved again, so unsent entries survive until a
 * later call.
 */
package cn.sybedor.android.collect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.sybedor.android.utils.Base64;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.android.utils.NetworkUtils;
import com.sybedor.client.ServerSetting;
import com.sybedor.client.SybedorApi;
import com.sybedor.log.Logger;
import com.sybedor.kss.transfer.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisHelper {
    /**
     * Serialized copy of cache, kept under the app data directory at analysis/cache.data and
     * always overwritten as a whole.
     */
    private File cacheFile;
    private Context context;
    /**
     * Pending payload strings in arrival order; it is also the lock that addEvent and sendPending
     * share, and it is assigned during construction.
     */
    private LinkedList cache;
    
    /**
     * Returns "data=" followed by the Base64 form of a JSON object of device fields, or an empty
     * string if a JSON put fails. username is included only when identify is non-null, and others
     * is always sent empty.
     */
    private String buildPayload(String identify) {
        String payload = "";
        JSONObject json = new JSONObject();
        // Computed before the try block; it may make a network request, so building a payload can
        // block.
        String cpString = getInstalledPackageList();
        try {
            json.put("cp", cpString);
            json.put("deviceid", FormatUtils.getDeviceId(context));
            json.put("version", getVersionName());
            json.put("channel", FormatUtils.getMetaData(context, "UMENG_CHANNEL"));
            json.put("model", Build.MODEL);
            json.put("sysver", android.os.Build.VERSION.RELEASE);
            json.put("resolution", getResolution());
            json.put("operators", getSimOperator());
            json.put("internet", getNetworkType());
            if (identify != null) {
                json.put("username", identify);
            }
            json.put("others", "");
            String data = json.toString();
            if (data != null && data.length() > 0) {
                data = "data=" + Base64.encodeToString(data.getBytes(), 0);
                // Newlines are stripped after encoding so the whole body stays on one line.
                payload = data.replaceAll("\n", "");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return payload;
    }
    
    @SuppressWarnings("unchecked")
    private void initCache() {
        // The file is resolved first. For a brand-new file, loadCacheFile already sets cache to an
        // empty list and saves it, so the null check below then skips readCache.
        if (cacheFile == null) {
            loadCacheFile();
        }
        if (cache == null) {
            // Assigned before reading so that a failed read leaves an empty list rather than null.
            cache = new LinkedList();
            readCache();
        }
    }
    
    private void loadCacheFile() {
        File analysisDir = FormatUtils.getDataDir(context);
        String path = analysisDir.getAbsolutePath()
                + "/analysis/cache.data";
        cacheFile = new File(path);
        if (!cacheFile.exists()) {
            File parent = cacheFile.getParentFile();
            // Missing parent directories are created first; otherwise createNewFile would throw
            // IOException.
            if (!parent.exists()) {
                parent.mkdirs();
            }
            try {
                cacheFile.createNewFile();
                cache = new LinkedList();
                saveCache();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one payload and returns true only for HTTP 200. Any other status is turned into an
     * exception, so it ends in the same false result as network errors.
     */
    private boolean send(String payload) {
        try {
            String url = ServerSetting.url("http://collector.example/android/collect");
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(payload, "UTF-8"));
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(post);
            int code = response.getStatusLine().getStatusCode();
            if (code != HttpStatus.SC_OK) {
                throw new RuntimeException();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private String getVersionName() {
        // Falls back to "1.0" when the package lookup fails or the package has no versionName.
        String versionName = "1.0";
        final PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi.versionName != null) {
                versionName = pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Builds a string like "<com.a><com.b>" of installed package names. If the server map is
     * present, only names that are keys in it are listed: with packages com.a and com.b and the
     * map {"com.b":"x"}, the result is "<com.b>". With no network or a failed fetch, every
     * installed package is listed.
     */
    private String getInstalledPackageList() {
        StringBuilder sb = new StringBuilder();
        final PackageManager pm = context.getPackageManager();
        JSONObject map = null;
        if (NetworkUtils.isNetworkAvailable(context)) {
            map = fetchCpMap();
        }
        
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pi : packages) {
            if (map == null || map.has(pi.packageName)) {
                sb.append("<" + pi.packageName + ">");
            }
        }
        return sb.toString();
    }
    
    /**
     * Posts an empty request and inverts the returned object, so {"x":"com.b"} becomes
     * {"com.b":"x"}. Any failure yields null, including a non-string value, which causes a
     * ClassCastException. If two keys share a value, the later pair overwrites the earlier one.
     */
    private JSONObject fetchCpMap() {
        JSONObject map = null;
        try {
            String url = ServerSetting.url("http://collector.example/android/cp");
            SybedorApi api = new SybedorApi(null);
            String response = StreamUtils.readString(api.postStream(url, "", (Map) null));
            JSONObject json = new JSONObject(response);
            map = new JSONObject();
            // the server's values become the keys of the returned map
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = (String) json.get(key);
                map.put(value, key);
            }
        } catch (Exception e) {
            map = null;
        }
        return map;
    }
    
    /**
     * Reports "WIFI" only when the active network is Wi-Fi; no active network and any other type
     * both report "GPRS".
     */
    private String getNetworkType() {
        String networkType = "WIFI";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            networkType = "GPRS";
        } else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            networkType = "GPRS";
        }
        return networkType;
    }
    
    private String getSimOperator() {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telMgr.getSimOperator();
        return simOperator;
    }
    
    private String getResolution() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width then height in pixels, joined by a dash, for example 720-1280.
        String resolution = String.format("%d-%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        return resolution;
    }
    
    @SuppressWarnings("unchecked")
    private void readCache() {
        ObjectInputStream oin = null;
        try {
            oin = new ObjectInputStream(
                    new BufferedInputStream(new FileInputStream(cacheFile)));
            cache = (LinkedList) oin.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void saveCache() {
        ObjectOutputStream oout = null;
        try {
            oout = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(cacheFile, false)));
            oout.writeObject(cache);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oout != null) {
                try {
                    oout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public void sendPending() {
        // Each send runs while the lock is held, so a concurrent addEvent waits until the whole
        // pass ends.
        synchronized (cache) {
            for (Iterator iterator = cache.iterator(); iterator.hasNext();) {
                String payload = (String) iterator.next();
                // Only successfully sent payloads are removed, through the iterator. Failed ones
                // keep their place and are retried on the next call.
                if (send(payload)) {
                    iterator.remove();
                    Logger.info("AnalysisHelper:", "send:" + cache.size());
                }
            }
        }
        // Saved after the pass, so the file holds only what is still unsent.
        saveCache();
    }
    
    public AnalysisHelper(Context context) {
        // context must be set before initCache, which needs it to find the data directory.
        this.context = context;
        initCache();
    }
    
    @SuppressWarnings("unchecked")
    public void addEvent(String identify) {
        // Built before the lock is taken, since building can make a network request.
        String payload = buildPayload(identify);
        synchronized (cache) {
            cache.add(payload);
            Logger.info("AnalysisHelper:", "add:" + cache.size());
        }
        // The event is persisted before any send attempt, so it is not lost if sending fails or
        // the process stops.
        saveCache();
        if (NetworkUtils.isNetworkAvailable(context)) {
            sendPending();
        }
    }
}
