package com.bravara.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.bravara.R;
import com.bravara.model.CardAccountManager;

/**
 * Base of the Flavor Quest screens. A screen's own layout is put into the default layout, which
 * holds the tab bar below it, and the nav bar can be tinted.
 */
public class FlavorQuestBaseActivity extends NativeBaseActivity {

    /**
     * Flavor Quest points, the balance of point wallet 15. Kept for when no account data is
     * loaded.
     */
    public static int sPointCount = 0;

    /**
     * The wallet 15 balance of the loaded account, or the last count kept when none is loaded.
     */
    public static int pointCount() {
        AccountInformation info = CardAccountManager.getInstance().pxAccountInformation;
        if (info != null) {
            for (Balance b : info.getPointBalances()) {
                if (b.getWalletCode() == 15) {
                    sPointCount = b.getBalance().intValue();
                }
            }
        }
        return sPointCount;
    }

    /**
     * Called after super.onCreate, so the tab bar that BaseFragmentActivity looks for there is
     * only filled here, once the default layout is in place.
     */
    public void setContentViewWithDefaultLayout(Bundle savedInstanceState, int layoutResId) {
        setContentView(R.layout.flavorquest_nav);
        ViewGroup frame = (ViewGroup) findViewById(R.id.frame);
        getLayoutInflater().inflate(layoutResId, frame, true);

        LinearLayout tabbar = (LinearLayout) findViewById(R.id.bbmeat_ios_menu);
        if (json != null) {
            addIosAppMenu(tabbar);
        }
    }

    /**
     * A full ARGB colour, laid over black, so a low alpha leaves the bar dark enough for its white
     * title.
     */
    public void setNavBackgroundColor(int color) {
        getSupportActionBar().setBackgroundDrawable(
                new LayerDrawable(new Drawable[] {new ColorDrawable(Color.BLACK), new ColorDrawable(color)}));
    }
}
