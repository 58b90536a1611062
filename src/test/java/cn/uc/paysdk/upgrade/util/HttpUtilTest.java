/*
 * Runs HttpUtil's GET and POST helpers against a local HTTPS test server whose /echo handler
 * writes back the method, raw query, Content-Type and body, so each assertion reads what the
 * request really carried. setUp builds a new server before each test and tearDown stops it
 * afterwards.
 */
package cn.uc.paysdk.upgrade.util;

import static org.junit.Assert.assertEquals;

import cn.uc.paysdk.upgrade.TestServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private TestServer https;

    @Before
    public void setUp() throws Exception {
        https = TestServer.https()
                .on("/echo", exchange -> {
                    // The echo is "METHOD query content-type", a newline, then the body; a missing
                    // query or header prints as "null", which is why the GET check expects a
                    // trailing "null" and no body.
                    String body = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                            + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                            + IoUtils.readString(exchange.getRequestBody());
                    TestServer.reply(exchange, 200, "text/plain", body.getBytes("UTF-8"));
                })
                .on("/gbk", exchange -> TestServer.reply(exchange, 200, "text/plain", "升级".getBytes("GBK")));
    }

    @After
    public void tearDown() {
        // setUp starts a new server for every test, so each one is stopped here.
        https.stop();
    }

    @Test
    public void getAppendsTheQuery() throws Exception {
        // The extra query "b=2" is joined to the URL's own "a=1" with "&".
        assertEquals("GET a=1&b=2 null", HttpUtil.get(https.url("/echo?a=1"), "b=2"));
        // /gbk sends GBK bytes, so decoding with the given charset must give back the same text; a
        // null query adds nothing to the URL.
        assertEquals("升级", HttpUtil.getWithCharset(https.url("/gbk"), null, "GBK"));
    }

    @Test
    public void postsTheEncodedFormOrABodyWithItsContentType() throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("name", "a b");
        form.put("city", "北京");
        // Form fields keep insertion order and are URL-encoded as UTF-8: the space becomes "+" and
        // each of the two characters becomes three %XX bytes; the query stays null.
        assertEquals("POST null application/x-www-form-urlencoded\nname=a+b&city=%E5%8C%97%E4%BA%AC",
                HttpUtil.post(https.url("/echo"), form));
        // The string body goes out unchanged under the Content-Type passed in.
        assertEquals("POST null application/json\n{\"k\":1}",
                HttpUtil.postWithContentType("{\"k\":1}", https.url("/echo"), "UTF-8", "application/json", 5000));
    }
}
