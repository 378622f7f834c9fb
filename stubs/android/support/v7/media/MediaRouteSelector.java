// Stand-in for the support mediarouter MediaRouteSelector (com.android.support:mediarouter-v7),
// which the registry does not serve. Holds the control categories of the routes asked for.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {

    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = Collections.unmodifiableList(controlCategories);
    }

    public static final class Builder {

        private final List<String> mCategories = new ArrayList<>();

        /**
         * Accepts null here; the library's Builder throws IllegalArgumentException for null.
         */
        public Builder addControlCategory(String category) {
            if (!mCategories.contains(category)) {
                mCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(mCategories));
        }
    }
}
