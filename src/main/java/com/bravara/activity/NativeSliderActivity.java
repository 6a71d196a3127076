/*
 * Home screen showing a swipeable pager of slider pages with a circle indicator, using card json
 * read from the launching intent. Each page selection and each start and stop of the activity are
 * reported to analytics.
 */
package com.bravara.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.google.gson.JsonParser;
import com.viewpagerindicator.CirclePageIndicator;
import com.bravara.R;

public class NativeSliderActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.slider_home_activity);

        // Layout and json are set before super.onCreate, so they are in place when the base
        // onCreate runs; a missing or unparsable extra is only logged and json keeps its previous
        // value.
        try {
            json = new JsonParser().parse(getIntent().getStringExtra("com.bb.json"))
                    .getAsJsonObject();
        } catch (Exception e) {
            BBLog.e("Exception getting card json");
        }

        super.onCreate(savedInstanceState);

        // show the settings button
        findViewById(R.id.settings_button).setVisibility(View.VISIBLE);

        // set the ViewPager adapter
        final ViewPager pager = (ViewPager) findViewById(R.id.get_real_pager);
        final SliderAdapter adapter = new SliderAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // Bind the page indicator to the pager
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pager);
        pageIndicator.setViewPager(pager);
        // The listener is attached through the indicator; selecting page n looks up that page's
        // drawable and sends the event name SliderFragment derives from it.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                int drawable = adapter.drawableForIndex(position);
                String eventName = SliderFragment.getAnalyticsViewEventName(drawable);
                BBAnalytics.getInstance(getApplication()).sendEvent(eventName);
            }
        });

        // Starts on the first tab once the pager and indicator are wired.
        setCurrentTab(0);
    }

    public void onStart() {
        BBAnalytics.getInstance(getApplication()).activityStart(this);
        super.onStart();
    }

    public void onStop() {
        BBAnalytics.getInstance(getApplication()).activityStop(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // no transition animation when this home activity resumes
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }
}
