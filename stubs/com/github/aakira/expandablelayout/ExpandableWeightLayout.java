/*
 * Stand-in for com.github.aakira.expandablelayout.ExpandableWeightLayout from the aakira
 * expandable-layout library, which no registry serves. A LinearLayout that is expanded while
 * VISIBLE and collapsed while GONE; expand and collapse switch at once (no animation) and tell
 * the listener.
 */
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ExpandableWeightLayout extends LinearLayout {

    private ExpandableLayoutListener listener;

    public ExpandableWeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return getVisibility() == View.VISIBLE;
    }

    public void expand() {
        if (listener != null) {
            listener.onPreOpen();
            listener.onAnimationStart();
        }
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onAnimationEnd();
            listener.onOpened();
        }
    }

    public void collapse() {
        if (listener != null) {
            listener.onPreClose();
            listener.onAnimationStart();
        }
        setVisibility(View.GONE);
        if (listener != null) {
            listener.onAnimationEnd();
            listener.onClosed();
        }
    }
}
