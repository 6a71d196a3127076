/*
 * Builds URLs for a remote JSON REST API, sends GET, DELETE or POST requests with Apache
 * HttpClient, and returns each reply as a JSONObject. The public methods only assemble a URL
 * (query parameters, or a JSON body for POST) and hand it to get, delete or post. Those add
 * headers or a body and pass the request to execute, which sends it, maps OAuth 401 replies to
 * token exceptions and other failures to PxException, and parses the text. Every call uses its own
 * client, so no connection state is shared between calls; the keep-alive property set at class
 * load is the only process-wide setting.
 */
package com.jalvivio.client.android.rest;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

	static {
		// Disable HTTP keep-alive on API level 7 and below.
		if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1) {
			// A static initializer runs once, when the class is first initialized, and a system
			// property applies to the whole process, so other HTTP code in the app sees this
			// setting too.
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Sends no request and returns null when printedCardNumber is null; no other argument is
	 * checked, and a null one is appended as the text "null". Values go into the query exactly as
	 * given, with no URL encoding. The other OAuth GET methods and deleteSavedCard follow this
	 * same pattern with a different path and extra parameters.
	 */
	public static JSONObject getAccountInformation(Context ctx, String baseUrl, String apiVersion, 
			String merchantId, String printedCardNumber, String accessToken, 
			String clientId, String clientSecret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		StringBuffer sb = new StringBuffer(baseUrl).append(apiVersion).append("/guest/accountInformation.json?authentication=oauth");
		JSONObject result = null;

		if ( printedCardNumber != null ) {
			sb.append("&merchantId=").append(merchantId);
			sb.append("&printedCardNumber=").append(printedCardNumber);
			sb.append("&access_token=").append(accessToken);

			Map<String,String> headers = new HashMap<String, String>();

			// The client is identified in one of two ways: with no secret, client_id goes in the
			// query; with a secret, "clientId:clientSecret" (for example "abc:xyz") is
			// Base64-encoded into a Basic Authorization header and client_id is left out of the
			// URL.
			if (clientSecret==null )
				sb.append("&client_id=").append(clientId);
			else {
				String enc = clientId + ':' + clientSecret;
				headers.put("Authorization", "Basic " + new String(Base64.encode(enc.getBytes("UTF-8")), "UTF-8"));
			}

			result = get(ctx, sb.toString(), headers);
		}

		return result;
	}

	public static JSONObject getNearbyLocations(Context ctx, String baseUrl, String apiVersion,
			String merchantId, double latitude, double longitude, Double maxDistance, Integer maxLocations)
			throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {

		// Anonymous lookup with no headers, so get receives null. A null maxDistance becomes 10
		// and a null maxLocations becomes 100. Otherwise the value's toString is used, so a Double
		// 5 is sent as "5.0", and a latitude of 37.5 goes out as "37.5".
		StringBuffer path = new StringBuffer(baseUrl).append(apiVersion)
			.append("/store/nearbyLocations.json?merchantId=").append(merchantId)
			.append("&authentication=anonymous")
			.append("&latitude=").append(latitude)
			.append("&longitude=").append(longitude)
			.append("&maxDistance=").append(maxDistance == null ? "10" : maxDistance)
			.append("&maxLocations=").append(maxLocations == null ? "100" : maxLocations);

		return get(ctx, path.toString(), null);
	}
	
	public static JSONObject getSavedCard(Context ctx, String baseUrl, String apiVersion, 
			String merchantId, String printedCardNumber, String accessToken, 
			String clientId, String clientSecret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		StringBuffer sb = new StringBuffer(baseUrl).append(apiVersion).append("/payment/savedCard.json?authentication=oauth");
		JSONObject result = null;

		if ( printedCardNumber != null ) {
			sb.append("&merchantId=").append(merchantId);
			sb.append("&printedCardNumber=").append(printedCardNumber);
			sb.append("&access_token=").append(accessToken);

			Map<String,String> headers = new HashMap<String, String>();

			if (clientSecret==null )
				sb.append("&client_id=").append(clientId);
			else {
				String enc = clientId + ':' + clientSecret;
				headers.put("Authorization", "Basic " + new String(Base64.encode(enc.getBytes("UTF-8")), "UTF-8"));
			}

			result = get(ctx, sb.toString(), headers);
		}

		return result;
	}
	
	public static JSONObject getRechargeHistory(Context ctx, String baseUrl, String apiVersion, 
			String merchantId, String printedCardNumber, String accessToken, 
			String clientId, String clientSecret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		StringBuffer sb = new StringBuffer(baseUrl).append(apiVersion).append("/payment/rechargeHistory.json?authentication=oauth");
		JSONObject result = null;

		if ( printedCardNumber != null ) {
			sb.append("&merchantId=").append(merchantId);
			sb.append("&printedCardNumber=").append(printedCardNumber);
			sb.append("&access_token=").append(accessToken);

			Map<String,String> headers = new HashMap<String, String>();

			if (clientSecret==null )
				sb.append("&client_id=").append(clientId);
			else {
				String enc = clientId + ':' + clientSecret;
				headers.put("Authorization", "Basic " + new String(Base64.encode(enc.getBytes("UTF-8")), "UTF-8"));
			}

			result = get(ctx, sb.toString(), headers);
		}

		return result;
	}
	
	public static JSONObject getAutoRechargeStatus(Context ctx, String baseUrl, String apiVersion, 
			String merchantId, String printedCardNumber, String accessToken, 
			String clientId, String clientSecret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		StringBuffer sb = new StringBuffer(baseUrl).append(apiVersion).append("/payment/autoRechargeStatus.json?authentication=oauth");
		JSONObject result = null;

		if ( printedCardNumber != null ) {
			sb.append("&merchantId=").append(merchantId);
			sb.append("&printedCardNumber=").append(printedCardNumber);
			sb.append("&access_token=").append(accessToken);

			Map<String,String> headers = new HashMap<String, String>();

			if (clientSecret==null )
				sb.append("&client_id=").append(clientId);
			else {
				String enc = clientId + ':' + clientSecret;
				headers.put("Authorization", "Basic " + new String(Base64.encode(enc.getBytes("UTF-8")), "UTF-8"));
			}

			result = get(ctx, sb.toString(), headers);
		}

		return result;
	}
	
	public static JSONObject getTransactionHistory(Context ctx, String baseUrl, String apiVersion, 
			String merchantId, String printedCardNumber, String accessToken, 
			String clientId, String clientSecret, String dateStart) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		StringBuffer sb = new StringBuffer(baseUrl).append(apiVersion).append("/guest/transactionHistory.json?authentication=oauth");
		JSONObject result = null;

		if ( printedCardNumber != null ) {
			sb.append("&merchantId=").append(merchantId);
			sb.append("&printedCardNumber=").append(printedCardNumber);
			sb.append("&access_token=").append(accessToken);
			// dateStart is optional: when it is null the parameter is omitted entirely, unlike the
			// fields above.
			if (dateStart != null)
				sb.append("&dateStart=").append(dateStart);
			Map<String,String> headers = new HashMap<String, String>();

			if (clientSecret==null )
				sb.append("&client_id=").append(clientId);
			else {
				String enc = clientId + ':' + clientSecret;
				headers.put("Authorization", "Basic " + new String(Base64.encode(enc.getBytes("UTF-8")), "UTF-8"));
			}

			result = get(ctx, sb.toString(), headers);
		}

		return result;
	}
	
	public static JSONObject getUserInformation(Context ctx, String baseUrl, String apiVersion, 
			String merchantId, String printedCardNumber, String accessToken, 
			String clientId, String clientSecret, String username) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		StringBuffer sb = new StringBuffer(baseUrl).append(apiVersion).append("/guest/userInformation.json?authentication=oauth");
		JSONObject result = null;

		if ( printedCardNumber != null ) {
			sb.append("&merchantId=").append(merchantId);
			sb.append("&printedCardNumber=").append(printedCardNumber);
			sb.append("&access_token=").append(accessToken);
			// username is appended even when it is null, in which case the query carries the text
			// "null".
			sb.append("&username=").append(username);
			
			Map<String,String> headers = new HashMap<String, String>();

			if (clientSecret==null )
				sb.append("&client_id=").append(clientId);
			else {
				String enc = clientId + ':' + clientSecret;
				headers.put("Authorization", "Basic " + new String(Base64.encode(enc.getBytes("UTF-8")), "UTF-8"));
			}

			result = get(ctx, sb.toString(), headers);
		}

		return result;
	}
	
	private static JSONObject get(Context ctx, String apiPath, Map<String,String> headers) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		// Log only the path; the query carries the access token
		Log.d("get", apiPath.split("\\?", 2)[0]);

		// With headers null, the request goes out with no extra headers. setHeader replaces any
		// header of the same name, so one value per key reaches the server.
		HttpGet getRequest = new HttpGet(apiPath);
        if (headers != null) {
        	for (Map.Entry<String, String> entry : headers.entrySet()) {
        		getRequest.setHeader(entry.getKey(), entry.getValue());
        	}
        }
        
		return execute(ctx, getRequest);
	}
	
	/**
	 * Same guard and credential handling as the GET methods, but it also sends lastFour and
	 * savedCardCode in the query and issues an HTTP DELETE.
	 */
	public static JSONObject deleteSavedCard(Context ctx, String baseUrl, String apiVersion, 
			String merchantId, String printedCardNumber, String accessToken, 
			String clientId, String clientSecret, String lastFour, String savedCardCode) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		StringBuffer sb = new StringBuffer(baseUrl).append(apiVersion).append("/payment/savedCreditCard.json?authentication=oauth");
		JSONObject result = null;

		if ( printedCardNumber != null ) {
			sb.append("&merchantId=").append(merchantId);
			sb.append("&printedCardNumber=").append(printedCardNumber);
			sb.append("&lastFour=").append(lastFour);
			sb.append("&savedCardCode=").append(savedCardCode);
			sb.append("&access_token=").append(accessToken);

			Map<String,String> headers = new HashMap<String, String>();

			if (clientSecret==null )
				sb.append("&client_id=").append(clientId);
			else {
				String enc = clientId + ':' + clientSecret;
				headers.put("Authorization", "Basic " + new String(Base64.encode(enc.getBytes("UTF-8")), "UTF-8"));
			}

			result = delete(ctx, sb.toString(), headers);
		}

		return result;
	}
	
	private static JSONObject delete(Context ctx, String apiPath, Map<String,String> headers) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		// Log only the path; the query carries the access token
		Log.d("get", apiPath.split("\\?", 2)[0]);

		// Mirrors get, including logging only the part before '?', because this query also carries
		// the access token.
		HttpDelete deleteRequest = new HttpDelete(apiPath);
        if (headers != null) {
        	for (Map.Entry<String, String> entry : headers.entrySet()) {
        		deleteRequest.setHeader(entry.getKey(), entry.getValue());
        	}
        }
        
		return execute(ctx, deleteRequest);
	}
	
	public static JSONObject requestGuestToken(Context ctx, String baseUrl, String apiVersion, String jsonBody) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		// The POST wrappers add nothing but the endpoint path: the JSON body is sent as given, and
		// any credentials must already be inside jsonBody.
		return post(ctx, baseUrl + apiVersion + "/oauth/requestGuestToken.json", jsonBody);
	}
	
	public static JSONObject postCreateAndRegister(Context ctx, String baseUrl, String apiVersion, String jsonBody) throws IOException, PxException {
		// Callers of this endpoint only handle IOException and PxException.
		try {
			return post(ctx, baseUrl + apiVersion + "/enrollment/createAndRegister.json", jsonBody);
		} catch (PxInvalidTokenException e) {
			// Both token exceptions become a plain PxException carrying the original message and a
			// null second argument.
			throw new PxException(e.getMessage(), null);
		} catch (PxInsufficientTokenScopeException e) {
			throw new PxException(e.getMessage(), null);
		}
	}
	
	public static JSONObject postRegister(Context ctx, String baseUrl, String apiVersion, String jsonBody) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		return post(ctx, baseUrl + apiVersion + "/enrollment/register.json", jsonBody);
	}
	
	public static JSONObject postCheckin(Context ctx, String baseUrl, String apiVersion, String jsonBody) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		return post(ctx, baseUrl + apiVersion + "/checkin/checkinAccount.json", jsonBody);
	}
	
	public static JSONObject postEditExternalAccounts(Context ctx, String baseUrl, String apiVersion, String jsonBody)  throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		return post(ctx, baseUrl + apiVersion + "/enrollment/editExternalAccounts.json", jsonBody);
	}

	public static JSONObject postRecharge(Context ctx, String baseUrl, String apiVersion, String jsonBody)  throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		return post(ctx, baseUrl + apiVersion + "/payment/recharge.json", jsonBody);
	}
	
	public static JSONObject postAutoRechargeEnable(Context ctx, String baseUrl, String apiVersion, String jsonBody)  throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		return post(ctx, baseUrl + apiVersion + "/payment/autoRechargeEnable.json", jsonBody);
	}
	
	public static JSONObject postAutoRechargeDisable(Context ctx, String baseUrl, String apiVersion, String jsonBody)  throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		return post(ctx, baseUrl + apiVersion + "/payment/autoRechargeDisable.json", jsonBody);
	}

	public static JSONObject postSendVerificationEmail(Context ctx, String baseUrl, String apiVersion, String jsonBody)  throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		return post(ctx, baseUrl + apiVersion + "/enrollment/sendVerificationEmail.json", jsonBody);
	}

	private static JSONObject post(Context ctx, String apiPath, String jsonBody) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		
		// The whole URL is logged here, since POST URLs built in this class carry no query string.
		Log.d("post", apiPath);
		HttpPost postRequest = new HttpPost(apiPath);
		try {
			// The body is encoded as UTF-8. UTF-8 is always supported, so the catch below exists
			// only to satisfy the checked exception.
			StringEntity se = new StringEntity(jsonBody, "UTF-8");
			postRequest.setEntity(se);
		} catch (UnsupportedEncodingException e) {
			throw new PxException(e.getMessage(), null);
		}
		
		return execute(ctx, postRequest);
	}

	private static JSONObject execute(Context ctx, HttpUriRequest method) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		// A new client per call. The shutdown in finally releases its connections whether the call
		// returns normally or throws.
		HttpClient httpclient = new DefaultHttpClient();

		String res;
		
		// Execute HTTP request
		try {
			HttpResponse response = httpclient.execute(method);
			dumpResponse(response);
			
			int responseCode = response.getStatusLine().getStatusCode();
			// Any status of 400 or above is read as text here instead of going through
			// BasicResponseHandler, so error bodies can still be returned or inspected.
			if (responseCode >= 400) {
				String contents = EntityUtils.toString(response.getEntity(), "UTF-8");
				if ( contents == null || contents.length() == 0 ) {
					// Only reached with status >= 400 and an empty body. BasicResponseHandler
					// throws HttpResponseException, a ClientProtocolException, for any status of
					// 300 or above, so this path ends in the PxException thrown at the catch
					// below.
					contents = new BasicResponseHandler().handleResponse(response);
				}
				
				res = contents;
				
				// Only a 401 whose WWW-Authenticate header has the expected realm and an error of
				// invalid_token or insufficient_scope becomes a token exception. Any other 4xx or
				// 5xx falls through with its body in res, so a JSON error body is returned to the
				// caller as a normal JSONObject.
				if (responseCode == 401) {
	            	Map<String, String> hdrMap = parseHeader(response.getFirstHeader("WWW-Authenticate"));
	            	// The header parser splits on commas and keeps the scheme in the first name.
	            	// So `Bearer realm="Jalvivio REST", error="invalid_token"` yields the key
	            	// "Bearer realm" with the value "Jalvivio REST", plus a separate "error" key.
	            	if ("Jalvivio REST".equals(hdrMap.get("Bearer realm"))) {
	            		String error = hdrMap.get("error");
	            		String msg = hdrMap.get("error_description");
	            		
	            		if ("invalid_token".equals(error)) {
	            			// error_description may be absent, in which case msg is null.
	            			throw new PxInvalidTokenException(msg);
	            		} else if ("insufficient_scope".equals(error)) {
	            			throw new PxInsufficientTokenScopeException(msg, res);
	            		}
	            	}
	            }
				
			} else {
				// For status below 300 this returns the body, or null when there is no entity. For
				// 3xx it throws, as described above, so redirects that reach here also end as
				// PxException.
				res = new BasicResponseHandler().handleResponse(response);
			}

		} catch (ClientProtocolException e) {
			// Only ClientProtocolException is converted. Other IOExceptions, such as a refused
			// connection, propagate unchanged to the caller.
			throw new PxException(e.getMessage(), null);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	
		// An empty or missing body is reported as a PxException rather than as an empty
		// JSONObject.
		if ( res == null || res.length() == 0 ) {
			throw new PxException("No response", null);
		}

		// Convert response to JSON object
		
		try {
			// The reply must be a JSON object: a top-level array or plain text fails here, and the
			// raw text is kept in the exception for the caller.
			JSONObject jobj = new JSONObject(res);
			return jobj;
		} catch (JSONException e) {
			throw new PxException(e.getMessage(), res);
		}

	}
	
	/**
	 * Logs the status and every header name and value at debug level, before the status is
	 * examined.
	 */
	private static void dumpResponse(HttpResponse response) throws IOException {
		Log.d("responseCode", String.valueOf(response.getStatusLine().getStatusCode()));
		Header hdrs[] = response.getAllHeaders();
		for (Header hdr : hdrs) {
			Log.d("Header", hdr.getName() + " = " + hdr.getValue());
		}
	}

    /**
     * A missing header gives an empty map, so every lookup returns null and the realm check in
     * execute fails quietly. When an element name repeats, the later value replaces the earlier
     * one, and an element without '=' maps to a null value.
     */
    private static Map<String, String> parseHeader(Header hdr) {
    	Map<String, String> map = new HashMap<String, String>();
    	if (hdr != null && hdr.getElements() != null) {
        	for (HeaderElement he : hdr.getElements()) {
        		map.put(he.getName(), he.getValue());
        	}
        }
        return map;
    }
}
