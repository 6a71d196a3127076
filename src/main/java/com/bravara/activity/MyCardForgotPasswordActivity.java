/*
 * Shows the forgot-password web page, whose address comes from a string resource, in a WebView and
 * sets the custom action bar title to "FORGOT PASSWORD".
 */
package com.bravara.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bravara.R;

public class MyCardForgotPasswordActivity extends BaseFragmentActivity {

    WebView theWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mycard_forgot_password_activity);

        theWebView = (WebView) findViewById(R.id.webview);
        theWebView.loadUrl(getString(R.string.mycard_forgot_password_url));
        ActionBar ab = getSupportActionBar();

        TextView title = (TextView) ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text);
        title.setText("FORGOT PASSWORD");

        ab.show();
    }

}
