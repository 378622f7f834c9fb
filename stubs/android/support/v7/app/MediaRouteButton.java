// Stand-in for the support mediarouter MediaRouteButton (com.android.support:mediarouter-v7),
// which the registry does not serve. No route is ever found, so the button stays hidden and
// draws nothing.
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Has no setRouteSelector and no click dialog, unlike the library's button.
 */
public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }
}
