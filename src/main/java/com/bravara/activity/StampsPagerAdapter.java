/*
 * Builds the five pages of a stamp card, each a FlavorQuestStampsFragment holding four stamps,
 * from the account balances held by CardAccountManager. initRewards reads the stamp count and
 * which of five reward wallets hold a reward into fields, and getItem then reads those fields to
 * pick each stamp's unchecked and checked drawables and whether it shows as selected. Calling
 * notifyDataSetChanged re-reads the account first, and getItemPosition makes the pager rebuild
 * every page, so new balances appear on all pages.
 */
package com.bravara.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.bravara.R;
import com.bravara.fragments.FlavorQuestStampsFragment;
import com.bravara.model.CardAccountManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StampsPagerAdapter extends FragmentStatePagerAdapter {

	protected int mSelectedStampCount = 0;
	/**
	 * One flag per reward slot, in the same order as mRewardIndices, mRewardTextIndices and
	 * mWallets; true means that wallet's reward balance is exactly 1.
	 */
	protected List<Boolean> mRewardsActive = Arrays.asList(false, false, false, false, false);

	/**
	 * Stamp numbers, counted 1 to 20 across pages, whose unchecked image becomes a redeemed image
	 * once reached; 3 is the bottom-left stamp on page 0 and 7 the same slot on page 1. The text
	 * indices are the bottom-right stamps that follow them: 4, 8 and so on.
	 */
	protected List<Integer> mRewardIndices = Arrays.asList(3, 7, 11, 15, 19);
    protected List<Integer> mRewardTextIndices = Arrays.asList(4, 8, 12, 16, 20);
	/**
	 * Wallet codes for reward slots 0 to 4; indexOf turns a reward balance's wallet code into its
	 * slot, so code 21 sets slot 2.
	 */
	protected List<Integer> mWallets = Arrays.asList(19, 20, 21, 16, 22);

	protected boolean mTwoReward = false;
	protected boolean mThreeReward = false;
	protected boolean mFourReward = false;
	protected boolean mFiveReward = false;
    protected boolean mSixReward = false;
    protected boolean mTenReward = false;
	
    
	/**
	 * Redeemed variants exist only for the third drawable pair (the _2 images) of each page, which
	 * belongs to the stamp numbered in mRewardIndices.
	 */
	protected static Map<Integer, Integer> sRedeemedLookup = new HashMap<Integer, Integer>();
	static {
		sRedeemedLookup.put(R.drawable.stamp_0_2, R.drawable.stamp_0_2_redeemed);
		sRedeemedLookup.put(R.drawable.stamp_1_2, R.drawable.stamp_1_2_redeemed);
		sRedeemedLookup.put(R.drawable.stamp_2_2, R.drawable.stamp_2_2_redeemed);
		sRedeemedLookup.put(R.drawable.stamp_3_2, R.drawable.stamp_3_2_redeemed);
		sRedeemedLookup.put(R.drawable.stamp_4_2, R.drawable.stamp_4_2_redeemed);
	}

	/**
	 * For each page, four pairs of unchecked and checked drawables in the order top left, top
	 * right, bottom left, bottom right; getItem reads pair i at indices 2i and 2i+1.
	 */
	protected static Map<Integer, int[]> sResourcesForIndex = new HashMap<Integer, int[]>();
    static {
    	sResourcesForIndex.put(0, new int[] { 
    			R.drawable.stamp_0_0, R.drawable.stamp_0_0_checked, R.drawable.stamp_0_1,
    			R.drawable.stamp_0_1_checked, R.drawable.stamp_0_2, R.drawable.stamp_0_2_checked,
    			R.drawable.stamp_0_3, R.drawable.stamp_0_3_checked});

    	sResourcesForIndex.put(1, new int[] { 
    			R.drawable.stamp_1_0, R.drawable.stamp_1_0_checked, R.drawable.stamp_1_1,
    			R.drawable.stamp_1_1_checked, R.drawable.stamp_1_2, R.drawable.stamp_1_2_checked,
    			R.drawable.stamp_1_3, R.drawable.stamp_1_3_checked});

    	sResourcesForIndex.put(2, new int[] { 
    			R.drawable.stamp_2_0, R.drawable.stamp_2_0_checked, R.drawable.stamp_2_1,
    			R.drawable.stamp_2_1_checked, R.drawable.stamp_2_2, R.drawable.stamp_2_2_checked,
    			R.drawable.stamp_2_3, R.drawable.stamp_2_3_checked});

    	sResourcesForIndex.put(3, new int[] { 
    			R.drawable.stamp_3_0, R.drawable.stamp_3_0_checked, R.drawable.stamp_3_1,
    			R.drawable.stamp_3_1_checked, R.drawable.stamp_3_2, R.drawable.stamp_3_2_checked,
    			R.drawable.stamp_3_3, R.drawable.stamp_3_3_checked});

    	sResourcesForIndex.put(4, new int[] { 
    			R.drawable.stamp_4_0, R.drawable.stamp_4_0_checked, R.drawable.stamp_4_1,
    			R.drawable.stamp_4_1_checked, R.drawable.stamp_4_2, R.drawable.stamp_4_2_checked,
    			R.drawable.stamp_4_3, R.drawable.stamp_4_3_checked});
    }

    public StampsPagerAdapter(FragmentManager fm) {
    	super(fm);
    	
        initRewards();
    }

    /**
     * When no account information is loaded, the previous stamp count and reward flags stay as
     * they were.
     */
    protected void initRewards() {
    	CardAccountManager mgr = CardAccountManager.getInstance();
    	AccountInformation jalvivioInfo = mgr.pxAccountInformation;

        mTenReward = mFiveReward = false;
    	
    	if( jalvivioInfo != null ) {
        	for(Balance pointBalance : jalvivioInfo.getPointBalances()) {
        	    if(pointBalance.getWalletCode() == 15) {
                    // intValueExact throws ArithmeticException if the balance has a fraction or
                    // doesn't fit an int. The bonus is added afterwards, so a balance of 9 yields
                    // 9 + 3 = 12 selected stamps.
                    mSelectedStampCount = pointBalance.getBalance().intValueExact();
                    // Every third stamp earns an extra one
                    mSelectedStampCount += mSelectedStampCount / 3;
        	    }
        	}
        	
        	// Reset before reading, so a reward wallet absent from this response counts as
        	// inactive.
        	mRewardsActive = Arrays.asList(false, false, false, false, false);
        	
            for(Balance rewardBalance : jalvivioInfo.getRewardBalances()) {
                int whichWallet = mWallets.indexOf(rewardBalance.getWalletCode());
                if(whichWallet != -1)
                	mRewardsActive.set(whichWallet, rewardBalance.getBalance().intValueExact() == 1);
            }
    	}
    }
    
    @Override
    public void notifyDataSetChanged() {
    	initRewards();
    	
    	super.notifyDataSetChanged();
    }
    
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes FragmentStatePagerAdapter drop and recreate every page on
        // notifyDataSetChanged instead of keeping old fragments with stale stamps.
        return POSITION_NONE;
    }

	@Override
	public Fragment getItem(int position) {
		Fragment frag = null;
		
		// Positions outside 0 to 4 return null.
		if(position >= 0 && position < sResourcesForIndex.size()) {
			int[] resources = sResourcesForIndex.get(position);
			
			FlavorQuestStampsFragment urg = new FlavorQuestStampsFragment();

			int i = 0;
			for(int id : new int[] { R.id.stamp_top_left, R.id.stamp_top_right, R.id.stamp_bottom_left, R.id.stamp_bottom_right }) {
				// Example: page 2, bottom left (i = 2) gives stamp 2*4+2+1 = 11, which is slot 2
				// in mRewardIndices.
				int currentStamp = (position * 4 + i + 1);
				
				boolean selected = (currentStamp <= mSelectedStampCount);

				int offIndex = i * 2;
				i++;

				int offRes = resources[offIndex];
				int onRes = resources[offIndex + 1];
				
				boolean isFourReward = false;
				int whichRewardAmount = mRewardIndices.indexOf(currentStamp);
				
				// isFourReward marks a stamp found only in mRewardTextIndices. For these stamps,
				// the reached-but-inactive case uses the checked image instead of a redeemed one.
				if(whichRewardAmount == -1) {
					whichRewardAmount = mRewardTextIndices.indexOf(currentStamp);
					
					if(whichRewardAmount != -1)
						isFourReward = true;
				}

				if(whichRewardAmount != -1 && whichRewardAmount < mRewardsActive.size()) {
					boolean activeReward = mRewardsActive.get(whichRewardAmount);
					
					// An active reward shows its stamp as selected even before the count reaches
					// it. A reward stamp that has been reached but is inactive shows the redeemed
					// (or checked) image unselected, so sRedeemedLookup must hold every offRes it
					// is asked for.
					if(activeReward) {
						selected = true;
					} else if (selected) {
						offRes = !isFourReward ? sRedeemedLookup.get(offRes) : onRes;
						selected = false;
                    }
                }

				urg.setStampAtId(id, offRes, onRes, selected);
			}
			
			frag = urg;

        }

        return frag;
	}

	@Override
	public int getCount() {
		return sResourcesForIndex.size();
	}
}
