/*
 * Detects WAP-style redirects that arrive as a 200 WML page rather than an HTTP redirect status,
 * and pulls the target URL out of that page. getWmlRedirectUrl checks the status and Content-Type,
 * then passes the body to extractRedirectUrl, which matches the href of an onenterforward event;
 * both return an empty string when no usable URL is found.
 */
package cn.uc.paysdk.upgrade.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 检测是否为WAP重定向获取重定向URL的辅助类
 */
public class WapRedirectHelper {
    /*
     * For wap redirect
     */
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String WML_CONTENT_TYPE = "text/vnd.wap.wml";

    /**
     * 从HTML内容中提取URL
     * 
     * @param responseContent HTML内容
     * @return URL，失败则为空
     */
    public static String extractRedirectUrl(String responseContent) {
        // The pattern needs exactly a CRLF between the onevent and go tags, so other line endings
        // or extra spacing make it miss; the greedy group can run up to a later closing tag on the
        // same line.
        Pattern redirectPattern = Pattern
                .compile("<onevent\\stype=\\\"onenterforward\\\">\r\n<go\\shref=\\\"(.*)\\\"><\\/go><\\/onevent>");
        Matcher matcher = redirectPattern.matcher(responseContent);
        String redirectUrl = "";
        if (matcher.find()) {
            if (matcher.groupCount() >= 1) {
                // The href comes from WML markup, so escaped "&amp;" is turned back into "&"
                // before the URL is used.
                redirectUrl = matcher.group(1).replace("&amp;", "&");
                // Only absolute http or https targets are kept; a relative href such as "next.wml"
                // is reset to empty.
                if (redirectUrl.startsWith("http://") || redirectUrl.startsWith("https://")) {
                    // ie URL.
                } else
                    redirectUrl = "";
            }
        }
        return redirectUrl;
    }

    /**
     * 判断是否为WML重定向
     * 
     * @param responseContent HTML内容
     * @param response HttpResponse
     * @param url 待处理的URL
     * @return 是WML重定向则返回重定向URL，否则为空
     */
    public static String getWmlRedirectUrl(String responseContent,
            HttpResponse response, String url) {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            Header contentTypeHeader = response.getFirstHeader(CONTENT_TYPE_HEADER);
            // This is a substring check, so a value like "text/vnd.wap.wml; charset=utf-8" still
            // matches.
            if (contentTypeHeader != null
                    && contentTypeHeader.getValue().indexOf(WML_CONTENT_TYPE) > -1) {

                UpgradeLogger.logDebug("getWmlRedirectURL", "wml content type");
                String newUrl = WapRedirectHelper
                        .extractRedirectUrl(responseContent);
                UpgradeLogger.logDebug("getWmlRedirectURL", "wml redirect url:"
                        + newUrl);
                return newUrl;
            }
        }
        return "";
    }
}
