/*
 * Receives item taps with position, view and item, and long presses without the view.
 */
package com.brisarix.zcast.ui.interfaces;

import android.view.View;

public interface RecyclerClickListener {
    void onItemClicked(int position, View view, Object item);

    void onItemLongClicked(int position, Object item);
}
