/*
 * Stand-in for com.github.aakira.expandablelayout.ExpandableRelativeLayout from the aakira
 * expandable-layout library, which no registry serves. A RelativeLayout that is expanded while
 * VISIBLE and collapsed while GONE (the layout's visibility sets how it starts); toggle switches
 * at once, with no animation.
 */
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggle() {
        setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
