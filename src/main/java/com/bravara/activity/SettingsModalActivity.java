/*
 * Closes the settings modal on back with a right-push slide animation.
 */
package com.bravara.activity;

import com.bravara.R;

public class SettingsModalActivity extends MainModalActivity {

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

}
