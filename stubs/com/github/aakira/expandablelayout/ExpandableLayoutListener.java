/*
 * Stand-in for com.github.aakira.expandablelayout.ExpandableLayoutListener from the aakira
 * expandable-layout library, which no registry serves. Holds the callbacks the app implements.
 */
package com.github.aakira.expandablelayout;

public interface ExpandableLayoutListener {
    void onAnimationStart();

    void onAnimationEnd();

    void onPreOpen();

    void onPreClose();

    void onOpened();

    void onClosed();
}
