package com.cysavio.meat.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.cysavio.meat.R;
import com.cysavio.toolkit.util.BBLog;
import com.loopj.android.http.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
<p>
This class can send web request in the background (GET, POST, etc), on a
separate thread.
</p>
<br/>
<p>
Values to pass to the IntentService:
</p>
<ul>
<li><strong>URL (Uri)</strong> - Primary data item, goes in the Intent <code>data</code> field.</li>
<li><strong>HTTP Verb (String)</strong> - Name of an HttpVerb (GET, POST, etc), defaults to GET.</li>
<li><strong>Query Parameters (Bundle)</strong> - Any parameters sent with the URL
(POST/GET/etc).</li>
<li><strong>A result receiver callback (ResultReceiver)</strong> - Always required to retrieve the
response.</li>
</ul>
<p>
On the callback side you will get the following values:
</p>
<ul>
<li><strong>Request Info (Bundle)</strong> - The extras of the original request.</li>
<li><strong>Result Type (String)</strong> - TYPE_JSON if the response was JSON, otherwise TYPE_HTML.</li>
<li><strong>Result Data (String)</strong> - The response body.</li>
</ul>
*/
public class SiteService extends IntentService {

    public final class LocalBinder extends Binder {
        public SiteService getService() {
            return SiteService.this;
        }
    }

    private static final String TAG = "BB-SS";

    public static final String REQUEST_INFO = "com.cysavio.REQUEST_INFO";

    public static final String RESULT_CONTENT = "com.cysavio.HTTP_RESULT";
    public static final String RESULT_TYPE = "com.cysavio.RESULT_TYPE";

    public static final String TYPE_HTML = "com.cysavio.HTML";
    public static final String TYPE_JSON = "com.cysavio.JSON";

    public static final String EXTRA_HTTP_VERB = "com.cysavio.EXTRA_HTTP_VERB";
    public static final String EXTRA_PARAMS = "com.cysavio.EXTRA_PARAMS";
    public static final String EXTRA_RESULT_RECEIVER = "com.cysavio.EXTRA_RESULT_RECEIVER";

    /**
     * The type of HTTP action the requester wishes to take to perform their request.
     */
    public enum HttpVerb {
        GET(1), POST(2), PUT(3), DELETE(4);

        private int code;

        HttpVerb(int code_val) {
            this.code = code_val;
        }

        public int getCode() {
            return code;
        }

        // helper method for easier Int-code to enum conversions
        static HttpVerb fromCode(int verb_code) {
            for (HttpVerb v: HttpVerb.values()) {
                if (v.code == verb_code) {
                    return v;
                }
            }
            throw new IllegalArgumentException("No such code");
        }
    }

    private int redirectCount;
    private String currentBaseUrl;

    // HttpClient
    public HttpClient httpClient;
    private HttpRequestBase httpClientRequest;
    public HttpContext httpContext;
    private PersistentCookieStore cookieStore;

    // HttpUrlConnection
    private HttpURLConnection httpConnection;

    private String userAgent;

