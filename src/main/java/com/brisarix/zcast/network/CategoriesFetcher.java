/*
 * Scrapes a genre list from an HTML page on a background thread and reports the results to a
 * callback on the main thread. fetchRootCategories starts a new thread running run. That method
 * downloads the page with Jsoup, takes each list item under the genre-nav div, and turns its first
 * anchor into a CategoryItem holding the title and href. Any exception ends in onFailed with a
 * message from Helper, including the one raised when the genre-nav block is missing.
 */
package com.brisarix.zcast.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.utilities.Helper;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CategoriesFetcher implements Runnable {

    public interface Callback {

        void onLoadSuccess(List<CategoryItem> categoryItems);

        void onFailed(String error);

    }

    private static final String TAG = CategoriesFetcher.class.getSimpleName();

    private String mUrl;
    private Context mContext;
    private Callback mCallback;

    public CategoriesFetcher(Context context,
                             String url,
                             Callback callback) {
        mUrl = url;
        mContext = context;
        mCallback = callback;
    }

    /**
     * Each call starts a separate thread, and nothing stops two runs from overlapping and both
     * reporting to the same callback.
     */
    public void fetchRootCategories() {
        new Thread(CategoriesFetcher.this).start();
    }

    @Override
    public void run() {
        try {
            List<CategoryItem> categoryItems = new ArrayList<>();
            Log.d(TAG, "URL: " + mUrl);
            // Blocking fetch with a 60000 ms (60 second) timeout, which is why run must stay off
            // the main thread.
            Document doc = Jsoup.connect(mUrl).timeout(60000).get();
            Elements genresList = doc.select("div#genre-nav");
            // first() returns null when the page has no genre-nav div; the call on that null
            // throws, and the catch turns it into onFailed.
            Elements genreItems = genresList.first().getElementsByTag("li");
            Log.i("genreItems Size", "" + genreItems.size());
            List<Element> anchors = new ArrayList<>();
            for (int i = 0; i < genreItems.size(); i++) {
                anchors.add(genreItems.get(i).getElementsByTag("a").first());
            }
            // With no list items the fetch fails.
            if (anchors.size() > 0) {
                for (int j = 0; j < anchors.size(); j++) {
                    // The href is taken exactly as written in the page, so a relative link stays
                    // relative.
                    String link = anchors.get(j).attr("href");
                    // text() gives the anchor's plain text, with entities decoded and markup
                    // dropped.
                    String title = anchors.get(j).text();
                    Log.d(TAG, "title: " + title + "\n link: " + link);
                    categoryItems.add(new CategoryItem(title, link, 0, 0));
                }
                notifySuccess(categoryItems);
            } else {
                notifyFailure("No categories found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyFailure(Helper.getErrorMessage(e));
        }
    }

    /**
     * Posts to the main looper so onLoadSuccess runs on the UI thread; with no callback set, the
     * result is dropped.
     */
    private void notifySuccess(List<CategoryItem> list) {
        if (mCallback != null) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onLoadSuccess(list);
                        }
                    });
        }
    }

    /**
     * Same main-thread hand-off as notifySuccess, carrying the error text instead of a list.
     */
    private void notifyFailure(String error) {
        if (mCallback != null) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onFailed(error);
                        }
                    });
        }
    }

}
