/*
 * A custom frame view that inflates the Flavor Quest button bar and sends scan and rewards taps to
 * the hosting FlavorQuestHomeActivity. It also shows that activity's stamp count. During init it
 * fetches the CMS JSON at FlavorQuestFragment.CMS_URL and loads one image into each button from
 * the "Buttons" array. Each listener and the initial count cast getContext() to
 * FlavorQuestHomeActivity, so the view only works inside that activity. setStampCount is the only
 * way to change the count after inflation.
 */
package com.bravara.activity.fqcms;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cysavio.meat.components.NetworkImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.bravara.R;

import org.nicktate.projectile.JsonElementListener;
import org.nicktate.projectile.Projectile;

public class FQMenu extends FrameLayout {

    NetworkImageView vVisits;
    NetworkImageView vScan;
    NetworkImageView vRewards;
    TextView vCount;
    ImageLoader mImageLoader;

    public FQMenu(Context ctx) {
        super(ctx);
        init(ctx, null);
    }

    public FQMenu(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx, attrs);
    }

    public FQMenu(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx, attrs);
    }

    protected void init(Context ctx, AttributeSet attrs) {
        // Inflating with this view as the root attaches the layout's children directly, so the
        // findViewById calls below search this view's own subtree.
        LayoutInflater.from(ctx).inflate(R.layout.view_fqmenu, this);

        vVisits = (NetworkImageView)findViewById(R.id.visits);
        vScan = (NetworkImageView)findViewById(R.id.scan);
        vRewards = (NetworkImageView)findViewById(R.id.rewards);
        vCount = (TextView)findViewById(R.id.count);

        // Only scan and rewards get click listeners; the visits image has no click handling here.
        vScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The cast throws ClassCastException if the view is inflated under any context
                // other than FlavorQuestHomeActivity.
                FlavorQuestHomeActivity host = (FlavorQuestHomeActivity)getContext();
                host.navigateScan();
            }
        });

        vRewards.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlavorQuestHomeActivity host = (FlavorQuestHomeActivity)getContext();
                host.navigateRewards();
            }
        });

        // One loader is kept in a field so the response callback can reuse it for all three image
        // URLs.
        mImageLoader = NetworkImageView.defaultImageLoader(ctx);

        Projectile.draw(ctx)
                .aim(FlavorQuestFragment.CMS_URL)
                .fire(new JsonElementListener() {
                    @Override
                    public void onResponse(JsonElement jsonElement) {
                        // The path is Page → yl-grid → instances → Buttons; a missing key at any
                        // level makes get() return null, and the chained call then throws inside
                        // the callback.
                        JsonArray buttons = jsonElement.getAsJsonObject().get("Page").getAsJsonObject().get("yl-grid").getAsJsonObject().get("instances").getAsJsonObject().get("Buttons").getAsJsonArray();
                        // CMS order maps onto views by position: entry 0 sets the scan image,
                        // entry 1 rewards and entry 2 visits.
                        NetworkImageView[] buttonViews = {vScan, vRewards, vVisits};
                        for (int i = 0; i < buttons.size(); i++) {
                            buttonViews[i].setImageUrl(buttons.get(i).getAsJsonObject().get("active-img").getAsJsonObject().get("path").getAsString(), mImageLoader);
                        }
                    }

                    @Override
                    public void onError(VolleyError e) {
                        Log.d("BBLog", "Error fetching FQ buttons.");
                    }
                });

        // The count is read once at inflation; later changes reach the view only through
        // setStampCount.
        FlavorQuestHomeActivity host = (FlavorQuestHomeActivity)getContext();
        setStampCount(host.getStampCount());
    }

    public void setStampCount(int count) {
        vCount.setText(String.valueOf(count));
    }

}
