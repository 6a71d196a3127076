package com.bravara.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravara.R;

/**
 * Shows the page named by the EXTRA_WEBVIEW_URL extra in a WebView.
 */
public class WebViewActivity extends BaseFragmentActivity {

    public static final String EXTRA_WEBVIEW_URL = "com.bravara.activity.WebViewActivity.URL";

    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        mWebView = (WebView) findViewById(R.id.webview);
        // Links followed in the page stay in this view.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_WEBVIEW_URL));
    }
}
