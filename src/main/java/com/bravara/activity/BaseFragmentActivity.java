/*
 * Base screen for the app's tabbed activities. onCreate styles the action bar around a custom
 * title layout, builds a bottom row of image buttons from the public json field, and wires the
 * settings button. Because the row is built inside onCreate from json, a subclass sets its content
 * view and json before calling super.onCreate, as CMSHomeActivity does. Each button click opens
 * the card screen, the more screen, or a MainActivity page for the item's url, and finishes this
 * screen without animation. currentTabNumber and the two drawable maps let setCurrentTab swap one
 * button's selected image for another's.
 */
package com.bravara.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cysavio.meat.components.BBImageView;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BasicUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravara.MainApplication;
import com.bravara.R;
import com.bravara.activity.more.MoreActivity;
import com.bravara.utils.CardTabJsonManager;

import java.util.HashMap;
import java.util.Map;

public class BaseFragmentActivity extends SherlockFragmentActivity {
    
    /**
     * These are positions among the created buttons, not titles. Whatever its title, the fourth
     * button (index 3) opens MyCardHomeActivity and the fifth (index 4) opens MoreActivity.
     */
    public final static int MORE_TAB_NUMBER = 4;
    public final static int MY_CARD_TAB_NUMBER = 3;
    
    /**
     * Menu configuration that addIosAppMenu reads and that every navigation click passes on as a
     * string extra. It starts as an empty object, and in that case addIosAppMenu falls back to the
     * JSON held by CardTabJsonManager.
     */
    public JsonObject json = new JsonObject();
    /**
     * Index of the button shown as selected. It starts at the card position, matching the card
     * button's selected starting image, and setCurrentTab reads it to know which button to reset.
     */
    public int currentTabNumber = MY_CARD_TAB_NUMBER;
    
