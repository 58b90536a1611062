package cn.uc.paysdk.upgrade.util;

/**
 * PLACEHOLDER, not the real cipher. The cipher hides this module's own strings and its key file
 * (assets UCPaySDK/pay.png); it is left out of this source on purpose and is not rebuilt here, so
 * every call throws UnsupportedOperationException.
 */
public class ByteCipher {
    /**
     * Throws for any arguments, nulls included, so every path that goes through this class fails
     * here.
     */
    public static byte[] encrypt(int mode, byte[] data, int[] key) {
        throw new UnsupportedOperationException("ByteCipher is a placeholder");
    }

    public static void decrypt(byte[] data, int[] key) {
        throw new UnsupportedOperationException("ByteCipher is a placeholder");
    }
}
