package com.bravara.activity.more;

import android.os.Bundle;
import android.view.ViewGroup;

import com.bravara.R;
import com.bravara.activity.NativeBaseActivity;

public class MoreActivity extends NativeBaseActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        setContentView(R.layout.more_home_activity);
        super.onCreate(savedInstanceState);
        
        // try to log in in the background
        attemptLoginAsync();
        
		// Each row opens its target activity after its ink animation ends. Rows appear in the
		// order they are added.
		ViewGroup vg = (ViewGroup) findViewById(R.id.rows);
		vg.addView(new RowWidget(this, R.drawable.more_mail, getString(R.string.more_mailbox), MailBoxActivity.class));
		vg.addView(new RowWidget(this, R.drawable.more_egift, getString(R.string.more_egift), EGiftActivity.class));
		
		// Marks this screen as the More tab.
		setCurrentTab(MORE_TAB_NUMBER);
    }
}
