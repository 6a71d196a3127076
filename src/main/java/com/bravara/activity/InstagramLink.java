package com.bravara.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Instagram has no account to link from here: opens the Instagram app, or says it is not
 * installed. The screen closes either way.
 */
public class InstagramLink extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (intent != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "Instagram is not installed.", Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
