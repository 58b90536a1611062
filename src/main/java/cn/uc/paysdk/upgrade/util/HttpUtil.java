/*
 * Sends HTTPS GET and POST requests with HttpsURLConnection and returns the response body as text.
 * Every public request helper funnels into doRequest, either directly or through doRequestSimple.
 * doRequest appends the body to the URL for GET or writes it to the request stream for POST,
 * applies optional headers, sets an SSL socket factory from createSslContext and reads the reply
 * line by line. Default connect and read timeouts are 60 seconds, while postWithTimeout and
 * postWithContentType supply their own.
 */
package cn.uc.paysdk.upgrade.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * HttpURLConnection库 网络请求类
 * 
 */
public class HttpUtil {
	final static int HTTPS_PORT = 443;
	private static int connectTimeout = 60 * 1000;
	private static int readTimeout = 60 * 1000;
	
	public static String get(String url, String queryString) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		return doRequestSimple(url, queryString, false, null, connectTimeout, readTimeout);
	}
	
	public static String getWithCharset(String url, String queryString, String charset) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		return doRequestSimple(url, queryString, false, charset, connectTimeout, readTimeout);
	}

	public static String postWithContentType(String requestBody, String target,
			String charset, String contentType, int timeOut) throws Exception {
		// 加固定Header
		Map<String, String> headers = new LinkedHashMap<String, String>();
		// Headers go into a LinkedHashMap so they are set on the connection in this order; the
		// single timeOut is used for both connect and read.
		headers.put("Pragma", "no-cache");
		headers.put("Cache-Control", "no-cache");
		if (contentType != null) {
			headers.put("Content-Type", contentType);
		} 
		return doRequest(target, requestBody, true, headers, charset, timeOut, timeOut);
	}
	
	
	private static String doRequestSimple(String requestUrl, String requestBody, boolean post, String charset, int connectTimeout, int readTimeout) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		return doRequest(requestUrl, requestBody, post, null, charset, connectTimeout, readTimeout);
	}
	
	private static String doRequest(String requestUrl, String requestBody, boolean post, Map<String, String> headers, String charset, int connectTimeout, int readTimeout) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		// When post is false, the body is appended to the URL as a query string with "?" or "&"
		// depending on whether the URL already has one.
		if (!post&&null!=requestBody) {
			String spl = "?";
			if (requestUrl.indexOf("?") >-1) spl="&";
			requestUrl += (spl + requestBody);
		} 
		
		URL url = new URL(requestUrl);
		// Because of this cast only https URLs work: an http URL opens a plain HttpURLConnection,
		// and the cast throws ClassCastException.
		HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
		httpsConn.setConnectTimeout(connectTimeout);
		httpsConn.setReadTimeout(readTimeout);
		
		// 加Header
		if (headers != null) {
			for (String k : headers.keySet()) {
				String hv = headers.get(k);
				httpsConn.setRequestProperty(k, hv);
			}
		}
		
		if (post) {
			httpsConn.setDoOutput(true); // 需要输出
			httpsConn.setRequestMethod("POST"); // 设置POST方式连接
		} else {
			httpsConn.setRequestMethod("GET"); // 设置GET方式连接
		}
		
		// Set before connect, since the socket factory is used when the TLS connection is opened.
		httpsConn.setSSLSocketFactory(createSslContext().getSocketFactory());
		// 建立连接
		httpsConn.connect();

		// 建立输出流，向指向的URL传入参数
		if (post) {
			OutputStream os = httpsConn.getOutputStream();
			// The body is encoded with the platform default charset; the charset argument affects
			// only how the response is decoded.
			os.write(requestBody.getBytes());
			os.flush();
			os.close();
		}

		InputStreamReader reader = null;
		if (charset != null){
			reader = new InputStreamReader(httpsConn.getInputStream(), charset);
		} else {
			reader = new InputStreamReader(httpsConn.getInputStream());
		}
		BufferedReader input = new BufferedReader(reader);

		StringBuffer responseMsg = new StringBuffer();
		String str = "";
		String sp = "";
		// Lines are joined with "\n" and get no trailing newline, so a reply "a\r\nb\r\n" comes
		// back as "a\nb".
		while ((str = input.readLine()) != null) {
			responseMsg.append(sp).append(str);
			sp = "\n";
		}
		input.close();
		httpsConn.disconnect();

		return responseMsg.toString();
	}

	public static String post(String requestUrl, Map<String, String> params)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		String requestBody = UrlParams.encodeQuery(params);
		// 提交参数到服务器
		return doRequestSimple(requestUrl, requestBody, true, null, connectTimeout, readTimeout);
	}

	public static String postWithTimeout(String requestUrl,
			Map<String, String> params, int connectTimeoutMilliSecond,
			int readTimeoutMilliSecond) throws KeyManagementException,
			NoSuchAlgorithmException, IOException {
		String requestBody = UrlParams.encodeQuery(params);
		// 提交参数到服务器
		return doRequestSimple(requestUrl, requestBody, true, null,
				connectTimeoutMilliSecond, readTimeoutMilliSecond);
	}

	public static SSLContext createSslContext()
			throws KeyManagementException, NoSuchAlgorithmException {
		// Passing null key and trust managers to init makes the context use the platform defaults,
		// so server certificates are checked against the installed trust store.
		SSLContext ctx = SSLContext.getInstance("SSL");

		// 使用系统默认的证书校验
		ctx.init(null, null, new SecureRandom());

		return ctx;
	}

	public static String postBody(String requestUrl, String requestBody)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		return doRequestSimple(requestUrl, requestBody, true, null, connectTimeout, readTimeout);
	}

	public static class AllowAllHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String s, SSLSession sslsession) {
			return true;
		}
	}

}
