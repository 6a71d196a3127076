/*
 * Turns JSON widget descriptions into Android views by adjusting what the shared WidgetBuilder
 * produces for text fields, text blocks, carousels, buttons, images, search fields, collections
 * and categories. handleWidget is the single entry point. It switches on the widget type, usually
 * lets WidgetBuilder build the base view from the same JSON, then resizes, wraps, styles or wires
 * listeners onto it and returns the result, or returns null when it declines. The pairings
 * collection is built here instead, as a ListView backed by SharePairingAdapter, whose rows reuse
 * a ShairPairRowHolder to show up to three clickable images each. Some branches also send
 * analytics events or write static fields on MainActivity.
 */
package com.bravara.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.meat.BaseMeatActivity;
import com.cysavio.meat.BaseWidgetType;
import com.cysavio.meat.WidgetBuilder;
import com.cysavio.meat.components.BBImageView;
import com.cysavio.meat.components.DefaultPagerAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viewpagerindicator.CirclePageIndicator;
import com.bravara.R;
import com.bravara.activity.MainActivity;
import com.bravara.utils.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that contains all functions needed to 
 * build custom widgets in the BaseWidgets paradigm
 */
public class CustomBaseWidgets {

	/**
	 * Returns the view for one widget, or null for a null type, a type not handled below, a search
	 * field missing id or submitForm, or a CURRENT FLAVORS category whose params are not
	 * LinearLayout params. No exception is caught here, so failures from the builder or from
	 * reading absent JSON keys reach the caller.
	 */
	public static View handleWidget(BaseWidgetType bw,
			ViewGroup view_group, final JsonObject json,
			final BaseMeatActivity ma ) throws Exception{
		
		if (bw == null){
			return null;
		}
		
		switch(bw){
		// For editboxes
		case TEXT_FIELD:{
			// The field sits in its own LinearLayout, whose padding (10dp at the sides, 15dp
			// below) spaces it from the neighbouring widgets.
			LinearLayout layout_wrap = new LinearLayout(ma);
			final EditText textField = (EditText) WidgetBuilder.build(ma, view_group, json);
			textField.setTextColor(Color.BLACK);
			Drawable boxbkg = ma.getResources().getDrawable(R.drawable.text_field_bck);
			textField.setBackgroundDrawable(boxbkg);
			Log.d("BRAVARA", "Built custom text field" );
			layout_wrap.addView(textField);
			int margin = WidgetBuilder.dpToPx(10, ma);
			layout_wrap.setPadding(margin, 0, margin, WidgetBuilder.dpToPx(15, ma));
			// The label works as a placeholder: the hint is cleared while the field has focus and
			// is restored from the JSON label when focus leaves; with no label the hint stays
			// empty after the first focus.
			textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(hasFocus)
						textField.setHint("");
					else if (json.has("label"))
						textField.setHint(json.get("label").getAsString());
						
				}
			});
			// Only afterTextChanged does work. It copies the whole text into the widget_data_value
			// tag on every edit, so reading that tag gives the latest contents after any change.
			textField.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					textField.setTag(R.id.widget_data_value, s.toString());
				}
			});
			return layout_wrap;
		}
		case TEXT_BLOCK:{
			// A body or title with empty text is set to GONE so it takes no space; either view may
			// be absent from the built layout, hence the null checks.
			View textblock_view = WidgetBuilder.build(ma, view_group, json);
			TextView tb_body = (TextView) textblock_view.findViewById(R.id.textblock_body);
			if (tb_body != null)
				if (tb_body.getText().toString().equals(""))
					tb_body.setVisibility(View.GONE);
			
			TextView tb_title = (TextView) textblock_view.findViewById(R.id.textblock_title);
			if (tb_title != null)
				if (tb_title.getText().toString().equals(""))
					tb_title.setVisibility(View.GONE);
					return textblock_view;
		}
		case CAROUSEL:{
			View widget_view;
			// A missing or empty items array falls through to the generic pager in the final else
			// branch.
			JsonArray items = json.getAsJsonArray("items");
			if (items != null && items.size() > 0){
				// Only the first item's type decides the layout. A carousel whose first item is
				// BravaraRewardCoupon uses the rewards pager for every item, whatever the other
				// items' types are.
				if (items.get(0).getAsJsonObject().get("type").getAsString().equals("BravaraRewardCoupon")){
					// Rewards
					view_group.setBackgroundColor(Color.parseColor("#f3f3f3"));
					// The rewards layout is inflated here rather than by WidgetBuilder, and each
					// item becomes a page through the activity's handleCreateView, with this
					// layout as the parent; the surrounding view_group is recolored as well.
					RelativeLayout carousel_widget = (RelativeLayout) ma.getLayoutInflater().inflate(R.layout.rewards, view_group, false);
					ViewPager vp = (ViewPager) carousel_widget.findViewById(R.id.rewards_viewpager);
					// Asks the parents not to intercept touches so swipes reach the pager; the
					// other two pager paths make the same call.
					vp.requestDisallowInterceptTouchEvent(true);
					// An optional size.height, given in dp, overrides the pager height after
					// conversion with dpToPx; without it the inflated height is kept.
					if (json.has("size")){
						JsonObject size = json.getAsJsonObject("size");
						if(size.has("height")){
							vp.getLayoutParams().height = WidgetBuilder.dpToPx(size.get("height").getAsInt(), ma);
						}
					}
					
					ArrayList<View> pager_items = new ArrayList<View>();
					for (JsonElement element : items){
						JsonObject it = element.getAsJsonObject();
						pager_items.add(ma.handleCreateView(carousel_widget, it));
					}
					vp.setAdapter(new DefaultPagerAdapter(pager_items));
					
					CirclePageIndicator circlePageIndicator = (CirclePageIndicator) carousel_widget.findViewById(R.id.rewards_page_indicator);
					circlePageIndicator.setViewPager(vp);
					// Set initial selection
					if (json.has("initial_selection") && json.get("initial_selection").getAsString().equals("1")){
						vp.setCurrentItem(0);
						circlePageIndicator.setCurrentItem(0);
					}
					else if (json.has("initial_selection") && json.get("initial_selection").getAsString().equals("2")){
						vp.setCurrentItem(1);
						circlePageIndicator.setCurrentItem(1);
					}
					widget_view = carousel_widget;
				}
				else{
					// Carousels that are not rewards keep WidgetBuilder's pager and only get
					// indicator colors and an optional height.
					widget_view = WidgetBuilder.build(ma, view_group, json);
					CirclePageIndicator circlePageIndicator = (CirclePageIndicator) widget_view.findViewById(R.id.bbmeat_circle_page_indicator);
					circlePageIndicator.setPageColor( Color.parseColor("#cccccc"));
					circlePageIndicator.setFillColor( Color.parseColor("#40c1cb"));
					ViewPager vp = (ViewPager) widget_view.findViewById(R.id.bbmeat_viewpager);
					vp.requestDisallowInterceptTouchEvent(true);
					if (json.has("size")){
						JsonObject size = json.getAsJsonObject("size");
						if(size.has("height")){
							vp.getLayoutParams().height = WidgetBuilder.dpToPx(size.get("height").getAsInt(), ma);
						}
					}
				}
			}
			else{
				// Same styling as the branch above, used when items is missing or empty.
				widget_view = WidgetBuilder.build(ma, view_group, 
						json);
				CirclePageIndicator circlePageIndicator = (CirclePageIndicator) widget_view.findViewById(R.id.bbmeat_circle_page_indicator);
				circlePageIndicator.setPageColor( Color.parseColor("#cccccc"));
				circlePageIndicator.setFillColor( Color.parseColor("#40c1cb"));
				ViewPager vp = (ViewPager) widget_view.findViewById(R.id.bbmeat_viewpager);
				vp.requestDisallowInterceptTouchEvent(true);
				if (json.has("size")){
					JsonObject size = json.getAsJsonObject("size");
					if(size.has("height")){
						vp.getLayoutParams().height = WidgetBuilder.dpToPx(size.get("height").getAsInt(), ma);
					}
				}
			}
			return widget_view;
		}
		case BUTTON:{
			// The builder must return an ImageView for this type, or the cast throws.
			ImageView btn_view = (ImageView) WidgetBuilder.build(ma, view_group, 
					json);
			
			btn_view.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// Without size the builder's layout size is kept. A width of exactly 320 becomes
			// MATCH_PARENT; any other width, and the height, are dp values passed through dpToPx,
			// and an omitted dimension falls back to WRAP_CONTENT. Example:
			// {"width":320,"height":44} gives MATCH_PARENT by dpToPx(44), while {"width":100}
			// gives dpToPx(100) by WRAP_CONTENT.
			if(json.has("size")){
				JsonObject size;
				int width = LinearLayout.LayoutParams.WRAP_CONTENT;
				int height = LinearLayout.LayoutParams.WRAP_CONTENT;
				
				size = json.getAsJsonObject("size");
				if(size.has("width")){
					int w = size.get("width").getAsInt();
					if(w == 320)
						width = LinearLayout.LayoutParams.MATCH_PARENT;
					else
						width = WidgetBuilder.dpToPx(w, ma);
				}
				if(size.has("height")){
					int h = size.get("height").getAsInt();
					height = WidgetBuilder.dpToPx(h, ma);
				}
				
				btn_view.getLayoutParams().width = width;
				btn_view.getLayoutParams().height = height;
			}
			
			// Centering is applied only when the parent supplied LinearLayout params; other params
			// keep their own placement.
			if(btn_view.getLayoutParams() instanceof LinearLayout.LayoutParams){
				((LinearLayout.LayoutParams)btn_view.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
			}
			// These events are sent when the button is built, not when it is tapped, and depend
			// only on substrings of the first image source URL.
			if (json.has("imageSource")){
				JsonArray imgsrc = json.getAsJsonArray("imageSource");
				if (imgsrc.size() > 0){
					JsonObject j1 = imgsrc.get(0).getAsJsonObject();
					if (j1.has("src")){
						String url= j1.get("src").getAsString();
						if (url.contains("share_button")){
							BBAnalytics.getInstance(ma.getApplication()).sendEvent("Action_ShareMyPairing");
							BBAnalytics.getInstance(ma.getApplication()).sendEvent("Action_TotalShares");
						}
						else if (url.contains("/img/navbar/navbarItem_setting")){
							BBAnalytics.getInstance(ma.getApplication()).sendEvent("Views_ShareSettings");
						}
					}
				}
			}
			return btn_view;
		}
		
		case IMAGE:{
			// The image sits in a full-width wrapper that centers it horizontally.
			LinearLayout ll = new LinearLayout(ma);
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ImageView iv = (ImageView) WidgetBuilder.build(ma, view_group, json);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			if(iv.getLayoutParams() instanceof LinearLayout.LayoutParams){
				((LinearLayout.LayoutParams)iv.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
			}
			
			// Sizing follows the BUTTON rules, with a width of 320 meaning MATCH_PARENT. The
			// imageSource checks run only when a height is given: a source containing share_title
			// or step recolors the parent, and a step image gets 10 raw pixels added after
			// conversion, so a height of 50 becomes dpToPx(50) + 10.
			if (json.has("size")){
				JsonObject size = json.getAsJsonObject("size");
				int width = LinearLayout.LayoutParams.WRAP_CONTENT;
				int height = LinearLayout.LayoutParams.WRAP_CONTENT;
				if (size.has("width")){
					int w = size.get("width").getAsInt();
					if(w == 320)
						width = LinearLayout.LayoutParams.MATCH_PARENT;
					else
						width = WidgetBuilder.dpToPx(w, ma);
				}
				if (size.has("height")){
					int h = size.get("height").getAsInt();
					height = WidgetBuilder.dpToPx(h, ma);
					if(json.has("imageSource")){
						// Needs a first imageSource entry with a src; otherwise the lookup throws.
						String img = json.getAsJsonArray("imageSource").get(0).getAsJsonObject().get("src").getAsString();
						if (img.contains("share_title") || img.contains("step"))
							view_group.setBackgroundColor(Color.parseColor("#f3f3f3"));
						if (img.contains("step"))
							height += 10;
					}
				}
				
				iv.getLayoutParams().width = width;
				iv.getLayoutParams().height = height;
					
			}
			
			ll.addView(iv);
			return ll;
		}
		case SEARCH_FIELD:{
			// The built layout must contain an EditText with id search_field.
			LinearLayout ll_view = (LinearLayout) WidgetBuilder.build(ma, view_group, json); 
			final EditText sf = (EditText) ll_view.findViewById(R.id.search_field);
			sf.setTextSize(13);
			// Published through a static field so code outside this method can reach the current
			// search field.
			MainActivity.locationSearchField = sf;
			final JsonElement je_id = json.get("id");
			final JsonElement je_submit_form = json.get("submitForm");
			// Without both id and submitForm no listener is attached and this case returns null.
			if (je_id != null && je_submit_form != null){
				sf.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only the search action does work, and the method returns false for every
						// action, so the event is never reported as consumed.
						switch(actionId){
						case EditorInfo.IME_ACTION_SEARCH:
						{
							String search_text = sf.getText().toString();
							LocationUtils gps_loc = new LocationUtils(ma);
							
							// Get the location if available, otherwise ask to enable it
							if(!gps_loc.canGetLocation()){
								gps_loc.showSettingsAlert();
							}
							else{
				                try{
				                	double longLoc = gps_loc.getLongitude();
					                double latLoc = gps_loc.getLatitude();
									MainActivity.mLongLocation = longLoc;
									MainActivity.mLatLocation = latLoc;
				                } finally{
				                	gps_loc.stopUsingGPS();
				                }
							}
							
							EasyTracker easy_tracker = EasyTracker.getInstance();
							easy_tracker.setContext(ma);
							easy_tracker.getTracker().sendEvent("Store Locator", "Find", search_text, 0L);
							// Do search
							Bundle widget_opts = new Bundle();
							widget_opts.putString(je_id.getAsString(), search_text);
							widget_opts.putString("submitForm", je_submit_form.getAsString());
							
							ma.getSupportFragmentManager().popBackStack();
							ma.handleWidgetEvent(widget_opts);
							
							InputMethodManager imm = (InputMethodManager)ma.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(sf.getWindowToken(), 0);
						}
						};
						return false;
					}
				});
				
				// Add location listener
				ImageView compass = (ImageView) ll_view.findViewById(R.id.compass);
				if (compass != null)
					compass.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							((MainActivity) ma).useLocation(false);
						}
					});
				
				
				// An initial value from the JSON is placed in the field as editable text.
				if (json.has("value"))
					sf.setText(json.get("value").getAsString(), TextView.BufferType.EDITABLE);
				return ll_view;
			}
			return null;
		}
		case COLLECTION:{
			// The id match ignores case, so "PairingsCollection" also gets the share list.
			if (json.has("id") && json.get("id").getAsString().equalsIgnoreCase("pairingsCollection"))
				return createShareCollection(ma, view_group, json);
			
			View com_view = WidgetBuilder.build(ma, view_group, json);
			// Margins are zeroed and the view centered only under LinearLayout params.
			if (com_view.getLayoutParams() instanceof LinearLayout.LayoutParams){
				((LinearLayout.LayoutParams)com_view.getLayoutParams()).setMargins(0, 0, 0, 0);
				((LinearLayout.LayoutParams)com_view.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
			}
			return com_view;
		}
		case CATEGORY:{
			// Double-encode ampersands in the action target
			if (json.has("title") && json.get("title").getAsString().equalsIgnoreCase("CURRENT FLAVORS") && json.has("action")){
				JsonObject action = json.getAsJsonObject("action");
				action.addProperty("target", action.get("target").getAsString().replace("%26", "%2526"));
			}

			// Build category view
			View cat_view = WidgetBuilder.build(ma, view_group, 
					json);
			
			TextView cat_tit = (TextView) cat_view.findViewById(R.id.bbmeat_category_title);
			cat_tit.setTextAppearance(ma.getApplicationContext(), R.style.bold_text);
			// The action tag is cleared before processAction runs, and processAction is handed the
			// tracking listener below.
			cat_view.setTag(com.cysavio.meat.R.id.bbmeat_action_item, null);
			WidgetBuilder.processAction(ma, cat_view, json,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// A category with both name and flavorName reports the flavor under
							// the key name; otherwise the title is matched by substring. Names and
							// titles not listed send no event.
							if (json.has("name") && json.has("flavorName")){
								Map<String,String> trackingParams = new HashMap<String, String>();
								trackingParams.put("name", json.get("flavorName").getAsString());
								String name = json.get("name").getAsString();
								if (name.equalsIgnoreCase("FEELING SO"))
									BBAnalytics.getInstance(ma.getApplication()).sendEvent("Action_FeelingSo", trackingParams);
								else if (name.equalsIgnoreCase("NUTRITIONAL INFO"))
									BBAnalytics.getInstance(ma.getApplication()).sendEvent("Action_NutritionalInfo", trackingParams);
								else if (name.equalsIgnoreCase("FIND THIS FLAVOR"))
									BBAnalytics.getInstance(ma.getApplication()).sendEvent("Action_FindThisFlavor", trackingParams);
							}
							else if (json.has("title")){
								String name = json.get("title").getAsString();
								if (name.contains("MANAGE ACCOUNT"))
									BBAnalytics.getInstance(ma.getApplication()).sendEvent("Views_ManageAccount");
								else if (name.contains("TERMS & PRI"))
									BBAnalytics.getInstance(ma.getApplication()).sendEvent("Views_TermsPrivacy");
							}
						}
					});
			
			// For the current flavors category add a horizontal rule below it
			if (json.has("title") && json.get("title").getAsString().equals("CURRENT FLAVORS")){
				if(cat_view.getLayoutParams() instanceof LinearLayout.LayoutParams){
					LinearLayout ll = new LinearLayout(ma);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					View horizontal_bar = new View(ma);
					horizontal_bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
					horizontal_bar.setBackgroundColor(Color.BLACK);
					int bottom = 20;
					((LinearLayout.LayoutParams)horizontal_bar.getLayoutParams()).setMargins(0, 0, 0, bottom);
					ll.addView(cat_view);
					ll.addView(horizontal_bar);
					return ll;
				}
				else{
					return null;
				}
			}
			return cat_view;
		}
		}
		return null;
	}
	
	/**
	 * Builds the pairings feed as a full-size ListView. Each JSON row becomes one list entry
	 * holding parallel lists of image URLs and action targets. A widget is kept only if its first
	 * imageSource has a src and it has an action, so both lists stay the same length and index i
	 * in one matches index i in the other. A row with no widgets still adds two empty lists, so
	 * list positions match JSON rows.
	 */
	private static View createShareCollection(final BaseMeatActivity meat_activity, ViewGroup parent, final JsonObject json){
		// Create Adapter for the share pairings feed
		ListView main_container = new ListView(meat_activity);
		main_container.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Parse json
		List<List<String>> image_srcs = new ArrayList<List<String>>();
		List<List<String>> image_actions = new ArrayList<List<String>>();
		if (json.has("rows")){
			JsonArray rows = json.getAsJsonArray("rows");
			for (JsonElement je : rows){
				List<String> images_in_row = new ArrayList<String>();
				List<String> actions_in_row = new ArrayList<String>();
				JsonObject row = je.getAsJsonObject();
				if (row.has("widgets")){
					JsonArray buttons_in_row = row.getAsJsonArray("widgets");
					for (JsonElement je2 : buttons_in_row){
						JsonObject button = je2.getAsJsonObject();
						if (button.has("imageSource") && button.getAsJsonArray("imageSource").get(0).getAsJsonObject().has("src") && button.has("action")){
							images_in_row.add(button.getAsJsonArray("imageSource").get(0).getAsJsonObject().get("src").getAsString());
							actions_in_row.add(button.getAsJsonObject("action").get("target").getAsString());
						}
							
					}
				}
				image_srcs.add(images_in_row);
				image_actions.add(actions_in_row);
			}
		}
		SharePairingAdapter adapter = new SharePairingAdapter(meat_activity, image_srcs, image_actions);
		main_container.setAdapter(adapter);
		
		// Recycling images
		main_container.setRecyclerListener(new AbsListView.RecyclerListener() {

	        @Override
	        public void onMovedToScrapHeap(View view) {
	            BBImageView img1 = (BBImageView) view.findViewById(R.id.image1);
	            BBImageView img2 = (BBImageView) view.findViewById(R.id.image2);
	            BBImageView img3 = (BBImageView) view.findViewById(R.id.image3);
	            if (img1 != null) {
	                img1.cancelRequest();
	                img1.setImageResource(R.drawable.app_icon);
	            }
	            if (img2 != null) {
	                img2.cancelRequest();
	                img2.setImageResource(R.drawable.app_icon);
	            }
	            if (img3 != null) {
	                img3.cancelRequest();
	                img3.setImageResource(R.drawable.app_icon);
	            }
	        }
	    });
		
		return main_container;
	}
	
	/**
	 * Stored as the row's tag; images holds image1, image2 and image3 in that order, matching the
	 * column indexes used in getView.
	 */
	protected static class ShairPairRowHolder{
		List<BBImageView> images = new ArrayList<BBImageView>();
	}
	/**
	 * Each item is one row's list of image URLs; actions holds the matching targets at the same
	 * row and column.
	 */
	private static class SharePairingAdapter extends ArrayAdapter<List<String>>{
		private final BaseMeatActivity meat_activity;
		private final List<List<String>> pairings;
		private final List<List<String>> actions;

		/**
		 * The raw List parameters must hold lists of strings.
		 */
		public SharePairingAdapter(BaseMeatActivity activity, List objects, List acts) {
			super(activity, R.layout.lv_pairing_row, objects);
			this.meat_activity = activity;
			this.pairings = objects;
			this.actions = acts;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A null convertView means a fresh row is inflated and its holder built; otherwise the
			// holder is read back from the recycled row's tag.
			ViewGroup layout_wrap = (ViewGroup) convertView;
			ShairPairRowHolder holder;
			if (layout_wrap == null){
				holder = new ShairPairRowHolder();
				layout_wrap = (ViewGroup) meat_activity.getLayoutInflater().inflate(R.layout.lv_pairing_row, parent, false);
				// LayoutTransition exists only from API level 11, so older devices skip animated
				// layout changes.
				if (Build.VERSION.SDK_INT >= 11)
					layout_wrap.setLayoutTransition(new LayoutTransition());
				holder.images.add((BBImageView) layout_wrap.findViewById(R.id.image1));
				holder.images.add((BBImageView) layout_wrap.findViewById(R.id.image2));
				holder.images.add((BBImageView) layout_wrap.findViewById(R.id.image3));
				layout_wrap.setTag(holder);
			}
			else
				holder = (ShairPairRowHolder) layout_wrap.getTag();
			
			// Each of the three slots is shown, given its URL and wired to pass the matching
			// action target to sendServerRequest when the row has that many images; otherwise it
			// is hidden and its listener removed. A row of two images shows image1 and image2 and
			// hides image3. Images past the third are never shown.
			if (pairings.get(position).size() > 0){
				holder.images.get(0).setVisibility(View.VISIBLE);
				holder.images.get(0).setUrl(pairings.get(position).get(0));
				holder.images.get(0).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						meat_activity.sendServerRequest(actions.get(position).get(0));
					}
				});
			}
			else{
				holder.images.get(0).setVisibility(View.GONE);
				holder.images.get(0).setOnClickListener(null);
			}
			
			if (pairings.get(position).size() > 1){
				holder.images.get(1).setVisibility(View.VISIBLE);
				holder.images.get(1).setUrl(pairings.get(position).get(1));
				holder.images.get(1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						meat_activity.sendServerRequest(actions.get(position).get(1));
					}
				});
			}
			else{
				holder.images.get(1).setVisibility(View.GONE);
				holder.images.get(1).setOnClickListener(null);
			}
			
			if (pairings.get(position).size() > 2){
				holder.images.get(2).setVisibility(View.VISIBLE);
				holder.images.get(2).setUrl(pairings.get(position).get(2));
				holder.images.get(2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						meat_activity.sendServerRequest(actions.get(position).get(2));
					}
				});
			}
			else{
				holder.images.get(2).setVisibility(View.GONE);
				holder.images.get(2).setOnClickListener(null);
			}
			
			return layout_wrap;

		}
		
		
	}
}
