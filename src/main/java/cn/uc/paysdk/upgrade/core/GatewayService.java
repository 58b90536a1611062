/*
 * Sends one signed form POST to the payment gateway, checks the gateway's signed answer and
 * returns its rsp_data as JSON, or null on any failure. The caller's GatewayRequest supplies the
 * service name, the business fields and the secure mode. Those are merged with common fields from
 * ModuleVars and signed with a keyed MD5 digest or RSA before posting. The response must report
 * status "ok" and pass signature verification before rsp_data is parsed. Every failure is logged
 * and swallowed, so callers see only null.
 */
package cn.uc.paysdk.upgrade.core;

import android.text.TextUtils;

import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.ModuleVars;
import cn.uc.paysdk.upgrade.util.HttpRequester;
import cn.uc.paysdk.upgrade.util.QueryStringUtil;
import cn.uc.paysdk.upgrade.util.RsaSigner;
import cn.uc.paysdk.upgrade.util.TextCodec;
import cn.uc.paysdk.upgrade.util.UrlParams;
import cn.uc.paysdk.upgrade.util.UpgradeLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 网关请求服务类
 * 
 */
public class GatewayService
{
    private static final String LOG_TAG = "GatewayService";
    public static final String MD5_ALGORITHM = "MD5";
    public static final String RSA_ALGORITHM = "RSA";

    /**
     * 请求网关
     * 
     * @param gatewayRequest
     *            网关请求者，外部类可实现这个进行网关请求
     * @return 网关响应数据的rsp_data
     */
    public static JSONObject request(GatewayRequest gatewayRequest)
    {
        // Uses the fixed gateway address from ModuleVars.
        return request(ModuleVars.GATEWAY_URL, gatewayRequest);
    }

