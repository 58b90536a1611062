/*
 * Tests HttpRequester against a local HTTP server and an HTTPS server, whose /echo handlers answer
 * with the method, the raw query and the body. The HTTP server also serves a WML page whose
 * onenterforward go link points back to /echo, and a 302 that points to /echo. The tests cover GET
 * with extra parameters, WML and Location redirects, HEAD status codes, form posts over both
 * schemes, the NO_NETWORK code when the fake network is down, and building and normalizing URLs.
 */
package cn.uc.paysdk.upgrade.util;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import cn.uc.paysdk.upgrade.ModuleVars;
import cn.uc.paysdk.upgrade.TestNetworks;
import cn.uc.paysdk.upgrade.TestServer;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    private TestServer server;
    private TestServer https;

    @Before
    public void setUp() throws Exception {
        // Init with an empty bundle sets ModuleVars.context, which the fake network is attached
        // to.
        ModuleVars.init(RuntimeEnvironment.getApplication(), new Bundle());
        TestNetworks.connectWifi(ModuleVars.context);
        server = TestServer.http()
                .on("/echo", HttpRequesterTest::echo)
                .on("/wml", exchange -> TestServer.reply(exchange, 200, "text/vnd.wap.wml",
                        ("<wml><card><onevent type=\"onenterforward\">\r\n<go href=\""
                                + server.url("/echo?from=wml&amp;n=1") + "\"></go></onevent></card></wml>").getBytes()))
                .on("/moved", exchange -> {
                    exchange.getResponseHeaders().set("Location", server.url("/echo?from=302"));
                    // An empty body makes reply send length -1, so the 302 carries only the
                    // Location header.
                    TestServer.reply(exchange, 302, null, new byte[0]);
                });
        https = TestServer.https().on("/echo", HttpRequesterTest::echo);
    }

    @After
    public void tearDown() {
        server.stop();
        https.stop();
    }

    /** Answers with the method, the query and the request body. */
    private static void echo(HttpExchange exchange) throws IOException {
        // A request with no query prints null here, which is why the POST expectations begin with
        // POST null.
        String body = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                + IoUtils.readString(exchange.getRequestBody());
        TestServer.reply(exchange, 200, "text/plain", body.getBytes("UTF-8"));
    }

    private static HashMap<String, String> params(String key, String value) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        return params;
    }

    @Test
    public void getReturnsTheBodyAndFollowsWmlRedirects() {
        HttpRequester requester = new HttpRequester();
        // The params map is URL-encoded and appended after the existing query, so x y becomes x+y.
        // echo sends no CRLF, yet the expected text ends in one, so the body comes back with a
        // line ending added.
        assertEquals("GET a=1&q=x+y \r\n", requester.getBodyStrByGet(server.url("/echo?a=1"), params("q", "x y")));
        assertEquals(200, requester.getResponseCode());

        assertEquals("GET from=wml&n=1 \r\n", new HttpRequester().getBodyStrByGet(server.url("/wml"), null));
    }

    @Test
    public void getWithRedirectFollowsLocation() {
        HttpRequester requester = new HttpRequester();
        assertEquals("GET from=302 \r\n", requester.getBodyStrWithRedirect(server.url("/moved"), null));
        // getRedirectUrl keeps the Location that was followed.
        assertEquals(server.url("/echo?from=302"), requester.getRedirectUrl());
    }

    @Test
    public void headGivesTheStatus() {
        HttpRequester requester = new HttpRequester();
        assertEquals(200, requester.getResponseByHead(server.url("/echo")).getStatusLine().getStatusCode());
        // An unknown path gets the server's 404 back as a response rather than an error, and
        // getResponseCode keeps the last status.
        assertEquals(404, requester.getResponseByHead(server.url("/none")).getStatusLine().getStatusCode());
        assertEquals(404, requester.getResponseCode());
    }

    @Test
    public void postsFormsOverHttpAndHttps() throws Exception {
        Map<String, String> form = params("name", "a b&c");
        // The form is URL-encoded, with space as + and & as %26. postForm and postData send the
        // same body, and postData does so over HTTP and HTTPS alike.
        assertEquals("POST null name=a+b%26c", new String(new HttpRequester().postForm(server.url("/echo"), form), "UTF-8"));
        assertEquals("POST null name=a+b%26c", new String(new HttpRequester().postData(https.url("/echo"), form), "UTF-8"));
        assertEquals("POST null name=a+b%26c", new String(new HttpRequester().postData(server.url("/echo"), form), "UTF-8"));
    }

    @Test
    public void withoutNetworkGetReturnsEmpty() {
        TestNetworks.disconnect(ModuleVars.context);
        HttpRequester requester = new HttpRequester();
        assertEquals("", requester.getBodyStrByGet(server.url("/echo"), null));
        // Without a network, GET returns an empty string rather than null, and the response code
        // becomes NO_NETWORK.
        assertEquals(HttpRequester.NO_NETWORK, requester.getResponseCode());
    }

    @Test
    public void buildsAndNormalizesUrls() {
        HttpRequester requester = new HttpRequester();
        // buildUrl adds ? to a bare URL and & when a query already exists.
        assertEquals("http://x/a?c=d+e", requester.buildUrl("http://x/a", params("c", "d e")));
        assertEquals("http://x/a?b=1&c=d+e", requester.buildUrl("http://x/a?b=1", params("c", "d e")));
        // normalizeUrl adds the default port 443 for https when none is given, and keeps an
        // explicit port.
        assertEquals("https://x:443/a?b=1", requester.normalizeUrl("https://x/a?b=1"));
        assertEquals("https://x:8443/a", requester.normalizeUrl("https://x:8443/a"));
    }
}
