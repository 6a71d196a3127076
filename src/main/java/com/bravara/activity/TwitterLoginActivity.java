/*
 * Runs an OAuth 1.0a sign-in to Twitter inside a WebView and stores the resulting access token and
 * secret. onCreate builds the signpost consumer and provider, then a background task fetches a
 * request token and the authorization URL; only on success does it create mLoadingIcon, attach the
 * WebView and load that URL. The WebViewClient checks each page start for the callback URL, and a
 * second background task trades that URL's verifier for the access token, saves the credentials
 * and finishes with RESULT_OK. A token failure shows an error dialog and then finishes with
 * RESULT_CANCELED, and a URL containing denied finishes with RESULT_CANCELED at once.
 */
package com.bravara.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.actionbarsherlock.R;
import com.bravara.utils.YogurtPreferenceManager;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * This will serve as the activity that sends users to Twitter's login page.
 * Once the user signs in to his or her account, it will send them to a callback url.
 * The callback url carries the oauth verifier, which is used to retrieve an
 * access token and secret that are then stored as the user's credentials.
 * */
public class TwitterLoginActivity extends Activity {

    /**
     * Passed as the callback when the request token is fetched, and matched as a prefix in
     * onPageStarted; both uses rely on this one value.
     */
    private final String CALLBACK = "http://www.app-callback.example/twitter-callback";

    private final String REQUEST_URL  = "https://api.twitter.com/oauth/request_token";
    private final String ACCESS_URL   = "https://api.twitter.com/oauth/access_token";
    private final String AUTHORIZE_URL= "https://api.twitter.com/oauth/authorize";

    private CommonsHttpOAuthConsumer  mTwitterCommonsHttpOAuthConsumer;
    private CommonsHttpOAuthProvider  mTwitterCommonsHttpOAuthProvider;

    /**
     * Authorization URL returned with the request token; it is set on the background thread and
     * read in onPostExecute.
     */
    private String                    mTwitterLoginUrl                       = null;
    private FrameLayout               mTwitterViewHolder                     = null;
    private WebView                   mLoginWebview                          = null;

    private final int                 SUCCESSFUL_TWITTER_LOGIN               = RESULT_OK;
    private final int                 TWITTER_REQUEST_CANCELED               = RESULT_CANCELED;

    /**
     * Stays null unless the access token exchange succeeds; onPostExecute treats null as failure.
     */
    private String                    mUserToken                             = null;
    private String                    mUserSecret                            = null;

    /**
     * Padding in pixels on every side of the WebView holder.
     */
    private final int                 mTwitterViewHolderPadding              = 20;

    private Resources                 mResources                             = null;
    private Context                   mContext                               = null;

    private ProgressDialog            mLoadingIcon                           = null;
    private ProgressDialog            mLoadingUrlIcon                        = null;

    /**
     * URL of the most recently started page; the credential task reads it when it runs, not when
     * it is created.
     */
    private Uri                       mUri                                   = null;

    private WebViewClient             mWebViewClinet                         = new WebViewClient() {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);

            // mLoadingIcon exists only after the authorization URL has been fetched; any exception
            // from showing it is ignored, so callback handling still runs.
            try {
                mLoadingIcon.show();

            } catch (Exception e) {}

            // Grab the url
            mUri = Uri.parse(url);

            // If the user has given permission to your app it will callback to this url
            if ( url.startsWith(CALLBACK) ) {

                // Hide the webview while the credentials are fetched
                mLoginWebview.setVisibility(View.INVISIBLE);

                // Grab the user's token and secret and store the access credentials
                AsyncTask<Void, Void, Void> twittercredentialTask = new AsyncTask<Void, Void, Void>() {

                    // Runs off the UI thread because retrieveAccessToken makes a network call; the
                    // consumer, which already holds the request token, receives the access token
                    // and secret.
                    @Override
                    protected Void doInBackground(Void... params) {

                        // Grab verification string
                        String verifier = mUri.getQueryParameter("oauth_verifier");

                        // Call providers access token to authorize your token and secret
                        try {
                            // On any of these OAuth exceptions the method returns before
                            // mUserToken is set, which onPostExecute reports as an error.
                            mTwitterCommonsHttpOAuthProvider.retrieveAccessToken(mTwitterCommonsHttpOAuthConsumer, verifier);

                        } catch (OAuthMessageSignerException e){ return null; }
                        catch (OAuthNotAuthorizedException e){ return null; }
                        catch (OAuthExpectationFailedException e){ return null; }
                        catch (OAuthCommunicationException e){ return null; }

                        // Read the token and secret from the consumer so they can be stored
                        mUserToken  = mTwitterCommonsHttpOAuthConsumer.getToken();
                        mUserSecret = mTwitterCommonsHttpOAuthConsumer.getTokenSecret();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        try {
                            // Runs on the UI thread, so the dialogs, the preference write and
                            // finishing the activity are handled here.
                            if( mLoadingIcon.isShowing() )
                                mLoadingIcon.dismiss();
                        } catch (Exception e) {

                        }

                        if( mUserToken == null ) {
                            displayExceptionDialog();
                            return;
                        }

                        // Credentials are saved before the activity finishes with RESULT_OK.
                        YogurtPreferenceManager.storeUserTwitterAccountCredentials(TwitterLoginActivity.this, mUserToken, mUserSecret);

                        setResult(SUCCESSFUL_TWITTER_LOGIN);
                        finish();
                    }
                };

                twittercredentialTask.execute();

            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            try {

                if( mLoadingIcon.isShowing() )
                    mLoadingIcon.dismiss();

            } catch (Exception e) { }
        }

