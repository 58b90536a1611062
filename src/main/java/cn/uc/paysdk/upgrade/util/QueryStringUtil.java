/*
 * Turns a parameter map into strings. buildQueryString keeps the map's iteration order and can
 * URL-encode values. buildSignString sorts the keys and joins raw values, so the same map always
 * yields the same string. Both skip any key listed in the filter array.
 */
package cn.uc.paysdk.upgrade.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 请求参数处理
 * 
 */
public class QueryStringUtil {

	public static RsaSigner signer = new RsaSigner();
	
	public static String ALGORITHM = "RSA";

	public static String buildQueryString(Map<String, String> params,
			String[] filterKeys, String charset)
			throws UnsupportedEncodingException {
		StringBuilder queryString = new StringBuilder();

		List<String> filterKeyList = null;
		if (filterKeys != null)
			filterKeyList = Arrays.asList(filterKeys);

		boolean isFirst = true;
		Iterator<String> iterator = params.keySet().iterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = params.get(key);
			// Filtered keys are skipped before the separator is written, so no stray "&" appears.
			if (filterKeyList != null && filterKeyList.indexOf(key) >= 0) {
				continue;
			}

			if (isFirst) {
				isFirst = false;
			} else {
				queryString.append("&");
			}
			// A null value is written as "key=".
			if (value == null) {
				queryString.append(key + "=");
				continue;
			}
			// Only values are encoded, never keys; with charset UTF-8, {a="x y", b=null} becomes
			// "a=x+y&b=".
			queryString.append(key + "="
					+ (charset == null ? value : URLEncoder.encode(value,charset)));
		}
		return queryString.toString();
	}

	/**
	 * 生成签名字符串
	 */
	public static String buildSignString(Map<String, String> params,
			String[] filters,boolean includeEmpty) {
		StringBuffer strBuf = new StringBuffer();
		// 参数键，排序
		ArrayList<String> paramKeys = new ArrayList<String>(params.keySet());
		// Natural String order is case-sensitive, so "Z" sorts before "a", and values are appended
		// unencoded. For {b="2", a="1", c=""} the result is "a=1&b=2", or "a=1&b=2&c=" when
		// includeEmpty is true.
		Collections.sort(paramKeys);

		List<String> filterKeys = null;
		if (filters != null)
			filterKeys = Arrays.asList(filters);

		int cnt = 0;
		for (int i = 0; i < paramKeys.size(); i++) {
			String key = paramKeys.get(i);
			if (filterKeys != null && filterKeys.indexOf(key) >= 0)
				continue;
			String value = params.get(key);
			// Empty or null values are left out unless includeEmpty is set, in which case they
			// appear as "key=".
			if (StringUtils.isNotEmpty(value)) {
				strBuf.append((cnt == 0?"":"&")  + key + "=" + value);
				cnt++;
			} else if (includeEmpty) {
				strBuf.append((cnt == 0?"":"&")  + key + "=");
				cnt++;
			}
		}
 		return strBuf.toString();
	}

}
