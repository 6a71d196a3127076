package com.bravara.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravara.R;
import com.bravara.utils.YogurtPreferenceManager;

/**
 * Reached only when Twitter credentials are stored: shows that the account is linked and offers to
 * unlink it, which clears the stored credentials so the next link goes through the Twitter login.
 */
public class TwitterActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_activity);

        TextView text = (TextView) findViewById(R.id.text);
        text.setText("Your Twitter account is linked.");

        findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YogurtPreferenceManager.clearUserTwitterAccountCredentials(TwitterActivity.this);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
