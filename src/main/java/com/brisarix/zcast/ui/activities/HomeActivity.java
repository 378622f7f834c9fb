/*
 * Main screen: a three-page pager (home, subscriptions, downloads) with a tab strip, plus toolbar
 * buttons for discovery, an overflow menu and notifications with an unread badge. onCreate also
 * handles one-shot intent flags: it expands the sliding panel after a delay and clears pending
 * download notifications. It chooses between the first-run tour and the change-log dialog, and
 * asks the update receiver to set the auto-refresh alarm. Fragments report feed and episode clicks
 * back through listener interfaces, and those clicks open detail screens with shared-element
 * transitions on Lollipop and later. The pager adapter tracks live fragments so the overflow menu
 * can forward items to the subscriptions page.
 */
package com.brisarix.zcast.ui.activities;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.receivers.CastBackUpdateReceiver;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.MultipleOptionsDialog;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.fragments.BaseFragment;
import com.brisarix.zcast.ui.fragments.DownloadsFragment;
import com.brisarix.zcast.ui.fragments.FeedsFragment;
import com.brisarix.zcast.ui.fragments.HomeFragment;
import com.brisarix.zcast.ui.interfaces.FeedClickListener;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.CustomTabProvider;
import com.brisarix.zcast.ui.view.custom.CustomTypefaceSpan;
import com.brisarix.zcast.ui.view.custom.FontCache;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class HomeActivity extends SlidingPanelActivity implements FeedClickListener, View.OnClickListener, RecyclerClickListener {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Links the badge click's startActivityForResult to the badge refresh in onActivityResult.
     */
    private static final int REQUEST_NOTIFICATIONS = 654;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TextView mNotificationBadge;
    private ViewPager mViewPager;

    /**
     * Value of the TRANSITION_SOURCE extra meaning the screen was opened from a notification; the
     * default 0 means any other source.
     */
    public static final int BUNDLE_NOTIFICATION = 1;
    public static final String TRANSITION_SOURCE = "TRANSITION_SOURCE";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home;
    }

    @Override
    protected boolean shouldLoadSecondFragment() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The adapter is set on the pager before setViewPager so the tab strip can build one tab
        // per page from getPageTitle.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewPagerTab.setSelectedIndicatorColors(ColorCache.getAccentColor());
        viewPagerTab.setCustomTabView(new CustomTabProvider(ColorCache.getMainBackgroundColor()));
        viewPagerTab.setViewPager(mViewPager);

        findViewById(R.id.search_button).setOnClickListener(this);
        findViewById(R.id.overflow_button).setOnClickListener(this);
        findViewById(R.id.notification_badge).setOnClickListener(this);

        mNotificationBadge = (TextView) findViewById(R.id.badge_count_label);
        // The count is read here, and in this class it is otherwise refreshed only when the
        // notifications screen returns.
        updateNotificationCount();

        // The panel expands after a 500 ms delay. The flag is then reset to false on this
        // activity's intent, so later reads of that intent see false.
        if (getIntent().getBooleanExtra("KEY_SHOULD_EXPAND", false))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    getIntent().putExtra("KEY_SHOULD_EXPAND", false);
                }
            }, 500);

        // On first run both flags are recorded at once, so a new user gets the tour and never the
        // change log. Later, the change log keeps appearing until Okay is tapped, because only the
        // positive callback marks it as displayed.
        if (AppSetting.isFirstRun(this)) {
            AppSetting.setFirstRun(this, false);
            AppSetting.setChangeLogDisplayed(this, true);
            showStartupGuide();
        } else if (!AppSetting.isChangeLogDisplayed(this)) {
            QuestionDialog.newInstance("What's New: v" + getString(R.string.version_name), getString(R.string.change_log))
                    .setShowNegativeButton(false)
                    .setPositiveButtonText("Okay")
                    .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                        @Override
                        public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {

                        }

                        @Override
                        public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                            AppSetting.setChangeLogDisplayed(HomeActivity.this, true);
                            dialogFragment.dismiss();
                        }
                    }).
                    show(getSupportFragmentManager());
        }

        // The broadcast is sent only when auto-refresh is enabled and no alarm is recorded as set;
        // the action string tells the receiver to schedule it.
        if (AppSetting.getAutoRefreshSetting(this) && !AppSetting.isUpdateAlarmSet(this)) {
            Intent autoUpdate = new Intent(this, CastBackUpdateReceiver.class);
            autoUpdate.setAction("AUTO_REFRESH_SET_ALARM");
            sendBroadcast(autoUpdate);
        }

        int transitionSource = getIntent().getIntExtra(TRANSITION_SOURCE, 0);
        Log.d(TAG, "transitionSource=" + transitionSource);
        // The request to clear notifications is sent once, and the extra is then reset to 0 on
        // this activity's intent.
        if (transitionSource == BUNDLE_NOTIFICATION) {
            startService(new Intent(this, DownloadService.class).setAction("CLEAR_PENDING_NOTIFICATIONS"));
            getIntent().putExtra(TRANSITION_SOURCE, 0);
        }
    }

    /**
     * Runs two tap targets in order: the search button, then the notification badge. Neither can
     * be dismissed by tapping outside, and both fall back to sans-serif text when FontCache has no
     * typeface.
     */
    private void showStartupGuide() {
        Typeface typeface = FontCache.getTypeface();
        new TapTargetSequence(this)
                .targets(TapTarget.forView(findViewById(R.id.search_button), "Discover", "Browse podcasts or import your OPML file.")
                                .cancelable(false)
                                .dimColor(android.R.color.black)
                                .outerCircleColorInt(ColorCache.getAccentColor())
                                .targetCircleColor(R.color.white)
                                .textTypeface(typeface != null ? typeface : Typeface.SANS_SERIF),
                        TapTarget.forView(findViewById(R.id.notification_badge), "Alerts", "Access your notifications & alerts from here.")
                                .dimColor(android.R.color.black)
                                .outerCircleColorInt(ColorCache.getAccentColor())
                                .targetCircleColor(R.color.white)
                                .textTypeface(typeface != null ? typeface : Typeface.SANS_SERIF)
                                .textColor(android.R.color.white)
                                .cancelable(false))
                .start();
    }

    /**
     * A count of 3 shows "3" and makes the badge visible; 0 or below hides it and keeps no space
     * for it.
     */
    protected void updateNotificationCount() {
        int unreadNotifications = ProviderHelper.getNotificationCount(this);
        if (unreadNotifications > 0) {
            mNotificationBadge.setText(String.valueOf(unreadNotifications));
            mNotificationBadge.setVisibility(View.VISIBLE);
        } else
            mNotificationBadge.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                startActivity(new Intent(this, DiscoverActivity.class));
                break;
            case R.id.overflow_button:
                openMenu(v);
                break;
            case R.id.notification_badge:
                startActivityForResult(new Intent(this, NotificationsActivityNew.class), REQUEST_NOTIFICATIONS);
                break;
        }
    }

    private void openMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        // Page index 1 (subscriptions) gets the subscriptions menu; pages 0 and 2 get the home
        // menu.
        popup.getMenuInflater().inflate(mViewPager.getCurrentItem() == 1 ? R.menu.subscriptions_menu : R.menu.menu_home, popup.getMenu());

        // Titles are restyled only when a custom typeface is cached; otherwise the menu keeps the
        // default font.
        if (FontCache.getTypeface() != null) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                applyFontToMenuItem(item);
            }
        }

        int scheduleViewSetting = AppSetting.getScheduleCardSetting(this);

        // The update-status item is shown only when the schedule card is hidden, either
        // permanently or unless an update failed. findItem returns null when the inflated menu
        // lacks that id, hence the guards.
        if (scheduleViewSetting == MultipleOptionsDialog.HIDE_PERMANENTLY || scheduleViewSetting == MultipleOptionsDialog.HIDE_UNLESS_FAILED) {
            MenuItem showUpdateStatus = popup.getMenu().findItem(R.id.show_update_status);
            if (showUpdateStatus != null) {
                showUpdateStatus.setVisible(true);
            }
        } else {
            MenuItem showUpdateStatus = popup.getMenu().findItem(R.id.show_update_status);
            if (showUpdateStatus != null) {
                showUpdateStatus.setVisible(false);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.queues:
                        startActivity(new Intent(HomeActivity.this, PlayListsActivity.class));
                        break;
                    case R.id.menu_bookmarks:
                        startActivity(new Intent(HomeActivity.this, BookmarksActivity.class));
                        break;
                    case R.id.menu_settings:
                        startActivity(new Intent(HomeActivity.this, SettingsMainActivity.class));
                        break;
                    default:
                        // Any item not handled above is forwarded only while page 1 is current. A
                        // cast failure, or a null from getFragmentAt when that page is not live,
                        // lands in the catch and is printed.
                        if (mViewPager.getCurrentItem() == 1) {
                            try {
                                FeedsFragment fragment = (FeedsFragment) mSectionsPagerAdapter.getFragmentAt(mViewPager.getCurrentItem());
                                fragment.onOptionsItemSelected(item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                // Every click is reported as consumed, whether or not anything handled it.
                return true;
            }
        });
        popup.show();
    }

    private void applyFontToMenuItem(MenuItem mi) {
        SpannableString newTitle = new SpannableString(mi.getTitle());
        // The span runs from 0 to the title length, so the whole title uses the cached typeface.
        newTitle.setSpan(new CustomTypefaceSpan("", FontCache.getTypeface()), 0, newTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(newTitle);
    }

    @Override
    public void onItemClicked(int position, View view, Object item) {
        // Only Intent items are acted on; the fragment supplies the ready-built intent for the
        // detail screen.
        if (item instanceof Intent) {
            startEpisodeDetailActivity((Intent) item, view);
        }
    }

    @Override
    public void onItemLongClicked(int position, Object item) {

    }

    private void startEpisodeDetailActivity(Intent intent, View view) {
        // A transition needs API 21 or later and a transition name on the view; otherwise the
        // activity starts without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.getTransitionName() != null) {
            startWithTransition(view, intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The view's own transition name becomes the shared-element name. KEY_HAS_ANIMATION tells the
     * started activity that a shared-element transition was requested.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startWithTransition(View view, Intent intent) {
        Bundle options;
        options = ActivityOptions
                .makeSceneTransitionAnimation(this, view, view.getTransitionName())
                .toBundle();
        intent.putExtra("KEY_HAS_ANIMATION", true);
        startActivity(intent, options);
    }

    @Override
    public void onFeedClicked(int position) {
    }

    @Override
    public void onFeedClicked(String feedId, ImageView artWork) {
        startEpisodeListActivity(feedId, artWork);
    }

    /**
     * Passes the feed id under "feedID". On API 21 and later this always takes the transition
     * path; because the artwork is typed ImageView, the call resolves to the ImageView overload
     * below.
     */
    private void startEpisodeListActivity(String feedId, ImageView feedArtWork) {
        Intent intent = new Intent(this, EpisodeListActivity.class);
        intent.putExtra("feedID", feedId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startWithTransition(feedArtWork, intent);
        } else {
            startActivity(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startWithTransition(ImageView feedArtWork, Intent intent) {
        Bundle options;
        options = ActivityOptions
                .makeSceneTransitionAnimation(this, feedArtWork, feedArtWork.getTransitionName())
                .toBundle();
        intent.putExtra("KEY_HAS_ANIMATION", true);
        startActivity(intent, options);
    }

    @Override
    public void onBackPressed() {
        // While the sliding panel is expanded, back is left to the superclass. Otherwise it steps
        // one tab toward home: from downloads (2) to subscriptions (1), then to home (0). Only on
        // home does it fall through to the superclass.
        if (null != mSlidingUpLayout && mSlidingUpLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            super.onBackPressed();
        } else {
            try {
                // getItem builds a new fragment here rather than returning the live page; only its
                // type is checked.
                BaseFragment fragment = (BaseFragment) mSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());
                if (!(fragment instanceof HomeFragment)) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                } else {
                    super.onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Supplies the three pages. It also records which fragment is currently live for each
     * position, so the activity can reach the real page instance.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Position to live fragment; filled in instantiateItem and emptied in destroyItem.
         */
        private SparseArray<Fragment> mFragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem reuses a fragment already held by the FragmentManager, for
            // example after recreation, and calls getItem only when none exists. Recording the
            // result here therefore also captures restored fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;

        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 match getCount; the null default is reached only for positions
            // outside that range.
            BaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = HomeFragment.newInstance();
                    break;
                case 1:
                    fragment = new FeedsFragment();
                    break;
                case 2:
                    fragment = new DownloadsFragment();
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence sequence;
            switch (position) {
                case 0:
                    sequence = "HOME";
                    break;
                case 1:
                    sequence = "SUBSCRIPTIONS";
                    break;
                case 2:
                    sequence = "DOWNLOADS";
                    break;
                default:
                    sequence = super.getPageTitle(position);
                    break;
            }
            return sequence;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped here so getFragmentAt gives null for destroyed pages.
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position whose fragment is not currently instantiated.
         */
        public Fragment getFragmentAt(int position) {
            return mFragments.get(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The badge is recounted on any result code, including cancellation.
        if (requestCode == REQUEST_NOTIFICATIONS) {
            updateNotificationCount();
        }
    }
}
