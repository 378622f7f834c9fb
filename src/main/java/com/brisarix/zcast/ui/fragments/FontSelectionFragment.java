/*
 * Lists four fonts in a RecyclerView, with the stored font marked as selected, and offers a button
 * below the list. onResume decides the mode: hosted in InitActivity, the activity becomes the
 * page-switch listener and the button advances the intro. In any other host the button is
 * relabelled "Apply" and shows a restart dialog instead.
 */
package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Font;
import com.brisarix.zcast.ui.activities.InitActivity;
import com.brisarix.zcast.ui.adapters.FontsAdapter;
import com.brisarix.zcast.ui.dialogs.RestartDialog;
import com.brisarix.zcast.ui.interfaces.IntroPageSwitchListener;
import com.brisarix.zcast.ui.view.custom.CustomButton;

import java.util.ArrayList;
import java.util.List;

public class FontSelectionFragment extends BaseFragment {

    protected RecyclerView mRecycler;

    private CustomButton mNextButton;

    private IntroPageSwitchListener mPageSwitchListener;

    /**
     * Arguments are set to an empty bundle; the fragment reads nothing from them.
     */
    public static FontSelectionFragment newInstance() {

        Bundle args = new Bundle();

        FontSelectionFragment fragment = new FontSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public int getFragmentLayout() {
        return R.layout.font_selection_fragment;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        mRecycler = (RecyclerView) view.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setHasFixedSize(true);
        List<Font> fontList = getAllFonts();
        // The adapter gets the activity's support fragment manager rather than this fragment's.
        mRecycler.setAdapter(new FontsAdapter(getActivity(), fontList, getActivity().getSupportFragmentManager()));
        mNextButton = (CustomButton) view.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mPageSwitchListener is set only in onResume when hosted by InitActivity, so in
                // other hosts the click falls back to the restart dialog.
                if (mPageSwitchListener != null) {
                    mPageSwitchListener.switchToNextPage();
                } else {
                    new RestartDialog().show(getActivity(), getFragmentManager());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof InitActivity) {
            // InitActivity has to implement IntroPageSwitchListener, or this cast throws.
            mPageSwitchListener = (IntroPageSwitchListener) getActivity();
        } else {
            mNextButton.setText("Apply");
        }
    }

    /**
     * Builds the fixed list in display order: Rubik, Encode Sans, Varela Round, then System. An
     * entry is marked selected when its name equals the stored setting, so a null or unknown
     * setting leaves none selected. Only Rubik is built with true as the second constructor
     * argument.
     */
    private List<Font> getAllFonts() {

        List<Font> fontList = new ArrayList<>();

        String selectedFont = AppSetting.getFontSetting(getActivity());

        Font rubik = new Font("Rubik-Regular.ttf", true);
        if (selectedFont != null && selectedFont.equals("Rubik-Regular.ttf")) {
            rubik.setSelected(true);
        }
        fontList.add(rubik);

        Font encodeSans = new Font("EncodeSansExpanded-Regular.ttf", false);
        if (selectedFont != null && selectedFont.equals("EncodeSansExpanded-Regular.ttf")) {
            encodeSans.setSelected(true);
        }
        fontList.add(encodeSans);

        Font varela = new Font("VarelaRound-Regular.ttf", false);
        if (selectedFont != null && selectedFont.equals("VarelaRound-Regular.ttf")) {
            varela.setSelected(true);
        }
        fontList.add(varela);

        Font system = new Font("System", false);
        if (selectedFont != null && selectedFont.equals("System")) {
            system.setSelected(true);
        }
        fontList.add(system);

        return fontList;
    }

}
