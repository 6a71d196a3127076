/*
 * Modal page host that plugs app-specific views and actions into the ModalMeatActivity base.
 * Widgets are built by trying the custom builders first and falling back to the generic
 * WidgetBuilder. Custom modal actions open the social account link screens, and a used reward
 * triggers a reloading server request. Before an HTTP response marked FIND_TAB is handed to the
 * base class, the fragment back stack is cleared.
 */
package com.bravara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.cysavio.meat.BaseWidgetType;
import com.cysavio.meat.ModalMeatActivity;
import com.cysavio.meat.WidgetBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravara.R;
import com.bravara.fragments.RemoveRewardFragment;
import com.bravara.utils.CustomModalPageType;
import com.bravara.utils.CustomWidgetType;
import com.bravara.utils.YogurtPreferenceManager;
import com.bravara.widgets.CustomBaseWidgets;
import com.bravara.widgets.CustomWidgets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MainModalActivity extends ModalMeatActivity implements RemoveRewardFragment.UseReward {
	
	@Override
	public Map<Integer, JsonObject> handleCustomPageElements(final Bundle options, final JsonObject json) {
		HashMap<Integer, JsonObject> pageElements = new HashMap<Integer, JsonObject>();
		return pageElements;
	}
	
	@Override
	public Map<Integer, ViewGroup> handleCustomNavigationBar(final JsonElement nav_el) {
		return null;
	}
	
	@Override
	protected void handleHttpResponse(final int resultCode, final String url, final String json, final Bundle extras) {
		
		if (extras != null) {
			// Only a FIND_TAB extra set to true pops every back stack entry; the base handler runs
			// afterwards in all cases, including null extras.
			if ( extras.containsKey("FIND_TAB")
					&& extras.getBoolean("FIND_TAB", false)) {
					getSupportFragmentManager().popBackStack(
							null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} 
		}
		super.handleHttpResponse(resultCode, url, json, extras);
	}
	
	/** A reward used on a page in this modal is marked used, as in MainActivity, and the page reloaded. */
	@Override
	public void shouldUseReward(boolean used, int id) {
		if (used) {
			Bundle rewardReload = new Bundle();
			rewardReload.putBoolean("com.cysavio.meat.NAVIGATION_RELOAD", true);
			// With the reload flag set, id 12 requests the base URL followed by
			// /RewardsPage?usereward=12; used set to false sends nothing.
			sendServerRequest(getResources().getString(R.string.bbmeat_app_base_url) + "/RewardsPage?usereward=" + id, rewardReload);
		}
	}

	@Override
	public void handleCustomTransaction(final FragmentTransaction ft) {
		
	}
	
	@Override
	public void handleCustomModalAction(final Bundle action_opts) {
		// Bundles that map to no CustomModalPageType give null and are ignored.
		CustomModalPageType modalPageType = CustomModalPageType.fromBundle(action_opts);
		if (modalPageType != null) {
			Intent intent = null;

			switch (modalPageType) {
				case FACEBOOK_CONNECT:
					intent = new Intent(this, FacebookLink.class);
					break;
				case TWITTER_CONNECT:
					// Saved Twitter credentials skip the login screen and open TwitterActivity
					// directly.
					if(YogurtPreferenceManager.hasTwitterAccountCredentials(getApplication())) {
						intent = new Intent(this, TwitterActivity.class);
					} else {
						intent = new Intent(this, TwitterLoginActivity.class);
					}
					
					break;
				case INSTAGRAM_CONNECT:
					intent = new Intent(this, InstagramLink.class);
				default:
					break;
			}

			if (intent != null) {
				// If we have a saved json from the action bar, put it into the intent to pass it to
				// another activity
				if (appMenuJson != null) {
					intent.putExtra("com.cysavio.meat.APP_MENU_JSON", appMenuJson);
				}
				startActivity(intent);
			}
		}
	}
	
	
	@Override
	public Set<String> getCustomModalActions() {
		return Collections.unmodifiableSet(CustomModalPageType.getAsSet());
	}

	@Override 
	public View handleCreateView(final ViewGroup v, final JsonObject json) throws Exception {

		// Resolution order is custom widget types, then custom handling of base widget types, then
		// WidgetBuilder for anything both return null for.
		View handled_view = CustomWidgets.handleWidget(CustomWidgetType.fromJson(json), v, json, this);

		if (handled_view == null) {
			handled_view = CustomBaseWidgets.handleWidget(BaseWidgetType.fromJson(json), v, json, this);

			handled_view = (handled_view != null) ? handled_view : WidgetBuilder.build(this, v, json);
		}
		return handled_view;
	}
	
	@Override
	public Set<String> getCustomActions() {
		// Returns the same modal page type set as getCustomModalActions, wrapped read-only;
		// handleCustomAction does nothing with these.
		return Collections.unmodifiableSet(CustomModalPageType.getAsSet());
	}
	
	@Override
    public void handleCustomAction(final Bundle action_opts) {
		
	}
}
