package com.bravara.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavio.meat.BBAnalytics;
import com.bravara.R;

import java.util.HashMap;
import java.util.Map;

public class SliderFragment extends Fragment {
	
	private static final String ARG_RESOURCE_ID = "resourceId";
	protected int mResourceId;
	protected static final int FIND_TAB = 2;
	protected static String FIND_BY_LOCATION = "-999";
	
	// Maps the image resource id to the flavor name used in analytics events. Currently empty.
	protected static Map<Integer, String> mNameLookup = new HashMap<Integer, String>();
	
	// The id lookup map maps the image resource id to the server-side content id.
	// 	-999 is a special value that opens the location finder.
	protected static Map<Integer, String> mIdLookup = new HashMap<Integer, String>();
	static {
        mIdLookup.put(R.drawable.slider_offthestick_home, FIND_BY_LOCATION);
        mIdLookup.put(R.drawable.slider_offthestick_banana, "4838");
        mIdLookup.put(R.drawable.slider_offthestick_bigpop, "4836");
        mIdLookup.put(R.drawable.slider_offthestick_grape, "4840");
        mIdLookup.put(R.drawable.slider_offthestick_strawberry, "4842");
    }
	

    public static String getAnalyticsViewEventName(int buttonId) {
        return "Views_" + (mNameLookup.containsKey(buttonId) ? mNameLookup.get(buttonId) : "NO_FLAVOR_FOUND") + "_Flavor";
    }
    

    public static String getAnalyticsTapEventName(int buttonId) {
        return "Views_Find_" + (mNameLookup.containsKey(buttonId) ? mNameLookup.get(buttonId) : "NO_FLAVOR_FOUND") + "_Flavor";
    }

	// Used by the system when it re-creates the fragment; the id comes back in the arguments
	public SliderFragment() {
	}

	public SliderFragment(int resourceId) {
		Bundle args = new Bundle();
		args.putInt(ARG_RESOURCE_ID, resourceId);
		setArguments(args);
	}
	
	/**
	 * Shows the slide's image as the background of a plain view that opens the matching content on click.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mResourceId = getArguments().getInt(ARG_RESOURCE_ID);
		View v = new View(getActivity());
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		options.inSampleSize = 2;

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mResourceId, options);
		v.setBackgroundDrawable(new BitmapDrawable(bitmap));	
		
		v.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				BBAnalytics.getInstance(getActivity().getApplication()).sendEvent(getAnalyticsTapEventName(mResourceId));
				
				// Create new intent and start activity on click
				Intent newIntent = null;
				String flavorId = mIdLookup.get(mResourceId);
				
				if(flavorId != null) {
					if( flavorId.startsWith("http") || flavorId.startsWith("https") ) {
						newIntent = new Intent(getActivity(), WebViewActivity.class);
						newIntent.putExtra(WebViewActivity.EXTRA_WEBVIEW_URL, flavorId);
						newIntent.putExtra("com.bb.json", ((NativeSliderActivity)getActivity()).json.toString());
					} else {
						if( flavorId.equals(FIND_BY_LOCATION) ) {
							// Create new intent for location finder
							newIntent = new Intent(getActivity(), MainActivity.class);
							newIntent.putExtra("target", "/FindHome");
							newIntent.putExtra("pageType", "FormPage");
							newIntent.putExtra("com.bb.tabnumber", FIND_TAB);
							newIntent.putExtra("com.cysavio.meat.APP_MENU_JSON", ((NativeSliderActivity)getActivity()).json.toString());
							
						} else {
							// Create new intent for localized content
							newIntent = new Intent(getActivity(), MainActivity.class);
							newIntent.putExtra("target", "/FindHome?flavor_id="+flavorId);
							newIntent.putExtra("pageType", "FormPage");
							newIntent.putExtra("com.bb.tabnumber", FIND_TAB);
							newIntent.putExtra("com.cysavio.meat.APP_MENU_JSON", ((NativeSliderActivity)getActivity()).json.toString());
						}
					}				
					
					startActivity(newIntent);			
					getActivity().overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
				}
				
			}
		} );
		
		return v;
    }
}
