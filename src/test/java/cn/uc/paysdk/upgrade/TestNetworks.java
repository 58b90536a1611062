/*
 * Test helper that puts a fake active network into Robolectric's shadow ConnectivityManager, so
 * code that reads getActiveNetworkInfo sees either a connected Wi-Fi link or nothing.
 */
package cn.uc.paysdk.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

/** Sets the active network that NetworkUtil reads; Robolectric's default on SDK 35 is not connected. */
public class TestNetworks {
    public static void connectWifi(Context context) {
        // Both the detailed state and the plain state are CONNECTED, so isConnected returns true.
        setActive(context, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void disconnect(Context context) {
        // Null clears the active network, so NetworkUtil.isNetworkAvailable reports false.
        setActive(context, null);
    }

    private static void setActive(Context context, NetworkInfo info) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }
}
