/*
 * Runs one HTTP request per call on a background AsyncTask and hands the response text to a
 * BBStringCallable on the main thread. Callers pass a HashMap that serves as both request
 * description and callback state: makeApiCall adds the url, doInBackground picks GET, raw-body
 * POST or form POST from its keys, and finishApiCall reads the callback from the same map. A
 * progress dialog may be shown before the task starts and is dismissed after the callback runs.
 * Exceptions raised while building or sending the request reach the callback as JSON-like error
 * strings, not as thrown exceptions.
 */
package com.cysavio.toolkit.api;

import android.content.Context;
import android.os.AsyncTask;

import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;

import java.io.File;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base class to wrap api calls, hides complexities for wrapping a stringCallable into a asynctask.
 */
public class BBApiWrapper {

	public enum BBEnvironment {
		DEV,
		QA,
		UAT,
		PROD
	}

	public static void makeApiCall (String urlString, HashMap<String, Object> callbackParams) {
		makeApiCall (urlString, callbackParams, true);
	}

	/**
	 * callbackParams must hold "context" and "callback" and may hold get_params, post_params,
	 * string_body, use_xml and xml_body; this method writes "url" into it. With a null context
	 * nothing runs, so the callback is never called and no dialog appears.
	 */
	public static void makeApiCall (String urlString, HashMap<String, Object> callbackParams, boolean showProgressDialog) {
		Context context = (Context) callbackParams.get("context");
		if (context != null) {
			if (showProgressDialog) {
				BBProgressDialogManager.show (context);
			}
			// A new task each time, because an AsyncTask instance can be executed only once.
			ApiRequestTask apiTask = new ApiRequestTask();
			callbackParams.put("url", urlString);
			apiTask.execute(callbackParams);
		}
	}

	public static  class ApiRequestTask extends AsyncTask<HashMap<String, Object>, Void, String> {

		/**
		 * Kept so onPostExecute, which receives only the result string, can hand the same map to
		 * finishApiCall.
		 */
		HashMap<String, Object> origParams = null;

