package com.cysavio.meat;

import android.os.Bundle;
import android.view.View;

import com.cysavio.toolkit.util.BBLog;

import java.util.Set;

/**
 * Modal page activity with its own custom actions. It closes with a slide-down animation.
 */
public abstract class ModalMeatActivity extends BaseMeatActivity implements
		View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbmeat_standard_main);

		// The intent that started the activity will hold the URL
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The intent will hold the JSON for the App Menu for the page
			// (different from the page level JSON fetched from the server)
			String app_menu_json = extras
					.getString("com.cysavio.meat.APP_MENU_JSON");
			if (app_menu_json != null && app_menu_json.length() > 0) {
				WidgetBuilder.processModalMenu(this, app_menu_json, true);
			} else {
				BBLog
						.e("There was an App Menu bundle but NO app menu json to parse!");
			}

		}
		// The target is requested even when the intent has no extras.
		sendServerRequest(getIntent().getStringExtra("target"));
	}

	public abstract Set<String> getCustomModalActions();

	public abstract void handleCustomModalAction(Bundle action_opts);

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			// Finishing on the last entry, with the transition set after finish, makes the modal
			// slide down.
			finish();
			overridePendingTransition(R.anim.no_anim,  R.anim.slide_out_down);
		} else {
			super.onBackPressed();  //let the activity pop the fragment
		}
	}

	@Override
	public void onClick(View view) {
		Bundle action_opts = (Bundle) view
		.getTag(R.id.widget_pagenav_data);
		if (action_opts != null) {

			// target is checked before pageType. A handled click never reaches super.onClick.
			if (action_opts.containsKey("target")
					&& getCustomModalActions().contains(
							action_opts.getString("target"))) {
				handleCustomModalAction(action_opts);
				return;
			} else if (action_opts.containsKey("pageType")
					&& this.getCustomModalActions().contains(action_opts.getString("pageType"))) {
				handleCustomModalAction(action_opts);
				return;
			}
		}
		super.onClick(view);
	}

}
