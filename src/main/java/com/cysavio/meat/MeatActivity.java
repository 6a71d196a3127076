/*
 * Top-level activity that sets up the app menu (slider, action bar or iOS tab bar), restores its
 * JSON across recreation and starts the first navigation from the launching intent's extras.
 * Intent extras choose between handling a delivered result, running a custom action, submitting a
 * form or fetching a target URL. Back presses close the sliding menu first, then pop fragments,
 * then finish or ask to exit. An iOS tab switch swaps the tab images using the stored menu JSON.
 */
package com.cysavio.meat;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.cysavio.meat.components.BBImageView;
import com.cysavio.meat.fragments.AppExitDialogFragment;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BasicUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.slidingmenu.lib.SlidingMenu;

public abstract class MeatActivity extends BaseMeatActivity implements View.OnClickListener {

	protected SlidingMenu menu;
	protected String appMenuJson;
	protected String currentTab;
	protected int currentTabNumber;
	public String currentSearchUrl = null;
	/**
	 * Set from the launching extras and cleared either by the first 200 response or by a back
	 * press that finishes the activity.
	 */
	public boolean multipleFrameworkInstances = false;

	/**
	 * Clears the whole fragment back stack before fetching, so the new page becomes the only
	 * entry.
	 */
	void appMenuNavigate(String url) {
		getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		sendServerRequest(url);
	}

