/*
 * Base activity that sends HTTP requests through a service and routes each returned bundle to the
 * abstract handleHttpResponse. A request is refused when the device is offline; otherwise its
 * options are packed into a bundle and handed to ServerUtils.createRequest together with a
 * ResultReceiver. The main overloads also schedule two tasks on dialogTimerHandler: one shows a
 * loading dialog after a delay, and a 400000 ms timeout shows an error toast. Any result clears
 * both tasks. Between onStart and onStop the activity binds SiteService, so cancelling the dialog
 * can cancel the request in flight.
 */
package com.cysavio.meat;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cysavio.meat.service.SiteService;
import com.cysavio.meat.utils.ServerUtils;
import com.cysavio.toolkit.util.BBLog;

public abstract class HttpClientActivity extends SherlockFragmentActivity {
	public enum RequestType {
		PAGE, COMPONENT
	};

	/**
	 * Reads three keys from the result bundle; Bundle.getString and getBundle give null for a
	 * missing key, and that null reaches the subclass as is.
	 */
	protected void processResult(int result_code, Bundle result_data) {
		handleHttpResponse(result_code,
				result_data.getString("com.cysavio.RESULT_TYPE"),
				result_data.getString("com.cysavio.HTTP_RESULT"),
				result_data.getBundle("com.cysavio.REQUEST_INFO"));
	}

