// Stand-in for com.weigan.loopview.OnItemSelectedListener (not served by any registry): hears the item a
// user scrolls a LoopView to.
package com.weigan.loopview;

public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