        // Returning true stops the WebView from loading a URL that contains denied, which this
        // code takes as the user refusing access; returning false lets the WebView load every
        // other URL itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean errorExists = false;

            if( url.contains("denied") ) {

                errorExists = true;
                setResult(TWITTER_REQUEST_CANCELED);
                finish();

            }
            return errorExists;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a Twitter OAuth consumer and authorization provider
        mTwitterCommonsHttpOAuthConsumer = new CommonsHttpOAuthConsumer(getResources().getString(R.string.twitter_key),
                getResources().getString(R.string.twitter_secret));

        mTwitterCommonsHttpOAuthProvider = new CommonsHttpOAuthProvider(REQUEST_URL,
                ACCESS_URL, AUTHORIZE_URL);

        // Marks the provider as OAuth 1.0a, so the verifier from the callback is sent along when
        // the access token is requested.
        mTwitterCommonsHttpOAuthProvider.setOAuth10a(true);

        // Set necessary data holders
        mResources = getResources();
        mContext = this;

        // Set up view holder
        mTwitterViewHolder = new FrameLayout(this);
        mTwitterViewHolder.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTwitterViewHolder.setPadding(mTwitterViewHolderPadding,
                mTwitterViewHolderPadding, mTwitterViewHolderPadding, mTwitterViewHolderPadding);

        // Set up webview
        mLoginWebview = new WebView(this);
        mLoginWebview.setVisibility(View.VISIBLE);
        // Scripts are enabled for the sign-in pages, and both scrollbars are hidden.
        mLoginWebview.getSettings().setJavaScriptEnabled(true);
        mLoginWebview.setHorizontalScrollBarEnabled(false);
        mLoginWebview.setVerticalScrollBarEnabled(false);
        // The client installed here drives the rest of the flow once the authorization page starts
        // loading.
        mLoginWebview.setWebViewClient(mWebViewClinet);
        mLoginWebview.setWebChromeClient(new WebChromeClient());

        AsyncTask<Void, Boolean, Boolean> twitterUrlTask = new AsyncTask<Void, Boolean, Boolean>() {

            @Override
            protected void onPreExecute() {

                // Shown while the request token is fetched, and dismissed in onPostExecute
                // whatever the outcome.
                mLoadingUrlIcon = new ProgressDialog(TwitterLoginActivity.this);
                mLoadingUrlIcon.setMessage("Please wait...");
                mLoadingUrlIcon.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean gatheredTwitterUrl = true;

                try {

                    // Stores an unauthorized request token in the consumer and returns the URL to
                    // send the user to; CALLBACK tells the service where to redirect after
                    // approval.
                    mTwitterLoginUrl = mTwitterCommonsHttpOAuthProvider.retrieveRequestToken(mTwitterCommonsHttpOAuthConsumer, CALLBACK);

                } catch (OAuthMessageSignerException      e){
                    gatheredTwitterUrl = false;
                } catch (OAuthNotAuthorizedException      e){
                    gatheredTwitterUrl = false;
                } catch (OAuthExpectationFailedException  e){
                    gatheredTwitterUrl = false;
                } catch (OAuthCommunicationException      e){
                    gatheredTwitterUrl = false;
                }

                return gatheredTwitterUrl;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                try {

                    mLoadingUrlIcon.dismiss();

                } catch (Exception e) {}

                if( result ) {

                    // Created here, before the WebView starts loading, because the WebViewClient
                    // shows and dismisses it on page events.
                    mLoadingIcon = new ProgressDialog(TwitterLoginActivity.this);
                    mLoadingIcon.setMessage("Loading...");

                    mTwitterViewHolder.addView(mLoginWebview, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    // The holder becomes the content view only now; until then the activity shows
                    // just the progress dialog.
                    setContentView(mTwitterViewHolder);
                    mLoginWebview.loadUrl(mTwitterLoginUrl);
                    mLoginWebview.requestFocus(View.FOCUS_DOWN);

                } else {

                    // display exception message
                    displayExceptionDialog();
                }


            }
        };

        // execute runs the task on a background thread, so onCreate returns without waiting for
        // the network.
        twitterUrlTask.execute();

    }


    /**
     * Non-cancelable dialog for any OAuth failure; its OK button is the only way out and ends the
     * activity with RESULT_CANCELED.
     */
    private void displayExceptionDialog() {

        AlertDialog.Builder genericAEDialog = new AlertDialog.Builder(this);
        genericAEDialog.setTitle("AE");
        genericAEDialog.setCancelable(false);
        genericAEDialog.setMessage("The application couldn't communicate with Twitter. "+
                "Please try again later.");
        genericAEDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    dialog.dismiss();

                } catch (Exception e) {}

                setResult(TWITTER_REQUEST_CANCELED);
                finish();
            }
        });

        genericAEDialog.show();
    }
}
