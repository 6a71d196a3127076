/*
 * Shows one mailbox message: rows in MailBoxActivity start it with the message text under
 * MAIL_TEXT, and onCreate puts that text into the layout's text view under a fixed title.
 */
package com.bravara.activity.more;

import android.os.Bundle;
import android.widget.TextView;

import com.bravara.R;
import com.bravara.activity.BaseFragmentActivity;

public class MailBoxDetailActivity extends BaseFragmentActivity {
	
	/**
	 * Intent extra key for the message text; if the extra is absent, getStringExtra returns null.
	 */
	public static final String MAIL_TEXT = "com.bravara.activity.more.MAIL_TEXT"; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.more_mail_detail_activity);
        super.onCreate(savedInstanceState);
        setActionBarTitle("MAILBOX MESSAGE");
        
        ((TextView)findViewById(R.id.text)).setText(getIntent().getStringExtra(MAIL_TEXT));
	}
}
