/*
 * Wraps Android logging for the upgrade module: each method logs under one shared tag, prefixes
 * the message with "[tag:module]", and writes only while ModuleVars.debugMode is true at call
 * time.
 */
package cn.uc.paysdk.upgrade.util;

import android.util.Log;

import cn.uc.paysdk.upgrade.ModuleVars;

/**
 * 升级模块的日志工具类
 */
public class UpgradeLogger {
    /**
     * log tag
     */
    private static final String TAG = "UpgradeLog";

    /**
     * When debug mode is off, the message is dropped here rather than passed on to Android's own
     * level filtering.
     */
    public static void logDebug(String module, String msg) {
        if (ModuleVars.debugMode)
            Log.d(TAG, "[tag:" + module + "]" + msg);
    }

    public static void logVerbose(String module, String msg) {
        if (ModuleVars.debugMode)
            Log.v(TAG, "[tag:" + module + "]" + msg);
    }

    public static void logWarn(String module, String msg) {
        if (ModuleVars.debugMode)
            Log.w(TAG, "[tag:" + module + "]" + msg);
    }

    public static void logError(String module, String msg) {
        if (ModuleVars.debugMode)
            Log.e(TAG, "[tag:" + module + "]" + msg);
    }
}
