/*
 * Text helpers: hex digests, a four-digit-per-char XOR encoding, request signature building, and
 * wrappers that pass byte payloads to ByteCipher with int keys. toKeyArray turns each string table
 * into those ints through xorDecode, Base64Codec and a big-endian read. The decode paths build
 * their string from the array after ByteCipher.decrypt, skipping 8 leading and 2 trailing bytes,
 * so input must be at least 10 bytes long.
 */
package cn.uc.paysdk.upgrade.util;

import android.text.TextUtils;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TextCodec {
    private static final String EMPTY_KEY = "";

    /**
     * Used only by decodeResponseAlt; KEY_TABLE_B feeds decodeResponse and encodeBytes.
     */
    private static final String KEY_TABLE_A[] = {EMPTY_KEY,
            EMPTY_KEY, EMPTY_KEY, EMPTY_KEY, EMPTY_KEY,
            EMPTY_KEY, EMPTY_KEY, EMPTY_KEY, EMPTY_KEY,
            EMPTY_KEY, EMPTY_KEY, EMPTY_KEY, EMPTY_KEY,
            EMPTY_KEY, EMPTY_KEY, EMPTY_KEY};

    private static final String KEY_TABLE_B[] = { EMPTY_KEY,
            EMPTY_KEY, EMPTY_KEY, EMPTY_KEY, EMPTY_KEY,
            EMPTY_KEY, EMPTY_KEY, EMPTY_KEY, EMPTY_KEY,
            EMPTY_KEY, EMPTY_KEY, EMPTY_KEY, EMPTY_KEY,
            EMPTY_KEY, EMPTY_KEY, EMPTY_KEY};

    /**
     * A read returning 0 ends the loop just as end of stream does. Any exception yields null
     * instead of a digest, and the stream is not closed.
     */
    public static String digestStream(InputStream is) {
        String digest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("");
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, read);
            }
            digest = toHex(messageDigest.digest());
        } catch (Exception e) {
        }
        return digest;
    }

    /**
     * 计算字符串的摘要
     * @param source 处理的原字符串
     * @return 十六进制摘要字符串，出错返回空字符串
     */
    public static String digestHex(String source) {
        // Unlike digestStream, a failure returns an empty string. Only NoSuchAlgorithmException is
        // caught, so a null source throws NullPointerException, and getBytes uses the platform
        // default charset.
        String ret = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("");
            StringBuilder sb = new StringBuilder();
            messageDigest.reset();
            messageDigest.update(source.getBytes());
            byte[] result = messageDigest.digest();
            sb.setLength(0);
            for (int i = 0; i < result.length; i++) {
                int val = result[i] & 0xff;
                if (val < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(val));
            }
            ret = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            UpgradeLogger.logWarn("static", e.toString());
        }
        return ret;
    }

    /**
     * Each char is XORed with desKey, cycling through the key, and written as a decimal
     * zero-padded to four digits. For example, 'A' (65) with 'B' (66) gives 3, written '0003'. An
     * empty desKey with a non-empty src throws StringIndexOutOfBoundsException.
     */
    public static String xorEncode(String src, String desKey) {
        int answer[] = new int[src.length()];
        int j = 0;
        for (int i = 0; i < src.length(); i++, j++) {
            if (j == desKey.length()) {
                j = 0;
            }

            answer[i] = src.charAt(i) ^ desKey.charAt(j);
        }

        String answerStr = "";
        String temp = "";
        for (int i = 0; i < src.length(); i++) {
            if (answer[i] < 10) {
                temp = "000" + answer[i];
            } else if (answer[i] < 100) {
                temp = "00" + answer[i];
            } else if (answer[i] < 1000) {
                temp = "0" + answer[i];
            } else {
                temp = "" + answer[i];
            }
            answerStr += temp;
        }

        return answerStr;
    }

    /**
     * Appends osType, gameid and key, then every entry except 'sign' as 'k=v', sorted as whole
     * strings, and returns digestHex of the result. For example, {b=2, a=1} appends 'a=1b=2', and
     * a null value appears as 'k=null'.
     */
    public static String buildSignature(String osType, String gameid,
                                        String key, HashMap<String, String> map) {
        List<String> paramList = collectSignPairs(map);
        StringBuilder sb = new StringBuilder();
        sb.append(osType);
        sb.append(gameid);
        sb.append(key);
        // 键值排序
        Collections.sort(paramList);
        for (String string : paramList) {
            sb.append(string);
        }
        return digestHex(sb.toString());
    }

    /**
     * The return value of ByteCipher.decrypt is unused and resp itself is read afterwards, so the
     * caller's array is handed over. The string covers bytes 8 through length-3 in the platform
     * default charset.
     */
    public static String decodeResponse(byte[] resp) {
        int[] key = toKeyArray(KEY_TABLE_B);
        ByteCipher.decrypt(resp, key);
        return new String(resp, 8, resp.length - 10);
    }

    /**
     * The key match is exact and case-sensitive, and a null key throws NullPointerException.
     */
    private static List<String> collectSignPairs(Map<String, String> paramMap) {
        List<String> paramList = new ArrayList<String>(paramMap.size());
        Iterator<Map.Entry<String, String>> iterator = paramMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (entry.getKey().equals("sign")) {
                continue;
            }

            paramList.add(entry.getKey() + "=" + value);
        }
        return paramList;
    }

    /**
     * Each entry goes through xorDecode, gets 'AAAA' before it and '==' after it, is decoded by
     * Base64Codec, and its first four bytes become one int.
     */
    private static int[] toKeyArray(String[] table) {
        int[] keys = new int[table.length];
        byte[] base64Data = null;
        for (int i = 0; i < table.length; i++) {
            base64Data = Base64Codec.decode("AAAA" + xorDecode(EMPTY_KEY
                    + table[i], EMPTY_KEY) + "==");
            keys[i] = bytesToInt(base64Data);
        }
        return keys;
    }

    /**
     * Splits src into four-digit decimal groups, parses each and XORs it with the cycling desKey
     * char; for example, '0003' with 'B' gives 3^66 = 65, which is 'A'. Digits left over past a
     * multiple of four are ignored, and a non-numeric group throws NumberFormatException.
     */
    public static String xorDecode(String src, String desKey) {
        char answer[] = new char[src.length() / 4];
        int j = 0;
        for (int i = 0; i < src.length() / 4; i++, j++) {
            if (j == desKey.length()) {
                j = 0;
            }

            answer[i] = (char) ((char) Integer.parseInt(src.substring(i * 4,
                    i * 4 + 4)) ^ desKey.charAt(j));
        }

        String answerStr = "";
        for (int i = 0; i < (src.length()) / 4; i++) {
            answerStr += answer[i] + "";
        }
        return answerStr;
    }

    /**
     * Same as decodeResponse, but with the KEY_TABLE_A ints.
     */
    public static String decodeResponseAlt(byte[] resp) {
        int[] key = toKeyArray(KEY_TABLE_A);
        ByteCipher.decrypt(resp, key);
        return new String(resp, 8, resp.length - 10);
    }

    /**
     * The text is encoded in the platform default charset and uses the same KEY_TABLE_B ints that
     * decodeResponse passes to decrypt.
     */
    public static byte[] encodeBytes(String combinedData) {
        return ByteCipher.encrypt(5, combinedData.getBytes(),
                toKeyArray(KEY_TABLE_B));
    }

    /**
     * Each byte maps to two chars through HEX_DIGITS, high nibble first; for example, 0x3f indexes
     * 3 and then 15.
     */
    private static String toHex(byte[] data) {
        final char[] HEX_DIGITS = {};

        final int length = data.length;
        char[] result = new char[length * 2];
        for (int i = 0; i < length; i++) {
            byte b = data[i];
            result[i * 2] = HEX_DIGITS[(b >>> 4) & 0xf];
            result[i * 2 + 1] = HEX_DIGITS[b & 0xf];
        }

        return new String(result);
    }

    /**
     * Returns false for null or empty text; otherwise the startsWith check decides.
     */
    public static boolean isNonEmptyText(String cipherData) {
        if (TextUtils.isEmpty(cipherData)) {
            return false;
        } else {
            if (!cipherData.startsWith("")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Big-endian: the first of the four bytes lands in the top 8 bits, so {0,0,1,2} gives 258. The
     * array needs at least 4 bytes.
     */
    private static int bytesToInt(byte[] data) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (data[i] & 0xff);
        }
        return result;
    }

    /**
     * 加密字符串
     *
     * @param src 明文
     * @return 密文
     */
    public static String encryptToString(String src) {
        // On any exception the input comes back unchanged. ISO-8859-1 maps each byte 0-255 to
        // exactly one char, so decryptString can recover the bytes.
        String result = src;
        int key[] = {};
        try {
            byte data[] = ByteCipher.encrypt(5,
                    src.getBytes(), key);
            result = new String(data, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 解密字符串
     *
     * @param cipher 密文
     * @return 明文
     */
    public static String decryptString(String cipher) {
        // Reverses the ISO-8859-1 mapping to get the bytes back and decodes bytes 8 through
        // length-3 as UTF-8. On any exception, including input shorter than 10 chars, the input
        // comes back unchanged.
        String result = cipher;
        try {
            int key[] = {};
            byte data[] = cipher.getBytes("ISO-8859-1");
            ByteCipher.decrypt(data, key);
            result = new String(data, 8, data.length - 10, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
