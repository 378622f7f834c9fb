/*
 * Reads and writes a JSON array as the whole content of a named file in the app's private storage,
 * opened through the CastBack instance. Subclasses turn their own objects into such an array and
 * back.
 */
package com.brisarix.zcast.parsing;

import android.content.Context;

import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.utilities.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public abstract class JSONSerializer {

    private static final String TAG = JSONSerializer.class.getSimpleName();

    protected JSONArray readJSONArray(String fileName) throws IOException,
            JSONException {

        JSONArray array = null;

        BufferedReader reader = null;

        try {
            InputStream in = CastBack.getInstance().openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder jsonStrings = new StringBuilder();

            String line;

            // readLine strips line breaks, so the file's lines are joined with nothing between
            // them before parsing.
            while ((line = reader.readLine()) != null) {
                jsonStrings.append(line);
            }

            // The top-level value must be a JSON array; any other JSON value fails this cast.
            array = (JSONArray) new JSONTokener(jsonStrings.toString())
                    .nextValue();
        } catch (FileNotFoundException e) {

            // A missing file is only logged, so the method returns null instead of throwing; other
            // I/O and parse errors still propagate to the caller.
            e.printStackTrace();

        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return array;
    }

    protected void writeJSONArray(String fileName, JSONArray array)
            throws IOException {

        Writer writer = null;

        try {
            // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
            OutputStream out = CastBack.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);

            writer.write(array.toString());

            Logger.d(TAG, "Saved playQueue: " + array.toString());

        } finally {
            // Closing the writer flushes its buffer; without it the text may never reach the file.
            if (writer != null) {
                writer.close();
            }
        }
    }
}
