/*
 * Drives GatewayService.request against a local server that records the posted form and answers
 * with a canned JSON body. setUp initializes ModuleVars with game and business ids and a sign key,
 * connects a fake Wi-Fi network and installs the /gw handler. The handler reads the response field
 * when each request arrives, so every test sets that field before calling. The tests check the
 * posted fields and their signature, check that rsp_data comes back only for signed ok responses,
 * and check that RSA signing or an unreachable server gives null.
 */
package cn.uc.paysdk.upgrade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import cn.uc.paysdk.upgrade.ModuleVars;
import cn.uc.paysdk.upgrade.TestNetworks;
import cn.uc.paysdk.upgrade.TestServer;
import cn.uc.paysdk.upgrade.util.IoUtils;
import cn.uc.paysdk.upgrade.util.QueryStringUtil;
import cn.uc.paysdk.upgrade.util.TextCodec;
import cn.uc.paysdk.upgrade.util.UrlParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {
    private TestServer server;
    private Map<String, String> posted;
    private String response;

    @Before
    public void setUp() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("game_id", "100001");
        bundle.putString("biz_id", "2001");
        ModuleVars.init(RuntimeEnvironment.getApplication(), bundle);
        // Both signing the request and the response helper below read this key.
        ModuleVars.signKey = "secret";
        TestNetworks.connectWifi(ModuleVars.context);
        server = TestServer.http().on("/gw", exchange -> {
            // The form is parsed on every request; posted stays null until a request reaches the
            // server, which the RSA test relies on.
            posted = UrlParams.parseQuery(IoUtils.readString(exchange.getRequestBody()));
            TestServer.reply(exchange, 200, "application/json", response.getBytes("UTF-8"));
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static GatewayService.GatewayRequest checkRequest(final String secureMode) {
        return new GatewayService.GatewayRequest() {
            @Override
            public String getService() {
                return "cn.uc.paysdk.update.check";
            }

            @Override
            public void fillRequest(JSONObject requestData) throws JSONException {
                requestData.put("game_ver", "2.1");
            }

            @Override
            public String getSecureMode() {
                return secureMode;
            }
        };
    }

    /** A gateway response signed as the code verifies it, unless sign is given. */
    private static String response(String status, String secureMode, String sign) throws JSONException {
        String rspData = "{\"check_result\":1,\"ver\":\"3.1\"}";
        Map<String, String> signed = new HashMap<String, String>();
        signed.put("status", status);
        signed.put("secure_mode", secureMode);
        signed.put("rsp_data", rspData);
        if (sign == null) {
            // The expected signature is the digest of the three signed fields as a query string
            // followed by the sign key. error_code and error_msg are added afterwards, so they
            // stay outside the signature.
            sign = TextCodec.digestHex(UrlParams.toQueryString(signed) + ModuleVars.signKey);
        }
        return new JSONObject(signed).put("sign", sign).put("error_code", "E1").put("error_msg", "failed").toString();
    }

    @Test
    public void postsTheSignedFormAndReturnsVerifiedRspData() throws Exception {
        response = response("ok", "MD5", null);

        JSONObject rspData = GatewayService.request(server.url("/gw"), checkRequest("MD5"));

        assertEquals(1, rspData.getInt("check_result"));
        assertEquals("3.1", rspData.getString("ver"));
        assertEquals("cn.uc.paysdk.update.check", posted.get("service"));
        assertEquals("1.0", posted.get("version"));
        assertEquals("100001", posted.get("game_id"));
        assertEquals("2001", posted.get("biz_id"));
        assertEquals("MD5", posted.get("secure_mode"));
        // req_data carries the JSON that fillRequest wrote, serialized as one string field of the
        // form.
        assertEquals("{\"game_ver\":\"2.1\"}", posted.get("req_data"));
        Map<String, String> unsigned = new HashMap<String, String>(posted);
        String sign = unsigned.remove("sign");
        // The request signature covers every posted field except sign, joined by QueryStringUtil
        // and followed by the key.
        assertEquals(TextCodec.digestHex(QueryStringUtil.buildSignString(unsigned, null, false) + "secret"), sign);
    }

    @Test
    public void rejectedResponsesGiveNull() throws Exception {
        // A failed status, a forged signature, and a correctly signed SHA secure_mode answering an
        // MD5 request each make request return null.
        String[] rejected = {
                response("fail", "MD5", null),
                response("ok", "MD5", "forged"),
                response("ok", "SHA", null),
        };
        for (String body : rejected) {
            response = body;
            // The body is the assertion message, so a failure names the response that got through.
            assertNull(body, GatewayService.request(server.url("/gw"), checkRequest("MD5")));
        }
    }

    @Test
    public void rsaSigningAndAnAbsentServerGiveNull() throws Exception {
        response = response("ok", "MD5", null);
        assertNull(GatewayService.request(server.url("/gw"), checkRequest("RSA")));
        assertNull("RSA signing fails before anything is posted", posted);

        // A refused connection also ends in null rather than an exception.
        assertNull(GatewayService.request(TestServer.refusedUrl(), checkRequest("MD5")));
    }
}
