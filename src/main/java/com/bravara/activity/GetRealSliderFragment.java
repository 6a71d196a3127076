/*
 * Shows one full-screen flavor image as a tappable slide and maps its drawable id to analytics
 * event names and a flavor id. The static name and id tables are keyed by the same four drawables,
 * while each instance keeps only its drawable id. A tap sends a tap event and then, if the
 * drawable has a flavor id, opens MainActivity on the find tab for that flavor, passing along the
 * menu JSON held by the hosting GetRealHomeActivity.
 */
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

class GetRealSliderFragment extends Fragment {
	
	//static map for analytics taps and view names
	protected static Map<Integer, String> mNameLookup = new HashMap<Integer, String>();
	static{
		mNameLookup.put(R.drawable.getreal_0, "Coconut_Caramel");
		mNameLookup.put(R.drawable.getreal_1, "Pinapp_Tang_Tart");
		mNameLookup.put(R.drawable.getreal_2, "PB_Cookie_Cream");
		mNameLookup.put(R.drawable.getreal_3, "Rasp_Lemon_Sorbet");
	}
	protected static Map<Integer, String> mIdLookup = new HashMap<Integer, String>();
	static {
		mIdLookup.put(R.drawable.getreal_0,"3931");
		mIdLookup.put(R.drawable.getreal_1,"3934");
		mIdLookup.put(R.drawable.getreal_2,"3936");
		mIdLookup.put(R.drawable.getreal_3,"3938");
	}
	
	
	protected static final int FIND_TAB = 2;
	
	/**
	 * Unknown drawables fall back to NO_FLAVOR_FOUND, so getreal_0 gives
	 * Views_Coconut_Caramel_Flavor and any unmapped id gives Views_NO_FLAVOR_FOUND_Flavor.
	 */
	public static String getAnalyticsViewEventName(int drawable){
		String flavor = "NO_FLAVOR_FOUND";
		if(mNameLookup.containsKey(drawable)){
			flavor = mNameLookup.get(drawable);
		}
		return "Views_"+flavor+"_Flavor";
	}
	
	/**
	 * Same lookup with an extra Find segment: getreal_2 gives Views_Find_PB_Cookie_Cream_Flavor.
	 */
	public static String getAnalyticsTapEventName(int drawable){
		String flavor = "NO_FLAVOR_FOUND";
		if(mNameLookup.containsKey(drawable)){
			flavor = mNameLookup.get(drawable);
		}
		return "Views_Find_"+flavor+"_Flavor";
	}
			
			
    protected int mResourceId;

    /**
     * Creates a new instance of this fragment
     * 
     * @param resourceId The drawable resource id to show in this fragment
     */
    public GetRealSliderFragment(int resourceId) {
        mResourceId = resourceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());

        // Half-size sampling and RGB_565 cut memory: a 1000x800 image decodes to 500x400 at 2
        // bytes per pixel, which is 400,000 bytes.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        options.inSampleSize = 2;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mResourceId, options);
        view.setBackgroundDrawable(new BitmapDrawable(bitmap));
        view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tap event is sent even when the drawable has no flavor id, in which case
				// nothing else happens.
				BBAnalytics.getInstance(getActivity().getApplication()).sendEvent(getAnalyticsTapEventName(mResourceId));
				String flavorId = mIdLookup.get(mResourceId);
				if(flavorId != null){
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("target", "/FindHome?flavor_id=" + flavorId);
	                intent.putExtra("pageType", "FormPage");
	                intent.putExtra("com.bb.popstack", true);
		            intent.putExtra("com.bb.tabnumber", FIND_TAB);
		            // This cast requires the host activity to be a GetRealHomeActivity; any other
		            // host throws ClassCastException here.
		            intent.putExtra("com.cysavio.meat.APP_MENU_JSON", ((GetRealHomeActivity) getActivity()).json.toString());
		            startActivity(intent);
		            getActivity().overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
				}
			}
		});
        
        return view;
    }
}
