/*
 * Downloads an iTunes search or lookup answer as UTF-8 text, parses it as JSON, and turns each
 * result that has a feedUrl into a Feed, keeping the API's order. parseSingle runs the same path
 * and keeps only the first feed.
 */
package com.brisarix.zcast.parsing;

import com.brisarix.zcast.model.Feed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads iTunes search and lookup API answers ({"resultCount":n,"results":[...]}) into feeds not
 * yet subscribed. A feed's id and url are its feedUrl, the URL FeedDetailActivity fetches; results
 * without a feedUrl are left out.
 */
public class ITunesJSONParser {

    public ArrayList<Feed> parse(String url) throws IOException, JSONException {
        ArrayList<Feed> feeds = new ArrayList<>();
        // A missing or non-array results key throws JSONException instead of returning an empty
        // list.
        JSONArray results = new JSONObject(read(url)).getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            String feedUrl = result.optString("feedUrl", null);
            if (feedUrl == null) {
                continue;
            }
            // Prefers artworkUrl600, falls back to artworkUrl100, and gives null when neither key
            // is present.
            String artwork = result.optString("artworkUrl600", result.optString("artworkUrl100", null));
            feeds.add(new Feed(feedUrl,
                    result.optString("collectionName", null),
                    result.optString("artistName", null),
                    feedUrl,
                    result.optString("collectionViewUrl", null),
                    artwork,
                    result.optString("primaryGenreName", null)));
        }
        return feeds;
    }

    /**
     * The first feed of a lookup answer, or null when it has none.
     */
    public Feed parseSingle(String url) throws IOException, JSONException {
        ArrayList<Feed> feeds = parse(url);
        // Because results without a feedUrl are dropped, null also comes back when every result
        // lacked one.
        return feeds.isEmpty() ? null : feeds.get(0);
    }

    private String read(String url) throws IOException {
        InputStream in = FeedParser.openUrl(url);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
