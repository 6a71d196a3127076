package com.bravara.activity.fqcms;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cysavio.meat.components.NetworkImageView;
import com.cysavio.meat.WidgetBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravara.R;

import org.nicktate.projectile.JsonElementListener;
import org.nicktate.projectile.Projectile;

/**
 * This is the BaseAdapter for the StampFragment that is used in conjuction with the GridView to provide the pieces of the Stamp Card that are displayed.
 * Depending on how many actual, real Yogurt Land visits a client has achieved, the getView method returns a NetworkImageView at various indices that will be placed in the GridView and displayed
 * Also, depending on how many times the client has achieved 5 and 10 rewards, the corresponding slots on the Stamp Card will also be switched to show that 5 and 10 rewards were achieved
 */
class StampAdapter extends BaseAdapter {

    protected Context mContext;

    protected NetworkImageView[][] mStamps;
    String[] mDetailUrls;
    protected int mClearedStamps;
    protected boolean mFiveReward;
    protected boolean mTenReward;
    protected ImageLoader mImageLoader;

    /**
     *
     * @param context The current activity context
     * @param clearedStamps How many visits the client has achieved
     * @param fivereward Whether or not they have already traversed the 5th Travel square
     * @param tenreward Whether or not they have already traversed the 10th Travel Square
     */
    public StampAdapter(Context context, int clearedStamps, boolean fivereward, boolean tenreward){

        mContext = context;
        mFiveReward= fivereward;
        mTenReward = tenreward;
        mClearedStamps = clearedStamps;
        mImageLoader = NetworkImageView.defaultImageLoader(mContext);

        Projectile.draw(mContext).aim("https://dpn1b2gvyegqv.cloudfront.net/prod/client175/property16/4.json").fire(new JsonElementListener() {
            @Override
            public void onResponse(JsonElement response) {
                JsonArray stamps = response.getAsJsonObject().get("Page").getAsJsonObject().get("yl-grid").getAsJsonObject().get("instances").getAsJsonObject().get("Passport").getAsJsonArray();
                JsonArray flavorPages = response.getAsJsonObject().get("Page").getAsJsonObject().get("yl-grid").getAsJsonObject().get("instances").getAsJsonObject().get("FlavorPages").getAsJsonArray();
                // The first Passport entry is skipped, so the grid has one cell fewer than the
                // array. Each cell keeps two prebuilt views: [0] for not yet earned and [1] for
                // earned.
                mStamps = new NetworkImageView[stamps.size()-1][2];
                mDetailUrls = new String[stamps.size() - 1];
                int urlIncrementor = 0;
                for (int i = 0; i < stamps.size()-1; i++) {
                    // The i+1 offset keeps grid position i matched to Passport entry i+1.
                    final JsonObject stampObject = stamps.get(i+1).getAsJsonObject();
                    mStamps[i][0] = new NetworkImageView(mContext);
                    mStamps[i][1] = new NetworkImageView(mContext);
                    // An entry missing either image gets no URL and no tag. It is then not counted
                    // by actualStampCount and does not advance urlIncrementor.
                    if(stampObject.has("active-img") && stampObject.has("inactive-img")) {
                        mStamps[i][0].setImageUrl(stampObject.get("inactive-img").getAsJsonObject().get("path").getAsString(), mImageLoader);
                        mStamps[i][1].setImageUrl(stampObject.get("active-img").getAsJsonObject().get("path").getAsString(),mImageLoader);
                        // Positions 9 and 19 are reward slots and get no flavor tag.
                        // urlIncrementor moves through FlavorPages separately, starting at index
                        // 1. Cells 0-8 use pages 1-9, cell 9 takes none, and cell 10 uses page 10.
                        if (i != 9 && i != 19) {
                            String mUrl = flavorPages.get(urlIncrementor + 1).getAsJsonObject().get("active-img").getAsJsonObject().get("path").getAsString();
                            mStamps[i][0].setTag(mUrl);
                            mStamps[i][1].setTag(mUrl);
                            ++urlIncrementor;
                        }
                    }
                    // Every cell is a fixed 150dp tall and fills its column's width.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, WidgetBuilder.dpToPx(150, mContext));
                    mStamps[i][0].setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mStamps[i][0].setLayoutParams(params);
                    mStamps[i][0].setErrorImageResId(R.drawable.yl_biggulp);
                    mStamps[i][1].setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mStamps[i][1].setLayoutParams(params);
                    mStamps[i][1].setErrorImageResId(R.drawable.yl_biggulp);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("BBLog", "Error");
            }
        });
    }

    @Override
    public int getCount() {
        // Until the response arrives mStamps is null, so the grid has no cells. After an error it
        // stays empty.
        return mStamps!=null ? mStamps.length : 0;
    }

    @Override
    public Object getItem (int position){
        return position;
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    // Maps a visit count to a grid position, skipping the reward slots that carry no detail tag
    public int actualStampCount(int stampsVisited){
        int stampCount;
        // With zero visits nothing is earned. Otherwise the default of 20 applies when the count
        // is larger than the number of tagged cells.
        if(stampsVisited == 0) {
            stampCount = 0;
        } else {
            stampCount = 20;
        }
        // Only tagged cells count as visits, and the result is the position just after the Nth
        // one. For example, 10 visits map to cells 0-8 plus cell 10, so the result is 11.
        int indexCount = 0;
        for (int j = 0; j < mStamps.length; j++) {
            if(mStamps[j][0].getTag()!=null) {
                indexCount++;
                if (indexCount == stampsVisited){
                    stampCount = j+1;
                }
            }
        }
        return stampCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Visit cells are earned below the mapped count. Reward cells 9 and 19 ignore it and show
        // their reward flags instead.
        boolean stampAchieved = position<actualStampCount(mClearedStamps);
        if(position==9)
            stampAchieved=mFiveReward;
        if(position==19)
            stampAchieved=mTenReward;
        // convertView is ignored, so each position always returns the same view instance.
        return mStamps[position][stampAchieved ? 1 : 0];
    }

}
