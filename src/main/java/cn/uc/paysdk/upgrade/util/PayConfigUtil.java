/*
 * Loads the signing key and the public key from a packed asset into the shared ModuleVars fields.
 * loadPayConfig reads the asset, skips a fixed header, and turns the remaining bytes into
 * comma-separated key=value text with TextCodec.decodeResponse. parseConfigEntries then decodes
 * each value and stores the recognized ones. ModuleVars.context must be set before the call, and
 * success means both fields are non-empty afterwards.
 */
package cn.uc.paysdk.upgrade.util;

import android.text.TextUtils;

import cn.uc.paysdk.upgrade.ModuleVars;

import java.io.DataInputStream;
import java.io.InputStream;

public class PayConfigUtil {
    private static final String TAG = "PayConfigUtil";

    private static final String SIGN_KEY_NAME = "";
    private static final String PUBLIC_KEY_NAME = "";

    private static final String PAY_PNG_PATH = "UCPaySDK/pay.png";

    public static boolean loadPayConfig() {
        boolean success = false;
        try {
            InputStream is = ModuleVars.context.getAssets().open(PAY_PNG_PATH);
            if (is != null) {
                DataInputStream dis = new DataInputStream(is);
                // 16 header bytes and then a short (18 bytes in all) are read only for the debug
                // log; the config payload starts after them.
                byte[] header = new byte[16];
                int headLen = dis.read(header);
                UpgradeLogger.logDebug(TAG, "读取配置文件头[PNG_HEADER:" + new String(header, 0, headLen) + ""
                        + dis.readShort() + "]");

                // available() is taken as the payload length, and a read that returns fewer bytes
                // is logged as an error, not retried.
                int len = dis.available();
                byte[] config = new byte[len];
                if (dis.read(config) != len) {
                    UpgradeLogger.logError(TAG, "读取配置文件失败：[" + PAY_PNG_PATH + "]" + "  m9数据长度错误");
                } else {
                    // success becomes true only when parsing leaves both keys set.
                    success = parseConfigEntries(TextCodec.decodeResponse(config));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLogger.logError(TAG, "" + e.getMessage());
        }
        return success;
    }

    /**
     * Synchronized on the class because it writes shared static ModuleVars fields.
     */
    private static synchronized boolean parseConfigEntries(String configText) {
        String[] configs = configText.split(",");
        for (String string : configs) {
            // The limit of 2 keeps any later '=' inside the value; for example, 'k=a=b' gives key
            // 'k' and value 'a=b'.
            String[] s = string.split("=", 2);
            if (2 == s.length && !StringUtils.isEmpty(s[0]) && !StringUtils.isEmpty(s[1])) {
                String configKey = s[0].trim();
                String configValue = s[1].trim();
                UpgradeLogger.logDebug(TAG, "从 " + PAY_PNG_PATH + "中读取配置项 ["
                        + configKey + "]");

                String decryptStr = decodeConfigValue(configValue);
                // A value that fails to decode is logged but still assigned below, possibly as
                // null.
                if (TextUtils.isEmpty(decryptStr)) {
                    UpgradeLogger.logError(TAG, "" + configKey +
                            "");
                }

                if (SIGN_KEY_NAME.equals(configKey)) {
                    ModuleVars.signKey = decryptStr;
                } else if (PUBLIC_KEY_NAME.equals(configKey)) {
                    ModuleVars.publicKey = decryptStr;
                }
            }
        }
        // The result reflects the current ModuleVars state, so keys set by an earlier call also
        // count.
        if (TextUtils.isEmpty(ModuleVars.signKey)
                || TextUtils.isEmpty(ModuleVars.publicKey)) {
            return false;
        }
        return true;
    }

    /**
     * Any exception from Base64Codec or TextCodec is logged and yields null; the decoded bytes
     * become a String in the platform default charset.
     */
    private static String decodeConfigValue(String encoded) {
        try {
            return TextCodec.decryptString(new String(Base64Codec.decode(encoded)));
        } catch (Exception e) {
            UpgradeLogger.logError(TAG, "");
        }
        return null;
    }
}