    /**
     * 请求网关
     * 
     * @param gatewayRequest
     *            网关请求者，外部类可实现这个进行网关请求
     * @return 网关响应数据的rsp_data
     */
    public static JSONObject request(String url, GatewayRequest gatewayRequest)
    {
        UpgradeLogger.logDebug(LOG_TAG, "start request");
        JSONObject gatewayResponseRspData = null;
        try
        {
            // 1.填充网关请求公共字段
            Map<String, String> gatewayData = new HashMap<String, String>();
            gatewayData.put("service", gatewayRequest.getService());
            gatewayData.put("version", "1.0");
            // game_id and biz_id come from ModuleVars, so ModuleVars.init must have run first, or
            // these entries are null.
            gatewayData.put("game_id", ModuleVars.gameId);
            gatewayData.put("biz_id", ModuleVars.bizId);
            String secureMode = gatewayRequest.getSecureMode();
            gatewayData.put("secure_mode", secureMode);

            JSONObject requestData = new JSONObject();
            // The caller's fields are serialised into the single req_data string, so they are
            // covered by the signature; a JSONException here ends in the catch below and the
            // method returns null.
            gatewayRequest.fillRequest(requestData);
            gatewayData.put("req_data", requestData.toString());

            // 2.签名
            String gatewayDataString = QueryStringUtil.buildSignString(gatewayData, null, false);
            
            UpgradeLogger.logDebug(LOG_TAG, "网关请求签名数据:" + gatewayDataString);
            String sign;
            // 2.1根据参数生成签名
            if (MD5_ALGORITHM.equalsIgnoreCase(secureMode))
            {
                // Keyed digest: signKey is appended to the signed string before hashing, for
                // example "a=1&b=2" becomes "a=1&b=2" + signKey.
                sign = TextCodec.digestHex(gatewayDataString + ModuleVars.signKey);
            }
            else
            {
                sign = RsaSigner.sign(gatewayDataString, ModuleVars.signKey);
            }
            UpgradeLogger.logDebug(LOG_TAG, "request data sign:" + sign);
            // 2.3 加入签名
            gatewayData.put("sign", sign);

            // 2.网络交互
            byte[] gatewayResponseBytes = new HttpRequester().postForm(url, gatewayData);
            if (gatewayResponseBytes == null || (gatewayResponseBytes.length < 0))
            {
                UpgradeLogger.logError(LOG_TAG, "network error:make sure network is connected!");
            }
            else
            {
                // 3.解析网关响应
                String gatewayResponse = new String(gatewayResponseBytes, "UTF-8");
                JSONObject gatewayResponseJson = new JSONObject(gatewayResponse);
                // getString throws JSONException when "status" is absent, so a missing status
                // reaches the JSON catch, not the not-ok branch.
                String gatewayStatus = gatewayResponseJson.getString("status");
                if (gatewayStatus == null || (!gatewayStatus.equalsIgnoreCase("ok")))
                {
                    // error_code and error_msg are also read with getString, so an error response
                    // lacking either one ends in the JSON catch instead of this log.
                    UpgradeLogger.logError(LOG_TAG, "[errorCode:"+(gatewayResponseJson.getString("error_code"))+"]response status is not ok. msg:"
                            + gatewayResponseJson.getString("error_msg"));
                }
                else
                {
                    // 4.处理响应成功
                    // 4.1 验证签名
                    // 4.1.1 验签数据
                    // 4.1.1.1提取响应签名
                    String signSecureMode = gatewayResponseJson.getString("secure_mode");
                    String rspData = gatewayResponseJson.getString("rsp_data");
                    // An empty or blank-free "" rsp_data is rejected before verification and the
                    // method returns null.
                    if (TextUtils.isEmpty(rspData))
                    {
                        UpgradeLogger.logError(LOG_TAG, "response body is empty!");
                    }
                    else
                    {
                        // 4.1.1.2获取签名参数子集
                        Map<String, String> responseDataForSign = new HashMap<String, String>();
                        responseDataForSign.put("status", gatewayStatus);
                        responseDataForSign.put("secure_mode", signSecureMode);
                        responseDataForSign.put("rsp_data", rspData);
                        String responseDataString = UrlParams.toQueryString(responseDataForSign);

                        String gatewayResponseSign = gatewayResponseJson.getString("sign");
                        boolean verifyPass = false;

                        UpgradeLogger.logDebug(LOG_TAG, "网关响应签名数据" + responseDataString);
                        // 4.1.2 验签
                        if (QueryStringUtil.ALGORITHM.equalsIgnoreCase(signSecureMode))
                        {
                            verifyPass = RsaSigner.verify(responseDataString, gatewayResponseSign, ModuleVars.publicKey);
                        }
                        // The keyed MD5 is accepted only for a request that was itself signed with MD5.
                        else if (MD5_ALGORITHM.equalsIgnoreCase(signSecureMode) && MD5_ALGORITHM.equalsIgnoreCase(secureMode))
                        {
                            String computeSign = TextCodec.digestHex(responseDataString + ModuleVars.signKey);
                            verifyPass = computeSign.equalsIgnoreCase(gatewayResponseSign);
                        }
                        else
                        {
                            // An unknown or disallowed mode leaves verifyPass false, so the
                            // response is rejected below.
                            UpgradeLogger.logError(LOG_TAG, "invalid response secure_mode[" + signSecureMode + "]");
                        }

                        // 4.1.3 验签失败
                        if (!verifyPass)
                        {
                            UpgradeLogger.logError(LOG_TAG, "failed to verify response!");
                        }
                        else
                        {
                            // 4.2 获取响应参数的rsp_data
                            UpgradeLogger.logDebug(LOG_TAG, "request succeed!");
                            // rsp_data is itself JSON text inside the outer response and is parsed
                            // a second time; if that parse fails, the result is still null.
                            gatewayResponseRspData = new JSONObject(rspData);
                        }
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            UpgradeLogger.logError(LOG_TAG, "failed[Unsupport encoding]!");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            UpgradeLogger.logError(LOG_TAG, "failed[Network IO error]!");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            UpgradeLogger.logError(LOG_TAG, "failed[Json Object is invalid]!");
        }
        catch (SDKError e)
        {
            // SDKError is printed but not written through UpgradeLogger.
            e.printStackTrace();
        }

        // Non-null only when every step above succeeded.
        return gatewayResponseRspData;
    }

    /**
     * Implemented by callers to describe one gateway call. getSecureMode sets how the request is
     * signed, and also whether an MD5-signed response can be accepted.
     */
    public interface GatewayRequest
    {
        /**
         * @return 网关请求
         */
        public String getService();

        /**
         * @param requestData
         *            网关请求参数
         */
        public void fillRequest(JSONObject requestData) throws JSONException;

        /**
         * @return 返回签名算法
         */
        public String getSecureMode();
    }
}
