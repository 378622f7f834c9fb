/*
 * Keeps one shared instance that holds fetched feeds in memory, a pending OPML import list and two
 * sets of listeners. fetchRSS hands a URL to a FeedParserTask with this object as its listener. A
 * parsed feed is either subscribed at once through ProviderHelper or appended to the cache, and
 * cache listeners are told of the addition; a parse failure goes to the cache listeners instead.
 * requestOPMLImport stores the items before starting UpdateService, so the service can read them
 * back through getOPMLList. Registration outcomes are relayed to a second listener list that is
 * created on first use.
 */
package com.brisarix.zcast.utilities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.OPMLItem;
import com.brisarix.zcast.network.FeedParserTask;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.UpdateService;

import java.util.ArrayList;
import java.util.List;

public class FeedMgr implements FeedParserTask.FeedParserListener {

    private static final String TAG = FeedMgr.class.getName();
    /**
     * Created on the first get(); destroy() clears it, so the next get() builds a fresh instance
     * with an empty cache and no listeners.
     */
    private static FeedMgr sFeedMgr;

    /**
     * Only ever appended to, so lookups scan every feed fetched without subscribing since this
     * instance was created.
     */
    private ArrayList<Feed> mFeedCache;
    /**
     * Null until requestOPMLImport runs; it holds the caller's list object itself.
     */
    private List<OPMLItem> mOPMLItems;
    private ArrayList<FeedsCacheListener> mFeedsCacheListeners;
    /**
     * Stays null until a registration listener is added or removed, which is why both notify
     * methods check for null first.
     */
    private ArrayList<RegistrationsListener> mRegistrationsListeners;

    public static FeedMgr get() {
        if (sFeedMgr == null) {
            sFeedMgr = new FeedMgr();
        }

        return sFeedMgr;
    }

    public void destroy() {
        sFeedMgr = null;
    }

    private FeedMgr() {
        Log.i(TAG, "FeedMgr creating instance");
        mFeedsCacheListeners = new ArrayList<>();
        mFeedCache = new ArrayList<>();
    }

    public void registerCacheListener(FeedsCacheListener listener) {
        mFeedsCacheListeners.add(listener);
    }

    public void unregisterCacheListener(FeedsCacheListener listener) {
        mFeedsCacheListeners.remove(listener);
    }

    /**
     * The items are stored before the service starts, so they are already in place whenever the
     * service asks for them.
     */
    public void requestOPMLImport(Context ctx, List<OPMLItem> items) {
        mOPMLItems = items;
        ctx.startService(new Intent(ctx, UpdateService.class)
                .setAction("ACTION_IMPORT_OPML"));
    }

    public List<OPMLItem> getOPMLList() {
        return mOPMLItems;
    }

    /**
     * The outcome arrives later through onParsed or onParseFailed on this instance.
     */
    public void fetchRSS(Context ctx, String feedUrl, boolean subscribe) {
        new FeedParserTask(ctx, feedUrl, subscribe, this).startParsing();
    }

    public void addFeedToCache(Feed feed) {
        mFeedCache.add(feed);
        // A copy: listeners such as RSSInputDialog unregister themselves while being told.
        for (FeedsCacheListener listener : new ArrayList<>(mFeedsCacheListeners)) {
            listener.onAddedToCache(feed);
        }
    }

    /**
     * Linear scan that returns the first feed whose id equals feedId, or null when no cached feed
     * matches.
     */
    public Feed getFromCache(String feedId) {
        Feed feed = null;
        for (Feed f : mFeedCache) {
            if (f.getId().equals(feedId)) {
                feed = f;
                break;
            }
        }

        return feed;
    }

    public void addRegistrationListener(RegistrationsListener listener) {
        initRegistrationListenerList();

        // Adding the same listener twice is ignored, so each listener is told once per event.
        if (!mRegistrationsListeners.contains(listener)) {
            mRegistrationsListeners.add(listener);
        }
    }

    public void removeRegistrationListener(RegistrationsListener listener) {
        initRegistrationListenerList();

        if (mRegistrationsListeners.contains(listener)) {
            mRegistrationsListeners.remove(listener);
        }
    }

    private void initRegistrationListenerList() {
        if (mRegistrationsListeners == null) {
            mRegistrationsListeners = new ArrayList<>();
        }
    }

    /**
     * Does nothing if no registration listener was ever added, since the list is still null then.
     */
    public void registrationsTaskSuccess() {
        if (mRegistrationsListeners != null) {
            for (RegistrationsListener listener : mRegistrationsListeners) {
                listener.registrationsTaskSuccess();
            }
        }
    }

    public void registrationsTaskFailed() {
        if (mRegistrationsListeners != null) {
            for (RegistrationsListener listener : mRegistrationsListeners) {
                listener.registrationsTaskFailed();
            }
        }
    }

    @Override
    public void onParsed(Context ctx, Feed feed, boolean autoSub) {
        // With autoSub the feed is subscribed but not cached, so cache listeners hear nothing
        // about it.
        if (autoSub) {
            ProviderHelper.subscribeToFeed(ctx, feed, true);
        } else {
            addFeedToCache(feed);
        }
    }

    @Override
    public void onParseFailed(String feedUrl, String errorMessage) {
        // Unlike addFeedToCache, this walks the live listener list rather than a copy.
        for (FeedsCacheListener listener : mFeedsCacheListeners) {
            listener.onCacheTaskFailed(feedUrl, errorMessage);
        }
    }

    public interface RegistrationsListener {
        void registrationsTaskSuccess();

        void registrationsTaskFailed();
    }

    public interface FeedsCacheListener {
        void onAddedToCache(Feed feed);

        void onCacheTaskFailed(String feedUrl, String errorMessage);
    }
}
