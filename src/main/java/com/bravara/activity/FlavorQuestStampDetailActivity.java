/*
 * Shows the detail screen for one stamp, chosen by a banner drawable resource ID passed in the
 * "country" intent extra. onCreate looks that ID up in the static sStampInfoLookup table, which
 * pairs each banner with a title image, a copy string and a text color. It then fills the banner,
 * title, copy text, divider and disclaimer views from that entry. An ID missing from the table, or
 * no extra at all, closes the screen at once. The other static maps repeat the same banner-keyed
 * pairings, one field per map.
 */
package com.bravara.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravara.R;

import java.util.HashMap;
import java.util.Map;

public class FlavorQuestStampDetailActivity extends FlavorQuestBaseActivity {
	/**
	 * Set by onCreate only when the stamp is found; both stay null when the activity finishes
	 * because the ID was unknown.
	 */
	protected View mTopPic;
	protected View mCopyText;
	
	/**
	 * Holds what one stamp's detail view needs: a title drawable ID, a copy string ID, and an ARGB
	 * text color that also tints the divider and disclaimer.
	 */
	static private class StampInfo {
		protected int mTitleResource;
		protected int mCopyResource;
		protected int mCopyColor;
		
		public StampInfo(int titleResource, int copyResource, int copyColor) {
			mTitleResource = titleResource;
			mCopyResource = copyResource;
			mCopyColor = copyColor;
		}

		public int getTitleResource() {
			return mTitleResource;
		}

		public int getCopyResource() {
			return mCopyResource;
		}

		public int getCopyColor() {
			return mCopyColor;
		}
	}
	
	/**
	 * Keyed by banner drawable ID, with ten entries; each _0/_1 banner pair shares one color. The
	 * map is public and mutable, so an entry added elsewhere becomes a valid "country" value.
	 */
	public static Map<Integer, StampInfo> sStampInfoLookup = new HashMap<Integer, StampInfo>();
	static {
		sStampInfoLookup.put(R.drawable.stamp_0_0_banner, new StampInfo(R.drawable.stamp_0_0_title, R.string.stamp_0_0_copy, 0xff535353));
		sStampInfoLookup.put(R.drawable.stamp_0_1_banner, new StampInfo(R.drawable.stamp_0_1_title, R.string.stamp_0_1_copy, 0xff535353));
		sStampInfoLookup.put(R.drawable.stamp_1_0_banner, new StampInfo(R.drawable.stamp_1_0_title, R.string.stamp_1_0_copy, 0xff00698b));
		sStampInfoLookup.put(R.drawable.stamp_1_1_banner, new StampInfo(R.drawable.stamp_1_1_title, R.string.stamp_1_1_copy, 0xff00698b));
		sStampInfoLookup.put(R.drawable.stamp_2_0_banner, new StampInfo(R.drawable.stamp_2_0_title, R.string.stamp_2_0_copy, 0xff573393));
		sStampInfoLookup.put(R.drawable.stamp_2_1_banner, new StampInfo(R.drawable.stamp_2_1_title, R.string.stamp_2_1_copy, 0xff573393));
		sStampInfoLookup.put(R.drawable.stamp_3_0_banner, new StampInfo(R.drawable.stamp_3_0_title, R.string.stamp_3_0_copy, 0xff006f53));
		sStampInfoLookup.put(R.drawable.stamp_3_1_banner, new StampInfo(R.drawable.stamp_3_1_title, R.string.stamp_3_1_copy, 0xff006f53));
		sStampInfoLookup.put(R.drawable.stamp_4_0_banner, new StampInfo(R.drawable.stamp_4_0_title, R.string.stamp_4_0_copy, 0xffed255c));
		sStampInfoLookup.put(R.drawable.stamp_4_1_banner, new StampInfo(R.drawable.stamp_4_1_title, R.string.stamp_4_1_copy, 0xffed255c));
	}
	
	/**
	 * Same ten banner keys as sStampInfoLookup, mapped only to the title drawable.
	 */
	public static Map<Integer, Integer> sTitleLookup = new HashMap<Integer, Integer>();
	static {
		sTitleLookup.put(R.drawable.stamp_0_0_banner, R.drawable.stamp_0_0_title);
		sTitleLookup.put(R.drawable.stamp_0_1_banner, R.drawable.stamp_0_1_title);
		sTitleLookup.put(R.drawable.stamp_1_0_banner, R.drawable.stamp_1_0_title);
		sTitleLookup.put(R.drawable.stamp_1_1_banner, R.drawable.stamp_1_1_title);
		sTitleLookup.put(R.drawable.stamp_2_0_banner, R.drawable.stamp_2_0_title);
		sTitleLookup.put(R.drawable.stamp_2_1_banner, R.drawable.stamp_2_1_title);
		sTitleLookup.put(R.drawable.stamp_3_0_banner, R.drawable.stamp_3_0_title);
		sTitleLookup.put(R.drawable.stamp_3_1_banner, R.drawable.stamp_3_1_title);
		sTitleLookup.put(R.drawable.stamp_4_0_banner, R.drawable.stamp_4_0_title);
		sTitleLookup.put(R.drawable.stamp_4_1_banner, R.drawable.stamp_4_1_title);
	}
	
