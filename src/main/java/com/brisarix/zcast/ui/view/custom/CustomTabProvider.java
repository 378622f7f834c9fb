/*
 * Supplies SmartTabLayout with tab views: each tab inflates tab_title, shows the adapter's page
 * title and, when a background color is known, gets a text color that contrasts with it.
 */
package com.brisarix.zcast.ui.view.custom;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.brisarix.zcast.R;
import com.brisarix.zcast.utilities.ColorUtils;

public class CustomTabProvider implements SmartTabLayout.TabProvider {

    /**
     * Zero stands for "no color set", so the layout's own text color is kept; a fully transparent
     * black background therefore cannot be chosen.
     */
    private int mBGColor = 0;

    public CustomTabProvider(int bgColor) {
        mBGColor = bgColor;
    }//CustomTabProvider()

    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.tab_title, container, false);
        TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
        pageTitle.setText(adapter.getPageTitle(position));
        if (mBGColor != 0) {
            int contrast = ColorUtils.getTextColorForBackground(mBGColor);
            pageTitle.setTextColor(contrast);
        }
        return view;
    }//createTabView()

    /**
     * Only tabs created after this call use the new color; tab views that already exist are not
     * recolored.
     */
    public void setBGColor(int bgColor) {
        mBGColor = bgColor;
    }//setBGColor()

}
