/*
 * Tells whether a connected network exists and which system proxy it uses, and builds an Apache
 * HttpHost from the proxy host and port. isUsingProxy and getProxy both depend on getProxyHost
 * returning null when no proxy is set.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;

/**
 * 网络状态与代理设置
 */
public class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // An active network that is not yet connected counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isUsingProxy(Context context) {
        return getProxyHost(context) != null;
    }

    /**
     * @return 系统为当前网络设置的代理主机，没有代理时返回null
     */
    @SuppressWarnings("deprecation")
    public static String getProxyHost(Context context) {
        return Proxy.getHost(context);
    }

    @SuppressWarnings("deprecation")
    public static int getProxyPort(Context context) {
        return Proxy.getPort(context);
    }

    public static HttpHost getProxy(Context context) {
        String host = getProxyHost(context);
        // The port is read only once a host exists, so no proxy gives null rather than a host with
        // a port.
        return host == null ? null : new HttpHost(host, getProxyPort(context));
    }
}
