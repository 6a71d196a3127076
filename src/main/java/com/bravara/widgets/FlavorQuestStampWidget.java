/*
 * A clickable stamp that flips between an unselected and a selected image, sends an analytics
 * event on each click, and then either plays a scale-down animation and opens a detail screen,
 * shows a toast, or opens the reward screen. Two static maps keyed by drawable id drive these
 * choices, so setStampResources must be called before clicks mean anything. The static
 * sStampSelected flag is shared by every instance and gates the detail transition. onClick starts
 * the animation, and onAnimationEnd performs the navigation.
 */
package com.bravara.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cysavio.meat.BBAnalytics;
import com.bravara.R;
import com.bravara.activity.FlavorQuestBaseActivity;
import com.bravara.activity.FlavorQuestStampDetailActivity;
import com.bravara.activity.MyCardRewardLandingActivity;

import java.util.HashMap;
import java.util.Map;

public class FlavorQuestStampWidget extends FrameLayout implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Shared by all stamps. After the static initializer, this class only ever sets it to true, so
     * once one stamp starts its detail transition, later clicks on any stamp skip the detail
     * branch until other code clears it.
     */
    public static boolean sStampSelected;
    /**
     * Keys are unselected stamp ids, and values are the banner id sent to the detail screen; a
     * stamp whose unselected id is absent has no details page.
     */
    protected static Map<Integer, Integer> sDetailLookup = new HashMap<Integer, Integer>();
    /**
     * Holds both the plain and the checked id of each stamp, so onClick can look up whichever
     * image is currently shown; a missing key means no event is sent.
     */
    protected static Map<Integer, String> sAnalyticsLookup;
    ViewFlipper vStampFlipper;
    boolean mIsSelected = false;
    /**
     * Kept so onAnimationEnd navigates only for this scale-down and not for any other animation
     * run on this view.
     */
    Animation mScaleDownAnim;
    static {
        // Only columns 0 and 1 of rows 0 to 4 get a banner, so stamps in columns 2 and 3 always
        // take the toast or reward branch of onClick.
        sDetailLookup.put(R.drawable.stamp_0_0, R.drawable.stamp_0_0_banner);
        sDetailLookup.put(R.drawable.stamp_0_1, R.drawable.stamp_0_1_banner);
        sDetailLookup.put(R.drawable.stamp_1_0, R.drawable.stamp_1_0_banner);
        sDetailLookup.put(R.drawable.stamp_1_1, R.drawable.stamp_1_1_banner);
        sDetailLookup.put(R.drawable.stamp_2_0, R.drawable.stamp_2_0_banner);
        sDetailLookup.put(R.drawable.stamp_2_1, R.drawable.stamp_2_1_banner);
        sDetailLookup.put(R.drawable.stamp_3_0, R.drawable.stamp_3_0_banner);
        sDetailLookup.put(R.drawable.stamp_3_1, R.drawable.stamp_3_1_banner);
        sDetailLookup.put(R.drawable.stamp_4_0, R.drawable.stamp_4_0_banner);
        sDetailLookup.put(R.drawable.stamp_4_1, R.drawable.stamp_4_1_banner);

        sAnalyticsLookup = new HashMap<Integer, String>();
        // Columns 2 and 3 share reward-icon event names, where the checked image reports "Accrued"
        // and the plain one reports "Non-Accrued".
        sAnalyticsLookup.put(R.drawable.stamp_0_0, "Views_Cosmo_Sorbet_Details");
        sAnalyticsLookup.put(R.drawable.stamp_0_0_checked, "Views_Cosmo_Sorbet_Details");
        sAnalyticsLookup.put(R.drawable.stamp_0_1, "Views_Caramel_Macc_Details");
        sAnalyticsLookup.put(R.drawable.stamp_0_1_checked, "Views_Caramel_Macc_Details");
        sAnalyticsLookup.put(R.drawable.stamp_0_2, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_0_2_checked, "Views_Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_0_3, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_0_3_checked, "Views_Accrued_rewardIcon");

        sAnalyticsLookup.put(R.drawable.stamp_1_0, "Views_Mojito_Sorbet_Details");
        sAnalyticsLookup.put(R.drawable.stamp_1_0_checked, "Views_Mojito_Sorbet_Details");
        sAnalyticsLookup.put(R.drawable.stamp_1_1, "Views_Lava_Flow_Sorbet_Details");
        sAnalyticsLookup.put(R.drawable.stamp_1_1_checked, "Views_Lava_Flow_Sorbet_Details");
        sAnalyticsLookup.put(R.drawable.stamp_1_2, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_1_2_checked, "Views_Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_1_3, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_1_3_checked, "Views_Accrued_rewardIcon");

        sAnalyticsLookup.put(R.drawable.stamp_2_0, "Views_Mango_Peach_Tea_Sorb_Details");
        sAnalyticsLookup.put(R.drawable.stamp_2_0_checked, "Views_Mango_Peach_Tea_Sorb_Details");
        sAnalyticsLookup.put(R.drawable.stamp_2_1, "Views_Mudslide_Details");
        sAnalyticsLookup.put(R.drawable.stamp_2_1_checked, "Views_Mudslide_Details");
        sAnalyticsLookup.put(R.drawable.stamp_2_2, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_2_2_checked, "Views_Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_2_3, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_2_3_checked, "Views_Accrued_rewardIcon");

        sAnalyticsLookup.put(R.drawable.stamp_3_0, "Views_S'mores_Details");
        sAnalyticsLookup.put(R.drawable.stamp_3_0_checked, "Views_S'mores_Details");
        sAnalyticsLookup.put(R.drawable.stamp_3_1, "Views_Wild_Berry_Tart_Details");
        sAnalyticsLookup.put(R.drawable.stamp_3_1_checked, "Views_Wild_Berry_Tart_Details");
        sAnalyticsLookup.put(R.drawable.stamp_3_2, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_3_2_checked, "Views_Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_3_3, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_3_3_checked, "Views_Accrued_rewardIcon");

        sAnalyticsLookup.put(R.drawable.stamp_4_0, "Views_Strawb_Mang_Sorbet_Details");
        sAnalyticsLookup.put(R.drawable.stamp_4_0_checked, "Views_Strawb_Mang_Sorbet_Details");
        sAnalyticsLookup.put(R.drawable.stamp_4_1, "Views_Dark_Choc_Sorb_Details");
        sAnalyticsLookup.put(R.drawable.stamp_4_1_checked, "Views_Dark_Choc_Sorb_Details");
        sAnalyticsLookup.put(R.drawable.stamp_4_2, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_4_2_checked, "Views_Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_4_3, "Views_Non-Accrued_rewardIcon");
        sAnalyticsLookup.put(R.drawable.stamp_4_3_checked, "Views_Accrued_rewardIcon");

        sStampSelected = false;
    }

    /**
     * Both stay 0 until setStampResources runs; 0 is never a valid resource id, so a click before
     * then finds no event and no details page.
     */
    int mSelectedResource;
    int mUnselectedResource;

    public FlavorQuestStampWidget(Context ctx) {
        super(ctx);
        initialize(ctx);
    }

    public FlavorQuestStampWidget(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initialize(ctx);
    }

    protected void initialize(Context ctx) {
        // Passing this as root attaches the layout to this frame and returns this frame, so the
        // lookup searches the inflated children.
        ViewGroup vStampFlipperWrapper = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.flavorquest_stamp_widget, this);
        vStampFlipper = (ViewFlipper) vStampFlipperWrapper.findViewById(R.id.stamp_flipper);
        // The whole frame is the touch target, so clicks anywhere on the stamp reach onClick.
        this.setOnClickListener(this);
    }

    /**
     * The unselected id alone decides whether a details page exists, while both ids are used for
     * analytics.
     */
    public void setStampResources(int unselected, int selected) {
        mSelectedResource = selected;
        mUnselectedResource = unselected;

        ImageView unselectedStamp = (ImageView) vStampFlipper.findViewById(R.id.stamp);
        ImageView selectedStamp = (ImageView) vStampFlipper.findViewById(R.id.selected_stamp);

        unselectedStamp.setImageResource(unselected);
        selectedStamp.setImageResource(selected);
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
        // Child 1 is shown when selected and child 0 otherwise, so the flipper's children must be
        // laid out in that order.
        vStampFlipper.setDisplayedChild(isSelected ? 1 : 0);
    }

    public boolean getIsSelected() {
        return mIsSelected;
    }

    protected boolean hasDetailsPage() {
        // Depends only on the unselected id, so a checked stamp with a banner still counts as
        // having details.
        return sDetailLookup.containsKey(mUnselectedResource);
    }

    protected void moveToDetailsPage() {
        FlavorQuestBaseActivity context = null;
        // Any other context, such as a wrapping context, makes this a silent no-op.
        if (getContext() instanceof FlavorQuestBaseActivity) {
            context = (FlavorQuestBaseActivity) getContext();
        }

        if (context != null) {
            Intent intent = context.getNavigationIntent(FlavorQuestStampDetailActivity.class);
            // "country" carries the banner drawable id, and "selected" tells the detail screen
            // whether the stamp is checked.
            intent.putExtra("country", sDetailLookup.get(mUnselectedResource));
            intent.putExtra("selected", getIsSelected());
            context.startActivity(intent);
            // Both no_anim arguments replace the default window transition, because the scale-down
            // has already played.
            context.overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, for example after returning from the detail screen, this drops any
        // leftover scale-down and redraws the stamp.
        if (hasFocus) {
            clearAnimation();
            invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        FlavorQuestBaseActivity context = null;
        if (getContext() instanceof FlavorQuestBaseActivity) {
            context = (FlavorQuestBaseActivity) getContext();
        }

        // Example: a selected stamp built from stamp_0_2 and stamp_0_2_checked looks up
        // stamp_0_2_checked and sends "Views_Accrued_rewardIcon".
        int clickedResource = getIsSelected() ? mSelectedResource : mUnselectedResource;
        String analyticsAction = sAnalyticsLookup.get(clickedResource);
        if (context != null && analyticsAction != null) {
            BBAnalytics bba = BBAnalytics.getInstance(context.getApplication());
            bba.sendEvent(analyticsAction);
        }

        // The details branch wins only if no stamp has started one yet. Otherwise an unselected
        // stamp shows the keep-visiting toast and a selected one opens the reward landing screen.
        // Example: stamp_1_0 animates to details, while stamp_1_2 never does.
        if (hasDetailsPage() && !sStampSelected) {
            sStampSelected = true;
            moveToDetailsPageAnimated();
        }
        else if (context != null) {
            if (!getIsSelected()) {
                String toastMsg = context.getString(R.string.getreal_keep_visiting);
                Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
            }
            else {
                Intent intent = context.getNavigationIntent(MyCardRewardLandingActivity.class);
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
            }
        }
    }

    protected void moveToDetailsPageAnimated() {
        mScaleDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down);
        // The listener is set before starting, so onAnimationEnd is sure to see this animation
        // finish.
        mScaleDownAnim.setAnimationListener(this);
        startAnimation(mScaleDownAnim);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Navigation waits for the scale-down to finish, so the shrink is visible before the new
        // screen appears.
        if (animation == mScaleDownAnim) {
            moveToDetailsPage();
        }
    }
}
