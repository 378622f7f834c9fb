/*
 * Base for the app's screens. onCreate inflates the subclass's layout, runs the initUI hook,
 * paints views with the colors held by ColorCache, sets the recents-screen task description, then
 * wires an optional back view to onBackPressed. Coloring is split into small apply methods and
 * empty hooks (applyColorAccent, setNavigationBarColor, onColorPaletteGenerated) that subclasses
 * override. As a palette listener it turns a generated Palette into one color and pushes it to
 * those hooks and the task description, which is a static shared by every instance.
 */
package com.brisarix.zcast.ui.activities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.view.custom.AutoColorTextView;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.HeaderImageView;
import com.brisarix.zcast.ui.view.custom.HeaderTextView;
import com.brisarix.zcast.utilities.ColorUtils;

public abstract class BaseActivity extends AppCompatActivity
        implements Palette.PaletteAsyncListener {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Built on the first valid call to updateTaskDescription and then reused by every activity in
     * the process, so later colors do not change it.
     */
    private static ActivityManager.TaskDescription sTaskDescription;

    /**
     * Layout inflated by onCreate; each subclass returns the one for its screen.
     */
    protected abstract int getLayoutResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before initUI and the theme methods, because they look views up
        // by id.
        setContentView(getLayoutResId());

        initUI();

        // Passes false so the view tree is not walked for text colors at creation.
        applyTheme(false);

        updateTaskDescription(ColorCache.getAccentColor());

        // Only layouts holding a view with id back get this handler; the others skip it.
        View back = findViewById(R.id.back);

        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    protected void initUI() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Applies the cached theme colors (accent, backgrounds, top panel and status bar) to the activity.
     */
    protected void applyTheme(boolean updateTextColor) {

        int colorAccent = ColorCache.getAccentColor();

        applyColorAccent(colorAccent);

        int backgroundColor = ColorCache.getMainBackgroundColor();

        applyBackground(backgroundColor);

        int foregroundColor = ColorCache.getSecondaryBackgroundColor();

        applyForegroundColor(foregroundColor);

        applyTopPanelColor(ColorCache.getTopPanelColor());

        applyStatusBarColor(ColorCache.getStatusBarColor());

        // Only when asked does it walk the whole content hierarchy to refresh the custom colored
        // views; this uses the framework content root, not the app's R.id.content used by
        // applyBackground.
        if (updateTextColor) {
            View content = findViewById(android.R.id.content);

            if (content != null) {
                updateTextViews(this, content, colorAccent);
            }
        }
    }

    protected void applyForegroundColor(int foregroundColor) {

        View appBar = findViewById(R.id.appbar);

        if (appBar != null) {
            appBar.setBackgroundColor(foregroundColor);
        }
    }

    protected void applyBackground(int backgroundColor) {

        // Set background color to content
        View content = findViewById(R.id.content);

        if (content != null) {
            content.setBackgroundColor(backgroundColor);
        }

        // Set background color to navigation bar
        setNavigationBarColor(backgroundColor);
    }

    protected void applyTopPanelColor(int color) {

        View topBar = findViewById(R.id.top_panel);

        if (topBar != null) {
            topBar.setBackgroundColor(color);
        }
    }

    protected void applyStatusBarColor(int color) {

        // Icon contrast is chosen first; on API 23+ a light color switches the status bar to dark
        // icons and a dark color clears that flag.
        setInvertedStatusBar(ColorUtils.isLightColor(color));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(color);
        }
    }

    protected void applyColorAccent(int colorAccent) {


    }

    public void hideSoftKeyboard() {

        // The keyboard is hidden through the focused view's window token, so nothing happens when
        // no view has focus.
        if (getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public void showSoftKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Focus is requested first because showSoftInput acts on the view that holds input focus.
        view.requestFocus();

        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    @TargetApi(21)
    @Override
    public void onGenerated(Palette palette) {

        // Stays 0 when the palette has no swatch at all, and that 0 is still passed on below.
        int defaultColor = 0;

        if (palette != null) {

            // Swatches are tried in a fixed order, vibrant, muted, dark vibrant, dark muted, light
            // vibrant, light muted, and the first one present wins.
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

            // Subclass hook first, then the accent hook, then the task description; a null palette
            // skips all three.
            onColorPaletteGenerated(defaultColor);

            applyColorAccent(defaultColor);

            updateTaskDescription(defaultColor);
        }
    }

    protected void onColorPaletteGenerated(int color) {

    }

    /**
     * Recursive walk: a ViewGroup is only descended into, never checked as one of the custom views
     * itself, and each leaf of the three custom types re-reads its color. The try/catch sits in
     * every call, so an exception in one child's subtree is printed and the loop over its siblings
     * goes on.
     */
    public static void updateTextViews(Context context, View v, int colorAccent) {

        try {

            if (v instanceof ViewGroup) {

                ViewGroup vg = (ViewGroup) v;

                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);

                    updateTextViews(context, child, colorAccent);
                }

            } else if (v instanceof HeaderTextView) {

                HeaderTextView headerTextView = (HeaderTextView) v;
                headerTextView.refreshTextColor();

            } else if (v instanceof HeaderImageView) {
                HeaderImageView headerImageView = (HeaderImageView) v;
                headerImageView.refreshColor();
            } else if (v instanceof AutoColorTextView) {
                AutoColorTextView autoColorTextView = (AutoColorTextView) v;
                autoColorTextView.refreshTextColor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setInvertedStatusBar(boolean inverted) {

        // On API 23+ this replaces all system UI visibility flags with either the light-status-bar
        // flag or none, so any other flags set on the decor view are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Window window = getWindow();

            // Invert icon colors of status bar
            window.getDecorView().setSystemUiVisibility(inverted ?
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        }
    }

    protected void setStatusBarColor(int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            window.setStatusBarColor(color);

            // Only a light color changes the icons here; a dark color leaves the flag as it was,
            // which is why applyStatusBarColor clears it beforehand.
            if (ColorUtils.isLightColor(color)) {

                // Invert icon colors of status bar
                setInvertedStatusBar(true);
            }
        }
    }

    protected void setNavigationBarColor(int color) {

    }

    protected void addFragmentToView(int fragmentResID, Fragment fragment) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // A null fragment leaves the transaction uncommitted and the container unchanged.
        if (fragment != null) {
            ft.replace(fragmentResID, fragment);
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state, at the cost of the change possibly being lost when state is restored.
            ft.commitAllowingStateLoss();

            Log.d(TAG, "Added " + fragment.getClass().getSimpleName());
        }
    }

    protected void updateTaskDescription(int colorAccent) {
        boolean valid = true;

        // Color 0 counts as valid; any other color must be fully opaque. For example 0x80FF0000
        // has alpha 128 and is skipped, while 0xFFFF0000 has alpha 255 and passes.
        if (colorAccent != 0 && Color.alpha(colorAccent) != 255) {
            valid = false;
        }

        if (valid) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Built once with the launcher icon and app name; after that colorAccent is
                // ignored and the cached description is simply reapplied.
                if (sTaskDescription == null) {
                    Bitmap bm = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher);
                    sTaskDescription = new ActivityManager.TaskDescription(
                            getString(R.string.app_name), bm, colorAccent);
                }

                setTaskDescription(sTaskDescription);
            }
        }
    }
}
