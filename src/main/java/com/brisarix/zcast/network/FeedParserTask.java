/*
 * Parses a podcast feed from a URL on a background thread and reports the result to a listener on
 * the main thread. startParsing starts a thread that runs run(). run() builds a FeedParser limited
 * by the episode cache count from settings and reads the feed. It then posts either the parsed
 * Feed or an error message through a main-looper Handler. The listener is called without a null
 * check, so one must be supplied.
 */
package com.brisarix.zcast.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.parsing.FeedParser;

public class FeedParserTask implements Runnable {

    private static final String TAG = FeedParserTask.class.getSimpleName();

    /**
     * Receives the outcome of each run, always on the main thread, because both notify methods
     * post through the main looper.
     */
    private FeedParserListener mFeedParserListener;

    private String mRSSUrl;

    private Context mContext;

    /**
     * Not used by the parse itself; it is passed back through onParsed so the listener can decide
     * whether to store the feed.
     */
    private boolean mShouldAddToSubscription;

    public interface FeedParserListener {
        void onParsed(Context context, Feed feed, boolean shouldAddFeedToDB);
        void onParseFailed(String url, String message);
    }

    public FeedParserTask(Context context, String feedUrl, boolean shouldAddFeedToDB, FeedParserListener listener) {
        this.mContext = context;
        this.mRSSUrl = feedUrl;
        this.mFeedParserListener = listener;
        this.mShouldAddToSubscription = shouldAddFeedToDB;
    }

    public void startParsing() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            // The cache count from settings is handed to FeedParser as its limit.
            final int limit = AppSetting.getEpisodeCacheCount(mContext);
            final FeedParser feedParser = new FeedParser(limit);
            final Feed feed = feedParser.readFeed(mRSSUrl);
            // A null feed with no exception is still reported as a failure, with a generic
            // message.
            if (feed != null) {
                notifySuccess(feed);
            } else {
                notifyFailed(new Exception("Unknown error!"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyFailed(e);
        }
    }

    protected void notifyFailed(final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Exceptions with no message get a fallback text naming the URL, so onParseFailed
                // never receives a null message from here.
                if (e.getMessage() != null) {
                    mFeedParserListener.onParseFailed(mRSSUrl, e.getMessage());
                } else {
                    mFeedParserListener.onParseFailed(mRSSUrl, "Unknown error: Failed to parse " + mRSSUrl);
                }
            }
        });
    }

    protected void notifySuccess(final Feed feed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mFeedParserListener.onParsed(mContext, feed, mShouldAddToSubscription);
            }
        });
    }

}
