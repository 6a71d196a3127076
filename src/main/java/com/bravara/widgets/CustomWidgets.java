/*
 * Turns JSON widget descriptions into Android views for a fixed set of custom widget types, and
 * wires their taps to server requests, analytics events, locally stored favorites and share
 * toggles. handleWidget is the single entry point: it switches on the type, inflates or builds a
 * layout, fills it from mostly optional JSON keys, and sometimes calls itself or hands nested JSON
 * back to the activity's handleCreateView. Three comparators order list rows before those rows are
 * turned into views. State is shared through static fields: the map retry delay and Facebook
 * request counter here, and the share-selection flags, cropped photo and last known location on
 * MainActivity, which the map case clears once it has drawn the location.
 */
package com.bravara.widgets;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.meat.BaseMeatActivity;
import com.cysavio.meat.WidgetBuilder;
import com.cysavio.meat.components.BBImageView;
import com.cysavio.meat.components.DefaultPagerAdapter;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.bravara.R;
import com.bravara.activity.FacebookLink;
import com.bravara.activity.MainActivity;
import com.bravara.activity.TwitterLoginActivity;
import com.bravara.fragments.RemoveRewardFragment;
import com.bravara.fragments.UseLocationDialogFragment;
import com.bravara.utils.CustomWidgetType;
import com.bravara.utils.YogurtPreferenceManager;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static members, so every widget built here shares the fields below, including across
 * different activities and screens.
 */
public class CustomWidgets {

    /**
     * Milliseconds to wait before checking whether the map is ready. It is static and mutable:
     * each failed check doubles it and a successful check resets it to 250, so two map widgets
     * built close together affect each other's timing.
     */
    private static int HANDLER_DELAY = 250;

    /**
     * Number of Facebook publish-permission requests in flight. The Facebook share toggle starts a
     * new request only while this is 0, adds one before requesting, and a one-shot session
     * callback takes one away again, so repeated taps cannot stack requests.
     */
    public static int mActiveFacebookRequests = 0;
    /**
     * Request code given to startActivityForResult when FacebookLink is launched, so the activity
     * receiving the result can tell it apart from other results.
     */
    public static final int FACEBOOK_REQUEST_CODE = 0;


    /**
     * Permissions the Facebook toggle needs before it marks Facebook as selected. They are checked
     * with isSubsetOf against the session's granted permissions and, when any are missing, asked
     * for as new publish permissions.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * List adapter that hands out prebuilt TextViews by position. It never uses the recycled view
     * argument, so each call for a position returns the same view instance.
     */
    private static class TabAdapter extends BaseAdapter {

        private List<TextView> views;

        public TabAdapter(List<TextView> views) {
            // Keeps the caller's list by reference, so later changes to that list change what
            // getCount and getView report.
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object getItem(int i) {
            // Items and ids carry no data here: getItem is always null and every id is 0, so code
            // relying on item lookup or stable ids gets nothing useful from this adapter.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            // Positions past the end give null instead of throwing; with three views, position 3
            // returns null. A negative position still reaches views.get and throws.
            return pos > views.size() - 1 ? null: views.get(pos);
        }
    }



