/*
 * Static store of the theme colors that the custom views read, filled from app settings by init or
 * invalidate and derived once per call. Until init runs, every getter returns zero. Views built
 * earlier keep the colors they read at construction. After a theme change, invalidate must run
 * before new views are created.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Theme;
import com.brisarix.zcast.utilities.ColorUtils;

public class ColorCache {

    private static int sSelectedTheme;
    private static int sMainTextColor;
    private static int sHeaderTextColor;
    private static int sTopPanelColor;
    private static int sStatusBarColor;
    private static int sMainBackgroundColor;
    private static int sSecondaryBackgroundColor;
    private static int sAccentColor;

    public static void init(Context context) {
        invalidate(context);
    }

    public static void invalidate(Context context) {
        sSelectedTheme = AppSetting.getSelectedTheme(context);
        sAccentColor = AppSetting.getAccentColor(context);
        sMainBackgroundColor = AppSetting.getPrimaryBackgroundColor(context);
        // The black theme uses a fixed resource color for cards instead of the stored secondary
        // background.
        if (sSelectedTheme == Theme.BLACK) {
            sSecondaryBackgroundColor = ContextCompat.getColor(context, R.color.black_foreground);
        } else {
            sSecondaryBackgroundColor = AppSetting.getSecondaryBackgroundColor(context);
        }
        // Text colors are derived rather than stored: main text contrasts with the card
        // background, and header text with the accent.
        sMainTextColor = ColorUtils.getTextColorForBackground(sSecondaryBackgroundColor);
        sHeaderTextColor = ColorUtils.getTextColorForBackground(sAccentColor);
        // The light theme keeps the top panel on the main background and darkens it by 0.95 for
        // the status bar. Other themes use the card color with darken's default amount.
        if (sSelectedTheme == Theme.LIGHT) {
            sTopPanelColor = sMainBackgroundColor;
            sStatusBarColor = ColorUtils.darken(sMainBackgroundColor, 0.95);
        } else {
            sTopPanelColor = sSecondaryBackgroundColor;
            sStatusBarColor = ColorUtils.darken(sTopPanelColor);
        }
    }

    public static int getAccentColor() {
        return sAccentColor;
    }

    public static int getMainTextColor() {
        return sMainTextColor;
    }

    public static int getHeaderTextColor() {
        return sHeaderTextColor;
    }

    public static int getMainBackgroundColor() {
        return sMainBackgroundColor;
    }

    public static int getSecondaryBackgroundColor() {
        return sSecondaryBackgroundColor;
    }

    public static int getSelectedTheme() {
        return sSelectedTheme;
    }

    public static int getTopPanelColor() {
        return sTopPanelColor;
    }

    public static int getStatusBarColor() {
        return sStatusBarColor;
    }
}
