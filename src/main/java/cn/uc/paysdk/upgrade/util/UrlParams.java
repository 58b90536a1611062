/*
 * Builds and parses URL-style query strings and key=value lists from String maps. The builders
 * differ in order and encoding. buildSortedQuery sorts keys and writes raw values, while
 * buildEncodedQuery follows the map's iteration order and URL-encodes values. concatSortedPairs
 * joins sorted pairs with no separator, and removeKeysAndJoin starts from Map.toString. The map
 * parsers return a new HashMap, empty for null or empty input; the last value wins for a repeated
 * key, and pieces without the separator are skipped.
 */
package cn.uc.paysdk.upgrade.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UrlParams {
    /**
     * Returns the raw, undecoded value text. A match at position 0 is accepted, but elsewhere
     * '&name=' is required, so 'xa=1&a=2' for 'a' gives '2', not a hit inside 'xa'. The value runs
     * to the next '&' or the end, and a null queryString throws.
     */
    public static String getParamValue(String queryString, String paramName) {
        if (paramName == null || paramName.equals("")) {
            return null;
        }

        paramName += "=";
        int start = queryString.indexOf(paramName);
        if (start < 0) {
            return null;
        }

        if (start > 0) {
            paramName = "&" + paramName;
            start = queryString.indexOf(paramName);
            if (start < 0) {
                return null;
            }
        }
        start += paramName.length();
        int end = queryString.indexOf("&", start);
        if (end == -1) {
            end = queryString.length();
        }
        return queryString.substring(start, end);
    }

    /**
     * Keys are sorted, null or empty values are kept as 'k=', and nothing is encoded.
     */
    public static String toQueryString(Map<String, String> params) {
        return buildQueryExcluding(params, null);
    }

    /**
     * Keeps the map's iteration order, and a null encoding leaves values unencoded.
     */
    public static String toEncodedQuery(Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        return buildEncodedQuery(params, null, encoding);
    }

    /**
     * Removes each removeKeys entry from the caller's map itself. Every ',' in Map.toString
     * output, including commas inside values, is replaced by separator, which is a regex
     * replacement string, so '$' or '\' in it must be escaped.
     */
    public static String removeKeysAndJoin(Map<String, String> params, String separator,
                                           String[] removeKeys) {
        for (String key : removeKeys) {
            params.remove(key);
        }
        String ret = params.toString().replaceAll("", "");
        ret = ret.replaceAll(",", separator);
        return ret;
    }

    /**
     * Sorts whole 'k=v' strings, not keys: for {a=1, ab=2}, 'a=1' comes before 'ab=2' because '='
     * (61) is below 'b' (98). When skipEmpty is false, a null value is written as 'k='.
     */
    public static String concatSortedPairs(Map<String, String> paramMap, boolean skipEmpty) {
        List<String> paramList = new ArrayList<String>(paramMap.size());
        Iterator<Map.Entry<String, String>> iterator = paramMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (skipEmpty && StringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            paramList.add(entry.getKey() + "=" + (entry.getValue() == null ? "" : entry.getValue()));
        }
        Collections.sort(paramList);
        StringBuffer sb = new StringBuffer();
        for (String string : paramList) {
            sb.append(string);
        }
        return sb.toString();
    }

    /**
     * excludeKeys may be null, and exclusion matches keys exactly and case-sensitively.
     */
    public static String buildQueryExcluding(Map<String, String> params, String[] excludeKeys) {
        return buildSortedQuery(params, excludeKeys, true);
    }

    /**
     * Pairs follow keySet order, so a HashMap gives no fixed order, and '&' goes before every pair
     * but the first. Keys are never encoded, and a null value is written as 'k=' without encoding.
     */
    public static String buildEncodedQuery(Map<String, String> map, String[] excludeKeys, String encoding)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean empty = true;
        Iterator<String> iterator = map.keySet().iterator();
        String key = null;
        String value = null;
        while (iterator.hasNext()) {
            key = iterator.next();
            value = map.get(key);
            if (excludeKeys != null && Arrays.asList(excludeKeys).indexOf(key) >= 0) {
                continue;
            }
            if (empty) {
                empty = false;
            } else {
                sb.append("&");
            }
            if (value != null) {
                if (encoding != null) {
                    value = URLEncoder.encode(value, encoding);
                }
                sb.append(key + "=" + value);
            } else {
                sb.append(key + "=");
            }
        }
        return sb.toString();
    }

    /**
     * A non-empty value is written as is. A null or empty value is written as 'k=' only when
     * includeEmpty is true and is dropped otherwise. count, not i, decides the '&', so skipped
     * keys leave no stray separator: {b=2, a=, c=3} with includeEmpty false gives 'b=2&c=3'.
     */
    public static String buildSortedQuery(Map<String, String> paramMap, String[] excludeKeys,
                                          boolean includeEmpty) {
        StringBuffer sb = new StringBuffer();
        List<String> keys = new ArrayList<String>(paramMap.keySet());
        Collections.sort(keys);
        List<String> excludeList = null;
        if (excludeKeys != null) {
            excludeList = Arrays.asList(excludeKeys);
        }
        String key = null;
        String value = null;
        int count = 0;
        for (int i = 0; i < keys.size(); i++) {
            key = keys.get(i);
            if (excludeList != null && excludeList.indexOf(key) >= 0) {
                continue;
            }
            value = paramMap.get(key);
            if (StringUtils.isNotEmpty(value)) {
                sb.append((count == 0 ? "" : "&") + key + "=" + value);
                count++;
            } else if (includeEmpty) {
                sb.append((count == 0 ? "" : "&") + key + "=");
                count++;
            }
        }
        return sb.toString();
    }

    /**
     * Values are URL-decoded as UTF-8, as parseUrlParams does.
     */
    public static Map<String, String> parseQuery(String url) {
        return parseUrlParams(url, "utf-8");
    }

    /**
     * Keys and values are trimmed.
     */
    public static Map<String, String> parsePairs(String target, String pairSeparator, String valueSeparator) {
        return parseKeyValues(target, pairSeparator, valueSeparator, true);
    }

    /**
     * pairSeparator is a regular expression for String.split, so '|' or '.' must be escaped. The
     * split uses the first valueSeparator, so 'a=b=c' with '=' gives key 'a' and value 'b=c'.
     */
    public static Map<String, String> parseKeyValues(String target, String pairSeparator,
                                                     String valueSeparator, boolean trim) {
        Map<String, String> paramMap = new HashMap<String, String>();
        if (StringUtils.isEmpty(target)) {
            return paramMap;
        }

        String[] vars = target.split(pairSeparator);
        int eq;
        for (String var : vars) {
            eq = var.indexOf(valueSeparator);
            if (eq != -1) {
                if (trim) {
                    paramMap.put(var.substring(0, eq).trim(), var.substring(eq + 1).trim());
                } else {
                    paramMap.put(var.substring(0, eq), var.substring(eq + 1));
                }

            }
        }
        return paramMap;
    }

    public static String encodeQuery(Map<String, String> params)
            throws UnsupportedEncodingException {
        // Keeps the map's iteration order, excludes nothing and UTF-8-encodes values.
        return buildEncodedQuery(params, null, "utf-8");
    }

    public static String buildQueryWithSeparator(Map<String, String> params,
                                                 String separator) {
        // The empty removal list leaves params unchanged.
        return removeKeysAndJoin(params, separator, new String[]{});
    }

    public static String buildEncodedQueryExcluding(Map<String, String> params,
                                                    String[] excludeKeys) throws UnsupportedEncodingException {
        return buildEncodedQuery(params, excludeKeys, "utf-8");
    }

    public static Map<String, String> parseUrlParams(String url, String charset) {
        Map<String, String> paramMap = new HashMap<String, String>();
        if (StringUtils.isEmpty(url)) {
            return paramMap;
        }

        String[] vars = null;
        int start = url.indexOf("?");
        String urlStr = url;
        if (start != -1) {
            // 去掉域和path
            urlStr = url.substring(start + 1);
        }

        vars = urlStr.split("&");
        int eq;
        for (String var : vars) {
            eq = var.indexOf("=");
            if (eq != -1) {
                try {
                    paramMap.put(var.substring(0, eq).trim(),
                            URLDecoder.decode(var.substring(eq + 1).trim(), charset));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return paramMap;
    }

    /**
     * Convert map to(&key=value&key2=vv) multi params
     *
     * @param inMap The map to convert
     * @return The converted multi-value String
     */
    public static String flattenMultiValues(Map<String, String[]> inMap) {
        // Every pair, the first included, gets a leading '&', in map iteration order, and values
        // are not encoded. For example, {a=[1,2]} gives '&a=1&a=2'. An empty array yields '&a=',
        // and a null array throws NullPointerException.
        String value = "";
        for (String key : inMap.keySet()) {
            String[] inValues = inMap.get(key);
            if (inValues.length > 0) {
                for (String val : inValues) {
                    value += "&" + key + "=" + val;
                }
            } else {
                value += "&" + key + "=";
            }
        }
        return value;
    }
}
