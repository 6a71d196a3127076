/*
 * Singleton client for a server's account endpoints (sign in, sign out, get user, create, update),
 * each sent as a form-encoded POST to a base URL read from a string resource. Every call goes
 * through sendRequest. It runs the request on one shared DefaultHttpClient, returns the body as a
 * string or null on failure, and after a response copies two named cookies from the client's
 * cookie store into SharedPreferences. The client keeps its cookie store between calls, so a
 * session set by signIn travels with later requests from this instance. Saved credentials are
 * handled separately by the static load, save and delete helpers.
 */
package com.bravara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cysavio.toolkit.util.BBLog;
import com.google.gson.JsonParseException;
import com.bravara.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DaileyAccountManager {
	// endpoints
	public static final String BASE_ENDPOINT = "api/" + "BravaRaAjax";
	public static final String DAILEY_SIGN_IN = BASE_ENDPOINT + "/signin" + ".json";
	public static final String DAILEY_SIGN_OUT = BASE_ENDPOINT + "/signOut" + ".json";
	public static final String DAILEY_GET_USER = BASE_ENDPOINT + "/getUser" + ".json";
	public static final String DAILEY_UPDATE_ACCOUNT = BASE_ENDPOINT + "/updateAccount" + ".json";
	public static final String DAILEY_CREATE_ACCOUNT = BASE_ENDPOINT + "/createAccount" + ".json";
	
	/**
	 * Whatever is assigned here must be a DefaultHttpClient, because sendRequest casts it to read
	 * its cookie store.
	 */
	public HttpClient httpClient;
	/**
	 * Holds a resource ID, unboxed when passed to ctx.getString.
	 */
	public static final Integer BASE_URL_RESOURCE = R.string.bbmeat_app_base_url;
	
	public static final String PREF_KEY_EMAIL = "ylDaileyEmail";
	public static final String PREF_KEY_PASSWORD = "ylDaileyPassword";
	
	private DaileyAccountManager() {
		httpClient = new DefaultHttpClient();
	}

	public static DaileyAccountManager getInstance() {
		return DaileyAccountManagerHolder.INSTANCE;
	}

	private static class DaileyAccountManagerHolder {
		public static final DaileyAccountManager INSTANCE = new DaileyAccountManager();
	}
	
	public static void saveAuthCookieToPreferences(Context ctx, String name, String val) {
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		// The preference keys for the cookie name and value come from string resources, not from
		// constants in this class.
		String nameKey = ctx.getString(R.string.bbmeat_auth_cookie_name);
		String valKey = ctx.getString(R.string.bbmeat_auth_cookie_value);
		// Each commit returns whether its write reached storage, and both results are logged
		// below.
		boolean nameResult = preferenceEditor
                .putString(nameKey, name)
                .commit();
		boolean valResult = preferenceEditor
				.putString(valKey, val)
				.commit();
		BBLog.d("name saved? " + nameResult + " ||| val saved? " + valResult + " ( " + name + " )");
	}
	
	public static void saveSessionCookieToPreferences(Context ctx, String name, String val) {
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		String nameKey = ctx.getString(R.string.bbmeat_session_cookie_name);
		String valKey = ctx.getString(R.string.bbmeat_session_cookie_value);
		boolean nameResult = preferenceEditor
                .putString(nameKey, name)
                .commit();
		boolean valResult = preferenceEditor
				.putString(valKey, val)
				.commit();
		BBLog.d("name saved? " + nameResult + " ||| val saved? " + valResult + " ( " + name + " )");
	}
	
	public static DaileyAccount loadLoginFromPreferences(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// An account is always returned, built from "" for any missing key, even if no login was
		// ever saved.
		String newEmail = settings.getString(PREF_KEY_EMAIL, "");
		String newPassword = settings.getString(PREF_KEY_PASSWORD, "");
		BBLog.d("LOADED INFO FROM PREFS: " + newEmail);
		
		DaileyAccount acct = new DaileyAccount(newEmail, newPassword);
		return acct;
	}
	
	public static void saveLoginToPreferences(Context ctx, DaileyAccount acct) {
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		boolean emailResult = preferenceEditor
				.putString(PREF_KEY_EMAIL, acct.getEmail())
				.commit();
		boolean pwResult = preferenceEditor
				.putString(PREF_KEY_PASSWORD, acct.getPassword())
				.commit();
		BBLog.d("Email saved? " + emailResult + " ||| pw saved? " + pwResult + " ( " + acct.getEmail() + " )");
	}
	
	public static void deleteLoginFromPreferences(Context ctx) {
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		settings.remove(PREF_KEY_EMAIL).commit();
		settings.remove(PREF_KEY_PASSWORD).commit();
	}
	
	/**
	 * Makes http request to dailey YL servers to sign in with user credentials. 
	 * Saves session cookies to pref manager when the server sets them.
	 * 
	 * @param ctx	Context
	 * @param acct	the user credentials for sign in call
	 * @return		true, if sign in succeeded; otherwise false (also when acct is null)
	 */
	public boolean signIn(Context ctx, DaileyAccount acct) {
		// A null account returns false without any network call.
		if (acct == null) {
			return false;
		}
		return signIn(ctx, acct.getEmail(), acct.getPassword());
	}
	
	public boolean signIn(Context ctx, String email, String password){
		
		try {
			String url = ctx.getString(BASE_URL_RESOURCE) + DAILEY_SIGN_IN;
			HttpPost req = new HttpPost(url);
			
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>(2);
			nvpList.add(new BasicNameValuePair("email", email));
			nvpList.add(new BasicNameValuePair("password", password));
			req.setEntity(new UrlEncodedFormEntity(nvpList));
			
			// sendRequest yields null on failure. Success requires the exact body "SUCCESS"
			// including its JSON quotes, so a bare SUCCESS without quotes gives false.
			String response = this.sendRequest(ctx, req);
			BBLog.d("SIGN IN RESPONSE: " + response);
			if (response != null && response.equals("\"SUCCESS\"")) {
				BBLog.d("RETURNING TRUE FROM SIGNIN");
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			// Raised by UrlEncodedFormEntity. It is a subclass of IOException, so it has to be
			// caught before the general IOException handler.
			BBLog.d("UnsupportedEncodingException while signing in: " + e.getMessage());
		} catch (IOException e) {
			BBLog.d("IOException while signing in: " + e.getMessage());
		}
		
		BBLog.d("RETURNING false FROM SIGNIN");
		return false;
	}
	
	public void signOut(Context ctx) {
		String url = ctx.getString(BASE_URL_RESOURCE) + DAILEY_SIGN_OUT;
		HttpPost req = new HttpPost(url);
		
		// The response is discarded, so the caller never learns whether sign-out succeeded. The
		// cookie copy in sendRequest still runs.
		this.sendRequest(ctx, req);
	}
	
	public boolean createAccount(Context ctx, DaileyAccount account) {

		try {
			String url = ctx.getString(BASE_URL_RESOURCE) + DAILEY_CREATE_ACCOUNT;
			HttpPost req = new HttpPost(url);

			// createAccount and updateAccount send the same five fields and differ only in the
			// endpoint.
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>(5);
			nvpList.add(new BasicNameValuePair("email", account.getEmail()));
			nvpList.add(new BasicNameValuePair("password", account.getPassword()));
			nvpList.add(new BasicNameValuePair("confirm", account.getConfirm()));
			nvpList.add(new BasicNameValuePair("first_name", account.getFirstName()));
			nvpList.add(new BasicNameValuePair("last_name", account.getLastName()));

			req.setEntity(new UrlEncodedFormEntity(nvpList));

			String response = this.sendRequest(ctx, req);
			BBLog.d("CREATE ACCOUNT RESPONSE: " + response);
			if (response != null && response.equals("\"SUCCESS\"")) {
				BBLog.d("RETURNING TRUE FROM CREATE");
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			BBLog.d("UnsupportedEncodingException while creating acct: " + e.getMessage());
		} catch (IOException e) {
			BBLog.d("IOException while creating acct: " + e.getMessage());
		}
		
		BBLog.d("RETURNING false FROM CREATE");
		return false;
	}

	public boolean updateAccount(Context ctx, DaileyAccount account) {
		
		try {
			String url = ctx.getString(BASE_URL_RESOURCE) + DAILEY_UPDATE_ACCOUNT;
			HttpPost req = new HttpPost(url);
			
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>(5);
			nvpList.add(new BasicNameValuePair("email", account.getEmail()));
			nvpList.add(new BasicNameValuePair("password", account.getPassword()));
			nvpList.add(new BasicNameValuePair("confirm", account.getConfirm()));
			nvpList.add(new BasicNameValuePair("first_name", account.getFirstName()));
			nvpList.add(new BasicNameValuePair("last_name", account.getLastName()));
			
			req.setEntity(new UrlEncodedFormEntity(nvpList));
			
			String response = this.sendRequest(ctx, req);
			// Uses the same exact-match success test as signIn, but the response is not logged.
			if (response != null && response.equals("\"SUCCESS\"")) {
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			BBLog.d("UnsupportedEncodingException while updating acct: " + e.getMessage());
		} catch (IOException e) {
			BBLog.d("IOException while updating acct: " + e.getMessage());
		}
		
		return false;
	}
	
	public DaileyAccount getUser(Context ctx, String email, String password){
		
		DaileyAccount retAcct = null;
		try {
			String url = ctx.getString(BASE_URL_RESOURCE) + DAILEY_GET_USER;
			HttpPost req = new HttpPost(url);
			
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>(2);
			nvpList.add(new BasicNameValuePair("email", email));
			nvpList.add(new BasicNameValuePair("password", password));
			req.setEntity(new UrlEncodedFormEntity(nvpList));
		
			String response = this.sendRequest(ctx, req);
			
			// Any non-null body, including an error message, produces an account. The body is not
			// parsed, and the account is built from the email and password that were passed in.
			if (response != null) {
				retAcct = new DaileyAccount(email, password);
			}
		} catch (UnsupportedEncodingException e) {
			BBLog.d("UnsupportedEncodingException while getuser: " + e.getMessage());
		} catch (IOException e) {
			BBLog.d("IOException while getuser: " + e.getMessage());
		}
		
		return retAcct;
	}
	
	/**
	 * BasicResponseHandler returns the body as a string and throws HttpResponseException, a
	 * ClientProtocolException, for status codes of 300 and above. Non-2xx replies therefore end in
	 * the null return.
	 */
	public String sendRequest(Context ctx, HttpUriRequest request) {
		
		String respObj = null;
		try {
			BBLog.d("REQUESTING URL: " + request.getURI() + " with method: " + request.getMethod());
			// Recreates the client if it was set to null. A new client starts with an empty cookie
			// store and drops the earlier session.
			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
			}
			HttpResponse response = httpClient.execute(request);
			
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			respObj = responseHandler.handleResponse(response);
			BBLog.d("SUCCESSFUL RESPONSE FROM REQUEST: " + respObj);
			
			// The store holds cookies from every earlier request, so matching cookies are saved
			// again after each call, not only when this response set them.
			List<Cookie> cookies = ((DefaultHttpClient) httpClient).getCookieStore().getCookies();
			for (Cookie c : cookies) {
				BBLog.d("COOKIE FOUND: {" + c.getName() + "}");
				// The cookie name is compared against one resource string, while the saving helper
				// stores it under keys from other resources.
				if(c.getName() != null && c.getName().equals(ctx.getString(R.string.dailey_auth_cookie_name))) {
					saveAuthCookieToPreferences(ctx, c.getName(), c.getValue());
				}
				if(c.getName() != null && c.getName().equals(ctx.getString(R.string.dailey_session_cookie_name))) {
					saveSessionCookieToPreferences(ctx, c.getName(), c.getValue());
				}
			}

		} catch (ClientProtocolException e) {
			// An exception thrown after the body is read, for example in the cookie loop, still
			// returns that body because respObj is already set.
			BBLog.d("ClientProtocolException WHILE SENDING REQUEST: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			BBLog.d("IOException WHILE SENDING REQUEST: " + e.getMessage());
			e.printStackTrace();
		} catch (JsonParseException e) {
			BBLog.d("JsonParseException WHILE SENDING REQUEST: " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			BBLog.d("Exception WHILE SENDING REQUEST: " + e.getMessage());
			e.printStackTrace();
		}
		
		return respObj;
	}
}
