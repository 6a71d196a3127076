package com.cysavio.meat.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling page body of the layout bbmeat_standard_linearlayout; PageFragment finds it as
 * the layout's first child and the page's LinearLayout as its only child.
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