    /**
     * Orders store rows. When either row lacks is_favorite, only distance counts, and if either
     * lacks distance the pair compares as equal (0). When both carry is_favorite, the server flag
     * decides first, then localFav, then ascending distance.
     */
    private static Comparator<JsonObject> storeCompare = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject jsonObject, JsonObject jsonObject2) {
            // a server favorite compared against a non-favorite sorts after it; otherwise sort by local favorite, then by distance
            int ret = 0;
            // Both rows must carry is_favorite for the favorite rules to apply; one row without it
            // is enough to drop to distance only.
            if(!jsonObject.has("is_favorite") || !jsonObject2.has("is_favorite")) {
                // server did not send a favorite value, sort by distance
                if (jsonObject.has("distance") && jsonObject2.has("distance")) {
                    // Double.compare gives ascending distance: 0.4 sorts before 2.1.
                    ret = Double.compare(jsonObject.get("distance").getAsDouble(), jsonObject2.get("distance").getAsDouble());
                }
            }else{
                // server sent a favorite value, use it
                boolean obj1Favorite = jsonObject.get("is_favorite").getAsBoolean();
                boolean obj2Favorite = jsonObject2.get("is_favorite").getAsBoolean();
                // Precondition: when both rows carry is_favorite they must also both carry
                // localFav, because get returns null for a missing key and getAsBoolean on null
                // throws. The location list code adds localFav before sorting for rows that have
                // store_id or id.
                boolean obj1LocalFav = jsonObject.get("localFav").getAsBoolean();
                boolean obj2LocalFav = jsonObject2.get("localFav").getAsBoolean();
                if(obj1Favorite != obj2Favorite){
                    // Worked example: row A with is_favorite true against row B with false returns
                    // 1, so A is placed after B.
                    ret = obj1Favorite ? 1 : -1;
                }else{
                    // locally found
                    if(obj1LocalFav != obj2LocalFav){
                        // Rows favored on this device come first: A with localFav true against B
                        // with false returns -1.
                        if(obj1LocalFav)
                            ret = -1;
                        else
                            ret = 1;
                    }else{
                        // distance
                        if (jsonObject.has("distance") && jsonObject2.has("distance")) {
                            // Last tie-breaker; if either distance is missing the rows stay equal,
                            // and since Collections.sort is stable they keep their input order.
                            ret = Double.compare(jsonObject.get("distance").getAsDouble(), jsonObject2.get("distance").getAsDouble());
                        }
                    }
                }
            }
            return ret;
        }
    };

    /**
     * Orders flavor rows the same way as storeCompare, except that name replaces distance as the
     * last key, and an is_favorite that is not a primitive (for example a JSON null, which Gson
     * holds as JsonNull) also falls back to name alone.
     */
    private static Comparator<JsonObject> flavorCompare = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject jsonObject, JsonObject jsonObject2) {
            // a server favorite compared against a non-favorite sorts after it; otherwise sort by local favorite, then by name
            int ret = 0;
            if(!jsonObject.has("is_favorite") || !jsonObject2.has("is_favorite")) {
                // server did not send a favorite value, sort by name
                if (jsonObject.has("name") && jsonObject2.has("name")) {
                    // String.compareTo is case-sensitive and compares UTF-16 code units, so
                    // "Mango" sorts before "apple" because uppercase letters have lower codes.
                    ret = jsonObject.get("name").getAsString().compareTo(jsonObject2.get("name").getAsString());
                }
            }else if(!jsonObject.get("is_favorite").isJsonPrimitive() || !jsonObject2.get("is_favorite").isJsonPrimitive()){
                // favorite value is not a primitive, sort by name
                if (jsonObject.has("name") && jsonObject2.has("name")) {
                    // Same name-only ordering as above, reached when is_favorite exists on both
                    // rows but is null, an object or an array on at least one.
                    ret = jsonObject.get("name").getAsString().compareTo(jsonObject2.get("name").getAsString());
                }
            } else {
                // json object has a favorite value, use it
                boolean obj1Favorite = jsonObject.get("is_favorite").getAsBoolean();
                boolean obj2Favorite = jsonObject2.get("is_favorite").getAsBoolean();
                // Same precondition as in storeCompare: localFav must be present on both rows once
                // both carry a primitive is_favorite.
                boolean obj1FavoriteLocal = jsonObject.get("localFav").getAsBoolean();
                boolean obj2FavoriteLocal = jsonObject2.get("localFav").getAsBoolean();

                if(obj1Favorite != obj2Favorite) {
                    // Example: a flavor with is_favorite false sorts before one with true,
                    // whatever their names.
                    ret = obj1Favorite ? 1 : -1;
                }else{
                    if(obj1FavoriteLocal != obj2FavoriteLocal){
                        // Local favorites first; only when both agree does the name decide.
                        if(obj1FavoriteLocal)
                            ret = -1;
                        else
                            ret = 1;
                    }else{
                        if (jsonObject.has("name") && jsonObject2.has("name")) {
                            ret = jsonObject.get("name").getAsString().compareTo(jsonObject2.get("name").getAsString());
                        }
                    }
                }
            }
            return ret;
        }
    };

    /**
     * Puts visited countries first and orders each group by ascending numeric id. Example:
     * (visited, 7), (not visited, 2), (visited, 3) sort to 3, 7, 2.
     */
    private static Comparator<BravaRaListItemWidget> listItemComparator = new Comparator<BravaRaListItemWidget>() {
        @Override
        public int compare(BravaRaListItemWidget obj1, BravaRaListItemWidget obj2) {

            // visited items first, then by id

            if(obj1.hasUserVisited == obj2.hasUserVisited)
                if(obj1.id < obj2.id)
                    return -1;
                else if(obj1.id > obj2.id)
                    return 1;
                else
                    return 0;
            else
            {
                // The visited flags differ here, so the visited one sorts first.
                if(obj1.hasUserVisited)
                    return -1;
                else
                    return 1;
            }
        }
    };

    /*
     * Builds the view for the given custom widget type from the json data provided.
     * Returns null for unknown types or when no view should be shown.
     */
    public static View handleWidget(CustomWidgetType cw, ViewGroup view_group, JsonObject json, BaseMeatActivity ma) throws Exception {
        // Stays null for the LOCATION_TRIGGER case, which breaks out of the switch, and for any
        // type without a case, so callers get null back in those cases and must handle it.
        View v = null;

        // Checked before the switch because switching on a null enum reference throws
        // NullPointerException.
        if(cw == null)
            return v;

        switch (cw) {
            // Builds a vertical list. Items with a type are shown only when that type is
            // LooneyTunesCharacterItem, and they are added as soon as they are read, so they
            // always appear above the sorted country rows whatever their position in the array.
            case YOGURT_LAND_LIST_WIDGET: {
                LinearLayout ll = new LinearLayout(ma);
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                ll.setOrientation(LinearLayout.VERTICAL);

                if(json.has("items")) {
                    JsonArray items = json.getAsJsonArray("items");
                    List<BravaRaListItemWidget> listItems = new ArrayList<BravaRaListItemWidget>();
                    for (JsonElement je : items) {
                        // typed items are only shown when they are character items
                        if(je.getAsJsonObject().has("type")) {
                            if(je.getAsJsonObject().get("type").getAsString().equals("LooneyTunesCharacterItem")) {
                                // Recursive call for the character item type; its view is inflated
                                // without a parent and added straight to this list.
                                ll.addView(handleWidget(CustomWidgetType.LOONEY_TUNES_CHAR_ITEM, ll, je.getAsJsonObject(), ma));
                            }
                            // Typed items of any other type are skipped entirely.
                            continue;
                        }
                        // Untyped items are wrapped so they can be sorted by visit state and id
                        // before any row view exists.
                        listItems.add(new BravaRaListItemWidget(je.getAsJsonObject()));
                    }

                    // Sorting happens before inflation so the rows are added in comparator order:
                    // visited first, then by id.
                    Collections.sort(listItems, listItemComparator);

                    for (BravaRaListItemWidget item : listItems) {
                        // Inflated against view_group without attaching, so the XML layout
                        // parameters are resolved for a parent, while the row itself is added to
                        // ll below.
                        View row = ma.getLayoutInflater().inflate(R.layout.country_list_item, view_group, false);
                        TextView tv = (TextView) row.findViewById(R.id.countryName);
                        ImageView iv = (ImageView) row.findViewById(R.id.visitedImage);
                        tv.setText(item.country + ": " + item.name);
                        // Resource id 0 clears the image, so rows not yet visited show no check
                        // mark.
                        iv.setImageResource(item.hasUserVisited ? R.drawable.check : 0);
                        // Captured per row so each row's click requests its own target.
                        final String countryTarget = item.target;
                        row.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ma.sendServerRequest(countryTarget);
                            }
                        });
                        ll.addView(row);
                    }
                    // Returns only when items exist; without items, control falls into the map
                    // case below with the same json.
                    return ll;
                }
                // without items the list widget is shown as the map widget
            }
            case YOGURT_LAND_MAP_WIDGET: {
                BravaRaMapWidget w = new BravaRaMapWidget();
                // The json is passed on unchanged, including when control arrives here from the
                // list case.
                return w.CreateMapView(ma, json);
            }
            case YOGURT_LAND_REWARDS_PROMO: {

                // Promo card: an optional nested promoImage widget, two optional navigation icons,
                // and an optional visited count.
                RelativeLayout rewardsPromo  = (RelativeLayout) ma.getLayoutInflater().inflate(R.layout.yl_rewards_promo, view_group, false);

                if(json.has("promoImage")) {
                    // get the view you're going to put the image handler in
                    FrameLayout promoHolder = (FrameLayout) rewardsPromo.findViewById(R.id.promo_holder);
                    // The nested promoImage object is built by the activity's own view builder
                    // with the holder as parent, then added to the holder.
                    View promoView = ma.handleCreateView(promoHolder, json.getAsJsonObject("promoImage"));
                    promoHolder.addView(promoView);
                }

                LinearLayout information = (LinearLayout) rewardsPromo.findViewById(R.id.rewardspromo_info);
                // Each lookup is null-checked, so layouts without the info block or without either
                // icon still build.
                if (information != null) {
                    ImageView viewmap = (ImageView) information.findViewById(R.id.countries_map);

                    if (viewmap != null) {
                        viewmap.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // when the user clicks the map, send them to the map page
                                ma.sendServerRequest("/CountriesMap");
                            }
                        });
                    }

                    ImageView flavorquest = (ImageView) information.findViewById(R.id.countries_flavorquest);

                    if (flavorquest != null) {
                        flavorquest.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // send them to the rewards page
                                ma.sendServerRequest("/RewardsPage");
                            }
                        });
                    }
                }

                if(json.has("countries_visited")) {
                    TextView visitedCountries = (TextView) rewardsPromo.findViewById(R.id.countries_visit_number);
                    // getAsString turns a JSON number into its text form, so 5 is shown as "5".
                    visitedCountries.setText(json.get("countries_visited").getAsString());
                }

                return rewardsPromo;
            }
            case YOGURT_LAND_REWARDS_INFO: {
                LinearLayout rewardsInfo = (LinearLayout) ma.getLayoutInflater().inflate(R.layout.rewards_info, view_group, false);

                // Stays 0 when countries_visited is missing, which makes the default body read
                // "You have 0 awards available."
                int rewardCount = 0;

                if(json.has("countries_visited")) {
                    rewardCount = json.get("countries_visited").getAsInt();
                }

                TextView messageheader = (TextView) rewardsInfo.findViewById(R.id.reward_info_header);
                // Default header, replaced below when rewardsTitle is present; the body works the
                // same way with rewardsText.
                messageheader.setText("CONGRATULATIONS!");

                if(json.has("rewardsTitle"))
                    messageheader.setText(json.get("rewardsTitle").getAsString());


                TextView messagebody = (TextView) rewardsInfo.findViewById(R.id.reward_info_body);
                // Example: countries_visited 3 gives "You have 3 awards available.", unless
                // rewardsText overrides it.
                messagebody.setText("You have " + rewardCount + " awards available.");

                if(json.has("rewardsText"))
                    messagebody.setText(json.get("rewardsText").getAsString());

                // The whole card is the tap target, not just the text.
                rewardsInfo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ma.sendServerRequest("/RewardsPage");
                    }
                });

                return rewardsInfo;
            }
            case YOGURT_LAND_PROMO_THANKS:{

                LinearLayout thanksWidget = (LinearLayout) ma.getLayoutInflater().inflate(R.layout.yl_thanks_message, view_group, false);
                TextView thanks = (TextView) thanksWidget.findViewById(R.id.yl_thanks_message);
                // message is required here; unlike most keys in this method it is read without a
                // has check.
                thanks.setText(json.get("message").getAsString());
                thanks.setGravity(Gravity.CENTER);


                return thanksWidget;
            }
            case YOGURT_LAND_PROMO_IMAGE:{

                RelativeLayout promoImageWidget = (RelativeLayout) ma.getLayoutInflater().inflate(R.layout.yl_promo_image, view_group, false);
                BBImageView promoImage = (BBImageView) promoImageWidget.findViewById(R.id.promo_image);
                // The image view gets both the whole json and, through processImage, its
                // imageSource array, so json is expected to carry imageSource.
                promoImage.setUrl(json);
                WidgetBuilder.processImage(ma, json.getAsJsonArray("imageSource"), promoImage);

                if(json.has("thanksText")){
                    TextView thanksMessage = (TextView)promoImageWidget.findViewById(R.id.thanks_message);
                    thanksMessage.setText(json.get("thanksText").getAsString());
                }

                return promoImageWidget;
            }
            case YOGURT_LAND_REWARD_CAROUSEL:{
                RelativeLayout carouselWidget = (RelativeLayout) ma.getLayoutInflater().inflate(R.layout.rewards, view_group, false);
                ViewPager vp = (ViewPager) carouselWidget.findViewById(R.id.rewards_viewpager);

                if(json.has("size")){
                    JsonObject size = json.getAsJsonObject("size");
                    if(size.has("height")){
                        int height = size.get("height").getAsInt();
                        // LayoutParams heights are pixel values, so the JSON height goes through
                        // WidgetBuilder.dpToPx before it is assigned.
                        vp.getLayoutParams().height = WidgetBuilder.dpToPx(height,ma);
                    }
                }

                ArrayList<View> items = new ArrayList<View>();

                // The number of pages comes from the stored reward count, not from the JSON.
                int reward_count = YogurtPreferenceManager.getRewardsCount(ma);

                // With no rewards, the pager holds a single black "you have no rewards" text page.
                if(reward_count==0){

                    TextView noreward = new TextView(ma);
                    noreward.setText("you have no rewards");
                    noreward.setTextColor(Color.BLACK);
                    items.add(noreward);

                }else {
                    for (int i = 0; i < reward_count; i++) {
                    }
                }
                vp.setAdapter(new DefaultPagerAdapter(items));

                CirclePageIndicator circlePageIndicator = (CirclePageIndicator) carouselWidget.findViewById(R.id.rewards_page_indicator);
                // Bound after setAdapter because the indicator reads the pager's adapter and
                // rejects a pager that has none.
                circlePageIndicator.setViewPager(vp);
                return carouselWidget;
            }
            // Tab bar: titles and targets are collected from items, the pager pages are empty
            // layouts used only to drive the title indicator, and selecting a page sends a server
            // request for that position's target.
            case YOGURT_LAND_FIND_FLAVOR_SELECT:{

                FrameLayout findFlavorSelectWidget = (FrameLayout) ma.getLayoutInflater().inflate(R.layout.find_flavor_select, view_group, false);
                ArrayList<String> titles = new ArrayList<String>();
                ArrayList<String> targets = new ArrayList<String>();

                if(json.has("items")){
                    JsonArray ja = json.getAsJsonArray("items");
                    for (JsonElement item : ja) {
                        JsonObject selectItem = item.getAsJsonObject();
                        if(selectItem.has("title"))
                            titles.add(selectItem.get("title").getAsString());
                        // Titles and targets are matched only by position, since page i uses
                        // targets.get(i), so each item is expected to carry both a title and a
                        // didSelectAction.target.
                        if(selectItem.has("didSelectAction") && selectItem.getAsJsonObject("didSelectAction").has("target"))
                            targets.add(selectItem.getAsJsonObject("didSelectAction").get("target").getAsString());
                    }
                }

                final TitlePageIndicator titlePageIndicator = (TitlePageIndicator) findFlavorSelectWidget.findViewById(R.id.titles);
                ViewPager pager = (ViewPager) findFlavorSelectWidget.findViewById(R.id.pager);
                pager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        // One page per title.
                        return titles.size();
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object o) {
                        return true;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position){
                        // create an empty layout for the page
                        ViewGroup v = new LinearLayout(ma);
                        // Pages are zero-height empty layouts; only the titles shown by the
                        // indicator are visible.
                        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

                        // add the layout to the view pager
                        container.addView(v);

                        return v;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object){
                        // Removes the layout that instantiateItem added for this position.
                        container.removeView((ViewGroup)object);
                    }

                    @Override
                    public String getPageTitle(int position) {
                        // Supplies the labels the TitlePageIndicator draws.
                        return titles.get(position);
                    }
                });

                titlePageIndicator.setViewPager(pager);

                if(json.has("currentlySelectedIndex")){
                    final int currentlySelectedIndex = json.get("currentlySelectedIndex").getAsInt();
                    // Analytics fire only when the initial index is 1. Example: title "Stores"
                    // gives the event "FindFlavorPage-Stores"; with no title the event is just
                    // "FindFlavorPage-".
                    if(currentlySelectedIndex == 1){
                        BBAnalytics.getInstance(ma.getApplication()).sendEvent("FindFlavorPage-" + (json.has("title")?json.get("title").getAsString():""));
                    }
                    // Set before the page listener below is registered, so the initial selection
                    // does not trigger onPageSelected and its server request.
                    titlePageIndicator.setCurrentItem(currentlySelectedIndex);
                }

                // Registered on the indicator rather than the pager, because the indicator takes
                // over the pager's page-change callback and forwards events to this listener.
                titlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    @Override
                    public void onPageSelected(int i) {
                        // Two request modes chosen by the tab labels: if neither "BY LOCATION" nor
                        // "BY FLAVOR" is a title, the request asks for a navigation reload;
                        // otherwise it is flagged as a find-tab request. Titles ["BY LOCATION",
                        // "BY FLAVOR"] take the second path.
                        if (!titles.contains("BY LOCATION") && !titles.contains("BY FLAVOR")) {
                            Bundle params = new Bundle();
                            params.putBoolean("com.cysavio.meat.NAVIGATION_RELOAD", true);
                            ma.sendServerRequest(targets.get(i), params);
                        } else {
                            Bundle b = new Bundle();
                            b.putBoolean("FIND_TAB", true);
                            ma.sendServerRequest(targets.get(i), b);
                        }

                        InputMethodManager imm = (InputMethodManager) ma.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // Closes the soft keyboard after every tab switch, using the indicator's
                        // window token.
                        imm.hideSoftInputFromWindow(titlePageIndicator.getWindowToken(), 0);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

                titlePageIndicator.setBackgroundResource(R.drawable.find_tab_bg);
                titlePageIndicator.setSelectedColor(Color.parseColor("#40c1cb"));
                titlePageIndicator.setTextColor(Color.parseColor("#000000"));
                titlePageIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
                // Fully opaque white for the footer triangle.
                titlePageIndicator.setFooterColor(0xffffffff);
                titlePageIndicator.setClipPadding(-15);

                return findFlavorSelectWidget;
            }
            // Two modes: multi_select present and false gives a hand-made single-choice list whose
            // chosen name is stored in this layout's widget_data_value tag; a missing or true
            // multi_select gives a sorted list of rows, each built by the activity's view builder.
            case YOGURT_LAND_FIND_LOCATION_WIDGET:{

                LinearLayout ylFindLocationWidget = new LinearLayout(ma);
                ylFindLocationWidget.setOrientation(LinearLayout.VERTICAL);

                // A missing multi_select key takes the list branch, not the single-choice one.
                if (json.has("multi_select") && !json.get("multi_select").getAsBoolean()) {
                    // single selection: one radio button per item

                    ylFindLocationWidget.setId(R.id.yl_feeling_radiogroup);
                    // set the id and possibly its name for referencing
                    WidgetBuilder.processId(ylFindLocationWidget, json);
                    // The id set just above comes first so that processId can apply the JSON's id
                    // to the same view afterwards.
                    if (json.has("items")) {

                        JsonArray ja = json.getAsJsonArray("items");
                        for (JsonElement item : ja) {

                            JsonObject it = item.getAsJsonObject();

                            // Inflated with this layout as parent for its layout parameters but
                            // not attached; it is added at the end of the loop.
                            final RelativeLayout radioButton = (RelativeLayout) ma.getLayoutInflater().inflate(R.layout.yl_radio_button, ylFindLocationWidget, false);
                            final RadioButton rb = (RadioButton) radioButton.findViewById(R.id.radio_button);

                            // The radio button itself is not clickable, so only the row's listener
                            // changes the checked state and the container tag always follows it.
                            rb.setClickable(false);

                            // name is required for each item.
                            final String name = it.get("name").getAsString();

                            // add click actions
                            radioButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View arg0) {

                                    // if the current radio button is checked, uncheck it and set the value to ""
                                    // otherwise check it and set its name as the value
                                    if (rb.isChecked()) {
                                        rb.setChecked(false);
                                        // An empty string in the tag means nothing is selected;
                                        // the tag sits on the container so whatever reads
                                        // widget_data_value from it gets the current choice.
                                        ylFindLocationWidget.setTag(R.id.widget_data_value, "");
                                    } else {
                                        // uncheck all the buttons then check this one
                                        for (int x = 0; x < json.getAsJsonArray("items").size(); x++) {
                                            // Child x lines up with item x because this branch
                                            // adds exactly one row per item and nothing else.
                                            RadioButton r = (RadioButton) ylFindLocationWidget.getChildAt(x).findViewById(R.id.radio_button);
                                            r.setChecked(false);
                                        }


                                        rb.setChecked(true);
                                        // Clearing all buttons first and then checking this one
                                        // keeps at most one button checked.
                                        ylFindLocationWidget.setTag(R.id.widget_data_value, name);
                                    }

                                }
                            });

                            // set the text and add to the radio group
                            TextView feelingText = (TextView) radioButton.findViewById(R.id.yl_feeling);
                            feelingText.setText(it.get("name").getAsString());
                            ylFindLocationWidget.addView(radioButton);

                        }
                    }
                } else {
                    // List mode: rows are collected and tagged with localFav, then sorted, then
                    // built one by one.
                    ylFindLocationWidget.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ylFindLocationWidget.setOrientation(LinearLayout.VERTICAL);
                    List<JsonObject> rows = new ArrayList<JsonObject>();
                    if (json.has("items")) {
                        for (JsonElement row : json.getAsJsonArray("items")) {
                            JsonObject jo = row.getAsJsonObject();

                            if (json.has("listType")) {


                                if (json.get("listType").getAsString().equals("flavors")) {
                                    // Sent once per item read, so a list of 12 flavors sends the
                                    // event 12 times.
                                    BBAnalytics.getInstance(ma.getApplication()).sendEvent("FindFlavorLandingPage");
                                    // localFav comes from this device's stored favorites keyed by
                                    // the flavor id; id is required for flavor rows.
                                    jo.addProperty("localFav", YogurtPreferenceManager.getIsFavoriteFlavor(ma, jo.get("id").getAsInt()));
                                } else {
                                    if (jo.has("store_id")) {
                                        // jo and the object added to rows below are the same
                                        // object, so the localFav property added here stays with
                                        // the row into sorting and rendering.
                                        jo.addProperty("localFav", YogurtPreferenceManager.getIsFavoriteStore(ma, jo.get("store_id").getAsInt()));

                                    } else if (jo.has("id")) // some responses from server don't return a store_id but instead return an id that is actually a store id
                                        jo.addProperty("localFav", YogurtPreferenceManager.getIsFavoriteStore(ma, jo.get("id").getAsInt()));
                                        // an empty store name means there are no results
                                    else if (jo.has("name") && (jo.get("name").getAsString().length() == 0)) {
                                        // An item with an empty name replaces itself with a single
                                        // row named "NO RESULTS", the name the store row case
                                        // turns into a message, and stops reading; rows before it
                                        // stay and items after it are dropped. Flavor lists and
                                        // lists without listType never take this path.
                                        JsonObject no_results = new JsonObject();
                                        no_results.addProperty("type", "BravaraStore");
                                        no_results.addProperty("name", "NO RESULTS");
                                        rows.add(no_results);
                                        break;
                                    }
                                }
                            }

                            // Items with none of the keys above are added unchanged, without
                            // localFav.
                            rows.add(row.getAsJsonObject());
                        }
                    }

                    // Comparator choice: listType "flavors" uses flavorCompare, any other listType
                    // uses storeCompare, and no listType falls back to flavorCompare.
                    // Collections.sort is stable, so rows that compare equal keep the server's
                    // order.
                    if (json.has("listType")) {
                        if (json.get("listType").getAsString().equals("flavors")) {
                            Collections.sort(rows, flavorCompare);
                        } else {
                            Collections.sort(rows, storeCompare);
                        }
                    } else {
                        Collections.sort(rows, flavorCompare);
                    }

                    for (JsonObject row : rows) {
                        // use the adapter to create the view
                        View vchild = ma.handleCreateView(ylFindLocationWidget, row);
                        // Each row's view comes from the activity's builder with this layout as
                        // parent, then is added in sorted order.
                        ylFindLocationWidget.addView(vchild);
                    }
                }


                return ylFindLocationWidget;
            }
            case YOGURT_LAND_STORE_ROW:{

                // Store or flavor row: two reserved names become plain message views; otherwise
                // the row shows a name, a favorite star, then either a thumbnail or a distance,
                // and gets a click action.
                RelativeLayout ylStore = (RelativeLayout) ma.getLayoutInflater().inflate(R.layout.bravara_store_item, view_group, false);

                if(json.has("name")) {

                    // If my name is "NO RESULTS", return a string.
                    if(json.get("name").getAsString().equals("NO RESULTS")){
                        // For the "NO RESULTS" name the whole row is replaced with a full-width
                        // centered message and nothing else in the row is built.
                        TextView view = new TextView(ma);
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        view.setGravity(Gravity.CENTER);
                        view.setText("Bravara is not currently in your area. Check back often to see when we have a store near you.");
                        return view;
                    }
                    // If my name is NO STORE WITH FLAVORS, return a string.
                    if(json.get("name").getAsString().equals("NO STORE WITH FLAVORS")) {
                        TextView view = new TextView(ma);
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        view.setGravity(Gravity.CENTER);
                        view.setText("This Bravara flavor is not currently in your area. Check back often to see when we have a flavor near you.");
                        return view;
                    }else{
                        // Ordinary names fill the row's name field.
                        TextView name = (TextView) ylStore.findViewById(R.id.name);
                        name.setText(json.get("name").getAsString());
                    }
                }

                // for now just set the visibility right away
                ImageView star = (ImageView)ylStore.findViewById(R.id.visitedImage);
                // Hidden first, then shown if either the server flag (a primitive true) or the
                // local flag is set; either one is enough.
                star.setVisibility(View.INVISIBLE);

                // if this was added off of the flavors page, it'll have the is_favorite variable
                // check if favorite
                if(json.has("is_favorite") && json.get("is_favorite").isJsonPrimitive() && json.get("is_favorite").getAsBoolean()){
                    // A non-primitive is_favorite such as JSON null never shows the star; the
                    // localFav check that follows can still show it.
                    star.setVisibility(View.VISIBLE);
                }

                // set star for local
                if(json.has("localFav") && json.get("localFav").getAsBoolean())
                    star.setVisibility(View.VISIBLE);

                // set image (if we have one)
                if(json.has("hasIcon")) {
                    // "yes" shows a thumbnail in place of the rating value; any other value hides
                    // the image and shows the distance; with no hasIcon key neither happens and
                    // the layout defaults stay.
                    if(json.get("hasIcon").getAsString().equals("yes")){

                        LinearLayout ratingContainer = (LinearLayout)ylStore.findViewById(R.id.rating_container);

                        // remove the background color
                        ratingContainer.setBackgroundColor(0);

                        // hide the rating value
                        View ratingValue = ylStore.findViewById(R.id.rating_value);
                        ratingValue.setVisibility(View.GONE);


                        BBImageView storeImage = (BBImageView) ylStore.findViewById(R.id.yl_row_image);

                        // get the sample dimensions for the row thumbnail
                        storeImage.mOptions.downSampleHeight = (int)WidgetBuilder.dpToPx(80, ma);
                        // Decode size for the thumbnail: 80 dp high and a fifth of the screen
                        // width, so a 1080-pixel-wide screen gives 216.
                        DisplayMetrics metrics = ma.getResources().getDisplayMetrics();
                        storeImage.mOptions.downSampleWidth = (int)(metrics.widthPixels/5.0);


                        JsonArray thumbnail = null;
                        // Only an array is used; any other thumbnail shape leaves the image
                        // without a URL.
                        if(json.has("thumbnail") && json.get("thumbnail").isJsonArray()){
                            thumbnail = json.getAsJsonArray("thumbnail");
                        }


                        // here for improperly formatted URL's
                        if(thumbnail!=null){
                            for (int i = 0; i < thumbnail.size(); i++) {
                                JsonObject image = thumbnail.get(i).getAsJsonObject();
                                if (image.has("src")) {
                                    String src = image.get("src").getAsString();
                                    // Rewrites each src inside json itself, not a copy, inserting
                                    // a fixed path after the first match of the host prefix; the
                                    // changed URLs stay in the caller's JSON.
                                    src = src.replaceFirst("yogurt-land.com/", "yogurt-land.com/slir/w300/app/webroot/");
                                    image.addProperty("src", src);
                                }
                            }

                            // set the image for the image view
                            storeImage.setUrl(thumbnail);
                        }
                        // Registered with the activity through a weak reference, so the activity
                        // can reach page images without keeping them from being collected.
                        ma.pageImages.add(new WeakReference<>(storeImage));
                    } else {
                        ImageView storeImage = (ImageView)ylStore.findViewById(R.id.yl_row_image);
                        // if they didn't send an image, hide it and display the distance instead
                        storeImage.setVisibility(View.GONE);

                        // set the distance value
                        if(json.has("distance")){
                            TextView distance = (TextView) ylStore.findViewById(R.id.rating_value);

                            double dist = json.get("distance").getAsDouble();
                            DecimalFormat df;
                            // Distances under 10 keep one decimal and larger ones are whole
                            // numbers: 3.46 gives "3.5" and 12.7 gives "13".
                            if(dist < 10)
                                df = new DecimalFormat("#0.0");
                            else
                                df = new DecimalFormat("#0");

                            distance.setText(df.format(dist));
                        }
                    }
                }
                // hasArrow "no" hides the arrow, the star (even when a favorite flag set it
                // visible above) and the divider.
                if(json.has("hasArrow") && json.get("hasArrow").getAsString().equals("no")){

                    ImageView mark = (ImageView)ylStore.findViewById(R.id.flavor_mark);
                    mark.setVisibility(View.GONE);


                    star.setVisibility(View.GONE);

                    // hide the divider
                    View divider = ylStore.findViewById(R.id.store_divider);
                    divider.setVisibility(View.GONE);

                }

                // strip "%23" from the json before processing the action
                JsonObject cleanJson = new Gson().fromJson(json.toString().replaceAll("%23",""), JsonElement.class).getAsJsonObject();
                // The copy used for the action is made by a text round trip that deletes every
                // "%23" (a percent-encoded '#') from keys and values; the analytics listener below
                // still reads the original json.
                WidgetBuilder.processAction(ma, ylStore, cleanJson.getAsJsonObject("action"), new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Track when someone clicks on a flavor versus a location from a list
                                Map<String, String> params = new HashMap<String, String>();
                                // The event depends on the row: a row with a distance counts as a
                                // location tap, otherwise the action target decides between
                                // finding a flavor and a flavor tap; rows without a name send
                                // nothing.
                                if(json.has("name")){
                                    params.put("name", json.get("name").getAsString() );

                                    if(json.has("distance")){
                                        BBAnalytics.getInstance(ma.getApplication()).sendEvent("Action_Location", params);
                                    }else if (json.has("action")){
                                        JsonObject actionObject = json.getAsJsonObject("action");
                                        if(actionObject.has("target")){
                                            // Example: a target such as "/FindHome?flavor_id=12"
                                            // sends Action_FindFlavor; any other target sends
                                            // Action_Flavor.
                                            if (actionObject.get("target").getAsString().contains("/FindHome?flavor_id")) {
                                                BBAnalytics.getInstance(ma.getApplication()).sendEvent("Action_FindFlavor", params);
                                            } else {
                                                BBAnalytics.getInstance(ma.getApplication()).sendEvent("Action_Flavor", params);
                                            }
                                        }
                                    }

                                }

                            }
                }
                );
                return ylStore;
            }
            // Map widget: checks Play services, may ask once to install the maps app, works out a
            // bounding box from item coordinates, adds a map fragment, adds the current location
            // as a dot, then polls until the map is ready to draw markers and move the camera.
            case YOGURT_LAND_MAP_VIEW_WIDGET:
            {

                FrameLayout mapViewWidget = new FrameLayout(ma);              // set an id so we can use it later
                // The fragment transaction below targets this id, so it is set before the fragment
                // is added.
                mapViewWidget.setId(R.id.map_id);

                // A non-zero status is anything other than ConnectionResult.SUCCESS; the error
                // dialog is shown but building continues.
                if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(ma)!= 0){
                    GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(ma),ma,1).show();
                }

                // ask once to install google maps if it is missing
                if(!isGoogleMapsInstalled(ma)){
                    SharedPreferences pref = ma.getSharedPreferences("com.bravara.googlemaps.pref",Context.MODE_PRIVATE);
                    // Asked only once per install: the flag is saved when the dialog is shown, and
                    // only that call returns null; later calls build the map even if the maps app
                    // is still missing.
                    if(!pref.getBoolean("hasAsked",false)){
                        String message = "You must have google maps installed in order to view the map. Would you like to install Google Maps from the PlayStore?";
                        AlertDialog.Builder builder = new AlertDialog.Builder(ma);
                        builder.setMessage(message);
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes", getGoogleMapsListener(ma));
                        builder.setNegativeButton("No", null);
                        builder.create().show();
                        // commit writes the flag to storage before returning.
                        pref.edit().putBoolean("hasAsked",true).commit();
                        return null;
                    }
                }

                boolean has_results = true;
                boolean has_blue_dot = false;
                List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
                // Bounds start at opposite infinities so the first point read sets both the
                // minimum and the maximum.
                float MAX_LAT = Float.NEGATIVE_INFINITY;
                float MAX_LONG = Float.NEGATIVE_INFINITY;
                float MIN_LONG = Float.POSITIVE_INFINITY;
                float MIN_LAT = Float.POSITIVE_INFINITY;

                if (json.has("items")) {
                    for (JsonElement row : json.getAsJsonArray("items")) {
                        JsonObject jo = row.getAsJsonObject();

                        // An empty-result row sets the bounds to the user's last location and ends
                        // the loop; has_blue_dot marks that there is still something to show.
                        if (jo.has("name") && (jo.get("name").getAsString().equals("NO RESULTS") || jo.get("name").getAsString().equals("NO STORE WITH FLAVORS"))) {
                            has_blue_dot = true;

                            if (MainActivity.mLatLocation > MAX_LAT)
                                MAX_LAT = (float) MainActivity.mLatLocation;
                            if (MainActivity.mLatLocation < MIN_LAT)
                                MIN_LAT = (float) MainActivity.mLatLocation;

                            if (MainActivity.mLongLocation > MAX_LONG)
                                MAX_LONG = (float) MainActivity.mLongLocation;
                            if (MainActivity.mLongLocation < MIN_LONG)
                                MIN_LONG = (float) MainActivity.mLongLocation;

                            break;
                        }


                        // Items without coordinates, or with only one of latitude and longitude,
                        // add no marker and do not widen the bounds.
                        if(!jo.has("coordinates"))
                            continue; // no valid coordinates, so we skip this

                        JsonObject cojo = jo.get("coordinates").getAsJsonObject();

                        if(!cojo.has("latitude") || !cojo.has("longitude"))
                            continue; // no valid coordinates, so we skip this

                        // Coordinates are read as floats, so they keep less precision than the
                        // doubles the map uses.
                        float latitude = cojo.get("latitude").getAsFloat();
                        float longitude = cojo.get("longitude").getAsFloat();

                        // extend the bounds with this location
                        if (latitude > MAX_LAT)
                            MAX_LAT = latitude;
                        if (latitude < MIN_LAT)
                            MIN_LAT = latitude;

                        if (longitude > MAX_LONG)
                            MAX_LONG = longitude;
                        if (longitude < MIN_LONG)
                            MIN_LONG = longitude;


                        MarkerOptions mo = new MarkerOptions();
                        mo.position(new LatLng(
                                latitude,
                                longitude));
                        if (jo.has("name")) {
                            mo.title(jo.get("name").getAsString());

                            // distance is required for any item with a name, since it feeds the
                            // marker's snippet.
                            double dist = jo.get("distance").getAsDouble();
                            DecimalFormat df = new DecimalFormat("#0.0");

                            // Example: distance 2.345 gives the snippet "Distance: 2.3".
                            mo.snippet("Distance: " + df.format(dist));
                        }

                        markerOptions.add(mo);
                    }
                }

                SupportMapFragment myMap = SupportMapFragment.newInstance();
                FragmentTransaction ft = ma.getSupportFragmentManager().beginTransaction();
                // The fragment is added into the layout by id; commit only schedules the
                // transaction, so the map may not exist yet when the first readiness check runs,
                // which is what the retry handles.
                ft.add(mapViewWidget.getId(),myMap);
                ft.commit();

                final LatLng northeast = new LatLng(MAX_LAT, MAX_LONG);
                final LatLng southwest = new LatLng(MIN_LAT, MIN_LONG);

                final float finalMIN_LAT = MIN_LAT;
                final float finalMAX_LAT = MAX_LAT;
                final float finalMIN_LONG = MIN_LONG;
                final float finalMAX_LONG = MAX_LONG;

                // Decided before the current-location dot is added below, so that dot alone does
                // not count as a result.
                if (markerOptions.size() == 0 && !has_blue_dot)
                    has_results = false;

                // Height rule: the default or an explicit 250 becomes 200, then the value is
                // doubled. No size gives 400, height 150 gives 300, height 250 gives 400.
                int height_px = 250;

                if (json.has("size")) {
                    JsonObject jo = json.get("size").getAsJsonObject();

                    if (jo.has("height")) {

                        height_px = jo.get("height").getAsInt();
                    }

                }
                if (height_px == 250)
                    height_px = 200;
                height_px *= 2;

                final boolean has_results_final = has_results;
                final SupportMapFragment finalMyMap = myMap;

                WidgetBuilder.dpToPx(height_px, ma);


                // A location of exactly 0.0, 0.0 is treated as unknown and no dot is drawn.
                if (MainActivity.mLatLocation != 0.0 && MainActivity.mLongLocation != 0.0) {
                    // Add a dot specifying the current location.
                    MarkerOptions mo = new MarkerOptions();
                    mo.position(
                            new LatLng(
                                    MainActivity.mLatLocation,
                                    MainActivity.mLongLocation));

                    try {
                        // Maps must be initialized before BitmapDescriptorFactory can build an
                        // icon; if that fails the dot is simply left out.
                        MapsInitializer.initialize(ma);
                        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot));
                        markerOptions.add(mo);
                    } catch (Exception e) {
                        // the dot is left out if maps cannot be initialized
                    }

                    // The stored location is used once and then cleared, so a later map widget
                    // shows no dot unless a new location is stored first.
                    MainActivity.mLatLocation = 0.0;
                    MainActivity.mLongLocation = 0.0;
                }


                final List<MarkerOptions> finalMarkerOptions = markerOptions;
                // Runs on the handler's thread after the delay. No results: markers plus a fixed
                // fallback point at zoom 3. One distinct location: zoom 15 on it. Several: zoom 8
                // on the midpoint of the bounds, without fitting them to the screen.
                final Runnable mapLoad = new Runnable() {
                    public void run() {
                        GoogleMap map = finalMyMap.getMap();
                        if (map != null) {

                            if (!has_results_final) {
                                // no results: show a default location zoomed out

                                for (MarkerOptions mo : finalMarkerOptions) {
                                    map.addMarker(mo);
                                }


                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        34.04832077026367,
                                        -118.23938751220703), 3));

                            } else {

                                for (MarkerOptions mo : finalMarkerOptions) {
                                    map.addMarker(mo);
                                }


                                // Exact float equality holds when one point was read, or when
                                // every point shares the same coordinates.
                                if (finalMAX_LAT == finalMIN_LAT && finalMAX_LONG == finalMIN_LONG) {

                                    // only one location is present, use a fixed zoom level
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(northeast, 15));

                                } else {

                                    // several locations: center between the bounds
                                    double centerLat = southwest.latitude + (northeast.latitude - southwest.latitude) / 2;

                                    // Example: latitudes 33.0 and 34.0 put the center at 33.5;
                                    // longitude is worked out the same way.
                                    double centerLng = southwest.longitude + (northeast.longitude - southwest.longitude) / 2;

                                    LatLng laLng = new LatLng(centerLat, centerLng);

                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(laLng, 8));
                                }
                            }
                            // Success resets the shared delay so the next map widget starts at 250
                            // ms again.
                            HANDLER_DELAY = 250;
                        } else {
                            // map not ready yet, retry with a doubled delay
                            Handler myHandler = new Handler(); // Android Handler

                            // Keeps retrying while getMap returns null, each wait twice the last:
                            // 500, 1000, 2000 ms and so on.
                            HANDLER_DELAY = HANDLER_DELAY * 2;

                            myHandler.postDelayed(this, HANDLER_DELAY);


                        }
                    }
                };

                Handler myHandler = new Handler(); // Android Handler
                // First check; it uses the current shared delay, which may already be raised by
                // another map still retrying.
                myHandler.postDelayed(mapLoad, HANDLER_DELAY);

                if (json.has("size")) {
                    JsonObject size = json.getAsJsonObject("size");
                    // When size is present its height is required.
                    int map_height = WidgetBuilder.dpToPx(size.get("height").getAsInt(), ma);

                    ViewGroup.LayoutParams lp = mapViewWidget.getLayoutParams();
                    // mapViewWidget was created above and never given parameters or a parent, so
                    // getLayoutParams returns null here and the dp-converted size.height is what
                    // applies.
                    if (lp == null) {
                        lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, map_height);
                    } else {
                        lp.height = height_px;
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    mapViewWidget.setLayoutParams(lp);
                }

                return mapViewWidget;
            }
            case YOGURT_LAND_STORE_DETAIL:{
                // Store detail page: distance, name, favorite star, address, directions, phone,
                // hours and info, each filled only when its key is present; id is the exception
                // and must be present.
                LinearLayout bravaraStoreDetail = (LinearLayout) ma.getLayoutInflater().inflate(R.layout.bravara_store_detail, view_group, false);

                if(json.has("distance")){
                    TextView storeDistance = (TextView) bravaraStoreDetail.findViewById(R.id.rating_value);

                    double dist = json.get("distance").getAsDouble();
                    DecimalFormat df;
                    // Same formatting rule as the store row: 4.27 gives "4.3", 15.6 gives "16".
                    if(dist < 10)
                         df = new DecimalFormat("#0.0");
                    else
                         df = new DecimalFormat("#0");

                    storeDistance.setText(df.format(dist));
                }

                if(json.has("name")){
                    String name = json.get("name").getAsString();

                    // Sends a per-store event, for example "StoreDetails-Main Street" for that
                    // name.
                    BBAnalytics.getInstance(ma.getApplication()).sendEvent("StoreDetails-" + name);
                    TextView storeName = (TextView) bravaraStoreDetail.findViewById(R.id.store_name);
                    storeName.setText(name);
                }

                final ImageView favoriteStore = (ImageView)bravaraStoreDetail.findViewById(R.id.favoriteStore);

                // if we've favorited this store, show the filled star
                if(!json.get("id").isJsonNull() && YogurtPreferenceManager.getIsFavoriteStore(ma,json.get("id").getAsInt())){
                    // id must be present, since get returns null for a missing key; a JSON null id
                    // shows the empty star and makes taps do nothing.
                    favoriteStore.setImageResource(R.drawable.star);
                }else{
                    // set the empty star
                    favoriteStore.setImageResource(R.drawable.empty_star);
                }


                favoriteStore.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!json.get("id").isJsonNull()) {

                            // The current state is read from preferences on each tap rather than
                            // from the icon, so the star follows storage even if it changed
                            // elsewhere.
                            if (YogurtPreferenceManager.getIsFavoriteStore(ma,json.get("id").getAsInt())) {
                                // un-favorite
                                favoriteStore.setImageResource(R.drawable.empty_star);
                                // Favorites are kept twice, as a per-id flag and in a list of ids,
                                // and both are updated together.
                                YogurtPreferenceManager.setIsFavoriteStore(ma, json.get("id").getAsInt(),false);
                                // remove favorite store from array persistent storage
                                YogurtPreferenceManager.removeFavoriteStoreFromArray(ma, json.get("id").getAsInt());
                                // record this event
                                EasyTracker.getInstance().setContext(ma);
                                String action = "Unstarred";
                                // The event label is the store name, so name is required whenever
                                // a tap changes the favorite.
                                EasyTracker.getTracker().sendEvent("Favorite Store", action, json.get("name").getAsString(), 0l);
                            } else {
                                // favorite
                                favoriteStore.setImageResource(R.drawable.star);
                                YogurtPreferenceManager.setIsFavoriteStore(ma, json.get("id").getAsInt(),true);
                                // add to persistent storage
                                YogurtPreferenceManager.addStoreToArray(ma, json.get("id").getAsInt());
                                // record this event
                                EasyTracker.getInstance().setContext(ma);
                                String action = "Starred";
                                EasyTracker.getTracker().sendEvent("Favorite Store", action, json.get("name").getAsString(), 0l);


                                BBAnalytics mAnalytics = BBAnalytics.getInstance(ma.getApplication());
                                mAnalytics.sendEvent("Action_FavoriteLocation");
                            }
                        }
                    }
                });

                if(json.has("is_favorite")){
                }
                if(json.has("address")){
                    TextView storeAddress= (TextView) bravaraStoreDetail.findViewById(R.id.store_address);
                    storeAddress.setText(json.get("address").getAsString());
                }

                if(json.has("coordinates")){
                    TextView directions= (TextView) bravaraStoreDetail.findViewById(R.id.get_directions);
                    // Directions are offered only when coordinates exist, but the intent uses the
                    // address, so address must be present too.
                    directions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // open turn by turn navigation to the store address
                                BBAnalytics mAnalytics = BBAnalytics.getInstance(ma.getApplication());
                                mAnalytics.sendEvent("Action_DirectionsToLocation");

                                // The google.navigation scheme is passed to whatever app handles
                                // it; when none does, ActivityNotFoundException is caught and a
                                // toast explains it.
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("google.navigation:q=" + json.get("address").getAsString()));
                                ma.startActivity(intent);
                            }catch(ActivityNotFoundException e){
                                Toast.makeText(ma, "You do not have any apps to handle this action.", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                if(json.has("phonenumber")){
                    TextView phone = (TextView) bravaraStoreDetail.findViewById(R.id.store_phone);
                    phone.setText(json.get("phonenumber").getAsString());


                    String phoneNumber = json.get("phonenumber").getAsString();
                    // Strips dashes, spaces and parentheses: "(555) 123-4567" becomes "5551234567"
                    // for the tel: URI.
                    phoneNumber = phoneNumber.replace("-","");
                    phoneNumber = phoneNumber.replace(" ", "");
                    phoneNumber = phoneNumber.replace("(","");
                    phoneNumber = phoneNumber.replace(")","");
                    final String finalPhoneNumber = phoneNumber;

                    phone.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BBAnalytics mAnalytics = BBAnalytics.getInstance(ma.getApplication());
                            mAnalytics.sendEvent("Action_CallLocation");

                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // call is left to the user.
                            Intent intent = new Intent(android.content.Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + finalPhoneNumber));
                            ma.startActivity(intent);
                        }
                    });
                }
                if(json.has("hours")){
                    TextView hours= (TextView) bravaraStoreDetail.findViewById(R.id.store_hours);
                    hours.setText(json.get("hours").getAsString());
                }

                if(json.has("info")){
                    TextView storeInfo= (TextView) bravaraStoreDetail.findViewById(R.id.store_info);
                    storeInfo.setText(json.get("info").getAsString());
                }

                return bravaraStoreDetail;
            }
            case YOGURT_LAND_FLAVOR_HEADER:{

                BBImageView headerImage = new BBImageView(ma);
                LinearLayout.LayoutParams headerImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so the top gap is 20 pixels on any screen density.
                headerImageParams.setMargins(0,20,0,0);
                headerImage.setLayoutParams(headerImageParams);
                headerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                headerImage.setUrl(json);



                return headerImage;
            }
            case YOGURT_LAND_FLAVOR_TITLE:{
                RelativeLayout flavorTitleWidget = (RelativeLayout) ma.getLayoutInflater().inflate(R.layout.flavor_detail_header,view_group, false);
                TextView flavorTitle = (TextView)flavorTitleWidget.findViewById(R.id.flavor_detail_title);
                if(json.has("title"))
                    flavorTitle.setText(json.get("title").getAsString());

                // setTextSize with one argument uses scaled pixels (sp).
                flavorTitle.setTextSize(30);
                flavorTitle.setTextColor(Color.parseColor("#cc3366"));


                // The star appears only when the is_favorite key exists, but its state comes from
                // this device's stored favorites, not from that key's value; id is then required,
                // and title too once the star is tapped.
                if(json.has("is_favorite")){
                    final ImageView favoriteFlavor = (ImageView)flavorTitleWidget.findViewById(R.id.favoriteFlavor);

                    // check the local preferences for the favorite state
                    if(YogurtPreferenceManager.getIsFavoriteFlavor(ma,json.get("id").getAsInt())){
                        favoriteFlavor.setImageResource(R.drawable.star);
                    }else{
                        // set the empty star
                        favoriteFlavor.setImageResource(R.drawable.empty_star);
                    }

                    favoriteFlavor.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Like the store star, the state is reread from preferences on each
                            // tap.
                            if(YogurtPreferenceManager.getIsFavoriteFlavor(ma,json.get("id").getAsInt())){
                                // un-favorite
                                favoriteFlavor.setImageResource(R.drawable.empty_star);
                                YogurtPreferenceManager.setIsFavoriteFlavor(ma, json.get("id").getAsInt(), false);

                                // remove from persistent storage and record this event for analytics
                                YogurtPreferenceManager.removeFavoriteFlavorFromArray(ma, json.get("id").getAsInt());
                                EasyTracker.getInstance().setContext(ma);
                                String action = "Unstarred";
                                EasyTracker.getTracker().sendEvent("Favorite Flavor", action, json.get("title").getAsString(), 0l);

                            } else {
                                // favorite
                                favoriteFlavor.setImageResource(R.drawable.star);
                                YogurtPreferenceManager.setIsFavoriteFlavor(ma, json.get("id").getAsInt(), true);

                                // add the persistent storage
                                YogurtPreferenceManager.addFlavorToArray(ma,json.get("id").getAsInt());

                                // record this event for analytics
                                EasyTracker.getInstance().setContext(ma);
                                String action = "Starred";
                                // The event value is 1 when a flavor is starred and 0 when it is
                                // unstarred.
                                EasyTracker.getTracker().sendEvent("Favorite Flavor", action, json.get("title").getAsString(), 1l);

                            }
                        }
                    });
                }
                return flavorTitleWidget;
            }
            case YOGURT_LAND_CHECKBOX:{
                LinearLayout checkboxWidget= (LinearLayout) ma.getLayoutInflater().inflate(R.layout.yl_checkbox_widget, view_group, false);

                final CheckBox checkBox = (CheckBox)checkboxWidget.findViewById(R.id.checkbox);
                // The box itself is not clickable; the row's listener toggles it so the whole row
                // is the tap target.
                checkBox.setClickable(false);

                // The id goes on the checkbox, the view that will carry the data tag.
                WidgetBuilder.processId(checkBox, json);

                checkboxWidget.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(checkBox.isChecked())
                            checkBox.setChecked(false);
                        else
                            checkBox.setChecked(true);
                    }
                });


                // the value sent up when the box is checked
                final String checkbox_data = json.get("dataValue").getAsString();

                // initial state comes from "isChecked"
                checkBox.setChecked(json.get("isChecked").getAsBoolean());
                // The listener is attached after the initial setChecked, so the tag is written
                // only once the user toggles the box; dataValue and isChecked are both required
                // keys.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            // A checked box carries dataValue and an unchecked one carries an
                            // empty string.
                            checkBox.setTag(R.id.widget_data_value, checkbox_data);
                        } else {
                            checkBox.setTag(R.id.widget_data_value, "");
                        }
                    }
                });


                LinearLayout widget = (LinearLayout) checkboxWidget.findViewById(R.id.widget);

                //("widget")  Contains formatting for the text & image in the middle of the checkbox
                if (json.has("widget")) {
                    // The nested widget is built with view_group as parent, then added to this
                    // row's inner container.
                    View widgetLayout = ma.handleCreateView(view_group, json.getAsJsonObject("widget"));
                    widget.addView(widgetLayout);
                }
                return checkboxWidget;
            }
            case YOGURT_LAND_REWARD_COUPON:{


                // Inflated with no parent, so the XML root's layout_ attributes are not applied;
                // the result is kept in v and returned directly.
                v = (View) ma.getLayoutInflater().inflate(R.layout.rewards_page, null);


                DisplayMetrics metrics = new DisplayMetrics();
                ma.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                /*
                "title": "uriArray" - An image (not a title), same as YL page header image.
                "text": "plainTextArray" - First entry in array is the headline text. Second entry is the subhead text.
                "footer": "uriArray" - An image to display in the footer, same as YL page header image.
                "footerTriggersAction": "boolean" - if true, clicking footer image opens the reward removal dialog.
                */

                if(json.has("title")){
                    JsonArray titleImage = json.getAsJsonArray("title");
                    final BBImageView title = (BBImageView)v.findViewById(R.id.reward_title);
                    title.setUrl(titleImage);
                    // On screens under 1000 pixels tall the title image is fixed at 115 pixels
                    // high.
                    if(metrics.heightPixels < 1000){
                        title.getLayoutParams().height = 115;
                    }
                }

                // headline and subhead text
                if(json.has("text")){
                    JsonArray textArray = json.getAsJsonArray("text");

                    // The text is applied only when the array has exactly two entries; any other
                    // length leaves the layout's own text.
                    if(textArray.size()==2){
                        final TextView description = (TextView) v.findViewById(R.id.reward_description);
                        description.setText(textArray.get(0).getAsString());
                        TextView description2 = (TextView) v.findViewById(R.id.reward_description2);
                        description2.setText(textArray.get(1).getAsString());
                    }
                }

                if(json.has("footer")){
                    JsonArray footerImage = json.getAsJsonArray("footer");

                    final BBImageView footer = (BBImageView) v.findViewById(R.id.reward_footer);
                    footer.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    footer.setUrl(footerImage);
                    if(json.has("footerTriggersAction") && json.get("footerTriggersAction").getAsBoolean()){

                        footer.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog gets the reward's id, which is read on tap, so id
                                // must be present whenever the footer triggers the action.
                                RemoveRewardFragment rf = new RemoveRewardFragment(json.get("id").getAsInt());
                                rf.show(ma.getSupportFragmentManager(),"use reward fragment");

                            }
                        });
                    }
                }


                return v;
            }
            case YOGURT_LAND_SHARE_SUBMIT:{
                View shareSubmitWidget = ma.getLayoutInflater().inflate(R.layout.share_submit_widget, null);
                ImageView pairingImage = (ImageView)shareSubmitWidget.findViewById(R.id.share_pair_image);
                final TextView facebookText = (TextView)shareSubmitWidget.findViewById(R.id.facebookText);
                final TextView otherText = (TextView)shareSubmitWidget.findViewById(R.id.instagramText);
                final TextView twitterText = (TextView)shareSubmitWidget.findViewById(R.id.twitterText);
                final TextView emailText = (TextView)shareSubmitWidget.findViewById(R.id.emailText);

                // All four share flags are cleared every time this widget is built, so selections
                // do not carry over from an earlier screen.
                MainActivity.TWITTER_SHARE_SELECTED = false;
                MainActivity.FACEBOOK_SHARE_SELECTED = false;
                MainActivity.EMAIL_SHARE_SELECTED = false;
                MainActivity.OTHER_SHARE_SELECTED = false;

                otherText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the package named below is not installed, the tap opens its store
                        // listing instead of toggling; FLAG_ACTIVITY_NO_HISTORY keeps the store
                        // page off the back stack.
                        if(!isInstagramInstalled(ma)){
                            String appPackageName = "com.instagram.android";
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            ma.startActivity(marketIntent);
                        }else {
                            // Each toggle flips the static flag and mirrors it in the background
                            // color.
                            MainActivity.OTHER_SHARE_SELECTED = !MainActivity.OTHER_SHARE_SELECTED;
                            otherText.setBackgroundColor(
                                    MainActivity.OTHER_SHARE_SELECTED ?
                                            ma.getResources().getColor(R.color.share_selected) :
                                            ma.getResources().getColor(R.color.transparent));
                        }
                    }
                });
                facebookText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggle facebook if we're logged in
                        if(!MainActivity.FACEBOOK_SHARE_SELECTED) {
                            // Selecting Facebook needs an open session with publish permission.
                            // Without that permission a request is started (only one at a time)
                            // and the user taps again after granting it; without a session
                            // FacebookLink is launched for a result.
                            Session session = Session.getActiveSession();
                            if (session != null && session.isOpened()) {
                                final List<String> permissions = session.getPermissions();
                                // if they have permission, select
                                if (isSubsetOf(PERMISSIONS, permissions)) {
                                    // The outer check already saw false, so this always selects.
                                    MainActivity.FACEBOOK_SHARE_SELECTED = MainActivity.FACEBOOK_SHARE_SELECTED ? false : true;
                                    facebookText.setBackgroundColor(
                                            MainActivity.FACEBOOK_SHARE_SELECTED ?
                                                    ma.getResources().getColor(R.color.share_selected) :
                                                    ma.getResources().getColor(R.color.transparent));
                                } else if (mActiveFacebookRequests == 0) {
                                    final Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ma, PERMISSIONS);
                                    mActiveFacebookRequests++;
                                    session.requestNewPublishPermissions(newPermissionsRequest);
                                    session.addCallback(new Session.StatusCallback() {
                                        @Override
                                        public void call(Session session, SessionState state, Exception exception) {
                                            // The callback removes itself on its first call, so
                                            // the counter drops exactly once per request.
                                            session.removeCallback(this);
                                            mActiveFacebookRequests--;
                                        }
                                    });
                                }
                            } else {
                                Intent i = new Intent(ma, FacebookLink.class);
                                ma.startActivityForResult(i, FACEBOOK_REQUEST_CODE);
                            }
                        } else {
                        // Deselecting needs no session check.
                        MainActivity.FACEBOOK_SHARE_SELECTED = MainActivity.FACEBOOK_SHARE_SELECTED ? false : true;
                        facebookText.setBackgroundColor(
                                MainActivity.FACEBOOK_SHARE_SELECTED ?
                                        ma.getResources().getColor(R.color.share_selected) :
                                        ma.getResources().getColor(R.color.transparent));
                    }
                    }
                });
                twitterText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if already selected, deselect
                        if(MainActivity.TWITTER_SHARE_SELECTED){
                            // Deselecting just flips the flag; the background follows it.
                            MainActivity.TWITTER_SHARE_SELECTED = MainActivity.TWITTER_SHARE_SELECTED ? false : true;
                            twitterText.setBackgroundColor(
                                    MainActivity.TWITTER_SHARE_SELECTED ? ma.getResources().getColor(R.color.share_selected) : ma.getResources().getColor(R.color.transparent));
                        }
                        // if we're not selected, check if we're logged in and select
                        else {
                            // Selecting needs stored credentials; otherwise the login screen opens
                            // and the user taps again afterwards.
                            if (YogurtPreferenceManager.hasTwitterAccountCredentials(ma)) {
                                MainActivity.TWITTER_SHARE_SELECTED = MainActivity.TWITTER_SHARE_SELECTED ? false : true;
                                twitterText.setBackgroundColor(
                                        MainActivity.TWITTER_SHARE_SELECTED ? ma.getResources().getColor(R.color.share_selected) : ma.getResources().getColor(R.color.transparent));
                            }else{
                                // we don't have twitter credentials, send them to the twitter login
                                Intent i = new Intent(ma, TwitterLoginActivity.class);
                                ma.startActivity(i);
                            }
                        }
                    }
                });
                emailText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggle selected state, set background color
                        MainActivity.EMAIL_SHARE_SELECTED = !MainActivity.EMAIL_SHARE_SELECTED;
                        emailText.setBackgroundColor(
                                MainActivity.EMAIL_SHARE_SELECTED ? ma.getResources().getColor(R.color.share_selected) : ma.getResources().getColor(R.color.transparent));
                    }
                });

                // Shows the static cropped photo kept on MainActivity; a null bitmap leaves the
                // image empty.
                pairingImage.setImageBitmap(MainActivity.mCroppedPhoto);
                if(json.has("feeling")){
                    TextView shareFeeling = (TextView)shareSubmitWidget.findViewById(R.id.share_feeling);
                    shareFeeling.setText(json.get("feeling").getAsString());
                }
                if(json.has("flavors")){
                    TextView shareFlavors = (TextView) shareSubmitWidget.findViewById(R.id.share_flavors);
                    shareFlavors.setText(json.get("flavors").getAsString());
                }

                return shareSubmitWidget;
            }
            case YOGURT_LAND_SHARE_DETAIL:{
                View shareDetailWidget = ma.getLayoutInflater().inflate(R.layout.share_detail_widget, null);

                if(json.has("image")){
                    BBImageView shareImage = (BBImageView) shareDetailWidget.findViewById(R.id.share_pair_image);

                    if(json.has("image")){
                        // Here the image is given as an object, unlike the URL arrays used by the
                        // other image widgets.
                        shareImage.setUrl(json.getAsJsonObject("image"));
                    }
                }

                // feeling
                if(json.has("feeling")){
                    TextView shareFeeling = (TextView)shareDetailWidget.findViewById(R.id.share_feeling);
                    shareFeeling.setText(json.get("feeling").getAsString());
                }
                // flavors
                if(json.has("flavors")){
                    TextView shareFlavors = (TextView) shareDetailWidget.findViewById(R.id.share_flavors);
                    shareFlavors.setText(json.get("flavors").getAsString());
                }

                // parse the flagAction and set the onClick for the ImageView
                if(json.has("flagAction")){
                    ImageView flag = (ImageView)shareDetailWidget.findViewById(R.id.share_flag);
                    // The flag icon gets its tap behavior from flagAction through processAction.
                    WidgetBuilder.processAction(ma, flag, json.getAsJsonObject("flagAction"));
                }


                return shareDetailWidget;
            }
            // Single-choice list built from checkboxes: checking one row clears the others, and
            // both the container and each box carry the chosen value in their widget_data_value
            // tag.
            case YOGURT_LAND_CHECKBOX_LIST:{

                LinearLayout checkboxListWidget = new LinearLayout(ma);
                WidgetBuilder.processId(checkboxListWidget, json);
                checkboxListWidget.setOrientation(LinearLayout.VERTICAL);
                if(json.has("content")){
                    JsonArray ja = json.getAsJsonArray("content");
                    for (JsonElement item : ja) {

                        JsonObject it = item.getAsJsonObject();

                        // create layout
                        LinearLayout checkboxRow = (LinearLayout) ma.getLayoutInflater().inflate(R.layout.flag_checkbox, checkboxListWidget, false);
                        final CheckBox cb = (CheckBox) checkboxRow.findViewById(R.id.checkbox);
                        // Each box gets the id from its own item, not from the list JSON.
                        WidgetBuilder.processId(cb, it);
                        // not clickable, the whole row handles clicks
                        cb.setClickable(false);

                        // set initial default value
                        cb.setChecked(it.get("isChecked").getAsBoolean());
                        // value and isChecked are required for every item, and the initial check
                        // happens before the listener below is attached, so no tag is written
                        // until the user taps.
                        final String cb_data = it.get("value").getAsString();

                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                                if (b) {
                                    // Clearing another box in the loop below fires this listener
                                    // with false, blanking the container tag; the box checked last
                                    // then writes its value, so the container ends with the
                                    // current choice.
                                    checkboxListWidget.setTag(R.id.widget_data_value, cb_data);
                                    cb.setTag(R.id.widget_data_value, cb_data);
                                } else {
                                    checkboxListWidget.setTag(R.id.widget_data_value, "");
                                    cb.setTag(R.id.widget_data_value, "");
                                }
                            }
                        });

                        final String name = it.get("value").getAsString();
                        checkboxRow.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (cb.isChecked()) {
                                    cb.setChecked(false);
                                    checkboxListWidget.setTag(R.id.widget_data_value, "");
                                    cb.setTag(R.id.widget_data_value, "");
                                } else {
                                    // uncheck all the boxes then check this one
                                    for (int x = 0; x < json.getAsJsonArray("content").size(); x++) {
                                        // Child x matches content item x because each item adds
                                        // exactly one row.
                                        CheckBox r = (CheckBox) checkboxListWidget.getChildAt(x).findViewById(R.id.checkbox);
                                        r.setChecked(false);
                                    }


                                    // Checked after the loop so the tag set by this box's listener
                                    // is not blanked by the clearing.
                                    cb.setChecked(true);
                                    checkboxListWidget.setTag(R.id.widget_data_value, name);
                                    cb.setTag(R.id.widget_data_value, name);
                                }
                            }
                        });

                        // set the value for the reason view
                        if(it.has("label")){
                            TextView reason = (TextView) checkboxRow.findViewById(R.id.flag_reason);
                            reason.setText(it.get("label").getAsString());
                        }

                        // add the checkbox to the list
                        checkboxListWidget.addView(checkboxRow);
                    }
                }

                return checkboxListWidget;
            }
            case LOCATION_TRIGGER:{
                // The activity must implement UseLocationDialog or this cast throws
                // ClassCastException; no view is produced, so handleWidget returns null after the
                // break.
                UseLocationDialogFragment.UseLocationDialog uld = (UseLocationDialogFragment.UseLocationDialog) ma;
                uld.useLocation(true);
                break;
            }
            case YOGURT_TEXT_BLOCK: {
                // Inflated without a parent; title and body then get explicit wrap-content
                // parameters in place of the XML ones.
                View ylTextBlockWidget = ma.getLayoutInflater().inflate(R.layout.bbmeat_textblock_widget, null);
                if(json.has("title")) {
                    TextView title = (TextView) ylTextBlockWidget.findViewById(R.id.textblock_title);
                    title.setText(json.get("title").getAsString());
                    title.setLayoutParams(new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                if(json.has("body")) {
                    TextView body = (TextView) ylTextBlockWidget.findViewById(R.id.textblock_body);
                    body.setText(json.get("body").getAsString());
                    body.setLayoutParams(new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                if(json.has("margin")) {
                    JsonObject margin = json.getAsJsonObject("margin");
                    WidgetBuilder.setMargin(ma, ylTextBlockWidget, margin);
                }
                return ylTextBlockWidget;
            }
            case YOGURT_SHARE_THANKS:{
                LinearLayout ylShareThanksWidget = (LinearLayout)ma.getLayoutInflater().inflate(R.layout.share_thanks_widget, null);

                if(json.has("message")) {
                    TextView shareThanks = (TextView) ylShareThanksWidget.findViewById(R.id.share_thanks);
                    shareThanks.setText(json.get("message").getAsString());
                }

                return ylShareThanksWidget;
            }
            case LOONEY_TUNES_PROMO:{
                RelativeLayout looneyPromo = (RelativeLayout)ma.getLayoutInflater().inflate(R.layout.looney_tunes_promo, null);
                final TextView countText = (TextView) looneyPromo.findViewById(R.id.countText);
                if(json.has("countries_visited")) {
                    countText.setText(json.get("countries_visited").getAsString());
                }

                final BBImageView promoImageView = (BBImageView)looneyPromo.findViewById(R.id.promoImage);
                // promoImage is required; its imageSource array feeds the image and its optional
                // action is used by the touch handler below.
                JsonObject joPromo = json.get("promoImage").getAsJsonObject();
                promoImageView.setUrl(joPromo.getAsJsonArray("imageSource"));

                ViewTreeObserver tObs = looneyPromo.getViewTreeObserver();
                // Positions the count text once the layout has a size: left padding is 13.5% of
                // the width and bottom padding 4.3% of the height, so 1000 by 600 pixels gives 135
                // and 25 after truncation.
                tObs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = looneyPromo.getMeasuredHeight();
                        int width  = looneyPromo.getMeasuredWidth();

                        // preset offsets based on the position of the text on the images
                        double leftPadding = width*.135;
                        double bottomPadding = height*.043;

                        countText.setPadding((int)leftPadding,0,0,(int)bottomPadding);

                        // The observer saved earlier may no longer be alive, and removing a
                        // listener from a dead observer throws IllegalStateException; API 16
                        // renamed the removal method, hence the version branch.
                        if(tObs.isAlive()) {
                            if (Build.VERSION.SDK_INT >= 16) {
                                tObs.removeOnGlobalLayoutListener(this);
                            } else {
                                tObs.removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });

                // bottom strip of the image holds a left and a right button, the rest runs the image action
                promoImageView.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        int action = event.getActionMasked();
                        switch (action) {
                            // Only the finger-up event acts. Touches in the bottom 17% of the
                            // image pick the left or right button by which half they land in;
                            // anywhere else runs the image's own action.
                            case MotionEvent.ACTION_UP:
                                // use normalized coordinates relative to the view
                                double view_height = v.getHeight();
                                double view_width = v.getWidth();
                                double bottom_threshold = .83;
                                // Example: with a view 400 pixels high the threshold is 332, so a
                                // tap at y 350 and x left of center sends leftButtonAction's
                                // target.
                                if(event.getY() >= bottom_threshold*view_height){

                                    if (event.getX() < view_width/2.0) {
                                        JsonObject leftAction = json.get("leftButtonAction").getAsJsonObject();
                                        ma.sendServerRequest(leftAction.get("target").getAsString());
                                    } else {
                                        JsonObject rightAction = json.get("rightButtonAction").getAsJsonObject();
                                        ma.sendServerRequest(rightAction.get("target").getAsString());
                                    }

                                }else{
                                    // run the image action through a temporary view
                                    if (joPromo.has("action")) {
                                        JsonObject promoAction = joPromo.get("action").getAsJsonObject();

                                        // processAction wires the action onto a throwaway view,
                                        // and performClick runs its click handler immediately.
                                        View tmp = new View(ma);
                                        WidgetBuilder.processAction(ma, tmp, promoAction);
                                        tmp.performClick();
                                    }
                                }
                        }


                        // return true so that the image view does not do anything
                        return true;
                    }
                });
                looneyPromo.setOnClickListener(null);
                return looneyPromo;
            }
            // Character row: the check image shows only when markSelected equals "yes" in any
            // letter case, hasIcon "yes" needs a thumbnail array, and a tap needs action.target.
            case LOONEY_TUNES_CHAR_ITEM:{
                RelativeLayout charItem = (RelativeLayout)ma.getLayoutInflater().inflate(R.layout.looney_tunes_char_item, null);
                BBImageView arrowImage = (BBImageView) charItem.findViewById(R.id.checkImage);
                if(json.has("markSelected")) {
                    // if the state is selected, put the checkmark else, hide it
                    arrowImage.setVisibility((json.get("markSelected").getAsString().toLowerCase().equals("yes"))?View.VISIBLE:View.GONE);
                }else{
                    arrowImage.setVisibility(View.GONE);
                }
                if(json.has("hasIcon")){
                    boolean hasIcon = json.get("hasIcon").getAsString().toLowerCase().equals("yes");

                    BBImageView charImage = (BBImageView) charItem.findViewById(R.id.charImage);
                    if(hasIcon){

                        JsonArray ja = json.get("thumbnail").getAsJsonArray();
                        // Other hasIcon values hide the image; with no hasIcon key the layout
                        // default is kept.
                        charImage.setUrl(ja);

                    }else{
                        charImage.setVisibility(View.GONE);
                    }
                }

                if(json.has("name")){
                    TextView nameText = (TextView) charItem.findViewById(R.id.charText);
                    nameText.setText(json.get("name").getAsString());
                }
                charItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JsonObject action = json.get("action").getAsJsonObject();
                        ma.sendServerRequest(action.get("target").getAsString());
                    }
                });

                return charItem;
            }
        }

        // Reached by LOCATION_TRIGGER and by types without a case; v is still null here.
        return v;
    }

    private static boolean isGoogleMapsInstalled(BaseMeatActivity ma)
    {
        boolean installed = false;
        try
        {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which is how absence is detected.
            ma.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }



    private static DialogInterface.OnClickListener getGoogleMapsListener(final BaseMeatActivity ma){

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store listing for the maps package through the market: scheme.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.maps"));
                ma.startActivity(intent);
            }
        };
    }

    private static boolean isInstagramInstalled(Context c){
        boolean app_installed = false;
        try{
            // Same detection as for maps, using the package named here.
            c.getPackageManager().getApplicationInfo(
                    "com.instagram.android", 0 );
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e){
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns true if superset contains all elements in subset, false otherwise.
     *
     * @param subset
     * @param superset
     * @return
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        // An empty subset gives true; each element is looked up with contains, so the cost grows
        // with both sizes for lists.
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
}
