/*
 * View helpers: converts dp to pixels with the system display density, and makes any number of
 * views visible in one call.
 */
package com.brisarix.zcast.view;

import android.content.res.Resources;
import android.view.View;

public class ViewUtils {

    /** Density-independent pixels to pixels, rounded, using the system display density. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void setViewsVisible(View... views) {
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
        }
    }
}
