/*
 * Routes analytics calls to Google Analytics and Flurry, with the active services held as a bit
 * mask that optIn sets and optOut narrows. All state is static, so the singleton from getInstance
 * and every caller share one configuration. getInstance also replaces the tracking-ID list, so IDs
 * must be added after the last getInstance call. With IDs present, views, events and transactions
 * go to one Google tracker per ID; with none they go to the EasyTracker default.
 */
package com.cysavio.meat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Transaction;

import java.util.ArrayList;
import java.util.Map;

public class BBAnalytics {
	
	private static BBAnalytics sInstance;
	private final static Object sLock = new Object();
	private static Context appCtx;
	/**
	 * Bit mask of GOOGLE_ANALYTICS (1), OMNITURE (2) and FLURRY (4); at 0 no service receives
	 * anything.
	 */
	private static int platforms = 0;
	private static int dispatchPeriod = 60;
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes, handed to Flurry at each activityStart.
	 */
	private static long continueSessionMillis = 1000 * 60 * 30;
	public static final int GOOGLE_ANALYTICS = 1;
	public static final int OMNITURE = 2;
	public static final int FLURRY = 4;
	private static ArrayList<String> trackingIds;

	/**
	 * Returns singleton class instance
	 */
	public static BBAnalytics getInstance(Application app) {
		// The lock keeps concurrent first calls from creating two instances.
		synchronized (sLock) {
			if (sInstance == null) {
				sInstance = new BBAnalytics(app);
			}
			
			//empty list each time we initialize
			trackingIds = new ArrayList<String>();
			
			return sInstance;
		}
	}

	private BBAnalytics(Application app) {
		appCtx = app.getApplicationContext();
	}

	public Context getAppContext() {
		return appCtx;
	}
	
	public void addTrackingId(String id){
				
		trackingIds.add(id);
		
	}
	
	public void optIn(int platforms) {
		// Replaces the whole mask rather than adding to it: optIn(GOOGLE_ANALYTICS | FLURRY) sets
		// 5, and a later optIn(FLURRY) leaves only 4.
		this.platforms = platforms;
	}

	public void optOut(int platform) {
		// Clears just the given bits: with mask 5, optOut(FLURRY) gives 5 & ~4 = 1, leaving Google
		// Analytics on.
		this.platforms &= ~platform;
	}

