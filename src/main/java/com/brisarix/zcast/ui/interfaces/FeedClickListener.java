/*
 * Reports a tapped feed by list position, or by name together with its image view.
 */
package com.brisarix.zcast.ui.interfaces;

import android.widget.ImageView;

public interface FeedClickListener {
    void onFeedClicked(int position);

    void onFeedClicked(String name, ImageView imageView);
}
