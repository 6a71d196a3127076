/*
 * Small replacement for the SlidingMenu library's SlidingMenu (com.slidingmenu.lib), written for
 * this project; not the real library, which is not served in a usable form. It holds the menu
 * behind the content and switches which of the two is shown, without sliding or animation.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** attachToActivity style: the whole window (action bar included) becomes the content. */
    public static final int SLIDING_WINDOW = 0;
    /** attachToActivity style: only the activity's content view becomes the content. */
    public static final int SLIDING_CONTENT = 1;

    private View mMenu;
    private View mContent;
    private boolean mMenuShowing = false;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the activity's window (or content) view as this menu's content and puts this menu in
     * its place. The action bar overlay flag has no effect here.
     */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        ViewGroup parent = slideStyle == SLIDING_CONTENT
                ? (ViewGroup) activity.findViewById(android.R.id.content)
                : (ViewGroup) activity.getWindow().getDecorView();
        mContent = parent.getChildAt(0);
        parent.removeView(mContent);
        addView(mContent);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        update();
    }

    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        addView(mMenu, 0);
        update();
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu(boolean animate) {
        mMenuShowing = true;
        update();
    }

    public void showContent(boolean animate) {
        mMenuShowing = false;
        update();
    }

    public void toggle(boolean animate) {
        if (mMenuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    private void update() {
        if (mMenu != null) {
            mMenu.setVisibility(mMenuShowing ? VISIBLE : GONE);
        }
        if (mContent != null) {
            mContent.setVisibility(mMenuShowing ? GONE : VISIBLE);
        }
    }
}
