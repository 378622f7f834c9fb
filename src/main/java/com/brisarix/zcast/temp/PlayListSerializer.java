/*
 * Turns a list of play-list items into a JSON array file and back, one JSON object per item in
 * list order, using each item's toJSON and its JSONObject constructor.
 */
package com.brisarix.zcast.temp;

import com.brisarix.zcast.model.PlayListItemLocal;
import com.brisarix.zcast.parsing.JSONSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayListSerializer extends JSONSerializer {

    /**
     * File name for the saved play queue; both methods take the name as a parameter and do not
     * read this constant themselves.
     */
    public static final String PLAY_QUEUE_FILENAME = "playQueue.json";

    public void savePlayList(List<PlayListItemLocal> items, String fileName) throws JSONException,
            IOException {

        JSONArray array = new JSONArray();

        for (PlayListItemLocal t : items) {
            array.put(t.toJSON());
        }

        writeJSONArray(fileName, array);
    }

    public ArrayList<PlayListItemLocal> loadPlayList(String fileName) throws IOException,
            JSONException {

        ArrayList<PlayListItemLocal> items = new ArrayList<>();

        JSONArray array = readJSONArray(fileName);

        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException when an element is not a JSON object.
            items.add(new PlayListItemLocal(array.getJSONObject(i)));
        }
        return items;
    }
}
