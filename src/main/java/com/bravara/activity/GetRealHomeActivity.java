/*
 * Builds the main screen: a two-page image slider with a circle page indicator, and an advantage
 * view that opens GetRealDetailsActivity. The card JSON from the "com.bb.json" intent extra is
 * parsed before super.onCreate and passed unchanged to the details screen. Analytics events are
 * sent when the details are opened and whenever a slider page is selected. Activity start and stop
 * are reported in onStart and onStop.
 */
package com.bravara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.google.gson.JsonParser;
import com.viewpagerindicator.CirclePageIndicator;
import com.bravara.R;

/**
* Main Get Real activity
* <p/>
* Extends BaseFragmentActivity
* <p/>
*/
public class GetRealHomeActivity extends BaseFragmentActivity {
    
	/*==================================
     *
     * Inits
     *
     *==================================
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.getreal_home_activity);
        
        // Parse JSON
        try {
        	// A bad or missing extra is only logged, and json then keeps whatever value it held
        	// before.
        	json = new JsonParser().parse( getIntent().getStringExtra( "com.bb.json")).getAsJsonObject();
        } catch (Exception e) {
        	BBLog.e("Exception getting card json");
        }
        
        super.onCreate( savedInstanceState);
                        
        findViewById( R.id.settings_button).setVisibility( View.VISIBLE );
            	
        View advantage = findViewById( R.id.advantage);
        		
		advantage.setOnClickListener( new View.OnClickListener() { 
            public void onClick(View v) {
            	// The event is sent before the details screen starts.
            	BBAnalytics.getInstance(GetRealHomeActivity.this.getApplication()).sendEvent("Views_Bravara_Flavor");
            	
            	Intent i = new Intent( GetRealHomeActivity.this, GetRealDetailsActivity.class);
            	// Passes the JSON on as a string, under the same key that the details screen
            	// reads.
            	i.putExtra( "com.bb.json", json.toString());
            	startActivity(i);
            	// Both no_anim arguments replace the default switch animation; onResume does the
            	// same when the user returns.
            	overridePendingTransition( R.anim.no_anim, R.anim.no_anim );
            }
        });
		
		ViewPager pager = (ViewPager) findViewById( R.id.get_real_pager);
		// Each new adapter picks its base slide from the current date, so the slides shown are
		// decided once per screen creation.
		final GetRealSliderAdapter adapter = new GetRealSliderAdapter( getSupportFragmentManager());
		pager.setAdapter( adapter);
		
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.pager);
        indicator.setViewPager( pager);
        
        // The listener goes on the indicator, because the indicator takes over the pager's
        // page-change callback once setViewPager has run.
        indicator.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
				// The page position is turned into a slide drawable through the adapter's base
				// offset, and that drawable selects the analytics event name.
				int drawable = adapter.drawableForIndex( position);
				String sId = GetRealSliderFragment.getAnalyticsViewEventName( drawable);
				BBAnalytics.getInstance(GetRealHomeActivity.this.getApplication()).sendEvent(sId);
			}});
        
        setCurrentTab( 0);
    }
    
    // Deliberately saves no state
    @Override
    public void onSaveInstanceState( Bundle outState) {

    }

    /*==================================
     *
     * Analytics
     *
     *==================================
     */
    
    @Override
    public void onStart() {
     	// Analytics is told before the base class handles the start; onStop likewise reports
     	// before super.onStop.
     	BBAnalytics.getInstance(this.getApplication()).activityStart(this);
    	super.onStart();
    }

    @Override
    public void onStop() {
    	BBAnalytics.getInstance(this.getApplication()).activityStop(this);
    	super.onStop();
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	
    	overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }
}
