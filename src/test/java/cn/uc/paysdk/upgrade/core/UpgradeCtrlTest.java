/*
 * Runs UpgradeCtrl.start2 on a Robolectric activity and records each callback as a string,
 * checking that exactly one error reaches the listener. Without a network the run stops with the
 * network-unavailable message. With Wi-Fi it gets past that check and ends on the key-loading
 * error.
 */
package cn.uc.paysdk.upgrade.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.ModuleVars;
import cn.uc.paysdk.upgrade.TestNetworks;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCtrlTest {
    private Activity activity;
    private final List<String> callbacks = new ArrayList<String>();

    @Before
    public void initModule() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putBoolean("debug_mode", true);
        bundle.putString("game_id", "100001");
        bundle.putString("biz_id", "2001");
        // debug_mode plus the game and business ids are the module settings both tests share.
        ModuleVars.init(activity, bundle);
    }

    private void start() {
        new UpgradeCtrl(activity, new SDKCallbackListener() {
            @Override
            public void onSuccessful(int status, Object response) {
                // Callbacks are recorded in order as success:status or error:message, so the
                // list's toString shows both the kind and the count of calls.
                callbacks.add("success:" + status);
            }

            @Override
            public void onErrorResponse(SDKError error) {
                callbacks.add("error:" + error.getMessage());
            }
        }).start2();
    }

    @Test
    public void withoutNetworkReportsOnlyTheNetworkError() {
        TestNetworks.disconnect(activity);
        start();
        assertEquals("[error:网络不可用!]", callbacks.toString());
    }

    @Test
    public void withNetworkStopsAtTheHiddenKeyFile() {
        TestNetworks.connectWifi(activity);
        start();
        // With a network the run fails when loading the key, and no success callback follows.
        assertEquals("[error:加载密钥失败!]", callbacks.toString());
    }
}
