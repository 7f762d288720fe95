/*
 * Reports whether the device may use the network now, judged from ConnectivityManager's active
 * network, and reads the system HTTP proxy. The one-argument checks require only a connected
 * network; the three-argument ones also apply the mobile and roaming rules. The other names return
 * exactly what these two return.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import org.apache.http.HttpHost;

public class NetworkUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Null stands for no manager, no active network, or a network that is not connected, so
        // callers test only for null.
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * Connected to any network.
     */
    public static boolean isNetworkAvailable(Context context) {
        return getActiveNetwork(context) != null;
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Connected, and either not over mobile data or mobile is allowed (and, when roaming, roaming
     * too). (false, false) means Wi-Fi only.
     */
    public static boolean isNetworkAvailable(Context context, boolean allowMobile,
            boolean allowRoaming) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return false;
        }
        // Any type other than TYPE_MOBILE, such as Wi-Fi or Ethernet, passes without the mobile
        // and roaming rules.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Example: mobile data while roaming with (true, false) gives false; with (true, true) it
        // gives true.
        return allowMobile && (allowRoaming || !info.isRoaming());
    }

    public static boolean isNetworkAllowed(Context context, boolean allowMobile,
            boolean allowRoaming) {
        return isNetworkAvailable(context, allowMobile, allowRoaming);
    }

    public static boolean isAvailable(Context context, boolean allowMobile, boolean allowRoaming) {
        return isNetworkAvailable(context, allowMobile, allowRoaming);
    }

    public static boolean isNetworkUsable(Context context, boolean allowMobile,
            boolean allowRoaming) {
        return isNetworkAvailable(context, allowMobile, allowRoaming);
    }

    public static boolean checkNetwork(Context context, boolean allowMobile, boolean allowRoaming) {
        return isNetworkAvailable(context, allowMobile, allowRoaming);
    }

    /**
     * Returns the same as isNetworkAvailable with these arguments.
     */
    public static boolean isWifi(Context context, boolean allowMobile, boolean allowRoaming) {
        return isNetworkAvailable(context, allowMobile, allowRoaming);
    }

    /**
     * The system's HTTP proxy, or null when there is none.
     */
    public static HttpHost getProxyHost() {
        String host = Proxy.getDefaultHost();
        // An empty host counts as no proxy; the port is read only when a host is set.
        return TextUtils.isEmpty(host) ? null : new HttpHost(host, Proxy.getDefaultPort());
    }
}