	/**
	 * Sends a request to get a new page/component (depending on
	 * request_type)
	 * 
	 * @param url
	 * @param req_data
	 * @param request_type
	 *            PAGE or COMPONENT
	 * @param loading_dialog_delay
	 */
	public void sendServerRequest(final String url, final Bundle req_data,
			final RequestType request_type, final int loading_dialog_delay) {
		// When offline, only the Connectivity screen opens; no request is sent and no dialog
		// timers are scheduled.
		if (!isOnline(this.getApplication())) {
			Intent connectivity = new Intent(this, Connectivity.class);
			startActivity(connectivity);
		} else {

			Bundle b;
			// A supplied req_data is used in place, so the caller's bundle also gains the two keys
			// written below.
			if (req_data == null) {
				b = new Bundle();
			} else {
				b = req_data;
			}
			// In this overload the flag is true only for COMPONENT requests.
			b.putBoolean("com.cysavio.meat.CALLBACK_PAGE_REQUEST",
					request_type.equals(RequestType.COMPONENT));
			b.putString("com.cysavio.meat.pageframent.url", url);
			// A ResultReceiver built with a null handler runs onReceiveResult on whatever thread
			// delivers the result, so dialog work is passed through dialogTimerHandler.
			Intent intent = ServerUtils.createRequest(this, url, b,
					new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int result_code,
								Bundle result_data) {
							// Dismissing runs cleanupDialog, which also removes the pending show
							// and timeout tasks. A response that beats the show delay therefore
							// never shows the dialog.
							dialogTimerHandler
									.sendEmptyMessage(HttpClientActivity.DISMISS_DIALOG);
							if (result_data != null) {
								processResult(result_code, result_data);
							} else {
								BBLog.d("NO RESULT, result_data == null");
							}
						}
					});
			// With a 500 ms delay, the dialog appears only if no result arrives within 500 ms.
			// After 400000 ms (400 s) the error toast shows and the dialog closes. Both are posted
			// before startService so that a fast result's dismiss can remove them.
			dialogTimerHandler.postDelayed(showTask, loading_dialog_delay);
			dialogTimerHandler.postDelayed(timedOutTask, 400000);
			startService(intent);
		}
	}

	public void sendServerRequest(final String url, final Bundle req_data,
			final RequestType request_type) {
		// The default show delay comes from the loading_dialog_delay_ms integer resource.
		this.sendServerRequest(url, req_data, request_type,
				getResources()
						.getInteger(R.integer.loading_dialog_delay_ms));

	}

	public void sendServerRequest(final String url, final RequestType request_type, final int loading_dialog_delay) {
		this.sendServerRequest(url, null, request_type, loading_dialog_delay);

	}

	public void sendServerRequest(final String url, final RequestType request_type) {
		this.sendServerRequest(url, null, request_type,
				getResources()
						.getInteger(R.integer.loading_dialog_delay_ms));

	}

	public void sendServerRequest(final String url, final Bundle req_data) {
		// Requests without an explicit type are treated as PAGE.
		this.sendServerRequest(url, req_data, RequestType.PAGE);
	}

	public void sendServerRequest(String url) {
		this.sendServerRequest(url, RequestType.PAGE);
	}


	// Provides a callback after at least callbackDelay ms
	public void sendServerRequest(final String url, final long callbackDelay, final RequestType request_type) {
		// This overload schedules no loading dialog and no timeout; it only holds back delivery of
		// the result.
		if (!isOnline(this.getApplication())) {
			Intent connectivity = new Intent(this, Connectivity.class);
			startActivity(connectivity);
		} else {
			// Absolute deadline. With a 2000 ms callbackDelay and a result after 500 ms, the
			// thread sleeps 1500 ms; a result after 3000 ms is handled at once.
			final long callback_time = System.currentTimeMillis()
					+ callbackDelay;
			Bundle b = new Bundle();
			// Here the flag is true for PAGE requests.
			b.putBoolean("com.cysavio.meat.CALLBACK_PAGE_REQUEST",
					request_type.equals(RequestType.PAGE));
			b.putString("com.cysavio.meat.pageframent.url", url);
			Intent intent = ServerUtils.createRequest(this, url, b,
					new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(final int result_code,
								final Bundle result_data) {
							// Each result gets its own thread, so the sleep does not block the
							// delivering thread; processResult, and so handleHttpResponse, runs on
							// that thread.
							Thread mThread = new Thread() {
								@Override
								public void run() {
									long now = System.currentTimeMillis();
									if (now < callback_time)
										SystemClock.sleep(callback_time - now);
									if (result_data != null)
										processResult(result_code, result_data);
									else
										BBLog.d("NO RESULT, result_data == null");

								}
							};
							mThread.start();
						}
					});
			startService(intent);
		}
	}

	public void sendServerRequest(final String url, final long callbackDelay){
		sendServerRequest(url, callbackDelay, RequestType.PAGE);
	}

	/**
	 * Keeps the bound SiteService so the dialog's cancel listener can reach cancelCurrentRequest.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SiteService, cast the IBinder
			SiteService.LocalBinder binder = (SiteService.LocalBinder) service;
			HttpClientActivity.this.siteService = binder.getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private static final int SHOW_DIALOG = 0;
	private static final int DISMISS_DIALOG = 1;
	private static final int DISMISS_DIALOG_WITH_ERROR = 2;
	/**
	 * Messages come from receiver threads as well as from posted tasks; every branch is re-posted
	 * with runOnUiThread before it touches the dialog or shows a toast.
	 */
	private final Handler dialogTimerHandler = new Handler() {
		public void handleMessage(final Message msg) {

			runOnUiThread(new Runnable() {
				public void run() {
					switch (msg.what) {
					case SHOW_DIALOG:
						progressDialog.show();
						break;
					case DISMISS_DIALOG:
						cleanupDialog();
						break;
					case DISMISS_DIALOG_WITH_ERROR:
						Toast.makeText(HttpClientActivity.this,
								"Error loading content...", Toast.LENGTH_LONG)
								.show();
						cleanupDialog();
						break;
					}
				}
			});
		}
	};

	private SiteService siteService;
	private boolean serviceBound = false;
	private ProgressDialog progressDialog;
	private final Runnable showTask = new Runnable() {
		public void run() {
			dialogTimerHandler.sendEmptyMessage(SHOW_DIALOG);
		}
	};
	private final Runnable timedOutTask = new Runnable() {
		public void run() {
			dialogTimerHandler.sendEmptyMessage(DISMISS_DIALOG_WITH_ERROR);
		}
	};

	/**
	 * Removes the pending tasks before dismissing, so neither can reopen the dialog or raise the
	 * error afterwards; it can be called repeatedly.
	 */
	public void cleanupDialog() {
		if (dialogTimerHandler != null) {
			dialogTimerHandler.removeCallbacks(timedOutTask);
			dialogTimerHandler.removeCallbacks(showTask);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public static final String COOKIE_PREF = "com.cysavio.meat.cookiepref";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog must exist before showTask runs, which is why it is built in onCreate rather
		// than when a request is sent.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Cancelling drops only the timeout; the request is stopped only if the service is
				// connected.
				dialogTimerHandler.removeCallbacks(timedOutTask);
				if (siteService != null) {
					siteService.cancelCurrentRequest();
				}
			}
		});
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to SiteService
		Intent intent = new Intent(this, SiteService.class);
		// serviceBound records whether binding started; onServiceConnected sets it again once the
		// binder arrives.
		serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbind from the service
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			// cancel(), unlike dismiss(), fires the cancel listener, so a request in flight is
			// also cancelled when the activity stops.
			progressDialog.cancel();
		}
		cleanupDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * request_type is the RESULT_TYPE string, json is HTTP_RESULT, and extras is the REQUEST_INFO
	 * bundle.
	 */
	protected abstract void handleHttpResponse(int result_code,
			String request_type, String json, Bundle extras);

	public boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports connected.
		return ni != null && ni.isConnected();
	}
}
