/*
 * Names the type of the active network as ConnectivityManager reports it.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkType {
    /**
     * @return 当前活动网络的类型名，如WIFI、MOBILE；没有网络时返回空串
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network yields an empty string rather than null.
        return info == null ? "" : info.getTypeName();
    }
}
