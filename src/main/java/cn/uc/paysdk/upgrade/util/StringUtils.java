/*
 * Null-safe checks on strings. isEmpty and isNotEmpty test only the length, while isBlank also
 * treats a string of nothing but whitespace as blank.
 */
package cn.uc.paysdk.upgrade.util;

public class StringUtils {
    /**
     * Whitespace is judged by Character.isWhitespace, so " \t" is blank but a non-breaking space
     * is not.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(String str) {
        return (str != null) && (str.length() > 0);
    }

    public static boolean isEmpty(String str) {
        return (null == str) || (str.length() == 0);
    }
}
