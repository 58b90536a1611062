/*
 * Sends HTTP GET, HEAD and form POST requests for the upgrade module and records each outcome in
 * responseCode. That value is either the HTTP status or a negative constant for no network, no
 * response or a caller abort; lastStatusCode keeps the last real status. GET and HEAD build a
 * fresh Apache HttpClient per call through createHttpClient, which sets timeouts and a proxy route
 * and adds gzip request and response interceptors backed by GzipEntity. POSTs go through either
 * HttpURLConnection in postBytes or HttpClient in postFormByHttpClient, chosen by postData from
 * the SDK level and proxy state. The in-flight POST connection or client sits in fields so abort
 * can disconnect it, and each POST clears those fields and the abort flag on exit. GET bodies are
 * checked for WML redirects, getBodyStrWithRedirect also follows 3xx Location headers, and both
 * recurse to the new URL.
 */
package cn.uc.paysdk.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;

import cn.uc.paysdk.upgrade.ModuleVars;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpRequester 
{
    /**
     * Empty means no User-Agent parameter is set; every request method calls length() on it, so it
     * must not be null.
     */
    protected String userAgent = "";
    /**
     * Proxy looked up once at construction; GET and HEAD set it as the client's default route,
     * replacing what applyProxy chose from the live network state.
     */
    protected HttpHost proxyHost = null;
    protected Context appContext = null;

    /**
     * Last Location header value seen by getBodyStrWithRedirect; it is never reset, so hasRedirect
     * stays true for the rest of this instance's life once a redirect was seen.
     */
    private String redirectUrl = null;
    
    //判断网络超时的时间
    private static final int DEFAULT_TIMEOUT = 20 * 1000;	//20秒
    //使用移动代理的网络超时时间
    private static final int PROXY_TIMEOUT = 40 * 1000;	//40秒
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String LOCATION_HEADER = "location";
    
    /**
     * Negative pseudo status codes, stored in responseCode so they cannot be confused with real
     * HTTP statuses.
     */
    public static final int NO_NETWORK = -1;
    public static final int NO_RESPONSE = -2;
    public static final int ERROR_UNKNOWN = -3;
    public static final int DISCONNECTED = -4;

    /**
     * Updated only when a real HTTP response arrives, so after a failure it still holds the
     * previous real status; it starts as NO_NETWORK until the first response.
     */
    private int lastStatusCode = NO_NETWORK;
    
    /**
     * Content-Type in request.
     */
    protected static final String CONTENT_TYPE_HEADER = "content-type";
    /**
     * Accept-Encoding in request.
     */
    protected static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    /**
     * gzip encoding
     */
    protected static final String GZIP_ENCODING = "gzip";
    /**
     * content type for form encoding
     */
    protected static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	/**
	 * Connection of the running postBytes call, held so abort can disconnect it; postBytes sets it
	 * to null in its finally block.
	 */
	private HttpURLConnection connection = null;
	/**
	 * Client of the running postFormByHttpClient call; GET and HEAD use local clients instead, so
	 * abort reaches only the POST paths.
	 */
	private HttpClient httpClient = null;
	/**
	 * Set by abort and read by both POST paths, which treat exceptions thrown while it is true as
	 * a deliberate disconnect; each POST resets it to false when it finishes.
	 */
	private boolean aborted = false;
	
    /**
     * Outcome of the most recent request on this instance: an HTTP status code or one of the
     * negative constants above.
     */
    protected int responseCode;

    public int getResponseCode(){
    	return responseCode;
    }

    /**
     * Reads the shared module Context, so ModuleVars.context must be set before any instance is
     * built; the proxy is resolved only here, not per request.
     */
    public HttpRequester() {
    	appContext = ModuleVars.context;
        this.proxyHost = NetworkUtil.getProxy(appContext);
    }

    /**
     * URL request with user agent strings.
     * 
     * @param userAgent User agent string for http requests.
     */
    public HttpRequester(String userAgent) {
    	// Delegates first so appContext and proxyHost are set before the agent string is stored.
    	this();
        this.userAgent = userAgent;
    }
    
    /**
     * Used for both connect and read timeouts and checked afresh on each call, so a proxy switched
     * on between requests changes the timeout for the next one.
     */
    public static int getTimeout(Context c){
    	return NetworkUtil.isUsingProxy(c)? HttpRequester.PROXY_TIMEOUT:HttpRequester.DEFAULT_TIMEOUT;
    }

    /**
     * Builds a new client on every call, backed by a thread-safe connection manager; the caller
     * owns it and must shut its connection manager down when done.
     */
    protected static DefaultHttpClient createHttpClient(Context c, String userAgent) {
    	SchemeRegistry schemeRegistry = new SchemeRegistry();  
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
        
        //注册https协议，使用系统默认的证书和主机名校验
        try{
	        // If this throws, the exception is only printed and the registry holds just the http
	        // scheme, so https requests on this client cannot connect.
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();  
	        schemeRegistry.register(new Scheme("https", sf, HttpUtil.HTTPS_PORT));  
        }catch(Exception e){
        	e.printStackTrace();
        }
        
    	HttpParams params = new BasicHttpParams();
    	ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);
        // An empty agent leaves the library's default User-Agent in place.
        if (userAgent.length() > 0)
        	params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        
        //默认网络超时为20秒，使用代理40秒
        HttpConnectionParams.setConnectionTimeout(params, getTimeout(c));
        HttpConnectionParams.setSoTimeout(params, getTimeout(c));
		
        DefaultHttpClient httpClient = new DefaultHttpClient(cm,params);
        // The proxy comes from the current network state; request methods may replace it
        // afterwards with the proxy found at construction.
        applyProxy(httpClient,c);
        
    	// Adds gzip to Accept-Encoding only when the request has not set that header itself, so an
    	// explicit value from the caller wins.
    	httpClient.addRequestInterceptor(new HttpRequestInterceptor() {  
    	      
            public void process(HttpRequest request, HttpContext context)  
                    throws HttpException, IOException {  
                if (!request.containsHeader(HttpRequester.ACCEPT_ENCODING_HEADER)) {  
                    request.addHeader(HttpRequester.ACCEPT_ENCODING_HEADER, HttpRequester.GZIP_ENCODING);  
                }  
            }  
        });  
    	  
        // Replaces the entity with a GzipEntity when any Content-Encoding element is gzip,
        // compared without case, so readers get decompressed bytes; other encodings and bodiless
        // responses pass through unchanged.
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {  
            public void process(HttpResponse response, HttpContext context)  
                    throws HttpException, IOException {  
                final HttpEntity entity = response.getEntity();  
                if (entity == null) {  
                    return;  
                }  
                final Header encoding = entity.getContentEncoding();  
                if (encoding != null) {  
                    for (HeaderElement element : encoding.getElements()) {  
                        if (element.getName().equalsIgnoreCase(HttpRequester.GZIP_ENCODING)) {  
                            response.setEntity(new GzipEntity(response.getEntity()));  
                            return;  
                        }  
                    }  
                }  
            }  
        });  
        
        return httpClient;
    }
     
    /**
     * Sets a default route only when a proxy is in use and its host is known; otherwise the client
     * connects directly.
     */
    private static void applyProxy(DefaultHttpClient httpClient, Context c) {

        if (NetworkUtil.isUsingProxy(c)) {

            String proxyHost = NetworkUtil.getProxyHost(c);

            if (proxyHost != null) {

                HttpHost proxy = new HttpHost(proxyHost, NetworkUtil.getProxyPort(c));

                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

            }

        }

    }	
    /**
     * Wraps a gzip-encoded entity so that each getContent call returns a fresh decompressing
     * stream over the wrapped content.
     */
    public static class GzipEntity extends HttpEntityWrapper {  
  
        public GzipEntity(final HttpEntity entity) {  
            super(entity);  
        }  
  
        @Override  
        public InputStream getContent() throws IOException, IllegalStateException {  
            InputStream wrappedIn = wrappedEntity.getContent();  
            return new GZIPInputStream(wrappedIn);  
        }  
  
        @Override  
        public long getContentLength() {  
            // Reported as unknown because the decompressed size differs from the compressed
            // Content-Length sent on the wire.
            return -1;  
        }  
    }

    /**
     * GET请求。(http | https | wml)
     * <br><b>不支持获得response Header中的Location字段。</b>
     * 
     * @param strUrl 请求的URL地址，参数部分会自动转码
     * @param params key-value形式的参数集合，<b>放在URL中不用重复传递此参数，否则参数值会重复</b>
     * @return 返回(http | https | wml)格式的正文
     */
    public String getBodyStrByGet(final String strUrl, final HashMap<String, String> params)
    {
    	// Returns an empty string when there is no network; any exception is swallowed, so a
    	// failed request yields whatever was read before it, and responseCode tells NO_NETWORK,
    	// NO_RESPONSE and real statuses apart.
    	if(!NetworkUtil.isNetworkAvailable(appContext))
    	{
    		this.responseCode = NO_NETWORK;
    		return "";
    	}
        String strResponse = "";
        String action = "";
        StringBuilder stringBuilder = new StringBuilder();
        // buildUrl also rewrites an https URL with no port to carry the default https port from
        // HttpUtil.
        final String url = buildUrl(strUrl, params);
        UpgradeLogger.logDebug("getBodyStrByGet", url);
        BufferedReader reader = null;
        DefaultHttpClient httpClient = null;
        HttpResponse response = null;
        try {
        	httpClient = HttpRequester.createHttpClient(appContext,userAgent);
            HttpParams httpParams = httpClient.getParams();
            
            // Replaces the route applyProxy set with the proxy resolved at construction.
            if (proxyHost != null)
            {
	            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
	            UpgradeLogger.logDebug("getBodyStrByGet", proxyHost.getHostName() + "," + proxyHost.getPort());
            }
            else
            	UpgradeLogger.logDebug("getBodyStrByGet", "proxy is null");
	    	if (userAgent.length() > 0) {
	    		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	    		UpgradeLogger.logDebug("getBodyStrByGet", "User-agent :" + userAgent);
	    	}
	    	else
	    		UpgradeLogger.logDebug("getBodyStrByGet", "User-agent null");
            
        	HttpGet get = new HttpGet(url);
        	get.addHeader("Accept", "*/*");
        	get.setHeader(ACCEPT_ENCODING_HEADER, HttpRequester.FORM_CONTENT_TYPE);
        	
        	// A Cookie header is sent only when the WebView store has a non-empty value for this
        	// exact URL.
        	String cookie = getCookie(url);
        	if(cookie != null && cookie.length() > 0)
        		get.setHeader("Cookie", cookie);
            response = httpClient.execute(get);
            
            HttpEntity entity = response.getEntity();
            
            // Decodes with the platform default charset and rejoins lines with CRLF, so original
            // line endings are replaced and a CRLF always follows the last line.
            reader = new BufferedReader(  
                    new InputStreamReader(entity.getContent()), 1024);  
            String strLine = null;  
            while ((strLine = reader.readLine()) != null) {
                stringBuilder.append(strLine);
                stringBuilder.append("\r\n");
            }

            // Copies cookies received by this request into the WebView CookieManager. getCookie
            // reads them back on later GETs.
            syncCookies(url, httpClient);
            // A non-empty result makes the method fetch that URL below and return its body instead
            // of this one.
            action = WapRedirectHelper.getWmlRedirectUrl(stringBuilder.toString(), response, url);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (IllegalStateException ex) {
            // Abort may cause an IllegalStateException, just ignore it.
        } catch (Exception e) {
        } finally{  
            // Runs whether or not the request threw, so responseCode always ends as either the
            // HTTP status or NO_RESPONSE.
            if (response != null) {
            	this.responseCode = response.getStatusLine().getStatusCode();
            	this.lastStatusCode = responseCode;
            }
            else
            	this.responseCode = NO_RESPONSE;
            try {  
                if (reader != null)  
                    reader.close();  
            } catch (IOException e) {
            	e.printStackTrace();
            } 
            // The per-call client is shut down only after the body has been fully read, so the
            // stream is not cut off mid-read.
            if (httpClient != null)  
                httpClient.getConnectionManager().shutdown();  
        }
        
        UpgradeLogger.logDebug("getBodyStrByGet", stringBuilder.toString());
        // 返回结果判断处理  
        if (action != null && action.length() > 0) {
            // The follow-up request carries no params and overwrites responseCode with its own
            // outcome, so the caller sees the final hop's status.
            strResponse = getBodyStrByGet(action, new HashMap<String, String>());
        } else {
            strResponse = stringBuilder.toString();
        }
        return strResponse;
    }

    /**
     * 把HttpClient中的Cookie同步到CookieManager
     * @param url Cookie所属的地址
     * @param httpClient 保存Cookie的HttpClient
     */
    public void syncCookies(String url, DefaultHttpClient httpClient)
    {
    	// createInstance must run before CookieSyncManager.getInstance is called at the end of the
    	// loop.
    	CookieSyncManager.createInstance(ModuleVars.context);
    	CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptCookie(true);
    	List<Cookie> cookies = httpClient.getCookieStore().getCookies();
    	for (Cookie cookie : cookies) {
    		// For a cookie sid=abc with domain host.example and path /, this builds "sid=abc;
    		// Domain=host.example; Path=/;" and the length check below strips the final semicolon
    		// again.
    		String cookieString = cookie.getName() + "=" + cookie.getValue();
    		if (cookie.getDomain() != null)
    			cookieString = cookieString + "; Domain=" + cookie.getDomain();
    		if (cookie.getPath() != null)
    			cookieString = cookieString + "; Path=" + cookie.getPath();
    		if (cookie.getExpiryDate() != null)
    			cookieString = cookieString + "; Expires=" + cookie.getExpiryDate().toGMTString();
    		cookieString = cookieString + ";";
    		if (cookieString.length() > 0)
    			cookieString = cookieString.substring(0, cookieString.length() - 1);
    		// Each cookie is written against the request URL, and expired cookies are purged and
    		// the store synced after every cookie rather than once at the end.
    		cookieManager.setCookie(url, cookieString);
    		cookieManager.removeExpiredCookie();
    		CookieSyncManager.getInstance().sync();
    	}
    }
    
    /**
     * -------------------------<br>
     * 得到Http上的数据流posturl(http | https ) 到 byte数组<br>
     * 支持显示运营商网络代理和wifi代理
     * -------------------------<br>
     * @param posturl 以之为post的目标
     * @return byte[] 以返回的输出流转化为的数据
     * @throws ClientProtocolException
     * @throws IOException
     */
    public byte[] postData(String posturl, Map<String,String> params) throws ClientProtocolException, IOException{
    	// Returns null when there is no network, when the request was aborted or when SSL setup
    	// fails in postBytes; other I/O failures reach the caller as exceptions.
    	byte[] rc;
    	// Chooses the transport by SDK level. At 9 and above it always uses HttpURLConnection. At
    	// 8 it uses HttpURLConnection unless a proxy is active. At 7 and below it always uses
    	// HttpClient.
    	if(Integer.parseInt(android.os.Build.VERSION.SDK )>=9){
    		// The HttpURLConnection path posts the params as pre-encoded bytes, while the
    		// HttpClient path builds its own UTF-8 form entity from the map.
    		rc = postBytes(posturl,UrlParams.encodeQuery(params).getBytes());
    	}else{
        	if(NetworkUtil.isUsingProxy(this.appContext))
        	{
    			rc = postFormByHttpClient(posturl, params);
        	}
        	else{
        		if(Integer.parseInt(android.os.Build.VERSION.SDK )<=7)
        			rc = postFormByHttpClient(posturl, params);
        		else
        			rc = postBytes(posturl,UrlParams.encodeQuery(params).getBytes());
        	}
    	}
    	
    	return rc;
    }
	

	/**
	 * Posts raw bytes as a form body and returns the whole response body; the connection field is
	 * set for the duration of the call so abort can disconnect it.
	 */
	private byte[] postBytes(String posturl, byte[] bytes) throws ClientProtocolException, IOException {
		byte[] res = null;
        if(!NetworkUtil.isNetworkAvailable(appContext))
        {
    		this.responseCode = NO_NETWORK;
    		return res;
        }
        try
        {
        	 URL url = new URL(posturl);
        	 // http and https URLs both open here; only an https connection takes the SSL context.
        	 connection = (HttpURLConnection)url.openConnection();
             connection.setConnectTimeout(getTimeout(appContext));
             connection.setReadTimeout(getTimeout(appContext));
             connection.setDoOutput(true);
             connection.setDoInput(true);
             connection.setRequestMethod("POST");
             connection.setUseCaches(false); 
             connection.setInstanceFollowRedirects(true);
             connection.setRequestProperty("Content-Type", FORM_CONTENT_TYPE);
             //连接结束后断开
             System.setProperty("http.keepAlive", "false");
             if (NetworkUtil.isUsingProxy(appContext)) {
  				String proxyHost = NetworkUtil.getProxyHost(appContext);
				if(proxyHost != null)
				  	{
						  	System.setProperty("http.proxyHost", proxyHost);
						  	System.setProperty("http.proxyPort", String.valueOf(NetworkUtil.getProxyPort(appContext)));
				  	}
				  	else
				  	{
					  	System.clearProperty("http.proxyHost");
					  	System.clearProperty("http.proxyPort");
				  	}
             }
		  	else
		  	{
		  		System.clearProperty("http.proxyHost");
		  		System.clearProperty("http.proxyPort");
		  	}
             if (connection instanceof HttpsURLConnection)
            	 ((HttpsURLConnection) connection).setSSLSocketFactory(HttpRequester.createSslContext().getSocketFactory());
             
             // If abort landed during connect, the method returns early, and the finally block
             // turns the result into null with DISCONNECTED.
             connection.connect();
             if(aborted)
            	 return res;

             DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
             dos.write(bytes);
             dos.flush();
             // The status is read before the body; for an error status getInputStream throws, so a
             // non-aborted caller gets an IOException while responseCode already holds that
             // status.
             this.responseCode = connection.getResponseCode();
             lastStatusCode = responseCode;
             dos.close();
             res = HttpRequester.readStream(connection.getInputStream());
             connection.disconnect();
        }catch(ClientProtocolException ex)
        {
        	// An exception while aborted is the expected effect of abort's disconnect, so it
        	// becomes a null result with DISCONNECTED instead of being rethrown.
        	if(aborted)
        	{
	  			UpgradeLogger.logDebug("getBodyStrByPostHttpUrlConnection","主动断开HTTP连接");
	  			res = null;
	  			this.responseCode = DISCONNECTED;
        	}
        	else
        		throw ex;
        } catch (IOException ex) {
        	if(aborted)
        	{
	  			UpgradeLogger.logDebug("getBodyStrByPostHttpUrlConnection","主动断开HTTP连接");
	  			res = null;
	  			this.responseCode = DISCONNECTED;
        	}
        	else
        		throw ex;
        } catch (KeyManagementException e) {
			// SSL setup failures are printed and swallowed; unless aborted, the method returns
			// null and responseCode keeps its earlier value.
			e.printStackTrace();
			if(aborted)
        	{
	  			res = null;
	  			this.responseCode = DISCONNECTED;
        	}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			if(aborted)
        	{
	  			res = null;
	  			this.responseCode = DISCONNECTED;
        	}
		}finally
		{
			// Checked again here so an abort that arrives after a successful read still discards
			// the result.
			if(aborted)
			{
				res = null;
				this.responseCode = DISCONNECTED;
			}
			// Resets shared state for the next request; httpClient is cleared too, although only
			// the other POST path sets it.
			aborted = false;
			connection = null;
			httpClient = null;
		}
		return res;
	}

	private String getCookie(String strUrl)
	{
		// Returns null when the WebView store holds no cookie for this URL.
		return CookieManager.getInstance().getCookie(strUrl);
	}
	
	/**
	 * Stores the client in the field before executing so abort can shut it down while the request
	 * is running.
	 */
	private byte[] postFormByHttpClient(String posturl, Map<String, String> map) throws ClientProtocolException, IOException {
		byte[] res = null;
        if(!NetworkUtil.isNetworkAvailable(appContext))
        {
    		this.responseCode = NO_NETWORK;
    		return res;
        }
        HttpResponse response = null;
		try
		{
			this.httpClient = HttpRequester.createHttpClient(appContext,userAgent);
			HttpPost post = new HttpPost(posturl);
			post.setHeader(ACCEPT_ENCODING_HEADER, HttpRequester.FORM_CONTENT_TYPE);
	        List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
	        // A null map sends an empty form body.
	        if (map != null)
	        {
	        	for (String key : map.keySet()) {  
	            	paramList.add(new BasicNameValuePair(key, map.get(key)));  
	            }
	        }
			// The body is UTF-8 form-encoded, so {a: "x y"} is sent as a=x+y.
			post.setEntity(new UrlEncodedFormEntity(paramList, CHARSET_UTF8));
            // Checked before execute so an abort that arrived while the entity was being built
            // skips the network call entirely.
            if(aborted)
        	{
        		response = null;
        		res = null;
        	}
            else
            {
            	response = httpClient.execute(post);
            	// The whole body is buffered into memory before the client is shut down, so the
            	// returned array stays usable after shutdown.
            	res = EntityUtils.toByteArray(response.getEntity());
                httpClient.getConnectionManager().shutdown();
            }
		}catch(ClientProtocolException ex)
		{
            if(aborted)
        	{
	  			UpgradeLogger.logDebug("getBodyStrByPostHttpClient","主动断开HTTP连接");
	  			res = null;
	  			this.responseCode = DISCONNECTED;
        	}
            else
            	throw ex;
        } catch (IOException ex) {
        	if(aborted)
        	{
	  			UpgradeLogger.logDebug("getBodyStrByPostHttpClient","主动断开HTTP连接");
	  			res = null;
	  			this.responseCode = DISCONNECTED;
        	}
        	else
        		throw ex;
        }
        finally{  
            // When the request was skipped or failed, response is null and the code first becomes
            // NO_RESPONSE, then DISCONNECTED below if aborted.
            if (response != null) {
            	this.responseCode = response.getStatusLine().getStatusCode();
            	this.lastStatusCode = responseCode;
            }
            else
            	this.responseCode = NO_RESPONSE;
            if(aborted)
        	{
        		res = null;
        		this.responseCode = DISCONNECTED;
        	}
			aborted = false;
			connection = null;
            httpClient = null;
        }
		return res;
	}
    
    /**
     * Copies the stream in 1 KB chunks until end of stream; an empty stream gives an empty array,
     * and the stream is not closed here.
     */
    private static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer, 0, buffer.length)) != -1) {
            outStream.write(buffer, 0, len);
        }
        return outStream.toByteArray();
    }

    /**
     * With null key and trust managers, init uses the platform defaults, so server certificates
     * are checked as usual; a new context is built on every call.
     */
    public static SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException
    {
        SSLContext sslcontext = SSLContext.getInstance("SSL");  
        sslcontext.init(null, null, new SecureRandom());
        return sslcontext;
    }

	/**
	 * Unlike the GET methods, it carries on after a failed network check; it returns null when the
	 * request fails, and responseCode is then NO_RESPONSE.
	 */
	public HttpResponse getResponseByHead(String url)
	{
    	if(!NetworkUtil.isNetworkAvailable(appContext))
    		this.responseCode = NO_NETWORK;

    	if(url != null)
            url = normalizeUrl(url);
        
        StringBuilder stringBuilder = new StringBuilder();
        DefaultHttpClient httpClient = null;
        HttpResponse response = null;
        UpgradeLogger.logDebug("getResponseByHead", url);
        try {
        	httpClient = HttpRequester.createHttpClient(appContext,userAgent);
            HttpParams httpParams = httpClient.getParams();
            if (proxyHost != null)
            {
	            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
	            UpgradeLogger.logDebug("getResponseByHead", proxyHost.getHostName() + "," + proxyHost.getPort());
            }
            else
            	UpgradeLogger.logDebug("getResponseByHead", "proxy is null");
	    	if (userAgent.length() > 0) {
	    		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	    		UpgradeLogger.logDebug("getResponseByHead", "User-agent :" + userAgent);
	    	}
	    	else
	    		UpgradeLogger.logDebug("getResponseByHead", "User-agent null");
        	HttpHead head = new HttpHead(url);
        	head.setHeader(ACCEPT_ENCODING_HEADER, HttpRequester.FORM_CONTENT_TYPE);
            response = httpClient.execute(head);
            // A HEAD response has no body, so shutting the client down at once still leaves the
            // returned status line and headers readable.
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (IllegalStateException ex) {
            // Abort may cause an IllegalStateException, just ignore it.
        } catch (Exception e) {
        } finally{  
            if (response != null) {
            	this.responseCode = response.getStatusLine().getStatusCode();
            	this.lastStatusCode = responseCode;
            }
            else
            	this.responseCode = NO_RESPONSE;
        }
        
        UpgradeLogger.logDebug("getResponseByHead", stringBuilder.toString());

        return response;
	}
	
	/**
	 * GET请求，自行处理重定向，返回响应正文。 <br>
	 * -------------------------<br>
	 * 
	 * @param strUrl
	 *            GET请求的链接
	 * @param params
	 *            参数
	 * @return 返回响应信息。
	 */
	public String getBodyStrWithRedirect(final String strUrl, final HashMap<String, String> params)
	{
    	// Handles 301, 302, 303 and 307 itself by requesting the Location URL, follows WML
    	// redirects for other statuses, and returns an empty string when there is no network.
    	if(!NetworkUtil.isNetworkAvailable(appContext))
    	{
    		this.responseCode = NO_NETWORK;
    		return "";
    	}
        String strResponse = "";
        String action = "";
        StringBuilder stringBuilder = new StringBuilder();
        final String url = buildUrl(strUrl, params);
        UpgradeLogger.logDebug("getBodyStrWithRedirect", url);
        DefaultHttpClient httpClient = null;
        HttpResponse response = null;
        BufferedReader reader = null;
        try {
            
        	httpClient = HttpRequester.createHttpClient(appContext,userAgent);
            HttpParams httpParams = httpClient.getParams();
            // Turning off the library's own redirect handling lets the 3xx response, with its
            // Location header, reach the switch below.
            HttpClientParams.setRedirecting(httpParams, false);  
            
            if (proxyHost != null)
            {
	            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
	            UpgradeLogger.logDebug("getBodyStrWithRedirect", proxyHost.getHostName() + "," + proxyHost.getPort());
            }
            else
            	UpgradeLogger.logDebug("getBodyStrWithRedirect", "proxy is null");
	    	if (userAgent.length() > 0) {
	    		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	    		UpgradeLogger.logDebug("getBodyStrWithRedirect", "User-agent :" + userAgent);
	    	}
	    	else
	    		UpgradeLogger.logDebug("getBodyStrWithRedirect", "User-agent null");
        	HttpGet get = new HttpGet(url);
        	get.addHeader("Accept", "*/*");
        	get.setHeader(ACCEPT_ENCODING_HEADER, HttpRequester.FORM_CONTENT_TYPE);
            response = httpClient.execute(get); 
            
            // The status line is logged before the body is read.
            UpgradeLogger.logDebug("getBodyStrWithRedirect", "getStatusLine = " + response.getStatusLine().toString());
            HttpEntity entity = response.getEntity();
            
            reader = new BufferedReader(  
                    new InputStreamReader(entity.getContent()), 1024);  
            String strLine = null;  
            while ((strLine = reader.readLine()) != null) {
                stringBuilder.append(strLine);
                stringBuilder.append("\r\n");
            }
            // A non-empty result is fetched in the default branch below for statuses that are not
            // handled as HTTP redirects.
            action = WapRedirectHelper.getWmlRedirectUrl(stringBuilder.toString(), response, url);

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (IllegalStateException ex) {
            // Abort may cause an IllegalStateException, just ignore it.
        } catch (Exception e) {
        } finally{  
            if (response != null) {
            	this.responseCode = response.getStatusLine().getStatusCode();
            	this.lastStatusCode = responseCode;
            }
            else
            	this.responseCode = NO_RESPONSE;
            try {  
                if (reader != null)  
                    reader.close();  
            } catch (IOException e) {
            	e.printStackTrace();
            } 
        }
        
        UpgradeLogger.logDebug("getBodyStrWithRedirect", stringBuilder.toString());
		// 请求操作，根据不同的code来处理不同的逻辑。
		// TODO: 重定向操作，应该单写个方法。
		switch (this.responseCode) {
		case 302:
		case 303: 
		case 307:	//redirect
		case 301: // movepermanently
			// 查找响应结果中的相应值
			Header[] allLocationHeaders = response.getHeaders(LOCATION_HEADER);
			for (Header locationHeader : allLocationHeaders) {
				redirectUrl = locationHeader.getValue();
	            UpgradeLogger.logDebug("getBodyStrWithRedirect", "redirectUrl = " + redirectUrl);
			}
            // The nested call can redirect again, and its body and responseCode replace this
            // hop's.
            strResponse = getBodyStrWithRedirect(redirectUrl, new HashMap<String, String>());
			break;
		default:
            // The client is shut down here only for non-redirect statuses, after the body has been
            // read.
            if (httpClient != null)  
            	httpClient.getConnectionManager().shutdown();
            // 返回结果判断处理  
            if (action != null && action.length() > 0) {
                strResponse = getBodyStrWithRedirect(action, new HashMap<String, String>());
            } else {
                strResponse = stringBuilder.toString();
            }
			break;
		}
        return strResponse;
	}
	
/**
 * postForm (http | https ) 到byte
 * @param posturl 以之为post的目标
 * @return byte[] 以返回的输出流转化为的数据
 * @throws ClientProtocolException
 * @throws IOException
 * 
 */
public byte[] postForm(String posturl, Map<String, String> map) throws ClientProtocolException, IOException {
	// Always uses the HttpClient path, whatever the SDK level or proxy state.
	return postFormByHttpClient(posturl, map);
}
	
	/**
	 * -------------------------<br>
	 * 把参数编码后拼接到URL上 <br>
	 * -------------------------<br>
	 * @return
	 */
	public String buildUrl(String url, HashMap<String, String> params)
	{
        // Normalizes first, so an https URL without a port gains the HttpUtil port before params
        // are appended; null or empty params return just the normalized URL.
        url = normalizeUrl(url);
    	
        StringBuilder sb = new StringBuilder("");
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try{  
                    sb.append(entry.getKey());  
                    sb.append("=");  
                    String value = entry.getValue();  
                    if(entry.getValue() == null) {  
                        value = "";  
                    }  
                    // Null values are sent as empty strings, and keys are appended without
                    // encoding.
                    sb.append(URLEncoder.encode(value, CHARSET_UTF8));  
                    sb.append("&");  
                }  
                catch(UnsupportedEncodingException eEncoding){  
                    // An entry whose value fails to encode leaves its "key=" text in the query.
                    UpgradeLogger.logWarn("encodeUrlWithParams", eEncoding.getMessage());  
                }  
                catch(Exception e){  
                    UpgradeLogger.logWarn("encodeUrlWithParams", e.getMessage());  
                } 
            }
            String temp = sb.toString();
            // Drops the trailing "&" left by the loop. For example, {a: "x y", b: null} gives
            // "a=x+y&b=&", which becomes "a=x+y&b=" and is added as "?a=x+y&b=", or joined with "&"
            // when the URL already has a query.
            sb = new StringBuilder(temp.length() > 0 ? temp.substring(0, sb.length() - 1) : temp);
            url += ((url.indexOf("?") > -1 ? "&" : "?") + sb.toString());
        }
		return url;
	}
	
	public int getLastStatusCode()
	{
		// Unlike getResponseCode, this never holds NO_RESPONSE or DISCONNECTED, because only real
		// responses update it.
		return lastStatusCode;
	}
	
	/**
	 * 为没有指定端口的https地址补上默认端口443
	 * @param url
	 * @return
	 */
	public String normalizeUrl(String url)
	{
		String newUrl = url;
        if (URLUtil.isHttpsUrl(url)){
            URL netUrl;
            try {
                netUrl = new URL(url);
                if(netUrl.getPort() == -1){
                    newUrl = netUrl.getProtocol() + "://" + netUrl.getHost() + ":" + HttpUtil.HTTPS_PORT + netUrl.getPath();
                    if (netUrl.getQuery() != null)
                        newUrl += ("?" + netUrl.getQuery());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return newUrl;
	}
	
    public boolean hasRedirect() {
        // True once getBodyStrWithRedirect has seen any Location header on this instance, because
        // redirectUrl is never cleared.
        return redirectUrl != null;
    }
	
    public String getRedirectUrl() {
        return redirectUrl;
    }
    
    /**
     * 判断当前网络是否联通
     * @return
     */
    public boolean isNetworkConnected(){
    	// Asks the platform connectivity service directly, not NetworkUtil; only an active network
    	// in CONNECTED state counts, so a connecting network or no network gives false.
    	NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED)
			return true;
		return false;
    }
    
    protected DefaultHttpClient createDefaultClient() {
    	// Subclass hook that returns a new client built with this instance's context and agent;
    	// the caller must shut it down.
    	return HttpRequester.createHttpClient(appContext,userAgent);
    }
    
	public void abort() {
		// The flag is set before disconnecting so that the exception the disconnect causes in the
		// running POST is read as an abort; GET and HEAD use local clients and are not stopped by
		// this call.
		aborted = true;
		if(connection != null)
			connection.disconnect();
		if(httpClient != null)
			httpClient.getConnectionManager().shutdown();
	}
}
