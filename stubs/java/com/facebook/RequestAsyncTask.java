/*
 * Plain stand-in for the Facebook Android SDK 3.x RequestAsyncTask (com.facebook), written for this
 * project; not the real SDK, which is not available here. Sign-in is not rebuilt: no session
 * is ever opened, so nothing reaches Facebook.
 */
package com.facebook;

import android.os.AsyncTask;

/**
 * Runs a request off the main thread and answers its callback on the main thread. Without an
 * open session the answer is always an error response.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {

    private final Request mRequest;

    public RequestAsyncTask(Request request) {
        mRequest = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return new Response(null, new FacebookRequestError(
                "No open Facebook session for " + mRequest.httpMethod + " " + mRequest.graphPath));
    }

    @Override
    protected void onPostExecute(Response response) {
        if (mRequest.callback != null) {
            mRequest.callback.onCompleted(response);
        }
    }
}