	/**
	 * Same banner keys, mapped only to the copy string resource.
	 */
	public static Map<Integer, Integer> sCopyText = new HashMap<Integer, Integer>();
	static {
		sCopyText.put(R.drawable.stamp_0_0_banner, R.string.stamp_0_0_copy);
		sCopyText.put(R.drawable.stamp_0_1_banner, R.string.stamp_0_1_copy);
		sCopyText.put(R.drawable.stamp_1_0_banner, R.string.stamp_1_0_copy);
		sCopyText.put(R.drawable.stamp_1_1_banner, R.string.stamp_1_1_copy);
		sCopyText.put(R.drawable.stamp_2_0_banner, R.string.stamp_2_0_copy);
		sCopyText.put(R.drawable.stamp_2_1_banner, R.string.stamp_2_1_copy);
		sCopyText.put(R.drawable.stamp_3_0_banner, R.string.stamp_3_0_copy);
		sCopyText.put(R.drawable.stamp_3_1_banner, R.string.stamp_3_1_copy);
		sCopyText.put(R.drawable.stamp_4_0_banner, R.string.stamp_4_0_copy);
		sCopyText.put(R.drawable.stamp_4_1_banner, R.string.stamp_4_1_copy);
	}
	
	/**
	 * Same banner keys, mapped only to the copy color; each value equals the mCopyColor of the
	 * matching StampInfo entry.
	 */
	public static Map<Integer, Integer> sCopyColor = new HashMap<Integer, Integer>();
	static {
		sCopyColor.put(R.drawable.stamp_0_0_banner, 0xff535353);
		sCopyColor.put(R.drawable.stamp_0_1_banner, 0xff535353);
		sCopyColor.put(R.drawable.stamp_1_0_banner, 0xff00698b);
		sCopyColor.put(R.drawable.stamp_1_1_banner, 0xff00698b);
		sCopyColor.put(R.drawable.stamp_2_0_banner, 0xff573393);
		sCopyColor.put(R.drawable.stamp_2_1_banner, 0xff573393);
		sCopyColor.put(R.drawable.stamp_3_0_banner, 0xff006f53);
		sCopyColor.put(R.drawable.stamp_3_1_banner, 0xff006f53);
		sCopyColor.put(R.drawable.stamp_4_0_banner, 0xffed255c);
		sCopyColor.put(R.drawable.stamp_4_1_banner, 0xffed255c);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentViewWithDefaultLayout(savedInstanceState, R.layout.flavorquest_stamp_detail_activity);
		
		setNavBackgroundColor(0x84ffffff);
		
		setupActionBar();
		
		// The extra carries the banner drawable ID itself, which serves both as the lookup key and
		// as the image for the top picture; -1 marks a missing extra.
		int drawable = getIntent().getIntExtra("country", -1);
		
		// Unknown IDs are rejected here, because every view update below reads from a non-null
		// info.
		if(drawable != -1 && sStampInfoLookup.containsKey(drawable)) {
			StampInfo info = sStampInfoLookup.get(drawable);
			
			TextView copyText = (TextView) findViewById(R.id.copy_text);
			copyText.setText(getString(info.getCopyResource()));
			copyText.setTextColor(info.getCopyColor());
			
			mCopyText = copyText;
			
			// Asks the VM to collect garbage right before the banner image is loaded into the top
			// picture.
			System.gc();
			ImageView topPic = (ImageView) findViewById(R.id.top_pic);
			topPic.setImageResource(drawable);
			mTopPic = topPic;

			ImageView title2 = (ImageView) findViewById(R.id.title); 
			title2.setImageResource(info.getTitleResource());
			
			final View divider = findViewById(R.id.divider);
			// The divider and disclaimer reuse the copy color, so the whole text block takes the
			// stamp's color.
			divider.setBackgroundColor(info.getCopyColor());
			
			final TextView disclaimer = (TextView) findViewById(R.id.while_supplies_last);
			disclaimer.setTextColor(info.getCopyColor());

		} else {
			// No valid stamp: the screen closes without showing anything.
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

    /**
     * Sets up the action bar title
     */
    public void setupActionBar() {
    	// The returned action bar is not used; only the fixed title is set.
    	getSupportActionBar();
    	
    	setActionBarTitle("FLAVOR QUEST");
    }
}
