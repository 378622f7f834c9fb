/*
 * Shows the intro welcome page. "Get started" asks the host activity, as an
 * IntroPageSwitchListener, to move to the next page, and "skip" goes straight to HomeActivity. The
 * host is cast to that listener in onResume, so a host that does not implement it throws
 * ClassCastException there. Clicks made before that cast do nothing, because of the null check.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.interfaces.IntroPageSwitchListener;

public class WelcomeFragment extends BaseFragment {
    private Button getStartedButton;

    private IntroPageSwitchListener mPageSwitchListener;

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_welcom;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        getStartedButton = (Button) view.findViewById(R.id.get_started_button);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPageSwitchListener != null) {
                    mPageSwitchListener.switchToNextPage();
                }
            }
        });
        // post() delays the animation until the button has been attached to the window, so it does
        // not start before layout.
        getStartedButton.post(new Runnable() {
            @Override
            public void run() {
                scaleInGetStartedButton();
            }
        });
        view.findViewById(R.id.skip_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity is finished after HomeActivity starts, so Back does not return
                // to the intro.
                startActivity(new Intent(getActivity(), HomeActivity.class));
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mPageSwitchListener = (IntroPageSwitchListener) getActivity();
    }

    /**
     * Animates the button to full scale after a 400 ms delay over 350 ms, with an overshoot. Any
     * visible effect depends on the button's starting scale, which this method does not set.
     */
    private void scaleInGetStartedButton() {
        getStartedButton.animate()
                .scaleY(1.0f)
                .scaleX(1.0f)
                .setDuration(350L)
                .setInterpolator(new OvershootInterpolator())
                .setStartDelay(400L)
                .start();
    }
}
