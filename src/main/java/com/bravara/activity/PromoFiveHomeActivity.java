/*
 * Promo home screen that reads card json from the launching intent, shows the settings button and
 * opens a fixed web page in WebViewActivity when click is called.
 */
package com.bravara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cysavio.toolkit.util.BBLog;
import com.google.gson.JsonParser;
import com.bravara.R;

public class PromoFiveHomeActivity extends NativeBaseActivity {
    protected static final String URL = "http://www.frozen-treats.example/fanchoiceawards/?mobile=1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.promo5_home_activity);

        // Parse errors are only logged; super.onCreate runs afterwards so the layout and json are
        // already set.
        try {
            json = new JsonParser()
                    .parse(getIntent().getStringExtra("com.bb.json"))
                    .getAsJsonObject();
        } catch (Exception e) {
            BBLog.e("Exception getting card json");
        }

        super.onCreate(savedInstanceState);

        // show the settings button
        findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
        setCurrentTab(0);
    }

    public void click(View v) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra(WebViewActivity.EXTRA_WEBVIEW_URL, URL);
        startActivity(i);
    }
}
