/*
 * Callback asking the implementer to begin dragging the given view holder.
 */
package com.brisarix.zcast.ui.interfaces.item_touch_helper;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
