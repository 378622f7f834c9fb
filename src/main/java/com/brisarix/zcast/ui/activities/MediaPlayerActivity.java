/*
 * Hosts one MediaPlayerFragment and hands it the accent color that ColorCache holds when the
 * fragment is created.
 */
package com.brisarix.zcast.ui.activities;

import android.support.v4.app.Fragment;

import com.brisarix.zcast.ui.fragments.MediaPlayerFragment;
import com.brisarix.zcast.ui.view.custom.ColorCache;

public class MediaPlayerActivity extends BaseSingleFragmentActivity {

    @Override
    protected Fragment createFragmentOne() {
        return MediaPlayerFragment.newInstance(ColorCache.getAccentColor());
    }
}
