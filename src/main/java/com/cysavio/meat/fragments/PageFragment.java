package com.cysavio.meat.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavio.meat.BaseMeatActivity;
import com.cysavio.meat.HttpClientActivity;
import com.cysavio.meat.R;
import com.cysavio.meat.WidgetBuilder;
import com.cysavio.meat.components.CustomScrollView;
import com.cysavio.meat.model.Form;
import com.cysavio.meat.model.FormField;
import com.cysavio.meat.model.Page;
import com.cysavio.meat.model.Product;
import com.cysavio.meat.model.ProductForm;
import com.cysavio.meat.model.ProductImageRefs;
import com.cysavio.meat.model.ProductOptions;
import com.cysavio.meat.model.Rows;
import com.cysavio.meat.model.Section;
import com.cysavio.meat.model.Selector;
import com.cysavio.meat.service.SiteService;
import com.cysavio.toolkit.util.BBLog;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PageFragment extends Fragment {

    // MEAT-specific elements pushed to page-specific Bundles stored in saved instance bundles.
    private static final String SAVED_PAGE = "MEAT.SAVED.PAGE";
    private static final String SAVED_JSON = "MEAT.SAVED.JSON";
    private static final String SAVED_HTML = "MEAT.SAVED.HTML";
    private static final String SAVED_URL = "MEAT.SAVED.URL";

    private final HashMap<String, Form> formsMap = new HashMap<String, Form>();
    private Page page = null;   // The retained instance of our Page data
    private String json = null; // Retained instance of the page's JSON data
    private BaseMeatActivity ma = null;
    private String html = null;
    private String pageURL = null;
    private volatile boolean isWebView = false;

    private List<Selector> selectors;
    private List<Product> products;
    private ArrayList<View> endPageEvents;
    private final ArrayList<View> anchorViews = new ArrayList<View>(); // anchored views added to the page container

    private LinearLayout pageContainer; // the full layout created to hold page anchors and content
    private LinearLayout pageLinearLayout; // Layout of the page, to run manipulations on when getting widget updates

    public static PageFragment newInstance(String json_text, Page pageobj) {

        PageFragment frag = new PageFragment();
        frag.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putParcelable(SAVED_PAGE, pageobj);
        args.putString(SAVED_JSON, json_text);
        frag.setArguments(args);

        return frag;
    }

    public static PageFragment newInstance(String json_text, Page page, String page_url) {

        PageFragment frag = new PageFragment();
        frag.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putParcelable(SAVED_PAGE, page);
        args.putString(SAVED_JSON, json_text);
        args.putString(SAVED_URL, page_url);
        frag.setArguments(args);

        return frag;
    }

    public static PageFragment newWebViewInstance(String content) {

        PageFragment frag = new PageFragment();
        frag.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putString(SAVED_HTML, content);
        frag.setArguments(args);

        return frag;
    }

    public static PageFragment newWebViewInstance(Bundle bun) {

        PageFragment frag = new PageFragment();
        frag.setRetainInstance(true);

        // The "target" option holds the URL to load
        bun.putString(SAVED_URL, bun.getString("target"));
        frag.setArguments(bun);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        ma = (BaseMeatActivity) getActivity();
    }

    @Override
    public void onDetach() {

        ma = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve bundle data from the arguments, or from a saved instance state
        Bundle data = getArguments();
        if(savedInstanceState != null || data != null) {
            // If the argument (data) is null, we'll use the savedInstanceState
            // or the data bundle will be updated with all the savedInstanceState bundle data.
            // This way, we make sure that we have all the data that is passed in the data bundle
            // as well as all data created from previous savedInstanceState bundles.
            // This happens because there is data available in this Fragment that is not available publicly,
            // so it is imperative that it is saved into a savedInstanceState and retrieved here as well.
            if(data == null) {
                data = savedInstanceState;
            } else if(savedInstanceState != null) {
                data.putAll(savedInstanceState);
            }
            selectors = Collections.emptyList();
            products = Collections.emptyList();
            loadBundleData(data);
            processPageDataElements();
        }
    }

    /**
     * View creating method - builds the page layout with its anchors and widgets, a WebView
     * for HTML content, or a WebView for an external URL, depending on the loaded data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(json != null) {
            processPageOverride();
        }
        if(page != null) {
            if(BaseMeatActivity.USE_SCROLL_VIEW) {
                pageContainer = (LinearLayout) inflater.inflate(R.layout.bbmeat_standard_linearlayout, container, false);
                CustomScrollView sv = (CustomScrollView)pageContainer.getChildAt(0);
                pageLinearLayout = (LinearLayout)sv.getChildAt(0);
            } else {
                pageContainer = (LinearLayout) inflater.inflate(R.layout.bbmeat_standard_linearlayout_noscroll, container, false);
                pageLinearLayout = (LinearLayout)pageContainer.getChildAt(0);
                BaseMeatActivity.USE_SCROLL_VIEW = true;
            }
            populateAnchors(pageContainer);
            populatePage(page);

            return pageContainer;
        }
        else if(html != null) {
            WebView view = WidgetBuilder.createWebView(ma.getApplicationContext());
            view.loadData(html, "text/html", "UTF-8");
            return view;
        }
        else if(isWebView) {
            WebView view = new WebView(ma);
            view.getSettings().setBuiltInZoomControls(false);
            view.getSettings().setSupportZoom(false);
            view.loadUrl(pageURL);
            return view;
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable(SAVED_PAGE, page);
        outState.putString(SAVED_HTML, html);
        outState.putString(SAVED_JSON, json);
        outState.putString(SAVED_URL, pageURL);
        super.onSaveInstanceState(outState);
    }

    /**
     *
     * Check if a different type should be returned other than a page. This relays actions that
     * return something other than a page in its response, even though we assume all page responses
     * have a 'page' type item in the JSON. This token allows us to overwrite this behavior and
     * relay the JSON to a different action once this fragment has been instantiated.
     *
     */

    private void processPageOverride() {

        JsonParser parser = new JsonParser();
        JsonObject jo = parser.parse(json).getAsJsonObject();
        if(jo.has("pageAction")) {
            BBLog.e("Using deprecated 'pageAction' element, change to 'pageOverrideAction");
            jo.add("pageOverrideAction", jo.get("pageAction"));
        }
        if(jo.has("pageOverrideAction")) {
            View v = new View(ma);
            WidgetBuilder.processAction(ma, v, jo.getAsJsonObject("pageOverrideAction"));
            v.performClick();
        }
    }

    /**
     *
     * Check for Products or Selector elements on the listed page. If these elements exist, the
     * page may be planned to populate other parts of the MEAT page or UI. We can add logic to
     * process these different types here, or if we don't - just provide the JSON to that effect.
     *
     */

    private void processPageDataElements() {

        if(json == null) {
            return;
        }

        try {
            JsonParser parser = new JsonParser();
            JsonObject jo = parser.parse(json).getAsJsonObject();

            if(jo.has("products") || jo.has("selectors")) {

                GsonBuilder gb = new GsonBuilder();
                if(jo.has("products")) {
                    gb.registerTypeAdapter(ProductOptions.class, new ProductOptions.Deserializer());
                    gb.registerTypeAdapter(ProductImageRefs.class, new ProductImageRefs.Deserializer());
                    gb.registerTypeAdapter(ProductForm.class, new ProductForm.Deserializer());
                    gb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    Type collectionType = new TypeToken<List<Product>>() {}.getType();
                    products = gb.create().fromJson(jo.get("products"), collectionType);
                    if(products == null || products.size() == 0) {
                        products = Collections.emptyList();
                    } else {
                        List<Form> pforms = new ArrayList<Form>();
                        for(Product p : products) {
                            if(p.getAvailability() != null && p.getAvailability().getForm() != null)
                                pforms.add(p.getAvailability().getForm());
                        }
                        setupForms(pforms);
                    }
                } else {
                    BBLog.e("ProductPage did not have a 'products' page element.");
                }

                if(jo.has("selectors")) {
                    Type collectionType = new TypeToken<List<Selector>>() {}.getType();
                    selectors = gb.create().fromJson(jo.get("selectors"), collectionType);
                }

                BBLog.d("Product data | Products # " + products.size() + "  Selectors # " + selectors.size());
            }
        } catch(Throwable t) {
            BBLog.e("Error with page JSON: " + json, t);
        }
    }

    /**
     * Anchor population method
     * <p/>
     * Populates those anchored elements for the page, with top and bottom elements.
     */

    private void populateAnchors(LinearLayout ll) {
        if(page.getTopAnchors() != null || page.getBottomAnchors() != null) {
            if(page.getTopAnchors() != null) {
                for(Rows anchors : page.getTopAnchors()) {
                    List<JsonObject> widgets = anchors.widgets;
                    for(JsonObject json : widgets) {

                        BBLog.d("Processing widget: " + json);
                        if(!json.has("type")) {
                            BBLog.e("Row member widget does NOT have 'type' property, can't process: " + json.toString());
                            continue;
                        }

                        try {
                            // Now we allow an implementing project to provide an entirely unique view
                            // to be created when the page is being instantiated. If not, we just call the
                            // earlier WidgetBuilder class to generate the widget.
                            View v = ma.handleCreateView(ll, json);
                            if(v == null) {
                                BBLog.w("WARNING: Implementing project is returning null for " +
                                        "handleCreateView, using default for top anchor widget");
                                v = WidgetBuilder.build(ma, ll, json);
                            }

                            if(v != null) {
                                ll.addView(v, 0); // index 0 pushes the element to the top of the list
                                anchorViews.add(v);
                            } else {
                                BBLog.e("Could not create view from json widget: " + json);
                            }
                        } catch(Exception e) {
                            BBLog.e("Widget fail: " + json.get("type"), e);
                        }
                    }
                }
            }
            if(page.getBottomAnchors() != null) {
                for(Rows anchors : page.getBottomAnchors()) {
                    List<JsonObject> widgets = anchors.widgets;
                    for(JsonObject json : widgets) {

                        BBLog.d("Processing widget: " + json);
                        if(!json.has("type")) {
                            BBLog.e("Row member widget does NOT have 'type' property, can't process: " + json.toString());
                            continue;
                        }

                        try {
                            // Now we allow an implementing project to provide an entirely unique view
                            // to be created when the page is being instantiated. If not, we just call the
                            // earlier WidgetBuilder class to generate the widget.
                            View v = ma.handleCreateView(ll, json);
                            if(v == null) {
                                BBLog.w("WARNING: Implementing project is returning null for " +
                                        "handleCreateView, using default for bottom anchor widget");
                                v = WidgetBuilder.build(ma, ll, json);
                            }

                            if(v != null) {
                                ll.addView(v, ll.getChildCount()); // index - last position pushes the element to the bottom of the list
                                anchorViews.add(v);
                            } else {
                                BBLog.e("Could not create view from json widget: " + json);
                            }
                        } catch(Exception e) {
                            BBLog.e("Widget fail: " + json.get("type"), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Page population method
     * <p/>
     * Fills the page layout with the widgets of every section of the given page.
     */

    private void populatePage(Page p) {

        if(p.getMessage() != null && p.getMessage().length() > 0) {
            // Any literal message from the server to the user is shown as a toast.
            Toast.makeText(ma, p.getMessage(), Toast.LENGTH_SHORT).show();
        }

        boolean listBlock = false;

        for(Section s : p.getSections()) {
            for(Rows r : s.getRows()) {
                List<JsonObject> widgets = r.widgets;
                for(JsonObject json : widgets) {

                    BBLog.d("Processing widget: " + json);
                    if(!json.has("type")) {
                        BBLog.e("Row member widget does NOT have 'type' property, can't process: " + json.toString());
                        continue;
                    }

                    try {
                        // Now we allow an implementing project to provide an entirely unique view
                        // to be created when the page is being instantiated. If not, we just call the
                        // earlier WidgetBuilder class to generate the widget.
                        View v = ma.handleCreateView(pageLinearLayout, json);
                        if(v == null) {
                            BBLog.w("WARNING: Implementing project is returning null for " +
                                    "handleCreateView, we're using the standard view for this " +
                                    "object: " + json.toString());
                            v = WidgetBuilder.build(ma, pageLinearLayout, json);
                        }

                        if(v != null) {
                            // CLEAN UP: This is overkill to determine list elements
                            if(json.has("type")) {
                                String type = json.get("type").getAsString();
                                if(type.equals("ProductDetailRow") ||
                                        type.equals("ProductItem") ||
                                        type.equals("Category") ||
                                        type.equals("MyPlaceItem")) {

                                    // Add a divider line for the top of a list element group

                                    if(!listBlock) {
                                        TextView divider = new TextView(ma);
                                        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                        divider.setBackgroundColor(Color.BLACK);
                                        pageLinearLayout.addView(divider);
                                    }
                                    listBlock = true;
                                    pageLinearLayout.addView(v);

                                    // Add a divider line for the bottom of a list element group

                                    TextView divider = new TextView(ma);
                                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                    divider.setBackgroundColor(Color.BLACK);
                                    pageLinearLayout.addView(divider);
                                } else {
                                    listBlock = false;
                                    pageLinearLayout.addView(v);
                                }
                            }
                        } else {
                            BBLog.e("Could not create view from json widget: " + json);
                        }
                    } catch(Exception e) {
                        BBLog.e("Widget fail: " + json.get("type"), e);
                    }
                }
            }
        }

        // Page Events will be fired off after the page has been constructed.
        if(endPageEvents != null) {
            for(View view : endPageEvents) {
                view.performClick();
            }
            endPageEvents.clear();
        }

    }

    private void loadBundleData(Bundle data) {
        if(data.containsKey(SAVED_JSON)) {
            // Let's check on whether we're handling a pageOverrideAction right here up front. We can
            // save time by going directly to that special action.
            json = data.getString(SAVED_JSON);
            if(json != null && (json.contains("\"pageOverrideAction\"") || json.contains("\"pageAction\""))) {
                return;
            }
        }
        if(data.containsKey(SAVED_PAGE)) {
            page = (Page) data.get(SAVED_PAGE);
        }
        if(data.containsKey(SAVED_HTML)) {
            html = data.getString(SAVED_HTML);
        }
        if(data.containsKey(SAVED_URL)) {
            pageURL = data.getString(SAVED_URL);
            if(data.containsKey("external") && data.getBoolean("external")) {
                isWebView = true;
                return;
            }
        }
        if(page != null) {
            setupForms(page.getForms());
        }
    }

    private void setupForms(List<Form> forms) {
        formsMap.clear();
        if(forms == null || forms.size() == 0) {
            return;
        }
        for(Form form : forms) {
            formsMap.put(form.getId(), form);
        }
    }

    private void handleFormSubmit(String form_id, Bundle form_hm) {

        Form form = formsMap.get(form_id);
        Bundle req_data = new Bundle();
        req_data.putString("com.cysavio.EXTRA_HTTP_VERB", form.getMethod());

        // The field values in the formsMap helper hold the default value from the
        // page's JSON as well as anything that HappyCmd applies to that field
        // from user interaction. We have ANOTHER step + helper hashMap that works
        // to set values directly from the UI elements. Here, we check the UI and
        // set the values if needed, then combine what we have for our single field
        // names - values Bundle.

        for(FormField ff : form.getFields()) {

            String field_val = null;
            View v = pageLinearLayout.findViewWithTag(ff.getId());

            if(v != null) {
                if(v.getTag(R.id.widget_data_value) != null) {
                    field_val = v.getTag(R.id.widget_data_value).toString();
                } else {
                    field_val = (String) v.getTag(R.id.widget_data_value);
                }
            }

            if(field_val != null) {
                ff.setValue(field_val);
            }

            // Pass any values that we have passed in through the form actions
            // added from the Widget
            if(form_hm.containsKey(ff.getId())) {
                ff.setValue(form_hm.getString(ff.getId()));
            }

            form_hm.putString(ff.getId(), ff.getValue());
        }

        if(this.getResources().getBoolean(R.bool.bbmeat_enable_login_shortcut)) {
            if(form.getFieldsMap().containsKey("logonId") && ((FormField) form.getFieldsMap().get("logonId")).getValue().equals("tt")) {
                form_hm.putString("logonId", getString(R.string.test_account));
                form_hm.putString("logonPassword", getString(R.string.test_pw));
            }
        }

        Uri search_uri = Uri.parse(form.getAction());
        search_uri = SiteService.addParamsToUri(search_uri, form_hm);
        String path = search_uri.getPath();
        // The query may hold credentials, so only the path is logged
        BBLog.d(path);

        // CLEAN UP: If login attempted, store the status (the path, never the query with its
        // credentials) - do it here, not the notification handler so we avoid having extras move
        // between activities.

        if(path != null && path.equals("/SignIn.json")) {
            saveLoginStatusToPreferences(ma, path);
        }

        // Push along the form data that we were able to read from the form element
        req_data.putParcelable("com.cysavio.EXTRA_PARAMS", form_hm);
        ((HttpClientActivity) getActivity()).sendServerRequest(form.getAction(), req_data);
    }

    /**
     * Stores the sign-in status in the default SharedPreferences.
     */

    public static void saveLoginStatusToPreferences(Context ctx, String status) {

        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        String valKey = ctx.getString(R.string.bbmeat_signed_in_value);
        preferenceEditor.putString(valKey, status).commit();
    }

    /**
     * Event handling methods
     * <p/>
     * This is the primary interface with the PageFragment control structure. We bundle up device logic
     * to handle actions, views and other event handlers into one bundle of data when instantiating
     * a PageFragment.
     * <p/>
     * Events that we have to handle:
     * - Widget events ( user interaction with widgets on a page )
     */

    public void handleWidgetEvent(Bundle event_data) {

        BBLog.d("Handling widget event in PageFragment! " + event_data);

        // Check if we are providing form_id. For instance, let's not assume that we
        // have a form we are handling in addition to any explicitly defined form.

        String form_id = event_data.getString("submitForm");
        if(form_id != null) {
            if(!formsMap.containsKey(form_id)) {
                BBLog.e("Got form_id in widget event request, but this page " +
                        "has no such form defined: " + form_id);
                return;
            }
            if(getActivity() == null) {
                BBLog.e("PageFragment asked to handle widget event, but was not attached to an Activity.");
                return;
            }
            event_data.remove("submitForm");

            // There is a form to handle. Let's apply and send values based on
            // what the form is asking for in terms of its type and parameters.
            handleFormSubmit(form_id, event_data);
        }

        // Now check if we need to provide an event to update widgets and their states
        // on the page.

        String widgetstoupdate_json = event_data.getString("widgetsToUpdate");
        if((widgetstoupdate_json != null) && (widgetstoupdate_json.length() > 0)) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement wtu_je = parser.parse(widgetstoupdate_json);
                JsonArray widgets_array = wtu_je.getAsJsonArray();
                if((widgets_array == null) || (widgets_array.size() == 0)) {
                    return;
                }

                if(ma != null) {
                    for(JsonElement je : widgets_array) {
                        if(je.isJsonObject()) {
                            View new_view = null;
                            if(je.getAsJsonObject().get("type") != null) {
                                // Let's get a view, either custom or default, but by
                                // by passing a new_view into the update from this part
                                // we can swap this view directly
                                new_view = ma.handleCreateView(pageLinearLayout, je.getAsJsonObject());
                            }
                            String widget_id = je.getAsJsonObject().get("id").getAsString();
                            View view_to_update = pageLinearLayout.findViewWithTag(widget_id);
                            if(view_to_update != null) {
                                // We first see if we can just update the widget, but if there is a new
                                // view returned, we need to be more careful and rework the layout in our
                                // hierarchy.

                                if(new_view == null) {
                                    WidgetBuilder.updateWidget(ma, pageLinearLayout, view_to_update, je.getAsJsonObject());
                                } else {
                                    // Push the new view widget and initialize it
                                    ViewGroup parent = (ViewGroup) view_to_update.getParent();
                                    int index = parent.indexOfChild(view_to_update);
                                    parent.removeView(view_to_update);
                                    parent.addView(new_view, index);
                                }
                            } else {
                                BBLog.e("Update widget has ID NOT found in page: " + widget_id);
                            }
                        } else {
                            BBLog.e("Found JsonElement in widgetsToUpdate that is NOT a JsonObject: " + je.toString());
                        }
                    }
                }
            } catch(Exception e) {
                BBLog.e("Unexpected JSON when processing 'widgetsToUpdate': " + widgetstoupdate_json, e);
            }
        }

        // For now, let's only handle one form at a time by asking the formsMap for the first iteration item

        if(event_data.containsKey("formUpdate") && !formsMap.isEmpty()) {
            Iterator it = formsMap.entrySet().iterator();
            HashMap.Entry entry = (HashMap.Entry) it.next();
            Form form = (Form) entry.getValue();

            for(FormField ff : form.getFields()) {
                if(event_data.containsKey(ff.getId())) {
                    String val = event_data.getString(ff.getId());
                    ff.setValue(val);
                }
            }
        }
    }

    /**
     * NAVIGATION BAR UI control methods
     * <p/>
     * The ActionBar and related controls are set by the individual Activity
     * in the MEAT package, but the content to populate them may be sent down from the
     * server in some cases, so we provide the option here.
     * <p/>
     * Or ideally, this ability is later moved to an interface that Activities can implement.
     */

    public void updateNavigationBar() {

        if(json == null || ma == null) {
            return;
        }


        JsonParser parser = new JsonParser();
        JsonObject json_jo = parser.parse(json).getAsJsonObject();
        JsonElement nav_el = json_jo.get("navBarItems");

        HashMap<Integer, ViewGroup> customElements = (HashMap<Integer, ViewGroup>) ma.handleCustomNavigationBar(nav_el);

        View customActionBar = ma.getSupportActionBar().getCustomView();
        if(customActionBar != null) {

            if(!ma.getResources().getString(R.string.bbmeat_appmenu_default_type).equals("slider")) {
                ma.getSupportActionBar().setDisplayShowHomeEnabled(false);
                LinearLayout leftButton = (LinearLayout) ma.findViewById(R.id.bbmeat_abs_leftmenu_buttons);
                if(leftButton != null) {
                    leftButton.removeAllViews();
                    if(customElements != null && customElements.containsKey(R.id.bbmeat_abs_leftmenu_buttons)) {
                        leftButton.addView(customElements.get(R.id.bbmeat_abs_leftmenu_buttons));
                    } else if(nav_el != null && nav_el.isJsonObject()) {
                        JsonObject leftButtonJson = nav_el.getAsJsonObject().getAsJsonObject("left");
                        if(leftButtonJson != null) {
                            try {
                                leftButton.addView(WidgetBuilder.buildButton(ma, leftButton, leftButtonJson));
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                // If the default menu type is a slider menu, we need to add a slider menu button.
                ImageView sliderButton = new ImageView(ma);
                sliderButton.setImageResource(R.drawable.bbmeat_slideoutmenu_icon);
                sliderButton.setLayoutParams(new ViewGroup.LayoutParams(WidgetBuilder.dpToPx(50, ma),
                        WidgetBuilder.dpToPx(50, ma)));
                sliderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SlidingMenu menu =
                                (SlidingMenu) ma.findViewById(R.id.slidingmenulayout);
                        if(menu.isMenuShowing()) {
                            menu.showContent(true);
                        } else {
                            menu.showMenu(true);
                        }
                    }
                });
                LinearLayout leftButton = (LinearLayout) ma.findViewById(R.id.bbmeat_abs_leftmenu_buttons);
                if(leftButton != null) {
                    leftButton.removeAllViews();
                    leftButton.addView(sliderButton);
                }
            }

            LinearLayout rightButton = (LinearLayout) ma.findViewById(R.id.bbmeat_abs_rightmenu_buttons);
            if(rightButton != null) {
                rightButton.removeAllViews();
                if(customElements != null && customElements.containsKey(R.id.bbmeat_abs_rightmenu_buttons)) {
                    rightButton.addView(customElements.get(R.id.bbmeat_abs_rightmenu_buttons));
                } else if(nav_el != null && nav_el.isJsonObject()) {
                    JsonObject rightButtonJson = nav_el.getAsJsonObject().getAsJsonObject("right");
                    if(rightButtonJson != null) {
                        try {
                            rightButton.addView(WidgetBuilder.buildButton(ma, rightButton, rightButtonJson));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            ImageView image = (ImageView) customActionBar.findViewById(R.id.bbmeat_abs_title_image);
            TextView title = (TextView) customActionBar.findViewById(R.id.bbmeat_abs_title_text);

            // Show the page title as text if one is provided, otherwise show the title image.
            if(json_jo.has("title")) {

                title.setText(json_jo.get("title").getAsString());

                title.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
            } else {

                title.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
            }
        }

        if(customElements != null && customElements.containsKey(R.id.bbmeat_abs_title_image)) {
        }
    }

    /**
     * Method for updating the PageFragments content with a new Page object.
     */

    public void updatePage(Page update_page) {

        // Layout may be null if the view has not been created yet
        if(pageLinearLayout != null) {
            populatePage(update_page);

            // We have to ensure adding another Sections object to the Page object by
            // using the containers from this newly arriving one and putting that into
            // the older one

            if(page.getSections() == null || page.getSections().size() == 0) {
                Rows rows = new Rows();
                rows.setWidgets(new ArrayList<JsonObject>());
                ArrayList<Rows> rows_list = new ArrayList<Rows>();
                rows_list.add(rows);
                Section section = new Section();
                section.setRows(rows_list);
                ArrayList<Section> sections = new ArrayList<Section>();
                page.setSections(sections);
            }
            page.getSections().addAll(update_page.getSections());
        }
    }

    /**
     * Registers a view that is clicked once the page has been built.
     */

    public void addOnPageBuiltEvent(View view) {
        if(endPageEvents == null) {
            endPageEvents = new ArrayList<View>();
        }
        endPageEvents.add(view);
    }

    /**
     * Data retrieval methods
     * <p/>
     * The PageFragment works with the data it takes in - however if it kicks off that data to
     * some other processing object, we let that Object retrieve the data it needs through get-
     * type methods here.
     */

    /**
     * Gets a Map of Form objects associated with this page, keyed by their ID string. An empty
     * Map is returned if no Forms are defined. The Map is unmodifiable and will throw an Exception
     * if you attempt to modify it.
     */

    public Map<String, Form> getFormsMap() {
        return Collections.unmodifiableMap(formsMap);
    }

    /**
     * Returns the products parsed from the page JSON.
     */

    public List<Product> getProducts() {
        return this.products;
    }

    /**
     * Retrieve the full Selector objects associated with this page.
     *
     * @return a List of all Selector objects
     */

    public List<Selector> getSelectorData() {
        return this.selectors;
    }

    public Selector getSelectorData(String select_name) {
        for(Selector selector : selectors) {
            if(selector.getName().equals(select_name)) {
                return selector;
            }
        }
        return null;
    }

    /**
     * Returns the type of the displayed page, or null if there is no page.
     */

    public String getPageType() {
        return this.page == null ? null : page.getType();
    }

    public String getPageURL(BaseMeatActivity ma) {
        return pageURL == null ? ma.getResources().getString(R.string.bbmeat_app_home_url) : pageURL;
    }

    /**
     * Reloads a page in the PageFragment. This is achieved by removing the anchored views and
     * the page content, then populating them again from the new page.
     */

    public void reloadPage(String json_text, Page page) {

        for(View anchor : anchorViews) {
            pageContainer.removeView(anchor);
        }
        anchorViews.clear();
        if(pageLinearLayout != null) {
            pageLinearLayout.removeAllViews();
        }

        json = json_text;
        this.page = page;

        if(page == null || pageContainer == null) {
            BBLog.d("ERROR RELOADING PAGE - either page or pagecontainer is null");
        } else {
            populateAnchors(pageContainer);
            populatePage(this.page);
            updateNavigationBar();
        }
    }

    public String getTitle() {
        return this.page == null ? "unknown" : page.getTitle();
    }
}
