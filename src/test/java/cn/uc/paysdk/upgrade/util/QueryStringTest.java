/*
 * Pins down how QueryStringUtil, UrlParams and TextCodec build and read parameter strings: sorted
 * sign strings with excluded keys, optional value encoding, query parsing, multi-value flattening
 * and a XOR round trip. The map helper keeps insertion order, so unsorted input stays visible to
 * the code under test.
 */
package cn.uc.paysdk.upgrade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class QueryStringTest {
    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void signStringsAreSortedFilteredAndSkipEmptyValues() {
        Map<String, String> params = map("b", "2", "sign", "x", "a", "1", "c", "");
        // Keys come out sorted as a, b, c, "sign" is dropped, and the false flag drops "c" because
        // its value is empty; true keeps it as "c=".
        assertEquals("a=1&b=2", QueryStringUtil.buildSignString(params, new String[] {"sign"}, false));
        assertEquals("a=1&b=2&c=", QueryStringUtil.buildSignString(params, new String[] {"sign"}, true));
        assertEquals("a=1&b=2&c=", UrlParams.buildSortedQuery(params, new String[] {"sign"}, true));
        // With null exclusions every key stays, so "sign=x" sorts last.
        assertEquals("a=1&b=2&sign=x", UrlParams.buildSortedQuery(params, null, false));
    }

    @Test
    public void queryStringsEncodeValuesOnlyWithACharset() throws Exception {
        Map<String, String> params = map("q", "a b&c", "n", "1");
        // Without a charset, values go out raw, so the "&" inside "a b&c" is not escaped.
        assertEquals("q=a b&c&n=1", QueryStringUtil.buildQueryString(params, null, null));
        // UTF-8 turns the space into "+" and "&" into "%26"; "n" is excluded.
        assertEquals("q=a+b%26c", QueryStringUtil.buildQueryString(params, new String[] {"n"}, "UTF-8"));
        // encodeQuery keeps insertion order, q before n, rather than sorting.
        assertEquals("q=a+b%26c&n=1", UrlParams.encodeQuery(params));
    }

    @Test
    public void urlParamsAreParsedAndFound() {
        // Only the part after "?" is parsed and values are decoded; "flag", which has no "=", is
        // absent. Copying into a HashMap makes the comparison ignore order.
        Map<String, String> parsed = UrlParams.parseQuery("http://x/p?q=a+b%26c&n=1&flag");
        assertEquals(map("q", "a b&c", "n", "1"), new HashMap<String, String>(parsed));

        // Keys must match whole, so "xid" never matches "id".
        assertEquals("1", UrlParams.getParamValue("id=1&xid=2", "id"));
        assertEquals("2", UrlParams.getParamValue("xid=1&id=2&z=3", "id"));
        assertNull(UrlParams.getParamValue("xid=1", "id"));
    }

    @Test
    public void multiValuesRepeatTheKey() {
        Map<String, String[]> values = new LinkedHashMap<String, String[]>();
        values.put("k", new String[] {"1", "2"});
        values.put("e", new String[0]);
        // Each value repeats the key after a leading "&", and an empty array still writes "e=".
        assertEquals("&k=1&k=2&e=", UrlParams.flattenMultiValues(values));
    }

    @Test
    public void xorDecodeReversesXorEncode() {
        String text = "ver=3.0.0&name=Жук";
        String encoded = TextCodec.xorEncode(text, "key");
        // Every input char becomes four output chars: 18 chars give 72.
        assertEquals(text.length() * 4, encoded.length());
        assertEquals(text, TextCodec.xorDecode(encoded, "key"));
    }
}
