/*
 * Builds a digest over data fed in chunks and counts the bytes. Call update for each chunk, call
 * finish once, then read getHexDigest. If the digest can't be created, update and finish do
 * nothing and the hex digest stays empty.
 */
package cn.uc.paysdk.upgrade.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StreamMd5Computer {
    private static final String TAG = "StreamMd5Computer";
    private String hexDigest = "";
    private MessageDigest digest;
    private int byteCount;

    public StreamMd5Computer() {
        try {
            digest = MessageDigest.getInstance("");
            digest.reset();
            byteCount = 0;
        } catch (NoSuchAlgorithmException e) {
            UpgradeLogger.logWarn("static", e.toString());
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and values below 16 get a leading '0' (0x0a
     * becomes '0a'). digest() also resets the digest, so a second call covers only data added
     * after the first.
     */
    public void finish() {
        if (null != digest) {
            try {
                StringBuilder sb = new StringBuilder();
                byte[] result = digest.digest();
                sb.setLength(0);
                for (int i = 0; i < result.length; i++) {
                    int val = result[i] & 0xff;
                    if (val < 16) {
                        sb.append('0');
                    }
                    sb.append(Integer.toHexString(val));
                }
                hexDigest = sb.toString();
            } catch (Exception e) {
                UpgradeLogger.logDebug(TAG, "" + e.toString());
            }
        }
    }

    public void update(byte[] buffer, int offset, int len) {
        if (null != digest) {
            try {
                digest.update(buffer, offset, len);
                // len is counted only after the digest accepted the chunk.
                byteCount += len;
            } catch (Exception e) {
                UpgradeLogger.logDebug(TAG, "" + e.toString());
            }
        }
    }

    /**
     * Empty until finish has run.
     */
    public String getHexDigest() {
        return hexDigest;
    }

    public int getByteCount() {
        return byteCount;
    }
}
