package com.bravara.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Session;

/**
 * Links the Facebook account. An open session is already linked; without one no session can be
 * opened here, so the user is told and the screen closes. Callers that wait for a result get
 * RESULT_OK only when linked.
 */
public class FacebookLink extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            setResult(RESULT_OK);
        } else {
            // "card_connect" (from My Card) links the account to the card; neither can be done
            // without a session.
            String text = getIntent().getBooleanExtra("card_connect", false)
                    ? "Facebook sign-in is not available, so your card can't be connected to Facebook."
                    : "Facebook sign-in is not available.";
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