	public void setDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}


	public void setContinueSessionMillis(long millis) {
		continueSessionMillis = millis;
	}
	
	
	public void activityStart(Activity activity) {
		if ((this.platforms & GOOGLE_ANALYTICS) == GOOGLE_ANALYTICS) {
			EasyTracker.getInstance().activityStart(activity);
		}
		
		if ((this.platforms & OMNITURE) == OMNITURE) {
			
		}
		
		if ((this.platforms & FLURRY) == FLURRY) {
			FlurryAgent.setContinueSessionMillis(continueSessionMillis);
			
			// A flurry_environment resource of "prod", in any case, selects the production key
			// with Flurry logging off; any other value uses the development key with logging on.
			if(activity.getString(R.string.flurry_environment).equalsIgnoreCase("prod")){
			    FlurryAgent.onStartSession(activity, activity.getString(R.string.flurry_api_key_prod));
			    
			    // In prod, turn this off
				FlurryAgent.setLogEnabled(false);
			}else{
			    FlurryAgent.onStartSession(activity, activity.getString(R.string.flurry_api_key_dev));
			    
				FlurryAgent.setLogEnabled(true);
			}
			
			FlurryAgent.setLogEvents(true);
			
		    // report uncaught exceptions
		    FlurryAgent.setCaptureUncaughtExceptions(true);
		    
		}
		
		
	}
	
	public void activityStop(Activity activity) {
		if ((this.platforms & GOOGLE_ANALYTICS) == GOOGLE_ANALYTICS) {
			EasyTracker.getInstance().activityStop(activity);
		}
		
		if ((this.platforms & OMNITURE) == OMNITURE) {
			
		}
		
		if ((this.platforms & FLURRY) == FLURRY) {
		       
		    // Ends the Flurry session opened in activityStart, so the two calls pair up per
		    // activity.
		    FlurryAgent.onEndSession(activity);
		    
		}
	}
	
	public void sendView(String pageTitle){
		if ((this.platforms & GOOGLE_ANALYTICS) == GOOGLE_ANALYTICS) {

			if (trackingIds.size() > 0) {
				for (String trackID : trackingIds) {
					GoogleAnalytics.getInstance(getAppContext())
							.getTracker(trackID).sendView(pageTitle);
				}
			}
			else{
				EasyTracker.getInstance().setContext(appCtx);
				EasyTracker.getTracker().sendView(pageTitle);
			}
		}
		
		if ((this.platforms & OMNITURE) == OMNITURE) {
			
		}	
	}
	
	public void sendEvent(String tag){
		if ((this.platforms & FLURRY) == FLURRY) {
			FlurryAgent.logEvent(tag);
		}
	}
	
	public void sendEvent(String tag, Map<String,String> params){
		if ((this.platforms & FLURRY) == FLURRY) {
			FlurryAgent.logEvent(tag,params);
		}
	}	
	
	public void sendEvent(String category, String eventName){
		sendEvent(category, eventName, "EventTrigger");
	}
	
	public void sendEvent(String category, String eventName, String action){
		sendEvent(category,eventName,action,0);
	}
	
	/**
	 * The one- and two-argument String/Map forms reach Flurry only; this chain reaches Google
	 * Analytics only. sendEvent(category, name) uses action "EventTrigger" and value 0, and
	 * eventName is passed in the slot after action.
	 */
	public void sendEvent(String category, String eventName, String action, long value){
		if ((this.platforms & GOOGLE_ANALYTICS) == GOOGLE_ANALYTICS) {

			if (trackingIds.size() > 0) {
				for (String trackID : trackingIds) {
					GoogleAnalytics.getInstance(getAppContext())
							.getTracker(trackID)
							.sendEvent(category, action, eventName, value);
				}
			}
			else{
				EasyTracker.getInstance().setContext(appCtx);
				EasyTracker.getTracker().sendEvent(category, action, eventName,value);
			}
		}
		
		if ((this.platforms & OMNITURE) == OMNITURE) {
			
		}
	}	
	
	public void trackPageView(){
		if ((this.platforms & FLURRY) == FLURRY) {
		    FlurryAgent.onPageView();
		}
	}
	
	public void sendTransaction(BBTransaction transaction){
		if ((this.platforms & GOOGLE_ANALYTICS) == GOOGLE_ANALYTICS) {
			
			EasyTracker.getInstance().setContext(appCtx);
			
			// Amounts are the micro-unit values computed in BBTransaction; every cart item is
			// added before the transaction is sent, once per tracking ID or once to the default
			// tracker.
			Transaction googleTransaction = new Transaction.Builder(transaction.orderNumber, transaction.microRev)
		    .setAffiliation(transaction.affiliate)
		    .setShippingCostInMicros(transaction.microShip)
		    .setTotalTaxInMicros(transaction.microTax).build();
		    
			if(transaction.cartItems!=null){
				for(BBTransaction.BBCartItem cartitem:transaction.cartItems){
				    googleTransaction.addItem(
				            new Transaction.Item.Builder(cartitem.sku, cartitem.name, 
				                    cartitem.microPrice, cartitem.quantity).setProductCategory(cartitem.category)
				            .build());
				}
			}
			
			if (trackingIds.size() > 0) {
				for (String trackID : trackingIds) {
					GoogleAnalytics.getInstance(getAppContext())
							.getTracker(trackID)
							.sendTransaction(googleTransaction);
				}
			}
			else{
				EasyTracker.getTracker().sendTransaction(googleTransaction);
			}
			
		}
		
		if ((this.platforms & OMNITURE) == OMNITURE) {
		}
	}
	
    /**
     * An inner, not static, class: it is created through an instance, as in analytics.new
     * BBTransaction(...), and BBCartItem likewise needs a BBTransaction instance.
     */
    public class BBTransaction{
    	
    	ArrayList<BBCartItem> cartItems;
    	String affiliate = "Android App";
    	float revenue;
    	float shipping;
    	float tax;
    	long microRev;
    	long microShip;
    	long microTax;
    	String orderNumber;
    	
    	/**
    	 * Creates an e-commerce transaction
    	 * 
    	 * @param orderNumber
    	 * @param revenue - total transaction revenue including taxes and shipping as a float
    	 * @param shipping - float
    	 * @param tax - float
    	 * @param cartItems - ArrayList of BBCartItems
    	 */
    	public BBTransaction(String orderNumber, float revenue, float shipping, float tax,
    			ArrayList<BBCartItem> cartItems){
    		this.orderNumber = orderNumber;
    		this.revenue = revenue;
    		// Micro units are the amount times one million, truncated toward zero by the cast:
    		// 12.5 becomes 12,500,000.
    		this.microRev = (long) (revenue*1E06);
    		this.shipping = shipping;
    		this.microShip = (long) (shipping*1E06);
    		this.tax = tax;
    		this.microTax = (long) (tax*1E06);
    		this.cartItems = cartItems;
    	}
    	
		public class BBCartItem{
			
			String name;
			String sku;
			long quantity;
			float price;
			long microPrice;
			String category;
			
			public BBCartItem(String name, String sku, long quantity, float price, String category){
				this.name = name;
				this.sku = sku;
				this.quantity = quantity;
				this.price = price;
				this.microPrice = (long) (price*1E06);
				this.category = category;
			}
			
		}
    	
    }



}
