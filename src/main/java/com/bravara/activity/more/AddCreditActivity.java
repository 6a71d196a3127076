/*
 * Shows the e-gift layout as its own screen and declares a string constant shaped like an intent
 * extra key; it holds no other logic.
 */
package com.bravara.activity.more;

import android.os.Bundle;

import com.bravara.R;
import com.bravara.activity.BaseFragmentActivity;

public class AddCreditActivity extends BaseFragmentActivity {

    public static final String MAIL_TEXT = "com.bravara.activity.more.MAIL_TEXT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.more_egift_activity);
        super.onCreate(savedInstanceState);
    }
}
