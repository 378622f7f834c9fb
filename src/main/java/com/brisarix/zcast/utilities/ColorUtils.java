/*
 * Derives UI colors from packed ARGB ints. It brightens a color by scaling each RGB channel, or
 * darkens it by scaling the HSV value. It sorts colors as light or dark by weighted luma, and
 * picks main and second colors from a Palette's swatches. Every method is static and keeps no
 * state. Both palette pickers walk the same six swatch kinds in the same order, so
 * getSecondaryColorFromPalette(p, getColorFromPalette(p)) skips the swatch the first picker chose
 * and returns a later one with a different RGB, or 0.
 */
package com.brisarix.zcast.utilities;

import android.graphics.Color;
import android.support.v7.graphics.Palette;

public class ColorUtils {

    /**
     * Tag passed to Logger.d by getSecondaryColorFromPalette.
     */
    private static final String TAG = "ColorUtils";

    /**
     * Multiplies each channel by fraction, so a fraction above 1 brightens and one below 1
     * darkens; only a channel pushed past the cap triggers the redistribution below.
     */
    public static int lighten(int color, double fraction) {
        double red = Color.red(color);
        double green = Color.green(color);
        double blue = Color.blue(color);
        red *= fraction;
        green *= fraction;
        blue *= fraction;
        // Just under 256, so the int casts at the end truncate every channel to at most 255.
        double threshold = 255.999;
        double max = Math.max(red, Math.max(green, blue));
        if (max > threshold) {
            // Spread the overflow of the brightest channel over the others to keep the hue
            double total = red + green + blue;
            // A sum of at least 3 × threshold means the average channel already sits at the cap,
            // so keeping the sum would need all three channels at the cap, which is plain white.
            if (total >= 3.0 * threshold) {
                return Color.WHITE;
            }
            // x and gray are chosen so the brightest channel lands exactly on threshold while the
            // channel sum stays unchanged. For example, (200,100,50) with fraction 1.5 becomes
            // (300,150,75), with total 525. That gives x ≈ 0.648 and gray ≈ 61.6, so the result is
            // about (255.999, 158.8, 110.2), cast to (255,158,110).
            double x = (3.0 * threshold - total) / (3.0 * max - total);
            double gray = threshold - x * max;
            red = gray + x * red;
            green = gray + x * green;
            blue = gray + x * blue;
        }
        // Alpha is fixed at 255, so a translucent input comes back opaque.
        return Color.argb(255, (int) red, (int) green, (int) blue);
    }

    /**
     * Scales the HSV value by 0.85 while hue and saturation stay, so a value of 1.0 becomes 0.85.
     * HSVToColor(float[]) sets alpha to 255, so the result is opaque.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.85f; // value component
        return Color.HSVToColor(hsv);
    }

    /**
     * Same as darken(int) with a caller-chosen factor; 1.0 leaves the value unchanged.
     */
    public static int darken(int color, double fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= fraction; // value component
        return Color.HSVToColor(hsv);
    }

    public static int getTextColorForBackground(int colorIntValue) {
        int R = Color.red(colorIntValue);
        int G = Color.green(colorIntValue);
        int B = Color.blue(colorIntValue);
        // k is Rec. 601 luma on a 0–255 scale. Yellow (255,255,0) gives about 225.9, which is
        // above 200, so the text color is dark gray.
        double k = 0.299 * R + (0.587 * G + 0.114 * B);
        if (k > 200) {
            return Color.DKGRAY;
        } else {
            return Color.WHITE;
        }
    }


    /**
     * Uses the same luma and the same cutoff as getTextColorForBackground, so it returns true
     * exactly when that method picks DKGRAY.
     */
    public static boolean isLightColor(int colorIntValue) {
        int R = Color.red(colorIntValue);
        int G = Color.green(colorIntValue);
        int B = Color.blue(colorIntValue);
        double k = 0.299 * R + (0.587 * G + 0.114 * B);
        if (k > 200) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDarkColor(int colorIntValue) {
        int R = Color.red(colorIntValue);
        int G = Color.green(colorIntValue);
        int B = Color.blue(colorIntValue);
        double k = 0.299 * R + (0.587 * G + 0.114 * B);
        // Luma below 55 counts as dark, so a color with luma from 55 to 200 is neither light nor
        // dark by these two checks.
        if (k < 55) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the first swatch present in the order vibrant, muted, dark vibrant, dark muted, light
     * vibrant, light muted. It returns white when the palette is null or has none of them.
     */
    public static int getColorFromPalette(Palette palette) {
        int defaultColor = Color.WHITE;
        if (palette != null) {
            if (palette.getVibrantSwatch() != null) {
                defaultColor = palette.getVibrantSwatch().getRgb();
            } else if (palette.getMutedSwatch() != null) {
                defaultColor = palette.getMutedSwatch().getRgb();
            } else if (palette.getDarkVibrantSwatch() != null) {
                defaultColor = palette.getDarkVibrantSwatch().getRgb();
            } else if (palette.getDarkMutedSwatch() != null) {
                defaultColor = palette.getDarkMutedSwatch().getRgb();
            } else if (palette.getLightVibrantSwatch() != null) {
                defaultColor = palette.getLightVibrantSwatch().getRgb();
            } else if (palette.getLightMutedSwatch() != null) {
                defaultColor = palette.getLightMutedSwatch().getRgb();
            }
        }
        return defaultColor;
    }

    /**
     * Walks the same swatch order as getColorFromPalette but passes over any swatch whose RGB
     * equals primaryColor, returning the first one that differs.
     */
    public static int getSecondaryColorFromPalette(Palette palette, int primaryColor) {
        int defaultColor = 0;
        Logger.d(TAG, "primaryColor: " + primaryColor);
        if (palette != null) {
            if (palette.getVibrantSwatch() != null) {
                defaultColor = palette.getVibrantSwatch().getRgb();
                Logger.d(TAG, "getVibrantSwatch defaultColor: " + defaultColor);
                if (defaultColor != primaryColor) {
                    return defaultColor;
                }
            }
            if (palette.getMutedSwatch() != null) {
                defaultColor = palette.getMutedSwatch().getRgb();
                Logger.d(TAG, "getMutedSwatch defaultColor: " + defaultColor);
                if (defaultColor != primaryColor) {
                    return defaultColor;
                }
            }
            if (palette.getDarkVibrantSwatch() != null) {
                defaultColor = palette.getDarkVibrantSwatch().getRgb();
                Logger.d(TAG, "getDarkVibrantSwatch defaultColor: " + defaultColor);
                if (defaultColor != primaryColor) {
                    return defaultColor;
                }
            }
            if (palette.getDarkMutedSwatch() != null) {
                defaultColor = palette.getDarkMutedSwatch().getRgb();
                Logger.d(TAG, "getDarkMutedSwatch defaultColor: " + defaultColor);
                if (defaultColor != primaryColor) {
                    return defaultColor;
                }
            }
            if (palette.getLightVibrantSwatch() != null) {
                defaultColor = palette.getLightVibrantSwatch().getRgb();
                Logger.d(TAG, "getLightVibrantSwatch defaultColor: " + defaultColor);
                if (defaultColor != primaryColor) {
                    return defaultColor;
                }
            }
            if (palette.getLightMutedSwatch() != null) {
                defaultColor = palette.getLightMutedSwatch().getRgb();
                Logger.d(TAG, "getLightMutedSwatch defaultColor: " + defaultColor);
                if (defaultColor != primaryColor) {
                    return defaultColor;
                }
            }
        }
        // 0 means no differing swatch was found, and it is also the result for a null palette.
        return 0;
    }

}
