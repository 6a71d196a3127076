/*
 * Home tab screen. It chooses the menu JSON, lets the base class build the tab bar, marks the
 * first tab selected, and fills a ViewPager carousel with image slides from the CMS. The CMS
 * callback fills two parallel lists of image paths and link actions. The pager adapter reads both
 * at the same index and is refreshed once loading finishes.
 */
package com.bravara.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.google.gson.JsonParser;
import com.bravara.MainApplication;
import com.bravara.R;
import com.bravara.fragments.ImageFragment;
import com.bravara.model.cms.MCmsInstance;
import com.bravara.model.cms.MCmsItem;
import com.bravara.model.cms.MImageWithLinkInstance;
import com.bravara.utils.CardTabJsonManager;
import com.bravara.utils.CmsManager;

import java.util.ArrayList;
import java.util.List;

public class CMSHomeActivity extends BaseFragmentActivity {

    FragmentStatePagerAdapter mAdapter;
    ViewPager vViewPager;

    /**
     * Parallel lists: index i in both describes slide i. Both are cleared before each load.
     */
    List<String> mImages = new ArrayList<String>();
    List<String> mActions = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate so the base class can find the tab bar
        // container and the settings button.
        setContentView(R.layout.fragment_home);
        
        // fetch JSON
        
        try{
        	// Starts from the JSON saved by an earlier screen.
        	json = CardTabJsonManager.getInstance().getJson();
        }catch(Exception e){
        	BBLog.e("Exception getting card tab json");
        }
        
        try{
        	// A json extra in the intent replaces it when present and parseable. If reading or
        	// parsing throws, the saved value stays.
        	json = new JsonParser().parse(getIntent().getStringExtra("com.bb.json")).getAsJsonObject();
        }catch(Exception e){
        	BBLog.e("Exception getting tab json from intent");
        }
        
        // Saves the chosen JSON so later screens opened without an extra reuse it.
        CardTabJsonManager.getInstance().setJson(json);

        super.onCreate(savedInstanceState);
        
		// Marks the first button selected and resets the card button, since currentTabNumber
		// starts at 3.
		setCurrentTab(0);
		findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
        
        vViewPager = (ViewPager) this.findViewById(R.id.pager);
        vViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                // The event number is one-based, so the first slide is reported as 1.
                BBAnalytics.getInstance(getApplication()).sendEvent("HomeSliderViewed-" + (position + 1));
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });
        
        mImages.clear();
        mActions.clear();
        
        // The CMS address follows MainApplication.ENVIRONMENT, the same switch the tab bar uses
        // for landing urls.
        String s = MainApplication.ENVIRONMENT == MainApplication.Environment.RELEASE ? getString(R.string.release_cms_url) : getString(R.string.uat_cms_url);
        CmsManager.getInstance().loadUrl(
            this, 
            s, 
            new CmsManager.IOnLoadUrlListener() {

                @Override
                public void onLoad() {
                    MCmsItem item = CmsManager.getInstance().getItem("Home", "HomeCarousel");
                    if (item == null) {
                        // no carousel content
                    } else {
                        for (MCmsInstance instance : item.getInstances()) {
                            // Only image-with-link instances that CmsManager accepts become
                            // slides. A missing image gives an empty path, which keeps both lists
                            // aligned.
                            if (!(instance instanceof MImageWithLinkInstance)) {
                                continue;
                            }

                            if (CmsManager.isValidInstance(instance)) {
                                String path = "";

                                MImageWithLinkInstance imageInstance = (MImageWithLinkInstance) instance;
                                if (imageInstance.getImage() != null) {
                                    path = imageInstance.getImage().getPath();
                                }

                                String action = imageInstance.getLink();

                                mImages.add(path);
                                mActions.add(action);
                            }
                        }

                        // If onLoad runs before the adapter below is assigned, the adapter created
                        // later still reads the filled lists.
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    notifyError();
                }
            });

        mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getItemPosition(Object object) {            
                // POSITION_NONE makes the pager recreate every slide on notifyDataSetChanged, so
                // newly loaded items appear.
                return POSITION_NONE;
            }

            @Override
            public Fragment getItem(final int position) {
                ImageFragment frag = ImageFragment.newInstance(mImages.get(position), mActions.get(position));
                // Tap events use the same one-based number as the view events.
                frag.setAnalyticsMessage("HomeSliderTapped-" + (position + 1));
                return frag;
            }

            @Override
            public int getCount() {
                return mImages.size();
            }
        };

        vViewPager.setAdapter(mAdapter);

    }

    /**
     * A failed CMS load only shows a short toast. The carousel keeps whatever slides it already
     * has.
     */
    protected void notifyError() {
        Toast.makeText(this, getString(R.string.home_cms_error), Toast.LENGTH_SHORT).show();
    }
}
