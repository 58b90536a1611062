/*
 * Shows the call order a game follows: connect a fake Wi-Fi network, initialize ModuleVars with
 * the activity and a settings bundle, then build an UpgradeCtrl with a listener and call start2.
 * The listener prints the status or the error message to standard output, and the test asserts
 * nothing.
 */
package cn.uc.paysdk.upgrade.example;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.ModuleVars;
import cn.uc.paysdk.upgrade.TestNetworks;
import cn.uc.paysdk.upgrade.core.UpgradeCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, under Robolectric: init the module, then check for an update.
 * Run with: mvn -q test -Dtest=UpgradeExample
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
    @Test
    public void checkForUpdate() {
        // Sends Android log output to the console, so the module's logs appear beside the
        // listener's printouts.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestNetworks.connectWifi(activity);

        Bundle bundle = new Bundle();
        bundle.putBoolean("debug_mode", true);
        bundle.putString("game_id", "100001");
        bundle.putString("biz_id", "2001");
        bundle.putString("channel_id", "3");
        bundle.putString("game_sdk_ver", "1.0.0");
        // The bundle holds the settings a game passes in; channel_id and game_sdk_ver go beyond
        // what the other tests set.
        ModuleVars.init(activity, bundle);

        new UpgradeCtrl(activity, new SDKCallbackListener() {
            @Override
            public void onSuccessful(int status, Object response) {
                System.out.println("onSuccessful: status=" + status);
            }

            @Override
            public void onErrorResponse(SDKError error) {
                System.out.println("onErrorResponse: " + error.getMessage());
            }
        }).start2();
    }
}
