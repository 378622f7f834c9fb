// Stand-in for the Google Cast framework CastButtonFactory (play-services-cast-framework), which
// the registry does not serve. No cast device is ever found, so the button it sets up stays
// hidden.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    /**
     * Only hides the button. The Cast library's setUpMediaRouteButton instead gives the button the
     * Cast route selector.
     */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setVisibility(View.GONE);
    }
}
