package com.lanvofen.android.ferace.view.swipelistview;

/**
 * Fills the menu that a swipe uncovers on a row; called once for each row view made.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
