/*
 * Saves a list of OPML items as a JSON array in one fixed file and reads it back, so a pending
 * import survives until it is loaded again. Each item turns itself into JSON with toJSON and is
 * rebuilt from its JSONObject, keeping list order.
 */
package com.brisarix.zcast.parsing;

import com.brisarix.zcast.model.OPMLItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OPMLSerializer extends JSONSerializer {

    private static final String PENDING_OPML_IMPORTS = "pending_opml_imports.json";

    public void saveOPMLList(List<OPMLItem> items) throws JSONException, IOException {
        JSONArray arr = new JSONArray();
        for (OPMLItem item : items) {
            arr.put(item.toJSON());
        }
        writeJSONArray(PENDING_OPML_IMPORTS, arr);
    }

    public List<OPMLItem> loadPendingOPMLList() throws IOException, JSONException {
        List<OPMLItem> items = new ArrayList<>();
        JSONArray array = readJSONArray(PENDING_OPML_IMPORTS);
        for (int i = 0; i < array.length(); i++) {
            items.add(new OPMLItem(array.getJSONObject(i)));
        }
        return items;
    }
}
