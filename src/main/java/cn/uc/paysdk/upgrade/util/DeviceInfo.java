/*
 * Fetches the device IMEI through the telephony service. When the platform refuses with a
 * SecurityException, it logs a warning through UpgradeLogger and returns null.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    /**
     * @return 设备IMEI，平台拒绝时(Android 10起抛SecurityException)返回null
     */
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            UpgradeLogger.logWarn(TAG, e.toString());
            return null;
        }
    }
}
