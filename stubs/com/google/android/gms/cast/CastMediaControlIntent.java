// Stand-in for the Google Cast CastMediaControlIntent (play-services-cast), which the registry
// does not serve. Only the route category the app builds its MediaRouteSelector from.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    private CastMediaControlIntent() {
    }

    /**
     * The media route control category for cast devices running the given receiver app.
     */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