    public SiteService() {
        super(TAG);

        userAgent = System.getProperty("http.agent");
        if (userAgent == null || userAgent.length() == 0) {
            // alternate user-agent, iffy, should do a different way?
            userAgent = null; // resolved in onCreate
            BBLog.e("Could not get HTTP UserAgent from System property, using alternate method");
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    // Cancels any currently-running URL HTTP requests
    private volatile boolean isCanceled;
    public void cancelCurrentRequest () {
        isCanceled = true;

        // do this in a separate thread to prevent the (very likely to happen) NetworkOnMainThread
        // error
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }

                if (httpClientRequest != null) {
                    if (!httpClientRequest.isAborted()) {
                        httpClientRequest.abort();
                    }
                }
            }
        }).start();

        BBLog.d("If active, the server request was canceled.");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (userAgent == null) {
            userAgent = new WebView(getApplication().getApplicationContext()).getSettings().getUserAgentString();
        }
        BBLog.d("user.agent = " + userAgent);

        SharedPreferences pref = getApplication().getSharedPreferences("com.cysavio.meat.Preferences",
                Context.MODE_PRIVATE);

        currentBaseUrl = pref.getString("base_url", getString(R.string.bbmeat_app_base_url));

        cookieStore = new PersistentCookieStore(this);
    }

    /**
     * Called when a new Activity wants to perform a web request using our helper methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (httpClient == null) {
            httpClient = getNewHttpClient();
        }

        addPreferenceCookies(true);

        isCanceled = false;

        Uri action = intent.getData();
        Bundle extras = intent.getExtras();

        // is this a legal request? we need the full URL (the base it handles internally)
        if (extras == null ||
                action == null || // Uri holds our connection URL (type, url, params, etc)
                !extras.containsKey(EXTRA_RESULT_RECEIVER)) {

            BBLog.e("You did not pass extras or data with the Intent."+
                    extras + action + (extras != null ? extras.get(EXTRA_RESULT_RECEIVER) : ""));
            return;
        }

        // if all we got was a simple '/' or '' we have no choice but to fire up for the service's
        // base URL, so do so
        if (action.toString().equals("/") || action.toString().length() == 0) {
            action = Uri.parse(currentBaseUrl);
        }

        // relative URLs are resolved against our base URL
        if (action.toString().startsWith("/") || action.isRelative()) {
            boolean has_slash = action.toString().startsWith("/");
            action = Uri.parse(currentBaseUrl + (has_slash ? action.toString() : "/"+action.toString()));
        }

        // Ensure we URL-encode the path since Android's HttpURLConnection doesn't like random Unicode
        try {

            // Call decode, in the event the data was already partially encoded externally. The
            // query keeps its escapes, so an encoded & or = stays inside its value; only the
            // characters a URI can't hold are encoded.
            URL u = new URL(action.toString());
            URI uri = new URI(u.getProtocol(), Uri.decode(u.getUserInfo()), u.getHost(), u.getPort(),
                    Uri.decode(u.getPath()), null, Uri.decode(u.getRef()));
            action = Uri.parse(uri.toString()).buildUpon().encodedQuery(Uri.encode(action.getEncodedQuery(), ";/?:@&=+$,%")).build();

        } catch (Exception e) {
            BBLog.e("BBMA", "Failed to encode request URL.", e);
            return;
        }
        BBLog.d("URL REQ: " + action.toString(), TAG, null);
        // starting redirect count
        redirectCount = 0;
        processWithHttpClient(action, extras);

    }

    /**
     * reads the data stream in from an HTTP URL connection.
     * @param s The stream to be read.
     * @return A String representing the data stream's contents.
     * @throws IOException
     */
    private String readStream(InputStream s) throws IOException {
        StringBuilder result_builder = new StringBuilder();

        BufferedReader r = null;

        try {
            r = new BufferedReader(new InputStreamReader(s, "UTF-8"));

            String line;
            while ((line = r.readLine()) != null) {
                result_builder.append(line);
            }
        } catch (IOException ioe) {
            BBLog.d("Stream read exception", ioe);
        } finally {
            if (r != null) {
                try {
                    r.close();

                } catch (IOException e) {
                    BBLog.e("Error closing URL stream reader.", e);
                }
            }
        }
        return result_builder.toString();
    }

    /**
     * Builds a new Android HttpURLConnection for the given URL.
     * @param action The full base URL, including parameters.
     * @return Connection ready to be opened, with timeout and user-agent set.
     * @throws IOException
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    private HttpURLConnection prepareHttpConnection(Uri action) throws IOException,
            MalformedURLException, URISyntaxException {
        // in debug builds, trust all certificates and host names
        if (this.getResources().getBoolean(R.bool.bbmeat_debug)) {
            BBLog.derp("THIS SHOULD BE OFF FOR PRODUCTION, VERY DANGEROUS SSL CERT-TRUSTING IS **ENABLED**");

            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        @Override
                        public void checkClientTrusted(
                                java.security.cert.X509Certificate[] certs, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(
                                java.security.cert.X509Certificate[] certs, String authType) {
                        }
                    }
            };

            // Install the all-trusting trust manager
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

                // Create all-trusting host name verifier
                HostnameVerifier allHostsValid = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };

                // Install the all-trusting host verifier
                HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
            } catch (Exception e) {
                BBLog.derp("Failed to install ALL-TRUSTING cert manager, SSL requests will likely fail on certs.");
            }
        }

        URL u = new URL(action.toString());
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();

        // Force our custom user-agent string for all request to the Mobile App API
        conn.setConnectTimeout(400000);
        conn.setRequestProperty("User-Agent", userAgent);


        return conn;
    }

    /**
     * Creates a new HttpClient; in debug builds it is configured for all-trusting certs.
     * @return A configured HttpClient
     */
    private HttpClient getNewHttpClient() {
        httpContext = new BasicHttpContext();
        BBLog.d("NEW COOKIE STORE");
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        addPreferenceCookies(false);

        if (this.getResources().getBoolean(R.bool.bbmeat_debug)) {
            try {
                // TRUST ALL CERTIFICATES, USE WITH CAUTION
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sf = new DEBUG_SSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                HttpParams params = new BasicHttpParams();

                params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
                // default user-agent, unless overridden in resources
                String userAgent = "droid.Android.user.agent.v2";
                String userAgentOverride = getString(R.string.bbmeat_user_agent_override);

                if(null != userAgentOverride && !userAgentOverride.equals("")) {
                    userAgent = userAgentOverride;
                }

                params.setParameter(HttpProtocolParams.USER_AGENT, userAgent);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "utf-8");

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

                return new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                BBLog.d("Couldn't et up ALL-trusting SSL for testing :(");
            }
        }

        // default client if we aren't in testing mode
        httpClient = new DefaultHttpClient();

        httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        // default user-agent, unless overridden in resources
        String userAgent = "droid.Android.user.agent.v2";
                String userAgentOverride = getString(R.string.bbmeat_user_agent_override);

                if(null != userAgentOverride && !userAgentOverride.equals("")) {
                    userAgent = userAgentOverride;
                }

                httpClient.getParams().setParameter(HttpProtocolParams.USER_AGENT,
                        userAgent);

        return httpClient;
    }

    /**
     * Workflow to process the web request with the Android HttpUrlConnection class.  Useful for
     * simple GET/POST jobs.  Redirects are sort of supported.
     *
     * @param action Initial base URL of GET request, or in the event of a redirect, the new
     *               URL the application wants to redirect to.  Should NOT have any encoded
     *               parameters unless they should be on GET.
     * @param extras Accompanying Bundle of the Intent, can contain additional information to
     *               help handle the request.
     */
    private void processWithHttpUrlConnection(Uri action, Bundle extras) {
        HttpVerb verb = HttpVerb.valueOf(getStringFromBundle(extras, EXTRA_HTTP_VERB, HttpVerb.GET.name()));
        Bundle params = extras.getParcelable(EXTRA_PARAMS);
        ResultReceiver r = extras.getParcelable(EXTRA_RESULT_RECEIVER);

        // build our request out, executing based on the action and data
        httpConnection = null;

        String result = null;
        String content_type = null;
        int response_code = -1;

        boolean is_redirect = false;
        try {
            switch (verb) {
                case GET:
                    // this is set when we have a POST response, but the application
                    // redirects us (303) to a new GET, indicating success
                    httpConnection = prepareHttpConnection(addParamsToUri(action, params));
                    break;
                case POST:
                case PUT:
                    httpConnection = prepareHttpConnection(action);
                    httpConnection.setDoOutput(true);

                    // POST/PUT data is passed in the parameter Bundle parameters, so encode them
                    // to HTTP and send them to the output stream.
                    // build the parameter string
                    String encoded_params = buildEncodedParameters(params);

                    if (encoded_params != null && encoded_params.length() > 0) {
                        BBLog.d("Writing parameters to PUT/POST body output stream...: " + encoded_params, TAG, null);
                        BBLog.derp("URL with GET-style params: "+ action.toString() + ((action.getQueryParameterNames().size() > 0) ? "&":"?") + encoded_params);
                        // set the UTF-8 headers and write the body with a PrintWriter
                        httpConnection.setFixedLengthStreamingMode(encoded_params.getBytes().length);

                        httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
                        httpConnection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded;charset=utf-8");

                        PrintWriter out = new PrintWriter(httpConnection.getOutputStream());
                        out.print(encoded_params);

                        out.close();

                        if (out.checkError()) {
                            BBLog.e("Error writing POST data to HTTP connection.");
                        }
                    } else {
                        BBLog.d("POST operation has NO parameters.  Possible error.");
                    }
                    break;
                case DELETE:
                    httpConnection = prepareHttpConnection(addParamsToUri(action, params));
                    httpConnection.setRequestMethod("DELETE");
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown HTTP operation requested: "+ verb);
            }

            // Wait for our result, and stash that into a result delivery and send it back in the
            // callback
            BBLog.d("Waiting for the result", TAG, null);
            result = readStream(httpConnection.getInputStream());
            BBLog.d("Processing content result", TAG, null);

            content_type = httpConnection.getHeaderField("Content-Type");
            response_code = httpConnection.getResponseCode();

            BBLog.d("Response code:type > " + response_code + ":" + content_type +"\n" + result + "\n", TAG, null);

            // check if we got a redirect, and if we have a full URL we can redirect to
            if (response_code == HttpURLConnection.HTTP_MOVED_TEMP ||
                    response_code == HttpURLConnection.HTTP_SEE_OTHER ||
                    response_code == 307) {
                is_redirect = true;

                String new_url = httpConnection.getHeaderField("location");

                httpConnection.disconnect();
                httpConnection = null;

                // check to make sure we don't redirect too much and send an error back
                if (redirectCount > 5) {
                    BBLog.e("Redirect reached max allowed (5), canceling operation: "+ new_url);
                    result = null;
                } else {
                    // we have the redirect URL, so pass it back in for another go
                    BBLog.d("Redirecting to: "+ new_url, TAG, null);
                    redirectCount++;
                    result = new_url; // our redirect URL
                }
            }
        } catch (URISyntaxException e) {
            BBLog.e("Bad URI syntax: ", e);
        } catch (UnsupportedEncodingException uee){
            BBLog.e("Unsupported encoding of URL entity: ", uee);
        } catch (SocketException se) {
            // prevent socket messages when request has been canceled
            if (isCanceled) {
                BBLog.d("Canceled request.");
            } else {
                BBLog.e("Socket connection lost/broken: ", se);
            }
        }catch (IOException ioe) {
            BBLog.e("Connection issue: ", ioe);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        if (is_redirect && result != null) {
            // if we had a POST (PUT too?) and got a 303 we MUST have a GET with the redirect, so
            // change over to GET
            if (response_code == HttpURLConnection.HTTP_SEE_OTHER) {
                extras.putString(EXTRA_HTTP_VERB, HttpVerb.GET.name());
            }
            processWithHttpUrlConnection(Uri.parse(result), extras);
        } else {
            Bundle result_data = null;

            if (result != null) {
                // return the result of the operation to the calling activity / main app
                boolean is_json = (content_type != null && content_type.contains("application/json"));

                result_data = new Bundle();
                result_data.putBundle(REQUEST_INFO, extras);
                result_data.putString(RESULT_TYPE, is_json ? TYPE_JSON : TYPE_HTML);
                result_data.putString(RESULT_CONTENT, result);

                r.send(response_code, result_data);
            }
            // Send the code if there is one, or if none use 0.
            r.send((response_code > 0) ? response_code : 0, result_data);
        }
    }

    /**
     * Workflow to process the requested Uri data.
     *
     * @param action URL to process.
     * @param extras Data used by workflow, also has callback receiver object.
     */
    protected void processWithHttpClient(Uri action, Bundle extras) {
        HttpVerb verb = HttpVerb.valueOf(getStringFromBundle(extras, EXTRA_HTTP_VERB,
                HttpVerb.GET.name()));

        Bundle params = extras.getParcelable(EXTRA_PARAMS);
        ResultReceiver r = extras.getParcelable(EXTRA_RESULT_RECEIVER);

        try {
            httpClientRequest = null;

            switch (verb) {
                case GET:
                    httpClientRequest = new HttpGet();
                    setParamsOnRequest(httpClientRequest, action, params);
                    break;
                case POST:
                case PUT:
                    httpClientRequest = (verb == HttpVerb.PUT) ? new HttpPut() : new HttpPost();
                    httpClientRequest.setURI(new URI(action.toString()));

                    HttpEntityEnclosingRequestBase post_req = ((HttpEntityEnclosingRequestBase)httpClientRequest);

                    boolean isMultiPart = params != null && params.getBoolean("com.cysavio.meat.form.multi.part", false);
                    if (isMultiPart) {

                        if (params.containsKey("tmpImage")){
                            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                            File shareImage = new File(getFileStreamPath(params.getString("tmpImage")).getPath());
                            reqEntity.addPart("pairingImage", new FileBody(shareImage));

                            if(shareImage.exists()){
                                BBLog.d("file exists");
                            }

                            // POST data is passed in the parameter Bundle, so encode them to
                            // a String.
                            // build the string
                            String encoded_params = buildEncodedParameters(params);
                            if (encoded_params != null && encoded_params.length() > 0) {

                                String[] post_data = encoded_params.split("&");

                                for (int x = 0; x < post_data.length; x++) {
                                    String[] field_data = post_data[x].split("=", 2);
                                    final FormBodyPart formBody = new FormBodyPart(field_data[0], new StringBody(field_data[1]));
                                    reqEntity.addPart(formBody);
                                }
                            }

                            // set the multipart entity data into the POST body
                            post_req.setEntity(reqEntity);
                        }


                    }else{

                        post_req.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                        // POST data is passed in the parameter Bundle, so encode them to
                        // a String.
                        // build the string
                        String encoded_params = buildEncodedParameters(params);

                        if (encoded_params != null && encoded_params.length() > 0) {
                            StringEntity stringEntity = new StringEntity(encoded_params);

                            // set the string entity data into the POST body
                            post_req.setEntity(stringEntity);

                        }
                    }

                    break;
                case DELETE:
                    httpClientRequest = new HttpDelete();
                    setParamsOnRequest(httpClientRequest, action, params);

                    break;
                default:
                    break;
            }

            // only connect if the request has not been aborted
            if (httpClient != null && !httpClientRequest.isAborted()) {
                // ask the server for the JSON form of the response
                httpClientRequest.setHeader("Accept", "ios-framework/json");

                HttpResponse res = httpClient.execute(httpClientRequest, httpContext);  //hit it
                HttpEntity res_entity = res.getEntity();
                StatusLine res_status = res.getStatusLine();

                int response_code = (res_status != null) ? res_status.getStatusCode() : 0;
                // check if we got a redirect, and if we have a full URL we can redirect to
                if (res_entity == null) {
                    r.send(response_code, null);
                    // handle entity-less return, should not happen
                } else if (response_code == HttpURLConnection.HTTP_MOVED_TEMP ||
                        response_code == HttpURLConnection.HTTP_SEE_OTHER ||
                        response_code == 307) {

                    // check to make sure we don't redirect too much and send an error back
                    if (redirectCount > 5) {
                        BBLog.e("Redirect reached max allowed (5), canceling operation.");
                        r.send(0, null);
                    } else {
                        Header[] locations = res.getHeaders("location");
                        if (locations != null && locations.length == 1) {
                            String new_url = locations[0].getValue();

                            // we have the redirect URL, so pass it back in for another go
                            BBLog.d("Redirecting to: "+ new_url, TAG, null);
                            redirectCount++;

                            // if we had a POST (PUT too?) and got a 303 we MUST have a GET with the
                            // redirect, so change over to GET
                            if (response_code == HttpURLConnection.HTTP_SEE_OTHER) {
                                extras.putString(EXTRA_HTTP_VERB, HttpVerb.GET.name());
                            }

                            processWithHttpClient(Uri.parse(new_url), extras);
                        } else {
                            // we found 0 or more than one location in the redirect result
                            BBLog.e("Found more than one 'location' in a redirect!  Failing.");
                            r.send(0, null);
                        }
                    }
                } else {
                    // return the result of the operation to the calling activity / main app
                    boolean is_json = false;
                    Header header = res_entity.getContentType();
                    if (header != null && header.getValue().contains("application/json")) {
                        is_json = true;
                    }

                    Bundle result_data = new Bundle();
                    result_data.putBundle(REQUEST_INFO, extras);
                    result_data.putString(RESULT_TYPE, is_json ? TYPE_JSON : TYPE_HTML);
                    result_data.putString(RESULT_CONTENT, EntityUtils.toString(res_entity));
                    r.send(response_code, result_data);
                }
            } else {
                BBLog.e("Http request connection unavailable (aborted)");
            }

        } catch (URISyntaxException e) {
            BBLog.e("Bad URI syntax: ", e);
            r.send(0, null);
        } catch (UnsupportedEncodingException uee){
            BBLog.e("Unsupported encoding of URL entity: ", uee);
            r.send(0, null);
        } catch (SocketException se) {
            // prevent socket messages when request has been canceled
            if (!isCanceled) {
                BBLog.e("Socket connection lost/broken: ", se);
            }
            // always try to return something
            r.send(0, null);
        }catch (IOException ioe) {
            if (!isCanceled) {
                BBLog.e("Connection issue: ", ioe);
            }
            r.send(0, null);
        }
    }

    private static void setParamsOnRequest(HttpRequestBase req, Uri uri, Bundle params) {
        try {
            if (params == null) {
                req.setURI(new URI(uri.toString()));
            } else {

                // Set Parameters on request
                Uri.Builder uri_builder = uri.buildUpon();
                List<BasicNameValuePair> paramList = paramsToList(params);
                for(BasicNameValuePair param : paramList) {
                    uri_builder.appendQueryParameter(param.getName(), param.getValue());
                }
                uri = uri_builder.build();

                req.setURI(new URI(uri.toString()));
            }
        } catch (URISyntaxException e) {
            BBLog.e("Error handling query URI syntax: " + uri.toString(), e);
        }
    }

    /**
     * Helper method to add some parameters onto a Uri object.  Useful for generating a new Uri for
     * HttpURLConnection's
     * @param uri The Uri object to modify, and return.
     * @param params The parameters to add to the Uri object.
     * @return The modified Uri object.
     */
    public static Uri addParamsToUri(Uri uri, Bundle params) {
        if (params != null) {
            // Set Parameters on request
            Uri.Builder uri_builder = uri.buildUpon();
            List<BasicNameValuePair> paramList = paramsToList(params);
            for(BasicNameValuePair param : paramList) {
                uri_builder.appendQueryParameter(param.getName(), param.getValue());
            }
            uri = uri_builder.build();
        }

        return uri;

    }

    /**
     * Builds a String from a Bundle suitable for POST, GET, etc operations.
     * Typed fields in the Bundle (key->value pair) will be typecast as Objects and then converted
     * to a String; null values are omitted.
     *
     * @param params The parameters used for POST data or GET request extras
     * @return encoded entity String of parameters
     */
    @SuppressWarnings("deprecation")
    private static String buildEncodedParameters(Bundle params) {
        StringBuilder sb = new StringBuilder();

        try {
            if (params == null) {
                return "";
            } else {
                // encode name/value pair into like so: name1=value1&name2=value2&...
                for (BasicNameValuePair param : paramsToList(params)) {

                    if (sb.length() > 0) {
                        sb.append("&");
                    }

                    sb.append(param.getName()).append("=");

                    // URL encode the value
                    sb.append(URLEncoder.encode(param.getValue(), HTTP.UTF_8));
                }
            }

        } catch (UnsupportedEncodingException ue) {
            // this should never happen, UTF-8 is mandatory for Java
            BBLog.e("This platform does not support UTF-8 encoding! Cannot encode parameters for URL.", ue);
        }

        return sb.toString();
    }

    /**
     * Helper method to encode a Bundle into a List of HttpClient-ready name-value pairs.
     * @param params Parameters to encode, will omit null values.
     * @return List of BasicNameValuePair items, suitable for POST/GET requests.
     */
    private static List<BasicNameValuePair> paramsToList(Bundle params) {
        ArrayList<BasicNameValuePair> formList = new ArrayList<BasicNameValuePair>(
                params.size());
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value != null) {
                formList.add(new BasicNameValuePair(key, value.toString()));
            }
        }
        return formList;
    }

    /**
     * Reads a String from a Bundle, falling back to a default value.
     *
     * @param bundle The bundle that contains the requested data.
     * @param key The key to retrieve the <code>String</code> from.
     * @param defaultValue If the result cannot be found, use this default value.
     * @return A value from the supplied Bundle.
     */
    private String getStringFromBundle(Bundle bundle, String key, String defaultValue) {
        String result = bundle.getString(key);

        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    // check if there are cookies stored in the preferences under the configured names and use them
    // once (they are removed afterwards) to allow transition between web-view and native
    private void addPreferenceCookies(boolean resetHttpClient) {
        if(this.getString(R.string.bbmeat_auth_cookie_name) != null &&
                this.getString(R.string.bbmeat_auth_cookie_value) != null) {

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
            String cookieName = SP.getString(this.getString(R.string.bbmeat_auth_cookie_name), "");
            String cookieValue = SP.getString(this.getString(R.string.bbmeat_auth_cookie_value), "");

            String cookieDomain = this.getString(R.string.bbmeat_auth_cookie_domain);

            if(cookieName != null && cookieValue != null && !cookieName.equals("") && !cookieValue.equals("")) {
                BasicClientCookie newCookie = new BasicClientCookie(cookieName, cookieValue);

                newCookie.setDomain(cookieDomain);
                cookieStore.addCookie(newCookie);
                httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                if(resetHttpClient) {
                    httpClient = getNewHttpClient();
                }

                BBLog.d("SETTING COOKIE: Domain {" + cookieDomain + "} name {" + cookieName + "}");

                SharedPreferences.Editor SPEdit = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit();
                SPEdit.remove(this.getString(R.string.bbmeat_auth_cookie_name)).commit();
                SPEdit.remove(this.getString(R.string.bbmeat_auth_cookie_value)).commit();
            }
        }
        if(this.getString(R.string.bbmeat_session_cookie_name) != null &&
                this.getString(R.string.bbmeat_session_cookie_value) != null) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
            String cookieName = SP.getString(this.getString(R.string.bbmeat_session_cookie_name), "");
            String cookieValue = SP.getString(this.getString(R.string.bbmeat_session_cookie_value), "");

            String cookieDomain = this.getString(R.string.bbmeat_session_cookie_domain);

            if(cookieName != null && cookieValue != null && !cookieName.equals("") && !cookieValue.equals("")) {
                BasicClientCookie newCookie = new BasicClientCookie(cookieName, cookieValue);

                newCookie.setDomain(cookieDomain);
                cookieStore.addCookie(newCookie);
                httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                if(resetHttpClient) {
                    httpClient = getNewHttpClient();
                }

                BBLog.d("SETTING COOKIE: Domain {" + cookieDomain + "} name {" + cookieName + "}");

                SharedPreferences.Editor SPEdit = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit();
                SPEdit.remove(this.getString(R.string.bbmeat_session_cookie_name)).commit();
                SPEdit.remove(this.getString(R.string.bbmeat_session_cookie_value)).commit();
            }
        }
    }

    /**
     * Socket factory that does NOT verify SSL certificates; for testing only, NOT for production.
     */
    public class DEBUG_SSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public DEBUG_SSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
