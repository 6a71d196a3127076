package com.cysavio.meat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.components.BBImageView;
import com.cysavio.meat.fragments.PageFragment;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BasicUtil;
import com.ebay.redlasersdk.BarcodeResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The base implementation of MEAT for the native Android platform.
 */

public abstract class BaseMeatActivity extends HttpClientActivity implements
        View.OnClickListener {

    public static final String TAG = "BBMA";
    public static final int SCAN_RESULT = 9001;
    /**
     * Static, so it is shared by every instance of this activity. It is concurrent so other
     * threads can add actions. It is drained in onResume() and after each click.
     */
    protected static final ConcurrentLinkedQueue<Bundle> actionQueue = new ConcurrentLinkedQueue<Bundle>();
    public static final String ACTION_OPTS = "MEAT_ACTION_OPTIONS";
    public static final int MODAL_RESULT = 1;
    public String appMenuJson;
    public static boolean USE_SCROLL_VIEW = true;
    public Set<WeakReference<BBImageView>> pageImages =
            Collections.synchronizedSet(new HashSet<WeakReference<BBImageView>>());
    
    /**
     * Back stack entry count seen at the last change. While it is 0,
     * handleFragmentBackStackChange() neither cancels nor restores image loads.
     */
    private int stackCount = 0;

    /**
     * Process the widget event
     * 
     * @param event_values
     *            Event Values for the event
     */
    public void handleWidgetEvent(Bundle event_values) {
        if (this.getCurrentPage() == null) {
            BBLog.e("Asked to handle event, but I have no current page handle to send it to.");
            return;
        }
        this.getCurrentPage().handleWidgetEvent(event_values);
    }

    /**
     * Add an event listener for when the page is built. If the page is already
     * complete, the event will be handled immediately.
     * 
     * @param view
     *            The widget that is asking to be alerted when the page is
     *            finished building.
     */
    protected void addOnPageBuiltEvent(View view) {
        if (this.getCurrentPage() == null) {
            BBLog.e("Asked to handle event, but I have no current page handle to send it to.");
            return;
        }
        this.getCurrentPage().addOnPageBuiltEvent(view);
    }

    /**
     * Run through any actions currently on the action queue and handle them,
     * stopping after a navigation dismiss action. Should be run in onResume()
     * to pick up any actions added to the action queue from other threads and
     * runtimes.
     */
    private void processActionQueue() {
        Bundle action_opts = null;
        ActionType at;
        ActionMethodTypes amt;
        // Each action is handled before it is checked, so the dismiss itself runs. Actions after
        // it stay queued for the next onResume() or click.
        while ((action_opts = actionQueue.poll()) != null) {
            this.handleAction(action_opts);
            at = ActionType.getFromBundle(action_opts);
            amt = ActionMethodTypes.getFromBundle(action_opts);
            if (at != null && amt != null
                    && at.equals(ActionType.NAVIGATION)
                    && amt.equals(ActionMethodTypes.DISMISS)) {
                return;
            }
        }
    }
    
    /**
     * Handle a web view action by showing the passed content in a WebView
     * fragment. Must be called from the UI thread.
     * 
     * @param action_opts
     *            EVENT_VALUES that are causing a web view to open.
     */
    public void handleWebView(Bundle action_opts) {
        
        // Off the UI thread the request is only logged and dropped; nothing is queued for later.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            BBLog.e("Tried to handleWevView from a thread other than UI thread.");
        } else {
            PageFragment web_view_frag = PageFragment.newWebViewInstance(action_opts);
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.main_frame, web_view_frag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        processActionQueue();
    }

    @Override
    public void onNewIntent(Intent intent) {

        // "submitForm" takes precedence over "target". A null intent, or one with neither extra,
        // does nothing.
        if (intent != null && intent.getStringExtra("submitForm") != null) {
            Bundle widget_opts = new Bundle();
            widget_opts.putString("target", intent.getStringExtra("submitForm"));
            this.handleWidgetEvent(widget_opts);
        } else if (intent != null && intent.getStringExtra("target") != null) {
            try {
                // Clears the whole back stack before loading the target. If the pop throws, it is
                // only logged and the target is still loaded.
                if (intent.getBooleanExtra("com.bb.popstack", false)) {
                    this.getSupportFragmentManager().popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
                BBLog.e("Error onNewIntent(): " + e);
            }

            // Custom targets are handled locally. Anything else goes to the server as a request
            // path.
            if (this.getCustomActions().contains(intent.getStringExtra("target"))) {
                Bundle action_opts = new Bundle();
                action_opts.putString("target", intent.getStringExtra("target"));
                this.handleCustomAction(action_opts);
            } else {
                this.sendServerRequest(intent.getStringExtra("target"));
            }
        }
    }

    /**
     * Return a list of action targets that we will handle within the app instead of 
     * passing back to the server as an HTTP request. 
     * 
     * Note that this action must be implemented in any child activity that extends to 
     * handle custom actions.
     * 
     * @return The set of custom action targets.
     */
    public abstract Set<String> getCustomActions();
    
    /**
     * Defines an abstract method that should be implemented in any child Activity
     * that wishes to handle custom actions.
     * 
     * @param action_opts
     *            The action bundle for the custom action, as defined in
     *            getCustomActions(). Generally, the target in the bundle is the
     *            same plain text action "target" used on the backend MCA when
     *            returning JSON to be converted into Android UI views.
     */
    public abstract void handleCustomAction(Bundle action_opts);

    /**
     * Responds to a widget click by handling the action attached to the
     * clicked view, then processing any queued actions.
     */
    @Override
    public void onClick(View view) {
        // The tag may be null, which handleAction() ignores. Draining the queue afterwards picks
        // up actions the click added.
        this.handleAction((Bundle) view.getTag(R.id.widget_pagenav_data));
        this.processActionQueue();
    }

    /**
     * Defines an abstract method that should be implemented in any child Activity
     * that wishes to handle custom navigation bar elements.
     * 
     * @param pageJson
     *            Full page json, whatever for that activity is representative
     *            of a normal page.
     * @return The navigation bar views to use.
     */
    public abstract Map<Integer, ViewGroup> handleCustomNavigationBar(JsonElement pageJson);

    /**
     * Defines an abstract method that should be implemented in any child Activity
     * that wishes to handle a custom transaction for pop or push of fragments
     * 
     * @param ft The transaction that should be pushed or popped.
     */
    public abstract void handleCustomTransaction(FragmentTransaction ft);

    /**
     * Defines an abstract method that should be implemented in any child Activity
     * that wishes to handle custom page elements.
     * 
     * @param page_opts
     *            URI data for the screen, e.g. type of page, analytics params.
     * @param json_element
     *            Json data for the page. This is the data from the result of
     *            the HTTP response.
     * 
     * @return The page elements that need to be built by the meat framework
     */
    public abstract Map<Integer, JsonObject> handleCustomPageElements(Bundle page_opts,
            JsonObject json_element);
    
    /**
     * Defines the way a child Activity should handle raw JSON elements.
     * 
     * @param page_parent
     *            The stack which should be thought of as the potential parent
     *            of the new view item.
     * @param json
     *            The parsed JSON <code>JsonObject</code> for the Android UI
     *            element item.
     * @return View of the widget built.
     */
    public abstract View handleCreateView(ViewGroup page_parent, JsonObject json) throws Exception;

    /**
     * Override onStart to begin google analytics tracking for the activity.
     */
    @Override
    public void onStart() {
        // The tracker context is set before super.onStart() runs.
        EasyTracker.getInstance().setContext(this);
        BBAnalytics.getInstance(getApplication()).activityStart( this );        
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        BBAnalytics.getInstance(getApplication()).activityStop( this );
        super.onStop();
    }
    
    /**
     * Override onCreate(Bundle) to keep the soft keyboard hidden when the screen opens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Every push or pop goes through handleFragmentBackStackChange(), which keeps the current
        // page and image loads in step with the stack.
        this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                handleFragmentBackStackChange();
            }
        });
        
        BBAnalytics.getInstance(getApplication()).trackPageView();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SCAN_RESULT:
                    ArrayList<BarcodeResult> barcodes =
                            data.getParcelableArrayListExtra("com.ebay.redlasersdk.results");
                    // A null or empty result list is ignored. Only the first barcode is used.
                    if (!(barcodes == null || barcodes.size() <= 0)) {

                        BarcodeResult barcode = barcodes.get(0);
                        barcode.getAssociatedBarcode(barcodes);

                        if (!BasicUtil.empty(barcode) && !BasicUtil.empty(barcode.barcodeString)) {
                            // The code is URL encoded before it is appended, e.g. "012345" gives
                            // "/scanURL?code=012345".
                            this.sendServerRequest("/scanURL?code=" + Uri.encode(barcode.barcodeString));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Handles the HTTP response and constructs the appropriate view
     * 
     * @param result_code
     *            HTTP result code
     * @param type
     *            The HTTP MIME content type of the result
     * @param content
     *            The HTTP content
     * @param extras
     *            A Bundle passed with the page call
     */
    @Override
    protected void handleHttpResponse(int result_code, final String type,
            final String content, final Bundle extras) {

        // 304 falls through and is rendered like 200. Any other code shows a toast and stops.
        if (result_code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            BBLog.d("Loading cached result...");
        } else if (result_code != HttpURLConnection.HTTP_OK) {
            BBLog.e("Server request error: " + result_code);
            Toast.makeText(this, "Request error: " + result_code, Toast.LENGTH_LONG).show();
            return;
        }

        // Anything not typed "com.cysavio.JSON" is treated as HTML. It is pushed as a web
        // view fragment on the back stack, posted to the UI thread.
        if (!type.equals("com.cysavio.JSON")) {

            BBLog.d("Processing non-JSON (HTML) response: " + content);
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    PageFragment web_view_frag = PageFragment.newWebViewInstance(content);
                    FragmentTransaction ft = BaseMeatActivity.this.getSupportFragmentManager()
                            .beginTransaction();
                    ft.add(R.id.main_frame, web_view_frag);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
            return;

        } else {

            BBLog.d("Processing JSON response: " + content);
            // An empty JSON body stops here, before parsing or analytics.
            if (content == null || content.length() == 0) {
                BBLog.e("JSON response type found, but there is not content.");
                return;
            }

            try {

                // Pull the analytics title from a separately parsed copy of
                // the JSON, so 'content' itself is left untouched.
                JsonObject json = new JsonParser().parse(content).getAsJsonObject();

                // A body that is not a JSON object throws above. Control then jumps to the catch,
                // so WidgetBuilder never builds the page.
                if (json != null) {
                    if (json.has("title")) {
                        EasyTracker.getInstance().setContext(this);
                        EasyTracker.getTracker().sendView(json.get("title").getAsString());
                    } else {
                        BBLog.w("Page with no title, can't track");
                    }
                }

                WidgetBuilder.processJson(this, content, extras);

            } catch (Exception e) {
                BBLog.e("Failed to prepare UI element from JSON: ", e);
            }
        }

    }

    public void handleFragmentBackStackChange() {
        FragmentManager fm = this.getSupportFragmentManager();
        
        if (fm != null) {
        	
        	// A larger count means a push: image loads on the pages now underneath are cancelled,
        	// and cleared weak references are removed. A smaller count means a pop: cancelled
        	// loads are restarted from lastRequest. An equal count does neither.
        	if(this.stackCount !=0 && this.stackCount <fm.getBackStackEntryCount()) {
        		//on push, cancel request  iterate through all page images
        		if(this.pageImages != null && this.pageImages.size() > 0) {
        			
        			Iterator<WeakReference<BBImageView>> it = this.pageImages.iterator();
        			
        			while(it.hasNext()) {
        				BBImageView img = it.next().get();
        				
        				if(img != null) {
        					img.cancelRequest();
        				}
        				else {
        					//since weak reference can be cleared proactively, let's clean our list.
        					it.remove();
        				}
        				
        			}        			
        			
        		}
        	}
        	else if(this.stackCount !=0 && this.stackCount >fm.getBackStackEntryCount()) {
        		//on pop, restore request if it was cancelled.
        		if(this.pageImages != null && this.pageImages.size() > 0) {
        		
        			Iterator<WeakReference<BBImageView>> it = this.pageImages.iterator();
        			
        			while(it.hasNext()) {
        				
        				BBImageView img = it.next().get();
        				
        				if(img != null && img.requestCanceled && img.lastRequest != null) {
        					img.setUrl(img.lastRequest);
        				}
        			}
        		}
        	}
        	
        	// Recorded only after the comparisons above, so the next change compares against this
        	// count.
        	this.stackCount = fm.getBackStackEntryCount();
                     
            // The fragment in main_frame must be a PageFragment. It becomes the current page,
            // which widget events and page built listeners are routed to.
            PageFragment currentFragment = ((PageFragment) fm.findFragmentById(R.id.main_frame));
            
            if (currentFragment != null) {
                EasyTracker.getTracker().sendView(currentFragment.getTitle());
                currentFragment.updateNavigationBar();
                this.setCurrentPage(currentFragment);
            }
        }
    }

    /**
     * Determines whether or not an action is custom and needs to be handled internally, or whether 
     * a server request should be sent to handle it.
     * 
     * @param action_opts The public action for the action, as defined in the
     *            backend MCA.
     */
    private void handleAction(Bundle action_opts) {
        if (action_opts != null) {
            // "target" is checked before "pageType". If neither names a custom action, the bundle
            // goes to ActionType.executeAction().
            if (action_opts.containsKey("target")
                    && this.getCustomActions().contains(action_opts.getString("target"))) {
                this.handleCustomAction(action_opts);
            } else if (action_opts.containsKey("pageType")
                    && this.getCustomActions().contains(action_opts.getString("pageType"))) {
                this.handleCustomAction(action_opts);
            } else {
                ActionType.executeAction(action_opts, this);
            }
        }
    }

    /**
     * Volatile so a page set on one thread is seen by readers on other threads.
     */
    private volatile PageFragment currentPage;

    /**
     * @return the currentPage
     */
    public PageFragment getCurrentPage() {
        return this.currentPage;
    }

    /**
     * @param pf the currentPage to set
     */
    public void setCurrentPage(PageFragment pf) {
        this.currentPage = pf;
    }

    /*
     * Adds separate iOS implementation of MEAT App Menu functionality, with a
     * tabbed set of menu items in the TabBar of the presentation layer.
     * 
     * JSON format purposely accepted in same format so that clients can pass in
     * pre-defined MEAT JSON SDK styles format.
     */
    public void addIosAppMenu(final BaseMeatActivity ma, JsonObject json, final boolean isFramework) {

        // json must contain "tabBar", and the layout must contain R.id.bbmeat_ios_menu.
        JsonObject tabBar = json.getAsJsonObject("tabBar");
        LinearLayout iosMenuContainer = (LinearLayout) ma.findViewById(R.id.bbmeat_ios_menu);

        if (tabBar.has("size")) {
            JsonObject tabBarSize = tabBar.getAsJsonObject("size");

            if (tabBarSize != null && tabBarSize.has("height")) {
                // The height is given in dp and converted to pixels for this screen.
                iosMenuContainer.getLayoutParams().height = WidgetBuilder.dpToPx(
                        tabBarSize.get("height").getAsInt(), ma);
            }
        }

        // This branch casts ma to MeatActivity. The setCurrentTab(0) call at the end casts it
        // regardless of isFramework, so ma must be a MeatActivity in every case.
        if (isFramework) {
            ActionBar ab = ((MeatActivity) ma).getSupportActionBar();
            ab.show();

            ab.setIcon(R.drawable.empty_icon);
            ab.setCustomView(R.layout.bbmeat_custom_abbs);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            
            if (json.has("navigationBar")) {

                JsonObject navBar = json.getAsJsonObject("navigationBar");
                
                if (navBar.has("tintColor")) {
                	JsonObject tint = navBar.getAsJsonObject("tintColor");
                	// Missing channels fall back to opaque black. For example {"r":255} gives
                	// opaque red. Each channel is expected in 0-255.
                	int   a = 255,
                		  r = 0,
                		  g = 0,
                		  b = 0;

                	if (tint.has("a")) {
                		a = tint.get("a").getAsInt();
                	}
                	
                	if (tint.has("r")) {
                		r = tint.get("r").getAsInt();
                	}
                	
                	if (tint.has("g")) {
                		g = tint.get("g").getAsInt();
                	}
                	
                	if (tint.has("b")) {
                		b = tint.get("b").getAsInt();
                	}
                	
                	ab.setBackgroundDrawable(new ColorDrawable(Color.argb(a, r, g, b)));
                }

                View customView = ab.getCustomView();

                // A failure building the title image or the background image is only printed;
                // setup of the rest of the menu continues.
                if (navBar.has("titleImage")) {
                    try {
                        BBImageView titleImage =
                                (BBImageView) customView.findViewById(R.id.bbmeat_abs_title_image);
                        WidgetBuilder.buildSubImage(ma,navBar.getAsJsonObject("titleImage"),
                                                    titleImage);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if (navBar.has("backgroundImage")) {
                    BBImageView navBg = (BBImageView) customView.findViewById(R.id.nav_background);

                    try {
                        navBg.setUrl(navBar.getAsJsonObject("backgroundImage"));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        JsonArray json_array = tabBar.getAsJsonArray("items");
        BBImageView item;
        LinearLayout.LayoutParams llp;
        JsonObject buttonSize;
        int tabNumber=0;
        // A failing item is skipped, and tabNumber advances only for items added. If item 1 of 3
        // fails, item 2 gets tab index 1.
        for (JsonElement je : json_array) { // build tab bar menu

            final JsonObject jo = je.getAsJsonObject();

            try {
                item = new BBImageView(ma);
                item.setScaleType(ImageView.ScaleType.FIT_XY);
                // Transparent background, so only the tab image shows.
                item.setBackgroundColor(Color.argb(0, 0, 0, 0));

                // Weight 1 on every item splits the container width equally among the tabs.
                llp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                if (jo.has("size")) { // conditionally set using JSON data
                                      // for tab button size
                    buttonSize = jo.getAsJsonObject("size");

                    if (buttonSize != null && buttonSize.has("height")) {
                        llp.height = WidgetBuilder.dpToPx(
                                buttonSize.get("height").getAsInt(), ma);
                    }
                }

                WidgetBuilder.buildSubImage(ma,jo.getAsJsonObject("image"), item);
                
                // Final copy so each listener keeps its own tab index.
                final int finalTabNumber = tabNumber;
                
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Outside the framework, tab clicks do nothing.
                        if (isFramework) {

                            // Every item must carry a "url" string; it is read only when the tab
                            // is clicked.
                            if (ma.getCustomActions().contains(jo.get("url").getAsString())) {
                                Bundle action = new Bundle();
                                action.putString("target", jo.get("url").getAsString());
                                ma.handleCustomAction(action);
                            } else {  // it's just a regular HTTP request, let the framework do it's magic
                                ((MeatActivity) ma).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                ((MeatActivity) ma).sendServerRequest(jo.get("url")
                                        .getAsString());
                                ((MeatActivity) ma).setCurrentTab(finalTabNumber);
                            }
                        }
                    }
                });

                iosMenuContainer.addView(item, llp);
                ++tabNumber;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        ((MeatActivity) ma).setCurrentTab(0);
        // Without a tabBar size height the container wraps its tabs.
        if (!tabBar.has("size") || tabBar.getAsJsonObject("size") == null || !tabBar.getAsJsonObject("size").has("height")) {
            iosMenuContainer.getLayoutParams().height  = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

}
