/*
 * Talks to the content web API over HTTP: it builds request URLs, sends GET, HEAD and POST
 * requests through one pooled client, and turns the JSON answers into the app's data objects such
 * as containers, POIs, licenses and tile lists. Every request runs through httpClient with a
 * per-thread context, and all those contexts share one cookie store, so a login done on one thread
 * carries over to the others. The download and parse methods call getUrlContent or
 * getBinaryUrlContent, which both go through getBinaryUrlStream. That path checks the status,
 * retries once after a re-login on a 401, updates networkStatus for listeners and counts body
 * bytes in trafficCounter. The constructor must finish building the user agent first, because the
 * GET and HEAD paths refuse to run without it.
 */
package net.obdemex.sg.data.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.obdemex.sg.CollectionsExt;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.SGException;
import net.obdemex.sg.WeakSet;
import net.obdemex.sg.data.CancelableInputStream;
import net.obdemex.sg.data.ContainerMetaInfo;
import net.obdemex.sg.data.Digest;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.License;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.MLTSettings;
import net.obdemex.sg.data.MWikiPage;
import net.obdemex.sg.data.MapDescription;
import net.obdemex.sg.data.POIList;
import net.obdemex.sg.data.Relation;
import net.obdemex.sg.data.Session;
import net.obdemex.sg.data.Trigger;
import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.TileKey;
import net.obdemex.sg.geom.io.SimpleWKTReader;
import net.obdemex.sg.log.SGLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolHelper
{
    private static final String TAG = "ProtocolHelper";
    
    /**
     * Shared by all instances: a URL or a fixed tag such as "send_logs" is added just before a
     * request executes and removed once execute returns, so other code can see what is in flight.
     * The copy-on-write list lets readers iterate while request threads change it. The same URL
     * fetched twice at once appears twice, and each remove drops only one entry.
     */
    public static final List<String> runningQueries = new CopyOnWriteArrayList<String>();

    // Network Connection StatusConstants
    public static final int NETWORK_STATUS_ONLINE = 1;
    public static final int NETWORK_STATUS_NETWORK_ERROR = 3;

    /**
     * Starts online and changes only through onConnectionError and onConnectionSuccess, which
     * notify listeners only when the value really changes.
     */
    private int networkStatus = NETWORK_STATUS_ONLINE;

    /**
     * Built once by prepareUserAgent. It stays null if the package lookup fails, and then the GET
     * and HEAD paths throw before sending anything.
     */
    private String sUserAgent = null;
    /**
     * One client for all threads, backed by the thread-safe connection manager set up in the
     * constructor.
     */
    private DefaultHttpClient httpClient = null;

    /**
     * A single cookie store attached to every thread's context, so cookies set by the session
     * login are sent on all later requests, whatever thread makes them.
     */
    private CookieStore cookieStore = new BasicCookieStore();
    /**
     * User key from the latest successful getSession; tryReLoginToServer sends it to open a fresh
     * session after a 401.
     */
    private String mUserKey = null;
    
    /**
     * Each thread gets its own HttpContext, since a context holds per-request state, but every
     * context points at the same cookieStore.
     */
    private final ThreadLocal<HttpContext> localContext = new ThreadLocal<HttpContext>() {
        @Override
        protected HttpContext initialValue()
        {
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            return localContext;
        }
    };
    
    /**
     * Per-thread WKT reader for jsonOptGeometry, so parsing on several threads never shares one
     * reader instance.
     */
    private final ThreadLocal<SimpleWKTReader> wktReader = new ThreadLocal<SimpleWKTReader>() {
        @Override
        protected SimpleWKTReader initialValue()
        {
            return new SimpleWKTReader();
        }
    };
    
    //
    // Internet traffic counter
    //
    
    private AtomicLong trafficCounter = new AtomicLong(0);
    
    //
    // Connection state listeners
    //
    
    private final Set<NetworkStatusListener> networkStatusListeners = new WeakSet<NetworkStatusListener>();
    
    /**
     * The contains check keeps one listener from being registered twice, so it hears each status
     * change only once.
     */
    public void addNetworkStatusListener(NetworkStatusListener listener)
    {
        if (!networkStatusListeners.contains(listener)) {
            networkStatusListeners.add(listener);
        }
    }
    public void removeNetworkStatusListener(NetworkStatusListener listener)
    {
        networkStatusListeners.remove(listener);
    }
    
    /**
     * Listeners run synchronously on whichever request thread saw the change, so a slow listener
     * delays that request's return or exception.
     */
    private void dispatchNetworkStatus(int from, int to)
    {
        for (NetworkStatusListener listener: networkStatusListeners) {
            listener.networkStatusChanged(from, to);
        }
    }
    
    /**
     * Any failed request moves the status to network error, but only the first failure in a row
     * notifies listeners. For example, three failures in a row give one 1-to-3 notification, and
     * the next success gives one 3-to-1 notification.
     */
    private void onConnectionError(Exception ex)
    {
        int oldNetworkStatus = networkStatus;
        networkStatus = NETWORK_STATUS_NETWORK_ERROR;
        if (oldNetworkStatus != networkStatus) dispatchNetworkStatus(oldNetworkStatus, networkStatus);
    }
    
    /**
     * Called after a 200 answer (or a successful HEAD); while the status is already online,
     * listeners hear nothing.
     */
    private void onConnectionSuccess()
    {
        int oldNetworkStatus = networkStatus;
        networkStatus = NETWORK_STATUS_ONLINE;
        if (oldNetworkStatus != networkStatus) dispatchNetworkStatus(oldNetworkStatus, networkStatus);
    }

    public int getNetworkStatus()
    {
        return networkStatus;
    }
    
    /**
     * Total passed to CountingInputStream by bodies wrapped in CountingHttpEntity; bodies that are
     * not wrapped add nothing.
     */
    public long getTrafficCounter()
    {
        return trafficCounter.longValue();
    }

    /**
     * Sets up the shared client: HTTP/1.1 with a UTF-8 content charset, a 5 second connect
     * timeout, a 20 second socket read timeout, and plain and TLS schemes on their default ports
     * 80 and 443. The connection manager allows up to 10 connections to any one route and 20 in
     * total, so parallel downloads on many threads wait once those are taken.
     */
    public ProtocolHelper(Context context)
    {
        HttpParams httpParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        // With expect-continue on, POST requests send an Expect: 100-continue header and wait for
        // the server's go-ahead before sending the body.
        HttpProtocolParams.setUseExpectContinue(httpParams, true);

        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        // The per-route limit of 10 applies alike to every host, the API and the tile server
        // included.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams,
                new ConnPerRoute() {
                    @Override
                    public int getMaxForRoute(HttpRoute route)
                    {
                        return 10;
                    }
                });
        ConnManagerParams.setMaxTotalConnections(httpParams, 20);

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                httpParams, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, httpParams);

        // Must run after the client is built, so every request method finds the user agent ready.
        prepareUserAgent(context);
    }

    /**
     * Builds a string of the form package/version (Linux; Android) incremental sdk device model
     * Screen(WxH); for example, a 480 by 800 display adds Screen(480x800). If the package lookup
     * fails, the error is logged and sUserAgent stays null.
     */
    private void prepareUserAgent(Context context)
    {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            StringBuilder uaBuffer = new StringBuilder();
            uaBuffer
                .append(info.packageName).append('/')
                .append(info.versionName)
                .append(" (Linux; Android)")
                .append(" ").append(Build.VERSION.INCREMENTAL)
                .append(" ").append(Build.VERSION.SDK)
                .append(" ").append(Build.DEVICE)
                .append(" ").append(Build.MODEL);
                
            // The display size in pixels is read once, at construction, so a later rotation does
            // not change the stored string.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            uaBuffer.append(
                    " Screen(").append(display.getWidth()).append('x').append(display.getHeight()).append(")"
            ).toString();

            sUserAgent = uaBuffer.toString();
            SGLog.d(TAG, "UserAgent=" + sUserAgent);

        } catch (PackageManager.NameNotFoundException e) {
            SGLog.e(TAG, "Couldn't find package information in PackageManager", e);
        }
    }

    /**
     * Executes post request with form params
     * 
     * @param url
     * @param params
     * @return response string
     * @throws ApiException
     */
    public String executePostRequest(String url, Map<String, String> params)
            throws ApiException
    {
        // Sends every map entry as a UTF-8 form field, then reads the whole body into memory. A
        // non-200 status or a missing body drains any content, marks the network as failed and
        // throws a non-permanent ApiException. I/O failures are wrapped the same way, and this
        // path makes no re-login retry.
        try {
            HttpPost request = new HttpPost(url);

            request.setHeader("User-Agent", sUserAgent);

            if (SGConstants.APP_CONFIG.isNoLoggingOnServer()) {
                request.setHeader("X-No-Logging", "");
            }
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                    params.size());

            for (String key : params.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
            }

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
            
        	runningQueries.add("send_logs");
            HttpResponse response = httpClient.execute(request, localContext.get());
        	runningQueries.remove("send_logs");

            StatusLine status = response.getStatusLine();

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                // Wrapping before any read lets the body bytes count toward trafficCounter.
                entity = new CountingHttpEntity(entity);
            }

            
            if (status.getStatusCode() != 200 || entity == null) {
                ApiException e = new ApiException("Invalid response from server: "
                        + status.toString()
                        + "; UTL: " + url, false);
                if (entity != null) {
                    entity.consumeContent();
                }
                
                onConnectionError(e);
                throw e;
            }
            
            // Connection Performed Successfully
            onConnectionSuccess();
            
            // Reads in 4 KB chunks until end of stream; the finally block closes the stream even
            // when a read throws.
            CancelableInputStream instream = new CancelableInputStream(entity.getContent(), null, request);
            ByteArrayBuffer baf = new ByteArrayBuffer(4096);
            try {
                byte[] tmp = new byte[4096];
                while (true) {
                    int l = instream.read(tmp);
                    if (l == -1) {
                        break;
                    }
                    baf.append(tmp, 0, l);
                }
            }
            finally {
                instream.close();
            }

            // The bytes are decoded with the platform's default charset, not with the UTF-8 used
            // for the request.
            return new String(baf.toByteArray());
        }
        catch (IOException ex) {
            onConnectionError(ex);
            throw new ApiException("Problem communicating with API", ex, false);
        }
    }
    
    /**
     * Text form of getBinaryUrlContent, decoded with the platform's default charset; every JSON
     * API call below reads its response through here.
     */
    public String getUrlContent(String url) throws ApiException
    {
 
        return new String(getBinaryUrlContent(url));
    }
    
    /**
     * Reads the stream from getBinaryUrlStream fully into memory in 4 KB chunks, so a large
     * download is held all at once. A read failure flips the status to network error and is
     * rethrown as a non-permanent ApiException.
     */
    protected byte[] getBinaryUrlContent(String url) throws ApiException
    {
        try {
            InputStream instream = getBinaryUrlStream( url);
            
            ByteArrayBuffer baf = new ByteArrayBuffer(4096);
            try {
                byte[] tmp = new byte[4096];
                while (true) {
                    int l = instream.read(tmp);
                    if (l == -1) {
                        break;
                    }
                    baf.append(tmp, 0, l);
                }
            }
            finally {
                instream.close();
            }

            return baf.toByteArray();
        }
        catch (IOException e) {
            onConnectionError(e);
            throw new ApiException("Problem communicating with API", e, false);
        }
    }

   /**
    * Streams the body to the caller's stream in 10000-byte chunks, without holding it in memory.
    * The caller owns os and must close it, and a null input stream writes nothing. A failure while
    * writing to os is also caught as an IOException and reported as a network error. A failure
    * closing the input is only logged.
    */
   protected void getBinaryUrlContent(String url,OutputStream os) throws ApiException
    {
        InputStream is = getBinaryUrlStream(url);
        
        if(is != null){
            
            try {
                byte[] tmp = new byte[10000];
                while (true) {
                    int l = is.read(tmp);
                    if (l == -1) {
                        break;
                    }
                    os.write(tmp, 0, l);
                }
            }
            catch (IOException e) {
                onConnectionError(e);
                throw new ApiException("Problem communicating with API", e, false);
            } finally{
                try {
                    is.close();
                } catch (IOException e) {
                    SGLog.error( "At getBinaryUrlContent", e);
                }
            }
        }
    }

    /**
     * Starts with retry counter 0, which allows one re-login attempt on a 401.
     */
    protected CancelableInputStream getBinaryUrlStream(String url) throws ApiException
    {
        return getBinaryUrlStream(url, 0);
    }

    /**
     * Executes a GET and hands back the open body stream, which the caller must read and close. A
     * 200 also sets the status to online. A non-200 drains the body before throwing. A 401 with
     * counter 0 calls tryReLoginToServer and retries once with counter 1; a 401 on that retry
     * falls into the 4xx branch and so is marked permanent. A response without an entity returns
     * null and leaves the status unchanged.
     */
    protected CancelableInputStream getBinaryUrlStream(String url, int counter) throws ApiException
    {
        if (sUserAgent == null) {
            throw new ApiException("User-Agent string must be prepared", false);
        }
        CancelableInputStream result = null;
        HttpGet request = new HttpGet(url);
        request.setHeader("User-Agent", sUserAgent);

        if (SGConstants.APP_CONFIG.isNoLoggingOnServer()) {
            request.setHeader("X-No-Logging", "");
        }

        // The query may carry credentials, so it is left out of the log
        int queryStart = url.indexOf('?');
        SGLog.debug("Getting content: URL = " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
        try {
        	// Registered by the full URL, query string included.
        	runningQueries.add(url);
            HttpResponse response = httpClient.execute(request, localContext.get());
        	runningQueries.remove(url);
        	

            StatusLine status = response.getStatusLine();
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                entity = new CountingHttpEntity(entity);
            }

            if (entity != null) {
                if (status.getStatusCode() != 200 || entity == null) {
                    ApiException e = new ApiException("Invalid response from server: "
                            + status.toString()
                            + "; UTL: " + url, false);
                    if (entity != null) {
                        entity.consumeContent();
                    }
                    
                    // Worked case: the first call gets a 401, re-login succeeds, and the retry's
                    // stream is returned as is. If re-login fails, control falls through and
                    // reports a non-permanent error, because the 4xx branch sits in the else.
                    if ((status.getStatusCode() == 401) && (counter == 0)) {
                    	// Unauthorized
                    	if (tryReLoginToServer()) {
                    		result = getBinaryUrlStream(url, counter + 1);
                    		return result;
                    	}
                    } else {
                    	// Integer division maps 404 to 4 and 500 to 5, so only 400 to 499 qualify;
                    	// 3xx and 5xx statuses stay non-permanent.
                    	if ((status.getStatusCode()/100) == 4) {
                    		// 4xx responses are marked as permanent failures
                    		e.setPermanent(true);
                    	}
                    }
                    
                    onConnectionError(e);
                    throw e;
                }
                
                // Connection Performed Successfully
                onConnectionSuccess();
                
                // The stream comes from the counting wrapper, so the body's bytes count only as
                // the caller reads them; the value logged next does not yet include this body.
                result = new CancelableInputStream(entity.getContent(), null, request);

                SGLog.debug(SGLog.LogGroup.NETWORK, "TRAFFIC_COUNTER", "value=" + trafficCounter.get());
            }
            
            return result;
        }
        catch (IOException e) {
            onConnectionError(e);
            throw new ApiException("Problem communicating with API: url = " + url,
                    e, false);
        }
    }

    /**
     * Sends a HEAD and returns the Content-Length header as a number. Unlike the GET path, a
     * non-200 does not change networkStatus and there is no re-login retry, though 4xx statuses
     * are still marked permanent. A missing or non-numeric header throws inside the inner try and
     * is reported as a non-permanent invalid response.
     */
    public long getContentLength(String url) throws ApiException
    {
        if (sUserAgent == null) {
            throw new ApiException("User-Agent string must be prepared", false);
        }
        HttpHead request = new HttpHead(url);
        request.setHeader("User-Agent", sUserAgent);

        if (SGConstants.APP_CONFIG.isNoLoggingOnServer()) {
            request.setHeader("X-No-Logging", "");
        }
        
        try {
        	runningQueries.add(url);
            HttpResponse response = httpClient.execute(request, localContext.get());
        	runningQueries.remove(url);

            StatusLine status = response.getStatusLine();
            HttpEntity entity = response.getEntity();

            if (status.getStatusCode() != 200) {
                if (entity != null) {
                    entity.consumeContent();
                }
                ApiException e = new ApiException("Invalid response from server: "
                        + status.toString()
                        + "; UTL: " + url, false);
                if ((status.getStatusCode()/100) == 4) {
            		// 4xx responses are marked as permanent failures
            		e.setPermanent(true);
            	}
                throw e;
            }
            // Connection Performed Successfully
            onConnectionSuccess();

            try {
                Header contentLengthHeader = response.getFirstHeader(HTTP.CONTENT_LEN);
                long result = Long.parseLong(contentLengthHeader.getValue());
                if (entity != null) {
                    entity.consumeContent();
                }
                return result;
            }
            catch (Exception e) {
                throw new ApiException("Invalid response from server: "
                        + status.toString()
                        + "; UTL: " + url, false);
            }
        }
        catch (IOException e) {
            onConnectionError(e);
            throw new ApiException("Problem communicating with API", e, false);
        }
    }
    
    /**
     * Uploads with retry counter 0, which allows one re-login after a 401.
     */
    public void sendLogFile(File logfile) throws ApiException
    {
        sendLogFile(logfile, 0);
    }
    
    /**
     * POSTs the file as a zip body to the logging endpoint on the plain HTTP base. A 401 on the
     * first try runs tryReLoginToServer and repeats the upload once with counter 1. If re-login
     * fails, or any other non-200 arrives, a non-permanent ApiException is thrown. This path never
     * marks the network online; only I/O failures change the status.
     */
    public void sendLogFile(File logfile, int counter) throws ApiException
    {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(WEBAPI_URL_BASE).append("logging/");
        String urlString = urlBuilder.toString();

        try {
        	
            HttpPost request = new HttpPost(urlString);

            request.setHeader("User-Agent", sUserAgent);

            if (SGConstants.APP_CONFIG.isNoLoggingOnServer()) {
                request.setHeader("X-No-Logging", "");
            }

            // The file is streamed from disk as the request body, so it must exist and stay
            // unchanged until execute returns.
            FileEntity logsFile = new FileEntity(logfile,
                    "application/x-zip-compressed");
            logsFile.setContentEncoding("UTF-8");
            request.setEntity(logsFile);
        	runningQueries.add("send_logs");
            HttpResponse response = httpClient.execute(request, localContext.get());
        	runningQueries.remove("send_logs");

            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != 200) {
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                if ((status.getStatusCode() == 401) && (counter == 0)) {
                	// Unauthorized
                	if (tryReLoginToServer()) {
                		sendLogFile(logfile, counter + 1);
                	} else {
                    	throw new ApiException("Invalid response from server: "
                                + response.getStatusLine().toString() + "; URL: " + urlString,
                                false);
                	}
                } else {
                	throw new ApiException("Invalid response from server: "
                        + response.getStatusLine().toString() + "; URL: " + urlString,
                        false);
                }
            } else if (response.getEntity() != null) {
                // The body is read to its end, so the connection goes back to the pool.
                response.getEntity().consumeContent();
            }
        }
        catch (IOException ex) {
            onConnectionError(ex);
            throw new ApiException("Problem communicating with API", ex, false);
        }
    }
    
	/**
	 * Sends the user id and token as query parameters of a GET on the TLS base and discards any
	 * body. Non-200 statuses throw without changing networkStatus and without a re-login retry.
	 */
	public void sendFacebookCredentials(String user_id, String accessToken)
            throws ApiException
    {
        String urlString = WEBAPI_URL_BASE_SSL + "walks/social/facebook/signup/?user_id="+user_id+"&access_token="+ accessToken;
        	
        try {

            HttpGet request = new HttpGet(urlString);

            request.setHeader("User-Agent", sUserAgent);

            if (SGConstants.APP_CONFIG.isNoLoggingOnServer()) {
                request.setHeader("X-No-Logging", "");
            }
            
            runningQueries.add("send_fb_credentials");
            HttpResponse response = httpClient.execute(request, localContext.get());
            runningQueries.remove("send_fb_credentials");

            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != 200) {
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                throw new ApiException("Invalid response from server: "
                        + response.getStatusLine().toString() + "; URL: " + urlString,
                        false);
            } else if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }

        }
        catch (IOException ex) {
            onConnectionError(ex);
            throw new ApiException("Problem communicating with API", ex, false);
        }
    }
	
    /**
     * POSTs with an empty body and returns the "url" field of the JSON answer. A 200 with no body,
     * or with unparseable JSON, throws ParseException; a non-200 throws a non-permanent
     * ApiException with no re-login retry.
     */
    public String publishWalk(String walkUiid) throws ApiException, ParseException
	{
    		String urlString = WEBAPI_URL_BASE + "walks/management/publish/" + walkUiid;
			
			String result = null;
	
			try {
	
				HttpPost request = new HttpPost(urlString);
	
				request.setHeader("User-Agent", sUserAgent);
	
				if (SGConstants.APP_CONFIG.isNoLoggingOnServer()) {
					request.setHeader("X-No-Logging", "");
				}
				
				runningQueries.add("publish_walk");
				HttpResponse response = httpClient.execute(request, localContext.get());
				runningQueries.remove("publish_walk");
	
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() != 200) {
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
	
					throw new ApiException("Invalid response from server: "
							+ response.getStatusLine().toString() + "; URL: " + urlString,
							false);
				} else {
					if (response.getEntity() != null) {
						try {
							JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
							result = json.getString("url");
						} catch (JSONException ex) {
							throw new ParseException("Could not parse JSON response", ex);
						}
					} else {
						throw new ParseException("No walk UUID returned");
					}
				}
	
			}
			catch (IOException ex) {
				onConnectionError(ex);
				throw new ApiException("Problem communicating with API", ex, false );
			}

			return result;
	}
	    
	/**
	 * Entry point with retry counter 0.
	 */
	public String sendWalkInfo(WalkState walkstate) throws ApiException, ParseException 
	{
	    	
	    	return sendWalkInfo( walkstate, 0);

	    }
    
    /**
     * Posts the walk's toString text as the form field "walk" and returns the "walkId" field of
     * the JSON reply. A 401 on the first try logs in again and resends once, returning the retry's
     * id. Other failures follow the same pattern as publishWalk.
     */
    private String sendWalkInfo(WalkState walkstate, int counter) throws ApiException, ParseException
    {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(WEBAPI_URL_BASE).append("walks/management/save");
        String urlString = urlBuilder.toString();
        
        String result = null;
        
        try {

            HttpPost request = new HttpPost(urlString);

            request.setHeader("User-Agent", sUserAgent);

            if (SGConstants.APP_CONFIG.isNoLoggingOnServer()) {
                request.setHeader("X-No-Logging", "");
            }
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add( new BasicNameValuePair("walk", walkstate.toString()) );
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
            runningQueries.add("send_walk");
            HttpResponse response = httpClient.execute(request, localContext.get());
            runningQueries.remove("send_walk");
            
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != 200) {
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                if ((status.getStatusCode() == 401) && (counter == 0)) {
                	// Unauthorized
                	if (tryReLoginToServer()) {
                		result = sendWalkInfo(walkstate, counter + 1);
                	} else {
                    	throw new ApiException("Invalid response from server: "
                                + response.getStatusLine().toString() + "; URL: " + urlString,
                                false);
                	}
                } else {
                	throw new ApiException("Invalid response from server: "
                        + response.getStatusLine().toString() + "; URL: " + urlString,
                        false);
                }
            } else {
                if (response.getEntity() != null) {
                    try {
                    	JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
                    	result = json.getString("walkId");
                    } catch (JSONException ex) {
                    	throw new ParseException("Could not parse JSON response", ex);
                    }
                } else {
                	throw new ParseException("No walk UUID returned");
                }
            }

        }
        catch (IOException ex) {
            onConnectionError(ex);
            throw new ApiException("Problem communicating with API", ex, false );
        }

        return result;
    }

    /**
     * Opens a new session with the user key kept from the last getSession, then stores the new
     * session id in SGLog.SessionId. Any ApiException or ParseException is swallowed and reported
     * as false, so callers learn only whether a retry is worth making. Cookies set by this login
     * go into the shared cookie store used by the retried request.
     */
    protected boolean tryReLoginToServer() {
    	try {
			Session session = getSession(null, null, mUserKey, null);
			if (session != null) {
				SGLog.SessionId = session.getSessionId();
				return true;
			}
		} catch (ApiException e) {
		} catch (ParseException e) {
		}
    	
    	return false;
    }
    
    /**
     * Builds the login URL on the TLS base with one kind of credential. Username and password win
     * when both are non-empty; otherwise a non-empty user key is used; otherwise no credential is
     * sent. The referrer joins with ? or &, depending on whether a query already exists: user key
     * k and referrer r give session/login?user_key=k&referrer=r.
     */
    public Session getSession(String username, String password, String userKey, String referrer) throws ApiException, ParseException
    {
        StringBuilder urlBulder = new StringBuilder();
        urlBulder.append(WEBAPI_URL_BASE_SSL).append("session/login");
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
            try {
                urlBulder.append("?username=").append(URLEncoder.encode(username, "UTF-8"))
                        .append("&password=").append(URLEncoder.encode(password, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new ApiException("UnsupportedEncodingException", e, false);
            }
        }else if (!TextUtils.isEmpty(userKey)){
            urlBulder.append("?user_key=").append(userKey);
        }
        if(referrer!=null && referrer.length()>0){        	
            try {
                urlBulder.append(urlBulder.indexOf("?") < 0 ? "?referrer=" : "&referrer=").append(URLEncoder.encode(referrer, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new ApiException("UnsupportedEncodingException", e, false);
            }
        }
        
        String url = urlBulder.toString();

        // Goes through getBinaryUrlStream, so a failed login raises ApiException before any JSON
        // is read.
        String content = getUrlContent(url);

        try {
            JSONObject response = new JSONObject(content);
            Session session = new Session();
            // Both fields are required. A missing one throws JSONException, which is reported as
            // ParseException, and mUserKey is left unchanged because it is set only after both
            // reads.
            session.setSessionId(response.getString("sessionId"));
            session.setUserKey(response.getString("userKey"));
            
            mUserKey = response.getString("userKey"); 
            
            return session;
        }
        catch (JSONException e) {
            throw new ParseException("Problem parsing API response", e);
        }
    }
    
    /**
     * Fetches the user's licenses as a JSON array and maps each entry. id, checksum, langs and
     * allowedSubtree are required, so a missing one fails the whole call with ParseException.
     */
    public List<License> getLicenses(String userKey) throws ApiException, ParseException
    {
		String url = WEBAPI_URL_BASE_SSL + "license?user_key=" + userKey;
		
		String content = getUrlContent(url);
		
		List<License> result = new ArrayList<License>();
		try {
			JSONArray response = new JSONArray(content);
			int len = response.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonLicense = response.getJSONObject(i);
				License license = new License();
				
				license.setId(jsonLicense.getInt("id"));
				license.setChecksum(jsonLicense.getString("checksum"));
				// The comma-separated string becomes a fixed-size list: "en,de" gives [en, de],
				// and an empty string gives a list with one empty entry.
				List<String> licLangs = Arrays.asList(jsonLicense.getString("langs").split(","));
				license.setLangs(licLangs);
				
				// The object's keys are numeric strings turned into Integer map keys, each holding
				// its id array; a key "12" with [3,4] becomes 12 -> [3, 4].
				JSONObject subtreeJsonObj = jsonLicense.getJSONObject("allowedSubtree");
				Map<Integer,Collection<Integer>> deserializedSubtree = new HashMap<Integer, Collection<Integer>>();
				Iterator<String> keys = subtreeJsonObj.keys();
				while(keys.hasNext()){
					String key = keys.next();
					deserializedSubtree.put(Integer.valueOf(key), jsonArray2IntList(subtreeJsonObj.getJSONArray(key)));
				}
				license.setAllowedSubtree(deserializedSubtree);
				license.setDescription(jsonLicense.optString("description"));
				// optLong gives 0 when the field is absent.
				license.setAllowedAmountOfTime((long)jsonLicense.optLong("allowedAmountOfTime"));
				// Dates are epoch milliseconds; absent or zero values become null through
				// jsonOptDate.
				license.setStartDate(jsonOptDate(jsonLicense, "startDate"));
	            license.setExpireDate(jsonOptDate(jsonLicense, "expireDate"));
				result.add(license);
			}
			return result;
		} catch (JSONException e) {
			throw new ParseException("Problem parsing API response", e);
		}
	}

    /**
     * Lists all areas for the language. With a content label set, the URL gains a query such as
     * ?label=X, since LABEL_PARAM_NAME already ends with the equals sign.
     */
    public Map<Integer, LocalizedContainer> getAreas(String lang)
            throws ApiException, ParseException
    {
        StringBuilder url = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append(lang).append("/area/")
                .append("list");
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            url.append("?")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }

        String content = getUrlContent(url.toString());
        
        return parseContainers(content, lang);
    }

    /**
     * Fetches the given area ids as one comma-joined path segment: ids [3, 7] give area/3,7, and
     * an empty list gives an empty segment.
     */
    public Map<Integer, LocalizedContainer> getAreas(String lang, List<Integer> ids) throws ApiException, ParseException 
    {
        StringBuilder url = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append(lang).append("/area/")
                .append(TextUtils.join(",", ids));
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            url.append("?")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }

        String content = getUrlContent(url.toString());
        
        return parseContainers(content, lang);
	}
    
    /**
     * Here the label joins with & because area_id has already opened the query.
     */
    public Map<Integer, LocalizedContainer> getContainersByAreaId(String lang,
            Integer areaId) throws ApiException, ParseException
    {
        StringBuilder url = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append(lang).append("/container/")
                .append("?")
                .append("area_id=").append(areaId);
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            url.append("&")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }

        String content = getUrlContent(url.toString());

        return parseContainers(content, lang);
    }
    
    /**
     * Same URL shape as the area lookup by ids, on the container path.
     */
    public Map<Integer, LocalizedContainer> getContainers(String lang, List<Integer> ids) throws ApiException, ParseException
    {
    	StringBuilder url = new StringBuilder()
    			.append(WEBAPI_CONTENT_URL_BASE)
    			.append(lang).append("/container/")
    			.append(TextUtils.join(",", ids));
    	if (SGConstants.APP_CONFIG.getContentLabel() != null) {
    		url.append("?")
    		.append(LABEL_PARAM_NAME)
    		.append(SGConstants.APP_CONFIG.getContentLabel());
    	}
    	
    	String content = getUrlContent(url.toString());
    	
    	return parseContainers(content, lang);
    }

    /**
     * Maps each JSON object to a LocalizedContainer keyed by its getId(); a repeated id keeps the
     * last object. id, name, description and type are required and fail the whole parse when
     * missing. Other fields fall back to null, NO_ID or a fixed default, and every container gets
     * the current time as its persist date.
     */
    private Map<Integer, LocalizedContainer> parseContainers(String content, String lang) throws ParseException
    {
        Map<Integer, LocalizedContainer> result = new HashMap<Integer, LocalizedContainer>();
        try {
            JSONArray response = new JSONArray(content);
            int len = response.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonContainer = response.getJSONObject(i);
                LocalizedContainer container = new LocalizedContainer();
                
                container.setLid(new LID(jsonContainer.getInt("id"), lang));
                // A missing areaId becomes NO_ID.
                container.setAreaId(jsonContainer.optInt("areaId", SGConstants.NO_ID.intValue()));
                JSONArray jsonCntList = jsonContainer.optJSONArray("containersList");
                if (jsonCntList != null) {
                    container.setContainersList(jsonArray2IntList(jsonCntList));
                }
                JSONArray jsonTrackList = jsonContainer.optJSONArray("tracks");
                if(jsonTrackList != null){
                	container.setTracks(jsonTrackList);
                }
                container.setName(jsonContainer.getString("name"));
                container.setDescription(jsonContainer.getString("description"));
                container.setType(jsonContainer.getInt("type"));
                container.setRelations(jsonOptRelations(jsonContainer, "relations"));
                container.setPreferencesNames(jsonOptStringList(jsonContainer, "preferencesNames")); 
                // The WKT must parse to a Point, because the result is cast. An absent or
                // unparseable value gives null.
                container.setPosition((Point) jsonOptGeometry(jsonContainer, "wktPosition"));
                container.setZone(jsonOptGeometry(jsonContainer, "wktZone"));
                container.setMapZone(jsonOptGeometry(jsonContainer, "wktMapBoundary"));
                
                MapDescription mapDescription = null;
                // getString throws JSONException when the field is absent, and the local catch
                // turns that into a null map description instead of a failed container.
                try {
                	mapDescription = new MapDescription(jsonContainer.getString("mapDescription"));
                } catch (JSONException e) {
                	// No json content
                }
                container.setMapDescription(mapDescription);

                // Only the first picture id is kept; an absent or empty array gives NO_ID.
                JSONArray jsonPictureIds = jsonContainer.optJSONArray("pictureIds");
                if (jsonPictureIds != null && jsonPictureIds.length() > 0) {
                    container.setPictureId(Integer.valueOf(jsonPictureIds.getInt(0)));
                } else {
                	container.setPictureId(SGConstants.NO_ID);
                }
                container.setUnlocode(jsonContainer.optString("unlocode"));
                // When the flags are absent, QR and number entry default to off, and map and GPS
                // default to on.
                container.setQrCodeEnabled( jsonContainer.optBoolean("qrCodeEnabled", false));
                container.setNumberEnabled( jsonContainer.optBoolean("numberEnabled", false));
                container.setMapEnabled(jsonContainer.optBoolean("mapEnabled", true));
                container.setGpsEnabled(jsonContainer.optBoolean("gpsEnabled", true));
                
                MLTSettings mltSettings = null;
                try {
                	mltSettings = new MLTSettings(jsonContainer.getString("mltSettings"));
                } catch (JSONException e) {
                	// No json content
                }
                container.setMltSettings(mltSettings);
                ContainerMetaInfo metaInfo = null; 
                // The broad catch means any failure while building the meta info, not only a
                // missing field, leaves it null.
                try {
            		metaInfo = new ContainerMetaInfo(jsonContainer.getString("metaInformation"));
                } catch (Exception e) {
                	// No json content
                }
                
                container.setMetaInfo(metaInfo);
                container.setPersistDate(System.currentTimeMillis());
                result.put(container.getId(), container);
            }
            return result;
        }
        catch (JSONException e) {
            throw new ParseException("Problem parsing API response", e);
        }
    }

    /**
     * Large id sets are fetched in several requests. Above 64 ids, CollectionsExt.split groups
     * them and each group's map is merged into one result, so 150 ids take more than one call
     * while exactly 64 take one. A failure in any group aborts the whole call, and the groups
     * already fetched are discarded.
     */
    public Map<Integer, LocalizedPOI> getPOIs(String lang, Collection<Integer> ids) throws ApiException, ParseException 
    {
    	Map<Integer, LocalizedPOI> result;
    	
        int MAX_OBJECTS_TO_REQUEST = 64;
        
        if (ids.size() > MAX_OBJECTS_TO_REQUEST) {
        	result = new HashMap<Integer, LocalizedPOI>();
        	for (Collection<Integer> reqPart : CollectionsExt.split(ids, MAX_OBJECTS_TO_REQUEST)) {
                StringBuilder url = new StringBuilder()
                        .append(WEBAPI_CONTENT_URL_BASE)
                        .append(lang).append("/poi/");
                url.append(TextUtils.join(",", reqPart));

                if (SGConstants.APP_CONFIG.getContentLabel() != null) {
                    url.append("?").append(LABEL_PARAM_NAME)
                            .append(SGConstants.APP_CONFIG.getContentLabel());
                }
                // Each group's URL is built afresh, so the label appears once in every request.
                String content = getUrlContent(url.toString());

                // putAll merges the groups; an id returned by two groups keeps the later POI.
                result.putAll(parsePOIs(content, lang));
        	}
        } else {
            StringBuilder url = new StringBuilder()
                    .append(WEBAPI_CONTENT_URL_BASE)
                    .append(lang).append("/poi/");
            url.append(TextUtils.join(",", ids));

            if (SGConstants.APP_CONFIG.getContentLabel() != null) {
                url.append("?").append(LABEL_PARAM_NAME)
                        .append(SGConstants.APP_CONFIG.getContentLabel());
            }
            String content = getUrlContent(url.toString());

            result = parsePOIs(content, lang);
        }
		
		return result;
	}
	
	public Map<Integer, LocalizedPOI> getPOIsByContainerId(String lang, Integer containerId) throws ApiException, ParseException 
	{
		return getPOIsByContainerId(lang, containerId, -1, -1);
	}
	
	/**
	 * Paging is added only when limit is positive and the page is non-negative: limit 20 and page
	 * 0 add &limit=20&page=0. The -1 defaults from the shorter overload send no paging at all.
	 */
	public Map<Integer, LocalizedPOI> getPOIsByContainerId(String lang, Integer containerId, int limit, int pageNumber) throws ApiException, ParseException 
	{
        StringBuilder urlBuilder = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append(lang).append("/poi/")
                .append("?")
                .append("container_id=").append(containerId);
		if(limit>0 && pageNumber>=0){
			urlBuilder.append("&limit=").append(limit).append("&page=").append(pageNumber);
		}
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            urlBuilder.append("&")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }
        String url = urlBuilder.toString();

        String content = getUrlContent(url);

        return parsePOIs(content, lang);
	}
	
	/**
	 * Find POIs in specified container by trigger type and string data
	 * */
	public Map<Integer, LocalizedPOI> findPOIsByStringTrigger(String type, String data, String lang, Integer containerId) throws ApiException, ParseException
	{
		StringBuilder urlBuilder;
		// The trigger data is URL-encoded with the platform default charset, the type goes into
		// the path as given, and the language is sent as langcode.
		try {
			urlBuilder = new StringBuilder()
			        .append(WEBAPI_CONTENT_URL_BASE)
			        .append("search/")
			        .append("poi/")
			        .append(type)
			        .append("?value=").append(URLEncoder.encode(data, Charset.defaultCharset().name()))
			        .append("&langcode=").append(lang);
		} catch (UnsupportedEncodingException e) {
			throw new ApiException("UnsupportedEncodingException", e, false);
		}
		
		// NO_ID leaves the container filter out of the query.
		if (!SGConstants.NO_ID.equals(containerId)) {
			urlBuilder.append("&container_id=" + containerId);
		}
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            urlBuilder.append("&")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }
        String url = urlBuilder.toString();

        String content = getUrlContent(url);

        return parsePOIs(content, lang);
	}

    /**
     * A minPriority of 3 produces priorities=3-5. The reply is a plain JSON array of POI ids, kept
     * in the order received.
     */
    public List<Integer> getPOIIdsByPriority(Integer containerId, String lang,
            int minPriority) throws ApiException, ParseException
    {
        // Priorities range from minPriority up to 5
        StringBuilder urlBuilder = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append(lang).append("/poiids/")
                .append("?").append("container_id=").append(containerId)
                .append("&priorities=").append(minPriority).append('-')
                .append(5);
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            urlBuilder.append("&").append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }
        String url = urlBuilder.toString();
        
        String content = getUrlContent(url);

        List<Integer> result = new ArrayList<Integer>();
        try {
            JSONArray response = new JSONArray(content);
            for (int i = 0; i < response.length(); i++) {
                result.add(Integer.valueOf(response.getInt(i)));
            }
            return result;
        }
        catch (JSONException e) {
            SGLog.e(TAG, "", e);
            throw new ParseException("Problem parsing API response", e);
        }
    }
    
    /**
     * The query text goes through Uri.encode. Unlike getPOIIdsByPriority, the ids arrive inside a
     * "pois" array of a JSON object.
     */
    public List<Integer> searchPOIs(String query, String language, Integer containerId) throws ApiException, ParseException
    {
    	StringBuilder urlBuilder = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append("/search/poi/")
                .append("?")
                .append("container_id=").append(containerId)
                .append("&langcode=").append(language)
                .append("&query=").append(Uri.encode(query));
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
        	urlBuilder
        			.append("&")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }

        String url = urlBuilder.toString();
        
        String content = getUrlContent(url);

        List<Integer> result = new ArrayList<Integer>();
        try {
        	JSONObject jsonResp = new JSONObject(content);
        	JSONArray response = jsonResp.getJSONArray("pois");
            for (int i = 0; i < response.length(); i++) {
                result.add(Integer.valueOf(response.getInt(i)));
            }
            return result;
        }
        catch (JSONException e) {
            SGLog.e(TAG, "", e);
            throw new ParseException("Problem parsing API response", e);
        }
    }

	/**
	 * Builds LocalizedPOIs keyed by getId(). id, containerId, title, shortDescription, type,
	 * priority, weight and preferenses are required. Both catch blocks give the same
	 * ParseException, so one bad entry fails the whole list and no partial map is returned.
	 */
	private Map<Integer, LocalizedPOI> parsePOIs(String content, String lang) throws ParseException
	{
		Map<Integer, LocalizedPOI> result = new HashMap<Integer, LocalizedPOI>();
		try {
			JSONArray response = new JSONArray(content);
			int len = response.length();
			for (int i = 0; i < len; i++) {
				try {
				JSONObject jsonPoi = response.getJSONObject(i);
				LocalizedPOI poi = new LocalizedPOI();
				poi.setLid(new LID(jsonPoi.getInt("id"), lang));
				poi.setContainerId(jsonPoi.getInt("containerId"));
				poi.setTitle(jsonPoi.getString("title"));
				poi.setDescription(jsonPoi.getString("shortDescription"));
				poi.setType(jsonPoi.getInt("type"));
				poi.setPriority(jsonPoi.getInt("priority"));
                poi.setWeight(jsonPoi.getInt("weight"));
				poi.setPreferences(jsonPoi.getInt("preferenses"));
				poi.setWikiId(jsonPoi.optInt("wikiId", SGConstants.NO_ID.intValue()));
				poi.setAudioId(jsonPoi.optInt("audioId", SGConstants.NO_ID.intValue()));
                poi.setRelations(jsonOptRelations(jsonPoi, "relations"));
                // The position WKT must parse to a Point because of the cast; an absent value
                // gives null.
                poi.setPosition((Point) jsonOptGeometry(jsonPoi, "wktPosition"));
                                
                // Triggers keep their zone geometry and a directions value narrowed to a byte,
                // which is 0 when absent. A missing array leaves the POI's triggers unset rather
                // than empty.
                JSONArray jsonTriggersArray = jsonPoi.optJSONArray("triggers");
                if (jsonTriggersArray != null) {
                    int len2 = jsonTriggersArray.length();
                    List<Trigger> triggers = new ArrayList<Trigger>(len2);
                    for (int j = 0; j < len2; j++) {
                        JSONObject jsonTrigger = jsonTriggersArray.getJSONObject(j);
                        Trigger trigger = new Trigger();
                        trigger.setType(jsonTrigger.getString("type"));
                        trigger.setZone(jsonOptGeometry(jsonTrigger, "wktZone"));
                        trigger.setDirections((byte) jsonTrigger.optInt("directions", 0));
                        trigger.setData(jsonTrigger.optString("data"));
                        triggers.add(trigger);
                    }
                    poi.setTriggers(triggers);
                }
                
                // String triggers carry only type and data, with no zone or directions.
                JSONArray jsonStringTriggersArray = jsonPoi.optJSONArray("stringTriggers");
                if (jsonStringTriggersArray != null) {
                    int len2 = jsonStringTriggersArray.length();
                    List<Trigger> triggers = new ArrayList<Trigger>(len2);
                    for (int j = 0; j < len2; j++) {
                        JSONObject jsonTrigger = jsonStringTriggersArray.getJSONObject(j);
                        Trigger trigger = new Trigger();
                        trigger.setType(jsonTrigger.getString("type"));
                        trigger.setData(jsonTrigger.optString("data"));
                        triggers.add(trigger);
                    }
                    poi.setStringTriggers(triggers);
                }
                JSONArray jsonPictureIds = jsonPoi.optJSONArray("pictureIds");
                if(jsonPictureIds != null && jsonPictureIds.length() > 0){
                	// Only the first picture id is kept, as for containers.
                	poi.setPictureId(Integer.valueOf(jsonPictureIds.getInt(0)));
                }else{
                	poi.setPictureId(SGConstants.NO_ID);
                }
				// A repeated POI id keeps the last entry.
				result.put(poi.getId(), poi);
				} catch (JSONException e) {
					throw new ParseException("Problem parsing API response", e);
				}
			}
			return result;
		}
		catch (JSONException e) {
			throw new ParseException("Problem parsing API response", e);
		}
	}

    /**
     * Encodes the tile range in the path as zoom/left-right/top-bottom: zoom 15, left 100, right
     * 103, top 200 and bottom 202 give poilist/<containerId>/15/100-103/200-202.
     */
    public Map<TileKey, POIList> getPOILists(int top, int left, int bottom,
            int right, int zoom, Integer containerId) throws ApiException, ParseException
    {
        StringBuilder url = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append("poilist/").append(containerId)
                .append("/").append(zoom).append("/")
                .append(left).append("-").append(right).append("/")
                .append(top).append("-").append(bottom);
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            url.append("?")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }

        String content = getUrlContent(url.toString());

        return parsePOILists(content);
    }

    /**
     * Each entry becomes a POIList keyed by a TileKey of x, y and z. The pois, priorities and
     * preferenses arrays are all required.
     */
    private Map<TileKey, POIList> parsePOILists(String content)
            throws ParseException
    {
        Map<TileKey, POIList> result = new HashMap<TileKey, POIList>();
        try {
            JSONArray response = new JSONArray(content);

            int len = response.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonPoiList = response.getJSONObject(i);
                POIList poiList = new POIList();

                poiList.setKey(new TileKey(jsonPoiList.getInt("x"), jsonPoiList.getInt("y"), jsonPoiList.getInt("z")));
                poiList.setContainerId(jsonPoiList.getInt("containerId"));
                poiList.setPois(jsonArray2IntList(jsonPoiList.getJSONArray("pois")));
                poiList.setPriorities(jsonArray2IntList(jsonPoiList.getJSONArray("priorities")));
                poiList.setPreferenses(jsonArray2IntList(jsonPoiList.getJSONArray("preferenses")));

                result.put(poiList.getKey(), poiList);
            }
            return result;
        }
        catch (JSONException e) {
            throw new ParseException("Problem parsing API response", e);
        }
    }

    /**
     * Reads a wiki page by id, with no content label added, unlike the other content lookups. id,
     * name, lang and html are all required.
     */
    public MWikiPage getMWikiPage(Integer id, Integer containerId) throws ApiException, ParseException
    {
        String url = WEBAPI_CONTENT_URL_BASE + "/mwiki/" + id;

        String content = getUrlContent(url);

        try {
            MWikiPage result = new MWikiPage();

            JSONObject jsonPage = new JSONObject(content);
            result.setId(jsonPage.getInt("id"));
            result.setName(jsonPage.getString("name"));
            result.setLang(jsonPage.getString("lang"));
            result.setHtml(jsonPage.getString("html"));

            return result;
        }
        catch (JSONException e) {
            throw new ParseException("Problem parsing API response", e);
        }
    }
    
    /**
     * The digest type comes from the app config, and the digest is stamped with the local time of
     * the fetch.
     */
    public Digest getDigest() throws ApiException, ParseException
    {
        StringBuilder url = new StringBuilder()
        .append(WEBAPI_CONTENT_URL_BASE)
        .append("digest/").append(SGConstants.APP_CONFIG.getDigestType());
        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            url.append("?")
            .append(LABEL_PARAM_NAME)
            .append(SGConstants.APP_CONFIG.getContentLabel());
        }

        String content = getUrlContent(url.toString());

        try {
            return new Digest(content, new Date());
        }
        catch (JSONException e) {
            throw new ParseException("Problem parsing API response", e);
        }
    }

    /**
     * Zero width and height build the picture URL with no query at all.
     */
    public byte[] getPicture(Integer id) throws ApiException
    {
        return getPicture(id, 0, 0);
    }
    
    /**
     * Adds a query only when a size is given, and fill=true and the content label live inside that
     * branch. Width 200 and height 0 give picture/7?width=200&fill=true, while width 0 and height
     * 0 give just picture/7 with no label.
     */
    public String getPictureURL(Integer id, int width, int height) throws ApiException
    {
    	StringBuilder urlBulder = new StringBuilder();
        urlBulder.append(WEBAPI_CONTENT_URL_BASE)
            .append("picture/").append(id);
            if (width > 0 || height > 0) {
            	urlBulder.append("?");
                if (width > 0) {
                	urlBulder.append("width=").append(width);
                    if (height > 0) {
                    	urlBulder.append("&");
                    }
                }
                if (height > 0) {
                	urlBulder.append("height=").append(height);
                }

                urlBulder.append("&fill=true");

                if (SGConstants.APP_CONFIG.getContentLabel() != null) {
                	urlBulder.append("&")
                            .append(LABEL_PARAM_NAME)
                            .append(SGConstants.APP_CONFIG.getContentLabel());
                }
            }
        
        return urlBulder.toString();
    }

    public byte[] getPicture(Integer id, int width, int height) throws ApiException
    {
        String url = getPictureURL(id, width, height);

        byte[] content = getBinaryUrlContent(url);

        return content;
    }

    /**
     * The format is a path segment before the id, giving audio/<format>/<id>.
     */
    public String getAudioURL(Integer id, String format)
    {
        StringBuilder urlBulder = new StringBuilder()
        	.append(WEBAPI_CONTENT_URL_BASE)
            .append("audio/").append(format).append("/").append(id);

        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
        	urlBulder.append("?")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }
        
        return urlBulder.toString();
    }
    
    public byte[] getAudio(Integer id, String format) throws ApiException
    {
    	String url = getAudioURL(id, format);

        byte[] content = getBinaryUrlContent(url);

        return content;
    }

    /**
     * The path order is language, then container, then format.
     */
    public String getAudioPackageURL(Integer containerId, String lang, String format)
    {
        StringBuilder urlBuilder = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append("audio/package/").append(lang)
                .append('/').append(containerId)
                .append('/').append(format);

        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            urlBuilder.append("?")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }
        
        return urlBuilder.toString();
    }
    
    /**
     * first tracks whether ? has been used yet. fill=true always follows, so the label can always
     * join with &. Width 300 alone gives ?width=300&fill=true, and no size gives ?fill=true.
     */
    public String getPicturePackageURL(Integer containerId, int width, int height)
    {
        StringBuilder urlBulder = new StringBuilder();
        urlBulder.append(WEBAPI_CONTENT_URL_BASE)
            .append("picture/package/").append(containerId);
        boolean first = true;
        if (width > 0) {
            urlBulder.append(first ? '?' : '&').append("width=").append(width);
            first = false;
        }
        if (height > 0) {
            urlBulder.append(first ? '?' : '&').append("height=").append(height);
            first = false;
        }

        urlBulder.append(first ? '?' : '&').append("fill=true");

        if (SGConstants.APP_CONFIG.getContentLabel() != null) {
            urlBulder.append("&")
                    .append(LABEL_PARAM_NAME)
                    .append(SGConstants.APP_CONFIG.getContentLabel());
        }

        return urlBulder.toString();
    }
    
    /**
     * The zoom range is written only when maxZoom exceeds minZoom: 10 and 14 give /10-14, while 12
     * and 12 give /12. No content label is added.
     */
    public String getMapPackageURL(String mapName, Integer containerId, int minZoom, int maxZoom)
    {
        StringBuilder urlBuilder = new StringBuilder()
                .append(WEBAPI_CONTENT_URL_BASE)
                .append("mappackage/").append(mapName)
                .append('/').append(containerId)
                .append('/').append(minZoom);
        if (maxZoom > minZoom) {
            urlBuilder.append('-').append(maxZoom);
        }
        return urlBuilder.toString();
    }

    private static final String WEBAPI_HOSTNAME = "api.tourguide.example/webapi/";
    private static final String PROTOCOL_HTTPS = "https://";
    private static final String PROTOCOL_HTTP = "http://";
    /**
     * The TLS and plain bases can be replaced by the system properties sg.webapi.sbase and
     * sg.webapi.base, read once when the class loads. The content and map bases derive from the
     * plain one, so overriding it moves them too.
     */
    private static final String WEBAPI_URL_BASE_SSL = System.getProperty("sg.webapi.sbase", PROTOCOL_HTTPS + WEBAPI_HOSTNAME);
    private static final String WEBAPI_URL_BASE = System.getProperty("sg.webapi.base", PROTOCOL_HTTP + WEBAPI_HOSTNAME);
    private static final String WEBAPI_CONTENT_URL_BASE = WEBAPI_URL_BASE + "content/";
    private static final String WEBAPI_MAP_URL_BASE = WEBAPI_CONTENT_URL_BASE + "map/";
    /**
     * Default tile base, which the system property sg.tiles.base can override.
     */
    private static final String OSM_DEFAULT_MAP_BASE = System.getProperty("sg.tiles.base", "http://tile.openstreetmap.org:80/");
    /**
     * Includes the equals sign, so callers append only the label value.
     */
    private static final String LABEL_PARAM_NAME = "label=";
    private static final String X_NO_LOGGING_TAG_NAME = "X-No-Logging";

    /**
     * A named map uses the API map path map/<name>/z/x/y. An empty or null name falls back to the
     * default tile base with z/x/y.png: z 12, x 2048 and y 1361 give 12/2048/1361.png.
     */
    public String getMapTileURL(String mapName, int x, int y, int z, Integer containerId)
    {
        String url = null;
        if (!TextUtils.isEmpty(mapName)) {
            url = WEBAPI_MAP_URL_BASE + mapName + "/" + z + "/" + x + "/" + y;
        }
        else {
            url = OSM_DEFAULT_MAP_BASE + z + "/" + x + "/" + y + ".png";
        }
        return url;
    }
    
    /**
     * Downloads the whole tile into memory through getBinaryUrlContent, so 401 re-login and status
     * tracking apply as for any GET.
     */
    public byte[] getMapTile(String mapName, int x, int y, int z, Integer containerId) throws ApiException

    {
        byte[] content = getBinaryUrlContent(getMapTileURL(mapName, x, y, z, containerId));

        return content;
    }

    /**
     * Raised when a response arrives but its JSON does not parse or lacks required fields. As an
     * inner class, each instance is tied to the ProtocolHelper that created it.
     */
    public class ParseException extends SGException
    {

        private static final long serialVersionUID = -7708809301007460348L;

        public ParseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public ParseException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Raised for transport failures and bad HTTP statuses. permanent is set to true only on the
     * GET and HEAD paths, for 4xx statuses once any re-login chance has passed; it stays false for
     * I/O errors and all other statuses.
     */
    public class ApiException extends SGException
    {

		private static final long serialVersionUID = 3803587392175594998L;
        
        private boolean permanent = false;

        public ApiException(String detailMessage, Throwable throwable, boolean permanent) {
            super(detailMessage, throwable);
            setPermanent(permanent);
        }

        public ApiException(String detailMessage, boolean permanent) {
            super(detailMessage);
            setPermanent(permanent);
        }

		public boolean isPermanent() {
			return permanent;
		}

		public void setPermanent(boolean permanent) {
			this.permanent = permanent;
		}
    }
    
    /**
     * Wraps a response entity so the stream from getContent is handed to CountingInputStream
     * together with trafficCounter. A null stream passes through unwrapped.
     */
    private class CountingHttpEntity extends HttpEntityWrapper
    {

        public CountingHttpEntity(HttpEntity wrapped) {
            super(wrapped);
        }
        
        @Override
        public InputStream getContent() throws IOException
        {
            InputStream is = super.getContent();
            if (is != null) {
                is = new CountingInputStream(is, trafficCounter);
            }
            return is;
        }
    }

    /**
     * optLong yields 0 for an absent or non-numeric field, and 0 maps to null, so an epoch-zero
     * date also comes back as null.
     */
    private Date jsonOptDate(JSONObject jsonObject, String name)
    {
        Date date = null;
        long dateValueMs = jsonObject.optLong(name);
        if (dateValueMs != 0) {
            date = new Date(dateValueMs);
        }
        return date;
    }

    /**
     * Reads the "relations" array. Entries whose name has no mapping in
     * SGConstants.relationNameToType are skipped, and each kept entry pairs childId with the
     * mapped type. A missing array gives null rather than an empty list.
     */
    private List<Relation> jsonOptRelations(JSONObject jsonobject, String name) throws JSONException
    {
        List<Relation> list;
        JSONArray relations = jsonobject.optJSONArray("relations");
        if (relations != null) {
            list = new ArrayList<Relation>(relations.length());
            for (int i = 0; i < relations.length(); i++) {
                JSONObject jsonRelation = relations.getJSONObject(i);
                int childId = jsonRelation.getInt("childId");
                String relName = jsonRelation.getString("name");
                Integer type = SGConstants.relationNameToType.get(relName);
                if (type != null) {
                    list.add(new Relation(Integer.valueOf(childId), type));
                }
            }
        }
        else {
            list = null;
        }
        return list;
    }

    /**
     * An element that can't be read as an int throws JSONException, and the caller's parse then
     * fails.
     */
    private List<Integer> jsonArray2IntList(JSONArray jsonArray) throws JSONException {
        int len = jsonArray.length();
        List<Integer> result = new ArrayList<Integer>(len);
        for (int i = 0; i < len; i++) {
            result.add(Integer.valueOf(jsonArray.getInt(i)));
        }
        return result;
    }
    
    /**
     * Returns null when the array is absent; otherwise each element is read as a string, in order.
     */
    private List<String> jsonOptStringList(JSONObject json, String name) throws JSONException{
        JSONArray jsonArray = json.optJSONArray(name);
        List<String> list;
        if(jsonArray != null){
            int len = jsonArray.length();
            list = new ArrayList<String>(len);
            for(int i = 0; i<len; i++){
                list.add(jsonArray.getString(i));
            }
        } else {
            list = null;
        }
        return list;
    }
    
    /**
     * optString gives an empty string for a missing field and "null" for a JSON null, so both are
     * skipped. A WKT that fails to parse is logged and gives null instead of failing the
     * surrounding object.
     */
    private Geometry jsonOptGeometry(JSONObject json, String name) throws JSONException
    {
        String wkt = json.optString(name);
        if (wkt != null && wkt.length() > 0 && !"null".equals(wkt)) {
            try {
                return wktReader.get().read(wkt);
            }
            catch (SGException e) {
                SGLog.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    
    /**
     * Streams the body into out and leaves out open for the caller.
     */
    public void loadBinaryByURL(String url, OutputStream out) throws ApiException
    {
        getBinaryUrlContent(url, out);

    }
    
    /**
     * Logs and swallows ApiException and returns null, so callers must check for null and must
     * close any stream they get.
     */
    public CancelableInputStream getURLInputStream(String url)
    {
    	CancelableInputStream instream = null;
    	try {
			instream = getBinaryUrlStream(url);
		} catch (ApiException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
    	return instream;
    }

    /**
     * Called with the old and new status constants, and only when the status actually changes.
     */
    public interface NetworkStatusListener
    {
        public void networkStatusChanged(int fromStatus, int toStatus);
    }

}
