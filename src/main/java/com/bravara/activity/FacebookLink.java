package com.bravara.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bravara.model.CardAccountManager;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Links the Facebook account: asks the SDK to open a session (with its sign-in screen if needed).
 * Opened from My Card ("card_connect"), the session's token and the user's id are kept for linking
 * the card. When no session opens, the user is told the SDK's answer. Callers that wait for a result
 * get RESULT_OK only when linked.
 */
public class FacebookLink extends Activity implements Session.StatusCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.openActiveSession(this, true, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        final boolean cardConnect = getIntent().getBooleanExtra("card_connect", false);
        if (session.isOpened()) {
            if (cardConnect) {
                CardAccountManager.getInstance().fbAccessToken = session.getAccessToken();
            }
            new RequestAsyncTask(new Request(session, "me", null, HttpMethod.GET, new Request.Callback() {
                public void onCompleted(Response response) {
                    if (cardConnect && response.getGraphObject() != null) {
                        CardAccountManager.getInstance().fbUserId = response.getGraphObject().getInnerJSONObject().optString("id");
                    }
                    setResult(cardConnect && response.getGraphObject() == null ? RESULT_CANCELED : RESULT_OK);
                    finish();
                }
            })).execute();
        } else if (exception != null) {
            // "card_connect" (from My Card) would link the account to the card.
            String text = cardConnect
                    ? exception.getMessage() + " Your card can't be connected to Facebook."
                    : exception.getMessage();
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
