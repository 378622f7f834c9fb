package com.brisarix.zcast.ui.interfaces.item_touch_helper;

import android.support.v7.widget.RecyclerView;

/**
 * Interface to listen for a move or dismissal event from a {@link android.support.v7.widget.helper.ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Moves an item between adapter positions; the boolean reports whether the move was accepted.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position);
}
