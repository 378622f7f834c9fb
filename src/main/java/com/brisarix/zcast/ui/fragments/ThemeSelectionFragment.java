/*
 * Lets the user choose accent colors for the light, dark, black and custom themes, choose a
 * background color for the custom theme, and pick which theme to apply, with paid-only options
 * gated by AppType.isPremium(). onCreateView loads the stored colors from AppSetting into round
 * previews and sends every selector and apply button to onClick. A color selector opens a
 * ColorPickerDialog tagged with one of the dialog-id constants, and onColorSelectedByUser later
 * matches that id to save the color and refresh its preview. Apply buttons save the theme and call
 * done(), while locked actions open showPlusDialog instead.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Theme;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.activities.ThemeSelectionActivity;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.dialogs.RestartDialog;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.AppType;
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.IntentUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class ThemeSelectionFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ThemeSelectionFragment.class.getSimpleName();

    /**
     * Dialog ids handed to ColorPickerDialog.setDialogId and matched again in
     * onColorSelectedByUser, so each must stay distinct and keep its pairing with one theme or
     * color slot.
     */
    public static final int LIGHT_ACCENT_COLOR = 112;
    public static final int DARK_ACCENT_COLOR = 113;
    public static final int BLACK_ACCENT_COLOR = 114;
    public static final int CUSTOM_ACCENT_COLOR = 115;
    public static final int CUSTOM_BG_COLOR = 116;

    private View mCustomDividerOne;
    private View mCustomDividerTwo;
    private View mCustomDividerThree;

    private View mGetPlusVersionOne;
    private View mGetPlusVersionTwo;
    private View mGetPlusVersionThree;

    private CircleImageView mLightColorAccentPreview;
    private CircleImageView mDarkColorAccentPreview;
    private CircleImageView mBlackColorAccentPreview;
    private CircleImageView mCustomColorAccentPreview;
    private CircleImageView mCustomColorBackgroundPreview;

    private Switch mAdaptiveUISwitch;

    /**
     * Adaptive-accent value as read when the view was created; the switch listener compares new
     * states against it, so switching away prompts a restart, while switching back to the starting
     * value prompts nothing.
     */
    private boolean mIsAdaptiveUIOn;

    private CardView mCustomThemeCard;

    private TextView mCustomHeading;
    private TextView mCustomAccentHeading;
    private TextView mCustomBGHeading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_theme_selection, container, false);

        mLightColorAccentPreview = (CircleImageView) view.findViewById(R.id.color_accent_light_preview);
        mDarkColorAccentPreview = (CircleImageView) view.findViewById(R.id.color_accent_dark_preview);
        mBlackColorAccentPreview = (CircleImageView) view.findViewById(R.id.color_accent_black_preview);
        mCustomColorAccentPreview = (CircleImageView) view.findViewById(R.id.color_accent_custom_preview);
        mCustomColorBackgroundPreview = (CircleImageView) view.findViewById(R.id.color_background_custom_preview);

        mCustomDividerOne = view.findViewById(R.id.custom_divider_one);
        mCustomDividerTwo = view.findViewById(R.id.custom_divider_two);
        mCustomDividerThree = view.findViewById(R.id.custom_divider_three);

        mCustomThemeCard = (CardView) view.findViewById(R.id.custom_theme_card);

        mCustomHeading = (TextView) view.findViewById(R.id.custom_heading);
        mCustomAccentHeading = (TextView) view.findViewById(R.id.custom_accent_heading);
        mCustomBGHeading = (TextView) view.findViewById(R.id.custom_bg_heading);

        mAdaptiveUISwitch = (Switch) view.findViewById(R.id.adaptive_now_playing_bg_switch);
        mIsAdaptiveUIOn = AppSetting.adaptiveAccentColor(getActivity());
        mAdaptiveUISwitch.setChecked(mIsAdaptiveUIOn);
        mAdaptiveUISwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Premium users have every toggle saved at once, but the restart prompt appears
                // only when the state differs from the starting value and the host is
                // ThemeSelectionActivity.
                if (AppType.isPremium()) {
                    AppSetting.setAdaptiveAccentColor(getActivity(), isChecked);
                    if (isChecked != mIsAdaptiveUIOn && getActivity() instanceof ThemeSelectionActivity) {
                        new RestartDialog().show(getActivity(), getFragmentManager());
                    }
                } else {
                    // Without premium the setting is never saved; the listener is detached first
                    // so that forcing the switch back off does not re-enter this callback and open
                    // a second dialog.
                    mAdaptiveUISwitch.setOnCheckedChangeListener(null);
                    mAdaptiveUISwitch.setChecked(false);
                    // Inside the anonymous class, this is the listener itself, so the same handler
                    // is re-attached for later toggles.
                    mAdaptiveUISwitch.setOnCheckedChangeListener(this);
                    showPlusDialog();
                }
            }
        });
        view.findViewById(R.id.light_color_selector).setOnClickListener(this);
        view.findViewById(R.id.dark_color_selector).setOnClickListener(this);
        view.findViewById(R.id.black_color_selector).setOnClickListener(this);
        view.findViewById(R.id.custom_accent_color_selector).setOnClickListener(this);
        view.findViewById(R.id.custom_background_color_selector).setOnClickListener(this);

        // Each preview shows the color currently stored for its theme, so the screen opens on
        // saved values rather than defaults.
        final int lightColorAccent = AppSetting.getAccentColor(getActivity(), Theme.LIGHT);
        mLightColorAccentPreview.setImageDrawable(new ColorDrawable(lightColorAccent));

        final int darkColorAccent = AppSetting.getAccentColor(getActivity(), Theme.DARK);
        mDarkColorAccentPreview.setImageDrawable(new ColorDrawable(darkColorAccent));

        final int blackColorAccent = AppSetting.getAccentColor(getActivity(), Theme.BLACK);
        mBlackColorAccentPreview.setImageDrawable(new ColorDrawable(blackColorAccent));

        final int customColorAccent = AppSetting.getAccentColor(getActivity(), Theme.CUSTOM);
        mCustomColorAccentPreview.setImageDrawable(new ColorDrawable(customColorAccent));

        final int customColorBG = AppSetting.getPrimaryBackgroundColor(getActivity(), Theme.CUSTOM);
        mCustomColorBackgroundPreview.setImageDrawable(new ColorDrawable(customColorBG));

        // The custom card is tinted with the secondary background color, which
        // onColorSelectedByUser derives from the chosen background, not with the background
        // itself.
        final int customForeGround = AppSetting.getSecondaryBackgroundColor(getActivity(), Theme.CUSTOM);
        setupCustomThemeCard(customForeGround);

        // The light theme's apply button is never hidden; only the dark, black and custom apply
        // buttons swap with the upgrade links below.
        view.findViewById(R.id.apply_button_light).setOnClickListener(this);

        final View applyButtonDark = view.findViewById(R.id.apply_button_dark);
        applyButtonDark.setOnClickListener(this);

        final View applyButtonBlack = view.findViewById(R.id.apply_button_black);
        applyButtonBlack.setOnClickListener(this);

        final View applyButtonCustom = view.findViewById(R.id.apply_button_custom);
        applyButtonCustom.setOnClickListener(this);

        mGetPlusVersionOne = view.findViewById(R.id.get_plus_version_one);
        mGetPlusVersionOne.setOnClickListener(this);
        mGetPlusVersionTwo = view.findViewById(R.id.get_plus_version_two);
        mGetPlusVersionTwo.setOnClickListener(this);
        mGetPlusVersionThree = view.findViewById(R.id.get_plus_version_three);
        mGetPlusVersionThree.setOnClickListener(this);

        // Premium shows the apply buttons and hides the three upgrade links, and otherwise the
        // reverse, so each row offers exactly one of the two actions.
        if (AppType.isPremium()) {
            mGetPlusVersionOne.setVisibility(View.GONE);
            mGetPlusVersionTwo.setVisibility(View.GONE);
            mGetPlusVersionThree.setVisibility(View.GONE);

            applyButtonDark.setVisibility(View.VISIBLE);
            applyButtonBlack.setVisibility(View.VISIBLE);
            applyButtonCustom.setVisibility(View.VISIBLE);

        } else {
            mGetPlusVersionOne.setVisibility(View.VISIBLE);
            mGetPlusVersionTwo.setVisibility(View.VISIBLE);
            mGetPlusVersionThree.setVisibility(View.VISIBLE);

            applyButtonDark.setVisibility(View.GONE);
            applyButtonBlack.setVisibility(View.GONE);
            applyButtonCustom.setVisibility(View.GONE);
        }

        // Inside ThemeSelectionActivity the header is hidden and the stored theme gets its applied
        // marker; a stored value that matches no case leaves every marker as the layout defines
        // it.
        if (getActivity() instanceof ThemeSelectionActivity) {
            View header = view.findViewById(R.id.header);
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            int selectedTheme = AppSetting.getSelectedTheme(getActivity());
            switch (selectedTheme) {
                case Theme.LIGHT:
                    view.findViewById(R.id.light_applied).setVisibility(View.VISIBLE);
                    break;
                case Theme.DARK:
                    view.findViewById(R.id.dark_applied).setVisibility(View.VISIBLE);
                    break;
                case Theme.BLACK:
                    view.findViewById(R.id.black_applied).setVisibility(View.VISIBLE);
                    break;
                case Theme.CUSTOM:
                    view.findViewById(R.id.custom_applied).setVisibility(View.VISIBLE);
                    break;
            }
        }
        return view;
    }

    /**
     * Colors the custom theme card and its text and dividers from one color so they stay readable.
     * Text takes the color ColorUtils picks for that background. Dividers are lightened by 1.5 on
     * a dark card and darkened by 0.9 on a light one, so they differ from the card either way.
     */
    private void setupCustomThemeCard(int customForeGround) {
        mCustomThemeCard.setCardBackgroundColor(customForeGround);
        final int textColor = ColorUtils.getTextColorForBackground(customForeGround);
        mCustomBGHeading.setTextColor(textColor);
        mCustomAccentHeading.setTextColor(textColor);
        mCustomHeading.setTextColor(textColor);
        final int dividerColor;
        if (ColorUtils.isDarkColor(customForeGround)) {
            dividerColor = ColorUtils.lighten(customForeGround, 1.5);
        } else {
            dividerColor = ColorUtils.darken(customForeGround, 0.9f);
        }
        mCustomDividerOne.setBackgroundColor(dividerColor);
        mCustomDividerTwo.setBackgroundColor(dividerColor);
        mCustomDividerThree.setBackgroundColor(dividerColor);
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id. Selectors open a picker tagged with a dialog id, apply buttons
        // save the theme and call done(), and the upgrade links open showPlusDialog.
        switch (v.getId()) {
            case R.id.light_color_selector: {
                ColorPickerDialog.newBuilder().setDialogId(LIGHT_ACCENT_COLOR).show(getActivity());
                break;
            }
            case R.id.apply_button_light: {
                AppSetting.saveSelectedTheme(getActivity(), Theme.LIGHT);
                done();
                break;
            }
            case R.id.dark_color_selector: {
                ColorPickerDialog.newBuilder().setDialogId(DARK_ACCENT_COLOR).show(getActivity());
                break;
            }
            case R.id.apply_button_dark: {
                AppSetting.saveSelectedTheme(getActivity(), Theme.DARK);
                done();
                break;
            }
            case R.id.get_plus_version_one: {
                showPlusDialog();
                break;
            }
            case R.id.get_plus_version_two: {
                showPlusDialog();
                break;
            }
            case R.id.get_plus_version_three: {
                showPlusDialog();
                break;
            }
            case R.id.black_color_selector: {
                ColorPickerDialog.newBuilder().setDialogId(BLACK_ACCENT_COLOR).show(getActivity());
                break;
            }
            case R.id.apply_button_black: {
                // The black and custom apply buttons check premium again when clicked and show the
                // upgrade dialog instead of saving the theme.
                if (AppType.isPremium()) {
                    AppSetting.saveSelectedTheme(getActivity(), Theme.BLACK);
                    done();
                } else {
                    showPlusDialog();
                }
            }
            break;
            case R.id.custom_accent_color_selector: {
                ColorPickerDialog.newBuilder().setDialogId(CUSTOM_ACCENT_COLOR).show(getActivity());
                break;
            }
            case R.id.custom_background_color_selector: {
                ColorPickerDialog.newBuilder().setDialogId(CUSTOM_BG_COLOR).show(getActivity());
                break;
            }
            case R.id.apply_button_custom: {
                if (AppType.isPremium()) {
                    AppSetting.saveSelectedTheme(getActivity(), Theme.CUSTOM);
                    done();
                } else {
                    showPlusDialog();
                }
            }
            break;
        }
    }

    /**
     * Asks the user to upgrade. The positive button opens the premium app's store page through
     * IntentUtils, and both buttons dismiss the dialog.
     */
    private void showPlusDialog() {
        QuestionDialog.newInstance("CastBack Plus", "This setting is available only in Plus version of CastBack. " + getString(R.string.get_plus_msg))
                .setShowNegativeButton(true)
                .setNegativeButtonText("No Thanks")
                .setPositiveButtonText("Get Plus Version")
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                        IntentUtils.openPlayStore("com.example.zcast.premium", getActivity());
                        dialogFragment.dismiss();
                    }
                }).show(getFragmentManager());
    }

    /**
     * Finishes applying a theme. ColorCache is invalidated first, on both paths. On first run it
     * opens HomeActivity and finishes this activity so Back does not return here; otherwise it
     * offers a RestartDialog.
     */
    private void done() {
        ColorCache.invalidate(getActivity());
        if (AppSetting.isFirstRun(getActivity())) {
            startActivity(new Intent(getActivity(), HomeActivity.class));
            getActivity().finish();
        } else {
            new RestartDialog().show(getActivity(), getFragmentManager());
        }
    }

    /**
     * Takes the id that was set on the picker and saves the color for the matching theme slot,
     * then updates that preview. An id that matches no constant is ignored.
     */
    public void onColorSelectedByUser(int dialogId, int color) {
        if (dialogId == LIGHT_ACCENT_COLOR) {
            AppSetting.saveAccentColor(getActivity(), Theme.LIGHT, color);
            mLightColorAccentPreview.setImageDrawable(new ColorDrawable(color));
        } else if (dialogId == DARK_ACCENT_COLOR) {
            AppSetting.saveAccentColor(getActivity(), Theme.DARK, color);
            mDarkColorAccentPreview.setImageDrawable(new ColorDrawable(color));
        } else if (dialogId == BLACK_ACCENT_COLOR) {
            AppSetting.saveAccentColor(getActivity(), Theme.BLACK, color);
            mBlackColorAccentPreview.setImageDrawable(new ColorDrawable(color));
        } else if (dialogId == CUSTOM_ACCENT_COLOR) {
            AppSetting.saveAccentColor(getActivity(), Theme.CUSTOM, color);
            mCustomColorAccentPreview.setImageDrawable(new ColorDrawable(color));
        } else if (dialogId == CUSTOM_BG_COLOR) {
            // For the custom background, the picked color is stored as the background and
            // lighten(color, 1.5) is stored as the foreground. The card is then recolored with
            // that lighter value, so it matches what getSecondaryBackgroundColor returns next time
            // the view is built.
            AppSetting.saveCustomBackgroundColor(getActivity(), color);
            final int bgLighter = ColorUtils.lighten(color, 1.5);
            AppSetting.saveCustomForegroundColor(getActivity(), bgLighter);
            setupCustomThemeCard(bgLighter);
            mCustomColorBackgroundPreview.setImageDrawable(new ColorDrawable(color));
        }
    }
}
