/*
 * Reads the host app's version name by looking up its own package name in the package manager,
 * giving null when that lookup fails.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {
    /**
     * @return 宿主应用的版本名，未知时返回null
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