    /**
     * Keyed by the button view. A button gets entries only when its title matches a known tag;
     * setTabBarImage leaves a button without them as it is.
     */
    Map<ImageView, Integer> mDefaultTabDrawables = new HashMap<ImageView, Integer>();
    /**
     * Same keys as mDefaultTabDrawables, but each value is the button's selected-state image.
     */
    Map<ImageView, Integer> mSelectedTabDrawables = new HashMap<ImageView, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows only the custom title layout: the home icon, plain title and up arrow are all
        // turned off.
        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setIcon(R.drawable.empty_icon);
        ab.setCustomView(R.layout.bbmeat_custom_abbs);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        // This background is replaced later in addIosAppMenu when json's navigationBar supplies a
        // tint colour or a background image.
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bar_bg));
        
        // The row is built only when the current content view contains the menu container, so the
        // layout must already be set when this runs.
        LinearLayout tabbar = (LinearLayout) findViewById(R.id.bbmeat_ios_menu);
        if(tabbar != null) {
            if(json != null){
                addIosAppMenu(tabbar);
            }
        }
        
        // hook up to settings button
        View settingsButton = findViewById(R.id.settings_button);
        // The settings button is optional in the layout. Screens without it simply get no
        // listener.
        if(settingsButton != null){
        	settingsButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					openNativeSettingsPage();	
				}
        	});
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        ActionBar ab = getSupportActionBar();
        String pageName = "MY CARD RELATED PAGE";
        TextView tv = (TextView) ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text);
        if(tv!=null){
            pageName = tv.getText().toString();
            BBLog.d("TRACKING PAGE VIEW: "+pageName);
        }
        if(pageName != null && !pageName.equals("")){
			EasyTracker.getInstance().setContext(this);
			EasyTracker.getTracker().sendView(pageName);
        }
    }
    
    /**
     * Restyles the action bar from json's navigationBar block. It then adds one weighted ImageView
     * button per tab item except the last, and attaches a navigation listener to each.
     */
    public void addIosAppMenu(LinearLayout tabbar) {
        JsonObject tab_bar = json.getAsJsonObject("tabBar");
        
        // When json has no tabBar key, the whole JSON held by CardTabJsonManager is used as the
        // tab bar block.
        if (tab_bar == null && CardTabJsonManager.getInstance().getJson() != null) {
            tab_bar = CardTabJsonManager.getInstance().getJson();
        }
        
        if (tab_bar != null) {
            //
            //set the menu height if provided
            //
            if(tab_bar.has("size")){
                JsonObject submenu = tab_bar.getAsJsonObject("size");
                if(submenu != null && submenu.has("height")){
                    int height = dpToPx(submenu.get("height").getAsInt(), this);
                    tabbar.getLayoutParams().height = height;
                }
            }

            // YOGT SPECIFIC override of the action bar
            ActionBar ab = getSupportActionBar();
            // Re-applies the custom view so a fresh title layout is in place, which the
            // navigationBar images below are attached to.
            ab.show();
            ab.setIcon(R.drawable.empty_icon);
            ab.setCustomView(R.layout.bbmeat_custom_abbs);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            // Set action bar styles if provided by the navigation bar
            if (json.has("navigationBar")) {
                JsonObject navigationBar = json.getAsJsonObject("navigationBar");
                if (navigationBar.has("tintColor")) {
                    JsonObject tintColor = navigationBar.getAsJsonObject("tintColor");
                    // Missing channels default to opaque black. For example, a tintColor with only
                    // r set to 200 gives Color.argb(255, 200, 0, 0).
                    int a = 255;
                    int r = 0;
                    int g=0;
                    int b=0;
                    if (tintColor.has("a")) {
                      a = tintColor.get("a").getAsInt();
                    }
                    if (tintColor.has("r")) {
                      r = tintColor.get("r").getAsInt();
                    }
                    if (tintColor.has("g")) {
                      g = tintColor.get("g").getAsInt();              
                    }
                    if (tintColor.has("b")) {
                      b = tintColor.get("b").getAsInt();  
                    }
                    Drawable background = new ColorDrawable(Color.argb(a, r, g, b));
                    ab.setBackgroundDrawable(background);
                }
                
                final View customView = ab.getCustomView();
                // The title image goes into the custom view's image slot. setActionBarTitle hides
                // this slot whenever a text title is set.
                if (navigationBar.has("titleImage")) {
                    BBImageView titleImage = (BBImageView) customView.findViewById(R.id.bbmeat_abs_title_image);
                    titleImage.setUrl(navigationBar.getAsJsonObject("titleImage"));
                }
                
                if (navigationBar.has("backgroundImage")) {
                    // This view is never added to a layout and only serves to load the image.
                    // onComplete copies its drawable onto the action bar, replacing any tint
                    // background set above.
                    BBImageView bgImage = new BBImageView(this);
                    bgImage.setUrl(navigationBar.getAsJsonObject("backgroundImage"), new BBImageView.OnCompleteListener() {
                        
                        @SuppressWarnings("deprecation")
						@Override
                        public void onComplete() {
                            ab.setBackgroundDrawable(bgImage.getDrawable());
                        }
                    });
                }
                
               
            }
    
            // Set Tabbar images buttons if provided by the tab bar
            JsonArray json_array = tab_bar.getAsJsonArray("items");
            
            //
            //go through each fragment-tab button and put it in linear layout with equal weights
            //
            if(!BasicUtil.empty(json_array)){
                // Counts only the buttons actually created, so it equals each button's child index
                // in tabbar, which setCurrentTab relies on.
                int tabNumber = 0;
                for( JsonElement je : json_array){
                    
                    // the last tab bar item gets no button
                    if (je == json_array.get(json_array.size() - 1)) {
                        continue;
                    }
    
                    final JsonObject jo = je.getAsJsonObject();
                    
                    // FIT_XY stretches the icon to the button bounds, and the background is fully
                    // transparent.
                    final ImageView item = new ImageView(this);
                    item.setScaleType(ImageView.ScaleType.FIT_XY);
                    item.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    
                    // Every button has the same weight, so leftover row width is split equally
                    // among them.
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                    
                    if(jo.has("size")){
                        JsonObject sizeBlock = jo.getAsJsonObject("size");
                        if(sizeBlock!=null){
                            if(sizeBlock.has("height")){
                                int height = dpToPx(sizeBlock.get("height").getAsInt(), this);
                                llp.height = height;
                            }
                        }
                    }
    
                    // Copy of the counter for this iteration, so each listener keeps its own
                    // position.
                    final int finalTabNumber = tabNumber;
                    
                    // Titles are matched against string resources. A title that matches none gets
                    // no image, no tag and no map entries, so setTabBarImage never changes that
                    // button.
                    if(jo.has("title")){
                        String tabbarTitle = jo.get("title").getAsString();
                        // CHECK TABBAR TITLES AGAINST KNOWN TITLES
                        if (tabbarTitle.equals(getResources().getString(R.string.home_tabbar_tag))) {
                            item.setTag(getResources().getString(R.string.home_tabbar_tag));
                            item.setImageResource(R.drawable.tab_home);
                            mDefaultTabDrawables.put(item, R.drawable.tab_home);
                            mSelectedTabDrawables.put(item, R.drawable.tab_home_selected);
                        } else if (tabbarTitle.equals(getResources().getString(R.string.flavors_tabbar_tag))) {
                            item.setTag(getResources().getString(R.string.flavors_tabbar_tag));
                            item.setImageResource(R.drawable.tab_flavors);
                            mDefaultTabDrawables.put(item, R.drawable.tab_flavors);
                            mSelectedTabDrawables.put(item, R.drawable.tab_flavors_selected);
                        } else if (tabbarTitle.equals(getResources().getString(R.string.share_tabbar_tag))) {
                            item.setTag(getResources().getString(R.string.share_tabbar_tag));
                            item.setImageResource(R.drawable.tab_share);
                            mDefaultTabDrawables.put(item, R.drawable.tab_share);
                            mSelectedTabDrawables.put(item, R.drawable.tab_share_selected);
                        } else if (tabbarTitle.equals(getResources().getString(R.string.find_tabbar_tag))) {
                            item.setTag(getResources().getString(R.string.find_tabbar_tag));
                            item.setImageResource(R.drawable.tab_find);
                            mDefaultTabDrawables.put(item, R.drawable.tab_find);
                            mSelectedTabDrawables.put(item, R.drawable.tab_find_selected);
                        } else if (tabbarTitle.equals(getResources().getString(R.string.card_tabbar_tag))) {
                            item.setTag(getResources().getString(R.string.card_tabbar_tag));
                            // The card button starts with its selected image. The others
                            // start with their default image.
                            item.setImageResource(R.drawable.tab_card_selected);
                            mDefaultTabDrawables.put(item, R.drawable.tab_card);
                            mSelectedTabDrawables.put(item, R.drawable.tab_card_selected);
                        } else if (tabbarTitle.equals(getResources().getString(R.string.card_tabbar_more))) {
                            item.setTag(getResources().getString(R.string.card_tabbar_more));
                            item.setImageResource(R.drawable.tab_more);
                            mDefaultTabDrawables.put(item, R.drawable.tab_more);
                            mSelectedTabDrawables.put(item, R.drawable.tab_more_selected);
                        }
                    }
                    
                    // BRAVARA CUSTOM SPLIT UP ONCLICK LISTENERS
                    if (finalTabNumber == MY_CARD_TAB_NUMBER) {
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v_) {
                                Intent intent = new Intent(BaseFragmentActivity.this, MyCardHomeActivity.class);
                                intent.putExtra("com.bb.json", json.toString());
                                // Sets the popstack flag to true for the card screen.
                                intent.putExtra("com.bb.popstack", true);
                                BaseFragmentActivity.this.startActivity(intent);
                                // finish is overridden to add a no-op transition, and the call
                                // after it repeats that for the new screen's opening.
                                finish();
                                overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                            }
                        });
                    } else if (finalTabNumber == MORE_TAB_NUMBER) {
                        // OPEN THE MORE PAGE
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v_) {
                                Intent intent = new Intent(BaseFragmentActivity.this, MoreActivity.class);
                                intent.putExtra("com.bb.json", json.toString());
                                //TODO POPSTACK HERE?
                                BaseFragmentActivity.this.startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                            }
                        });
                    } else {
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v_) {
                                if (currentTabNumber != finalTabNumber) {
                                    // Read at click time from the captured item. The item's url
                                    // decides the page opened.
                                    String url = jo.get("url").getAsString();
                                    // YOGT SPECIFIC SHOW HOME AS HOME
                                    if (url.toLowerCase().contains("landing")) {
                                        url = (MainApplication.ENVIRONMENT == MainApplication.Environment.RELEASE ? "http://app.release.example" : "http://app.uat.example") + BaseFragmentActivity.this.getString(com.cysavio.meat.R.string.bbmeat_app_home_url);
                                    }
        
                                    // An exact "/RegisterAccount" url makes the click do nothing
                                    // here.
                                    if (url.equals("/RegisterAccount")) {
                                        // SEE ONCREATE FOR SETTINGS BUTTON LISTENER
                                    } else {
                                        Intent intent = new Intent(BaseFragmentActivity.this, MainActivity.class);
                                        intent.putExtra("target", url);
                                        intent.putExtra("pageType", "FormPage");
                                        intent.putExtra("com.bb.popstack", true);
                                        // Passes the button position so the opened page knows
                                        // which tab it belongs to.
                                        intent.putExtra("com.bb.tabnumber", finalTabNumber);
                                        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already
                                        // in the task. Activities above it are removed and this
                                        // intent goes to that instance instead of a new one.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        if (json != null) {
                                            intent.putExtra("com.cysavio.meat.APP_MENU_JSON", json.toString());
                                        }
                                        // In this branch finish runs before startActivity, unlike
                                        // the card and more branches.
                                        finish();
                                        BaseFragmentActivity.this.startActivity(intent);
                                        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                                    }
                                }
                            }
                        });
                    }
                    
                    // Buttons are added in item order, so the child index equals tabNumber.
                    tabbar.addView(item, llp);
                    tabNumber++;
                }
            
                // Once buttons exist, the row height follows its content, overriding any tab bar
                // size height set above.
                tabbar.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        }
        
    }
    /**
     * Rounds dp times screen density. For example, 15 dp at density 1.5 is 22.5, which gives 23
     * px.
     */
    public int dpToPx(int dp, Context context) {
        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round((float)dp * density);
    }

    /**
     * Set the ActionBar title in the layout header
     * 
     * @param title --
     *            The desired title
     */
    public void setActionBarTitle(String title) {
        ActionBar ab = getSupportActionBar(); 
    Log.d("BBDEBUG","SUPPORT ACTION BAR: "+ab);
        // Without a custom view, the bar is only shown. Otherwise the title image is hidden so the
        // text title takes its place.
        if (ab.getCustomView() != null) {
            View titleImageView = ab.getCustomView().findViewById(R.id.bbmeat_abs_title_image);
            if (titleImageView != null) {
                titleImageView.setVisibility(View.GONE);
            }
            TextView titleText = (TextView)ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text);
            titleText.setText(title);
        }
        ab.show();
    }



    /**
     * Values outside 0 to 4 are ignored entirely. Otherwise the old button gets its default image
     * and the new one its selected image. currentTabNumber changes only when the menu container
     * exists.
     */
    public void setCurrentTab(int newCurrentTab) {
        //Force tab number to abide within the number of tabs
        if (newCurrentTab < 0 || newCurrentTab > 4) {
            return;
        }    
 
        LinearLayout ios_menu = (LinearLayout) findViewById(R.id.bbmeat_ios_menu);
        
        if(ios_menu != null) {
            // getChildAt returns null for an index past the last button. setTabBarImage then finds
            // no map entry for null and does nothing.
            ImageView currentImageView = (ImageView) ios_menu.getChildAt(currentTabNumber);
            ImageView nextImageView = (ImageView) ios_menu.getChildAt(newCurrentTab);
            
            if (currentTabNumber != newCurrentTab) {
                setTabBarImage(currentImageView, false);
                setTabBarImage(nextImageView, true);
            }
            
            currentTabNumber = newCurrentTab;
        }
    }
    
    /**
     * Picks the image for the requested state from the matching map. A null view, which has no
     * entry, is left untouched.
     */
    protected void setTabBarImage(ImageView tabImageView, boolean selected) {
        Integer drawable = selected ? mSelectedTabDrawables.get(tabImageView) : mDefaultTabDrawables.get(tabImageView);
        if (drawable != null) {
            tabImageView.setImageResource(drawable);
        }
    }

    /**
     * Opens the settings screen over this one, passing json, with a slide-up animation. This
     * screen is not finished.
     */
    protected void openNativeSettingsPage() {
		Intent intent = new Intent(BaseFragmentActivity.this, NativeSettingsActivity.class);
		intent.putExtra("com.cysavio.meat.APP_MENU_JSON", json.toString());
		BaseFragmentActivity.this.startActivity(intent);
		BaseFragmentActivity.this
				.overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
	}
    
    
    @Override
    public void finish() {
    	// Every finish, including those from tab clicks, ends without a closing animation.
    	super.finish();
		overridePendingTransition(R.anim.no_anim,R.anim.no_anim);
    }
}