        @Override
        protected String doInBackground(HashMap<String, Object>... allParams) {
        	// Preset so that the empty SSLPeerUnverifiedException catch below returns this text
        	// unchanged.
        	String responseString = "{status:false,error:\"SSL certificate exception occured.\"}";
        	HttpClient httpClient = new DefaultHttpClient();
        	try {

	            origParams = allParams[0];

            	Context context = (Context) origParams.get("context");
        		String url = (String) origParams.get("url");
	            // GET is the default; the steps below may replace it, and later steps win.
	            HttpUriRequest request = new HttpGet (new URI(url).toASCIIString());

	            HashMap<String, String> get_params = (HashMap<String, String>) origParams.get("get_params");
	            if (get_params != null && get_params.size() > 0) {
	            	for (String key : get_params.keySet()) {
	            		String val = get_params.get(key);
	            		// Values are URL-encoded and appended with "&", so the URL must already hold a
	            		// query. For example, "h/p?a=1" with {b:2} becomes "h/p?a=1&b=2".
	            		url += "&" + key + "=" + URLEncoder.encode(val, "UTF-8");
	            	}
	            	// Rebuilt because the earlier HttpGet still points at the URL without the
	            	// appended parameters.
	            	request = new HttpGet (new URI(url).toASCIIString());
	            }

	            String use_xml = (String) origParams.get("use_xml");

	            HashMap<String, Object> xml_body = (HashMap<String, Object>) origParams.get("xml_body");
	            // use_xml must be exactly the string "true"; the generated XML is written into
	            // string_body, replacing any body the caller supplied.
	            if (use_xml != null && use_xml.length() > 0 && use_xml.equals("true") && xml_body != null && xml_body.size() > 0) {
	            	String xml = BasicUtil.xmlFromMap(xml_body);
	            	xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
	            	origParams.put("string_body", xml);
	            }

	            String httpBody = (String) origParams.get("string_body");
	            if (httpBody != null && httpBody.length() > 0) {
	            	// Built from url, which by now includes any appended get_params.
	            	HttpPost httpPostRequest = new HttpPost (new URI(url).toASCIIString());
	            	httpPostRequest.setEntity(new StringEntity(httpBody, "UTF8"));
	            	request = httpPostRequest;
	            }

		        HashMap<String, String> post_params = (HashMap<String, String>) origParams.get("post_params");
	            // A non-empty post_params replaces any string_body POST built above. If any key is
	            // userfile or image, the request is sent as multipart; otherwise it is sent as a
	            // URL-encoded form.
	            if (post_params != null && post_params.size() > 0) {
	            	List<NameValuePair> nvps = new ArrayList<NameValuePair>(post_params.size());
	            	boolean hasImage = false;
	            	for (String key : post_params.keySet()) {

	            		// This check is case-sensitive while the part loop uses equalsIgnoreCase,
	            		// so a key such as "Image" does not switch to multipart and is sent as
	            		// plain form text.
	            		if (key.equals("userfile") || key.equals("image")) {
	            			hasImage = true;
	            		}

	            		String val = post_params.get(key);
	            		nvps.add (new BasicNameValuePair (key, val));
	            	}

	            	HttpPost httpPostRequest = new HttpPost (new URI(url).toASCIIString());

	            	if (!hasImage) {
	            		httpPostRequest.setEntity (new UrlEncodedFormEntity(nvps));
	            	}
	            	else {
	            		MultipartEntity multiEnt = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);
	            		for (int i = 0; i < nvps.size(); i++) {
	            			if (nvps.get(i).getName().equalsIgnoreCase("userfile") || nvps.get(i).getName().equalsIgnoreCase("image")) {
	            				// The value is treated as a local file path;
	            				// guessContentTypeFromName may return null when the extension is
	            				// unknown.
	            				File f = new File (nvps.get(i).getValue());
	            				String mime = URLConnection.guessContentTypeFromName (f.getName());
	            				multiEnt.addPart (nvps.get(i).getName(),new FileBody (f, mime));
	            			}
	            			else {
	            				multiEnt.addPart (nvps.get(i).getName(),new StringBody (nvps.get(i).getValue()));
	            			}
	            		}
	            		httpPostRequest.setEntity (multiEnt);
	            	}

	            	request = httpPostRequest;
	            }

	            BBLog.v ("API ISSUING REQUEST TYPE: " + request.getMethod() + " with uri: " + request.getURI()
	            		+ " WITH DATA: " + request.getParams());
	            // BasicResponseHandler returns the body as a string and throws
	            // HttpResponseException for status 300 or above, which the generic catch turns
	            // into the unknown-error string.
	            ResponseHandler<String> responseHandler = new BasicResponseHandler();
	            responseString = httpClient.execute(request, responseHandler);
        	}
            catch (SSLPeerUnverifiedException e) {
            }
            catch (Exception e) {
            	e.printStackTrace();
            	responseString = "{status:false,error:\"Unknown error occurred.  Please try again.\"}";
            }
            finally {
            	// Each call creates its own client, so its connection manager is shut down on
            	// every path.
            	httpClient.getConnectionManager().shutdown();
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the callback and the dialog dismissal happen there.
            finishApiCall (result, origParams);
        }
	}

	/**
	 * If "callback" is absent, the null call throws NullPointerException inside the try; it is
	 * printed, and the dialog is still dismissed. Dismissal also runs when no dialog was shown.
	 */
	public static void finishApiCall (String response, HashMap<String, Object> callbackParams) {

		BBStringCallable callbackStrCallable = (BBStringCallable) callbackParams.get("callback");

		BBLog.v ("return from api: " + response);

		try {
			callbackStrCallable.call(response);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		BBProgressDialogManager.dismiss ();
	}

	public static String getApiCallUrl (Context context, int serverID) {
		return "";
	}

}
