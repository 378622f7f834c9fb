/*
 * Hooks a view holder implements to react when it is selected and when that selection clears.
 */
package com.brisarix.zcast.ui.interfaces.item_touch_helper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
