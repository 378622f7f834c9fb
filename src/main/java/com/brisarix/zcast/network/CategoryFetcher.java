/*
 * Runs CategoryParser over a URL on a new thread and hands the parsed entries, or an error message
 * from Helper, to the callback on the main thread. fetchCategoryList starts the thread and returns
 * at once, and run does the parse and picks which notify method to call.
 */
package com.brisarix.zcast.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisarix.zcast.model.ITunesEntry;
import com.brisarix.zcast.parsing.CategoryParser;
import com.brisarix.zcast.utilities.Helper;

import java.util.List;

/**
 * Parses the entries of a category from the given url on a background thread
 */
public class CategoryFetcher implements Runnable {

    public interface Callback {

        void onLoadSuccess(List<ITunesEntry> categoryItems);

        void onFailed(String error);

    }

    private static final String TAG = CategoryFetcher.class.getSimpleName();

    private String mUrl;
    private Context mContext;
    private Callback mCallback;

    public CategoryFetcher(Context context,
                           String url,
                           Callback callback) {
        mUrl = url;
        mContext = context;
        mCallback = callback;
    }

    public void fetchCategoryList() {
        new Thread(CategoryFetcher.this).start();
    }

    @Override
    public void run() {
        try {
            // Blocking parse; any exception it throws skips notifySuccess and goes to onFailed
            // instead.
            List<ITunesEntry> entries = new CategoryParser().parse(mUrl);
            notifySuccess(entries);
        } catch (Exception e) {
            e.printStackTrace();
            notifyFailure(Helper.getErrorMessage(e));
        }
    }

    /**
     * Posting through a main-looper Handler lets the callback touch views; a null callback drops
     * the result silently.
     */
    private void notifySuccess(List<ITunesEntry> list) {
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
     * Failure path, delivered the same way; the error string comes from Helper.getErrorMessage.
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