	@Override
	public void onClick(View view) {
		// Only pageType is recorded as the current tab; the click itself is still handled by the
		// base class.
		Bundle action_opts = (Bundle) view
				.getTag(R.id.widget_pagenav_data);
		if (action_opts != null) {
			/*
			 * Remember the pageType of the clicked app menu item as the
			 * current tab
			 */
			if (action_opts.containsKey("pageType")) {
				currentTab = action_opts.getString("pageType");
			}
		}
		super.onClick(view);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saved so onCreate and onRestoreInstanceState can rebuild the menu without the intent.
		state.putString("com.cysavio.meat.APP_MENU_JSON", appMenuJson);
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		appMenuJson = state.getString("com.cysavio.meat.APP_MENU_JSON");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout depends on a string resource; if it matches none of the three menu types, no
		// content view is set here.
		String appMenuType = getResources().getString(R.string.bbmeat_appmenu_default_type);
		if (appMenuType.equals(getResources().getString(R.string.bbmeat_appmenu_type_slider))) {
			setContentView(R.layout.bbmeat_standard_main);
		} else if (appMenuType.equals(getResources().getString(R.string.bbmeat_appmenu_type_actionbar))) {
			getSupportActionBar().show();
			setContentView(R.layout.bbmeat_standard_main);
		} else if (appMenuType.equals(getResources().getString(R.string.bbmeat_appmenu_type_ios))) {
			getSupportActionBar().hide();
			setContentView(R.layout.bbmeat_standard_main_ios);
		}


		// The intent will hold the JSON for the App Menu for the page
		// (different from the page level JSON fetched from the server)
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			/*
			 * An app menu bundle is handled immediately, together with the
			 * result code it carries
			 */
			Bundle app_menu_bundle = extras.getBundle("com.cysavio.meat.APP_MENU_BUNDLE");
			if (app_menu_bundle != null) {
				String app_menu_json;
				// On recreation the saved JSON takes precedence over the copy in the intent.
				if (savedInstanceState == null) {
					app_menu_json = app_menu_bundle.getString("com.cysavio.meat.APP_MENU_JSON");
				} else {
					app_menu_json = savedInstanceState.getString("com.cysavio.meat.APP_MENU_JSON");
				}
				if (app_menu_json != null && app_menu_json.length() > 0) {
					appMenuJson = app_menu_json;
					// Also stored in the base class field of the same name.
					super.appMenuJson = appMenuJson;
					WidgetBuilder.processAppMenu(this, app_menu_json, true);
				} else {
					BBLog.e("There was an App Menu bundle but NO app menu json to parse!");
				}

				/* Process resultsCode/resultData */
				processResult(extras.getInt("BB_RESULT_CODE"), extras);
			} else {
				/* Handle iOS Multiple Framework Flag */
				multipleFrameworkInstances = extras.getBoolean("multipleFrameworkInstances");

				String app_menu_json;
				if (savedInstanceState == null) {
					app_menu_json = extras.getString("com.cysavio.meat.APP_MENU_JSON");
				} else {
					app_menu_json = savedInstanceState.getString("com.cysavio.meat.APP_MENU_JSON");
				}
				if (app_menu_json != null && app_menu_json.length() > 0) {
					appMenuJson = app_menu_json;
					super.appMenuJson = appMenuJson;
					WidgetBuilder.processAppMenu(this, app_menu_json, true);
				}

				extras.getString("target");
				// The intent that started the activity will hold the URL
				if (extras.containsKey("target")) {
					// A target that names a custom action is handled locally; any other target is
					// fetched as a page.
					if (getCustomActions().contains(extras.getString("target"))) {
						Bundle action_opts = new Bundle();
						action_opts.putString("target", extras.getString("target"));
						handleCustomAction(action_opts);
					} else {
						sendServerRequest(extras.getString("target"));
					}
				} else if (extras.containsKey("submitForm")) {
					// The form target comes from the submitForm extra; Ntt is copied only when
					// present.
					Bundle widget_opts = new Bundle();
					if (extras.containsKey("Ntt")) {
						widget_opts.putString("Ntt", extras.getString("Ntt"));
					}
					if (extras.containsKey("currentSearchUrl")) {
						currentSearchUrl = extras.getString("currentSearchUrl");
					}
					widget_opts.putString("target", extras.getString("submitForm"));
					handleCustomAction(widget_opts);
				}
			}
		}
		/*
		 * Select the iOS tab passed in the intent. Note that this.currentTab
		 * is not to be confused with this.currentTabNumber
		 */
		if (getIntent() != null) {
			// The default of -1 leaves the tab unchanged.
			setCurrentTab(getIntent().getIntExtra("com.bb.tabnumber", -1));
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean stop = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Null when the current layout has no sliding menu; the home item is then consumed
			// without effect.
			SlidingMenu menu = ((SlidingMenu) findViewById(R.id.slidingmenulayout));
			if (menu != null) {
				menu.toggle(true);
			}
			break;
		default:
			stop = super.onOptionsItemSelected(item);
			break;
		}
		return stop;
	}


	@Override
	protected void handleHttpResponse(int result_code, String request_type, String json, Bundle extras) {
		/*
		 * Removes all fragments that are still on the back stack when
		 * multiple framework instances are flagged
		 */
		if (result_code == 200) {
			if (multipleFrameworkInstances) {
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				multipleFrameworkInstances = false;
			}
		}

		// Every response, successful or not, goes on to the base handling.
		super.handleHttpResponse(result_code, request_type, json, extras);
	}

	@Override
	public void onBackPressed() {
		SlidingMenu menu = ((SlidingMenu) findViewById(R.id.slidingmenulayout));
		// An open sliding menu is closed first, before any back-stack handling.
		if (menu != null && menu.isMenuShowing()) {
			menu.showContent(true);
		} else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			if (multipleFrameworkInstances) {
				multipleFrameworkInstances = false;
				finish();
			} else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
				// At the root of the back stack the user is asked to confirm leaving instead of
				// the activity finishing at once.
				AppExitDialogFragment appExitDialogFragment = new AppExitDialogFragment();
				appExitDialogFragment.show(getSupportFragmentManager(), "appExitDialog");
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed(); // let the activity pop the fragment
		}
	}

	/*
	 * This updates the iOS appmenu with the icons for the current tab
	 */
	public void setCurrentTab(int newTabNumber) {
		// Needs a stored menu JSON, which is parsed again on each call.
		if (newTabNumber != -1 &&  !BasicUtil.empty(appMenuJson)) {
			JsonParser jp = new JsonParser();
			JsonObject json = (JsonObject) jp.parse(appMenuJson);
			JsonArray items = json.getAsJsonObject("tabBar").getAsJsonArray("items");
			// currentTabNumber starts at 0, so the first switch treats tab 0 as the old one.
			// Example: moving from 0 to 2 gives child 0 its "image" and child 2 its
			// "selectedImage"; choosing the current tab again only reapplies "selectedImage".
			JsonObject oldTab = (JsonObject) items.get(currentTabNumber);
			JsonObject newTab = (JsonObject) items.get(newTabNumber);
			LinearLayout iosMenu = (LinearLayout) findViewById(R.id.bbmeat_ios_menu);
			if (iosMenu != null) {
				BBImageView oldTabImage = (BBImageView) iosMenu.getChildAt(currentTabNumber);
				BBImageView newTabImage = (BBImageView) iosMenu.getChildAt(newTabNumber);
				if (currentTabNumber == newTabNumber) {
					newTabImage.setUrl(newTab.getAsJsonObject("selectedImage"));
				} else {
					oldTabImage.setUrl(oldTab.getAsJsonObject("image"));
					newTabImage.setUrl(newTab.getAsJsonObject("selectedImage"));
				}
			}
			// Updated even when the iOS menu view is absent, so later switches compare against
			// this tab.
			currentTabNumber = newTabNumber;
		}
	}
}
