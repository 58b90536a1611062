/*
 * Thin wrappers over Android Base64: decoding takes the default format, and encoding emits one
 * line without wrapping.
 */
package cn.uc.paysdk.upgrade.util;

import android.util.Base64;

/**
 * 密钥与签名的标准Base64编解码
 */
public class Base64Codec {
    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
