/*
 * Holds one app-wide Typeface, loaded lazily from the assets under the name stored in the font
 * setting. init must run first, because it records whether the system font is chosen, and then
 * getTypeface returns null. clearCache drops the loaded face so the next call reads the setting
 * again.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.application.CastBack;

public class FontCache {

    public static final String DEFAULT_FONT = "Rubik-Regular.ttf";
    public static final String SYSTEM_FONT = "System";
    private static final String KEY_SELECTED_FONT = "KEY_SELECTED_FONT";

    /**
     * Stays false until init runs, so before that getTypeface always tries to load an asset font.
     */
    private static boolean isUsingSystemFonts;
    private static Typeface sSelectedTypeFace;

    public static void clearCache() {
        sSelectedTypeFace = null;
    }//clearCache()

    public static void init(Context context) {
        // Only refreshes the flag and leaves the cached face alone, so clearCache is also needed
        // for a font change to take effect.
        isUsingSystemFonts = AppSetting.getFontSetting(context).equals(SYSTEM_FONT);
    }//init()

    @Nullable
    public static Typeface getTypeface() {
        if (isUsingSystemFonts) {
            return null;
        }//if

        if (sSelectedTypeFace == null) {
            try {
                // The stored setting is used directly as an asset file name, for example
                // "Rubik-Regular.ttf".
                sSelectedTypeFace = Typeface.createFromAsset(
                        CastBack.getInstance().getAssets(), AppSetting.getFontSetting(CastBack.getInstance())
                );
            } catch (Exception exception) {
                // If the named asset cannot be loaded, falls back to DEFAULT_FONT; if that fails
                // too, the exception reaches the caller.
                sSelectedTypeFace = Typeface.createFromAsset(
                        CastBack.getInstance().getAssets(), DEFAULT_FONT
                );
            }
        }

        return sSelectedTypeFace;
    }//getTypeface()

}
