/*
 * Resolves an iTunes podcast id to its feed URL on a background thread. fetch starts a thread that
 * runs run(). run() has ITunesJSONParser parse the lookup URL and keeps only the URL of the
 * returned Feed. The result or an error text is then posted to the main looper. With a null
 * callback, both outcomes are dropped without any call.
 */
package com.brisarix.zcast.network;

import android.os.Handler;
import android.os.Looper;

import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.parsing.ITunesJSONParser;
import com.brisarix.zcast.utilities.Helper;

public class ITunesEntryDetailFetcher implements Runnable {

    /**
     * The id is concatenated directly onto this query, so an id of 123 ends the request with
     * id=123.
     */
    public static final String BASE_LOOKUP = "https://itunes.apple.com/lookup?id=";

    private String id;
    private Callback mCallback;

    public interface Callback {
        void onLoaded(String xmlUrl);
        void onFailed(String error);
    }

    public ITunesEntryDetailFetcher(String id, Callback callback) {
        this.id = id;
        this.mCallback = callback;
    }

    public void fetch() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            ITunesJSONParser parser = new ITunesJSONParser();
            Feed feed = parser.parseSingle(BASE_LOOKUP + id);
            // Only the feed URL goes to onLoaded; a null result becomes a failure naming the id.
            if (feed != null) {
                notifySuccess(feed.getUrl());
            } else {
                notifyFailure("No podcast found for id " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Helper.getErrorMessage turns the exception into the text delivered to onFailed.
            notifyFailure(Helper.getErrorMessage(e));
        }
    }

    private void notifySuccess(final String xmlUrl) {
        if (mCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onLoaded(xmlUrl);
                }
            });
        }
    }

    private void notifyFailure(final String error) {
        if (mCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onFailed(error);
                }
            });
        }
    }

}
