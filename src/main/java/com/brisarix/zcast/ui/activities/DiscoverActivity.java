/*
 * Hosts the podcast discovery screen: a two-page pager of trending and category fragments under a
 * tab strip, a search button, and floating actions for adding a feed by RSS address or importing
 * OPML. onCreate builds the toolbar, pager and tabs, routes the buttons to onClick, and runs a
 * tap-target guide until a stored flag says it has been shown. Category fragments report clicks
 * through onItemClicked, which opens the category screen with a shared-element transition where
 * the platform and the clicked view allow it. Whether the pager uses grid or list fragments
 * depends on mIsTablet, which must be set before the pager asks for its pages.
 */
package com.brisarix.zcast.ui.activities;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.ui.dialogs.RSSInputDialog;
import com.brisarix.zcast.ui.fragments.BaseFragment;
import com.brisarix.zcast.ui.fragments.CategoriesGridFragment;
import com.brisarix.zcast.ui.fragments.CategoriesListFragment;
import com.brisarix.zcast.ui.fragments.TopGridFragment;
import com.brisarix.zcast.ui.fragments.TopListFragment;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.CustomTabProvider;
import com.brisarix.zcast.ui.view.custom.FontCache;
import com.brisarix.zcast.ui.view.floatingactionbutton.FloatingActionsMenu;

public class DiscoverActivity extends BaseActivity
        implements View.OnClickListener, RecyclerClickListener {

    private static final String TAG = DiscoverActivity.class.getSimpleName();

    private FloatingActionsMenu mFloatingActionsMenu;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_discover_phone;
    }

    /**
     * True when the inflated layout contains main_content_tablet, which happens when resource
     * qualifiers select a layout variant for the id returned by getLayoutResId; the pager then
     * uses grid fragments instead of lists.
     */
    protected boolean mIsTablet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the adapter is attached below, because getItem reads mIsTablet when the
        // pager creates its pages.
        if (findViewById(R.id.main_content_tablet) != null) {
            mIsTablet = true;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        // There are only two pages, so a limit of 3 keeps both fragments alive and switching tabs
        // does not destroy and rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewPagerTab.setSelectedIndicatorColors(ColorCache.getAccentColor());
        viewPagerTab.setCustomTabView(new CustomTabProvider(
                ColorCache.getMainBackgroundColor()
        ));
        viewPagerTab.setViewPager(mViewPager);

        mFloatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
        findViewById(R.id.search_button).setOnClickListener(this);

        findViewById(R.id.action_rss).setOnClickListener(this);
        findViewById(R.id.action_opml).setOnClickListener(this);

        // The guide appears again on each creation until its sequence finishes, because only
        // onSequenceFinish stores the flag.
        if (!AppSetting.isDiscoverGuideDisplayed(this)) {
            showStartupGuide();
        }

    }

    /**
     * Highlights the search button and then the add button, in that order. Neither target can be
     * dismissed by tapping outside, so the sequence ends only after both are tapped. A null font
     * from FontCache falls back to the system sans-serif face.
     */
    private void showStartupGuide() {
        Typeface typeface = FontCache.getTypeface();
        TapTargetSequence sequence = new TapTargetSequence(this).targets(
                TapTarget.forView(findViewById(R.id.search_button), "Search",
                        "Search for podcasts from here.")
                        .cancelable(false)
                        .dimColor(android.R.color.black)
                        .outerCircleColorInt(ColorCache.getAccentColor())
                        .targetCircleColor(R.color.white)
                        .textTypeface(typeface != null ? typeface : Typeface.SANS_SERIF),
                TapTarget.forView(findViewById(R.id.guide_add_button), "OPML Import",
                        "Import OPML or add Manually through RSS address from here.")
                        .dimColor(android.R.color.black)
                        .outerCircleColorInt(ColorCache.getAccentColor())
                        .targetCircleColor(R.color.white)
                        .transparentTarget(true)
                        .textTypeface(typeface != null ? typeface : Typeface.SANS_SERIF)
                        .textColor(android.R.color.white)
                        .cancelable(false))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        // guide_add_button exists only as a highlighted target, so it is hidden
                        // once the guide ends, and the flag is saved so the guide does not start
                        // again.
                        findViewById(R.id.guide_add_button).setVisibility(View.GONE);
                        AppSetting.setDiscoverGuideDisplayed(DiscoverActivity.this, true);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                });
        sequence.start();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.search_button:
                intent = new Intent(this, FeedsSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.action_rss:
                // Toggles the floating menu before the dialog opens; the null check covers a
                // layout without the menu.
                if (mFloatingActionsMenu != null)
                    mFloatingActionsMenu.toggle();
                RSSInputDialog rssInputDialog = new RSSInputDialog();
                rssInputDialog.show(getSupportFragmentManager(), RSSInputDialog.class.getSimpleName());
                break;
            case R.id.action_opml:
                if (mFloatingActionsMenu != null)
                    mFloatingActionsMenu.toggle();
                intent = new Intent(this, OPMLImportActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClicked(int position, View view, Object key) {
        // Only CategoryItem keys open a screen, and clicks that carry any other key type are
        // ignored.
        if (key instanceof CategoryItem) {
            startCategoryActivity((CategoryItem) key, view);
        }
    }

    @Override
    public void onItemLongClicked(int position, Object key) {

    }

    /**
     * Passes the item as the "Category" extra. The scene transition is used only on Lollipop or
     * later and only when the clicked view has a transition name; otherwise the activity starts
     * without it.
     */
    private void startCategoryActivity(CategoryItem categoryItem, View imageView) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("Category", categoryItem);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && imageView.getTransitionName() != null) {
            startWithTransition(imageView, intent);
        } else {
            startActivity(intent);
        }
    }

    @TargetApi(21)
    public void startWithTransition(View sharedElement, Intent intent) {
        // The view's own transition name is reused as the shared element name, so the target
        // layout must give its matching view the same name for the animation to pair them.
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, sharedElement, sharedElement.getTransitionName());
        startActivity(intent, options.toBundle());
    }

    /**
     * Supplies the pager pages. FragmentPagerAdapter calls getItem only when a page's fragment is
     * not already held by the fragment manager, so the phone-or-tablet choice is made once per
     * page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment baseFragment = null;
            switch (position) {
                case 0:
                    // Position 0 is the trending page and position 1 the categories page, each as
                    // a grid on tablets and a list on phones; any other position returns null.
                    baseFragment = mIsTablet ? TopGridFragment.newInstance() : TopListFragment.newInstance();
                    break;
                case 1:
                    baseFragment = mIsTablet ? CategoriesGridFragment.newInstance() : CategoriesListFragment.newInstance();
                    break;
            }
            return baseFragment;
        }

        @Override
        public int getCount() {
            // Fixed at two, which bounds the positions the pager passes to getItem.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "TRENDING";
                    break;
                case 1:
                    title = "CATEGORIES";
                    break;
                case 2:
                    title = "+Comments";
                    break;
            }
            return title;
        }
    }

}
