/*
 * Exports a list of OPML items as an OPML 2.0 document and returns the absolute path of the
 * written file. writeToOPML gets the output file through FileUtilities, then streams XML through
 * an XmlSerializer. The output has a head with a title built from the app name and a creation
 * timestamp, then one outline per item. Newlines and spaces are written as text nodes to indent
 * the output by hand. The writer is closed in a finally block whether writing succeeds or throws.
 */
package com.brisarix.zcast.parsing;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.OPMLItem;
import com.brisarix.zcast.utilities.DateFormatter;
import com.brisarix.zcast.utilities.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class OPMLWriter {

    public final static String TAG = OPMLWriter.class.getName();

    public static String writeToOPML(Context ctx, List<OPMLItem> items) throws IOException {
        final String feedTitle = ctx.getString(R.string.app_name);
        // The name is fixed, so every export targets the same file name.
        final String exportFileName = "CastBack" + ".opml";
        File output = null;
        OutputStream os = null;
        Writer writer = null;
        try {
            os = null;
            // A null result means no file could be obtained in the selected storage. It is turned
            // into an IOException so callers see a single failure type.
            output = FileUtilities.getFile(ctx, exportFileName, FileUtilities.SELECTED_STORAGE);
            if (output != null) {
                os = new FileOutputStream(output);
                writer = new OutputStreamWriter(os);
            } else {
                throw new IOException("Couldn't create output file");
            }

            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            Log.i(TAG, "Started writing");
            // Passing false makes the declaration carry standalone="no".
            serializer.startDocument("UTF-8", false);
            serializer.text("\n");
            serializer.startTag(null, "opml");
            serializer.attribute(null, "version", "2.0");
            serializer.text("\n");
            serializer.startTag(null, "head");
            {
                serializer.text("\n   ");
                serializer.startTag(null, "title");
                serializer.text(feedTitle + " Subscribed feeds");
                serializer.endTag(null, "title");
                serializer.text("\n    ");
                serializer.startTag(null, "dateCreated");
                serializer.text(DateFormatter.getSimpleDateTime(new Date()));
                serializer.endTag(null, "dateCreated");
                serializer.text("\n   ");
            }
            serializer.endTag(null, "head");
            serializer.text("\n");
            serializer.startTag(null, "body");
            serializer.text("\n");

            for (OPMLItem item : items) {
                serializer.text("    ");
                serializer.startTag(null, "outline");
                serializer.attribute(null, "title", item.getTitle());
                // text is required; a feed without a description gives its title instead.
                serializer.attribute(null, "text", item.getText() != null ? item.getText() : item.getTitle());
                // OPMLReader needs xmlUrl, so an item written without it would be skipped when the
                // file is read back.
                serializer.attribute(null, "xmlUrl", item.getUrl());
                serializer.endTag(null, "outline");
                serializer.text("\n");
            }
            serializer.text("  ");
            serializer.endTag(null, "body");
            serializer.text("\n");
            serializer.endTag(null, "opml");
            serializer.text("\n");
            serializer.endDocument();
            Log.i(TAG, "Finished writing");
            return output.getAbsolutePath();
        } finally {
            if (writer != null) {
                // Closing the OutputStreamWriter also closes the FileOutputStream beneath it, so
                // os needs no close of its own.
                writer.close();
            }
        }
    }
}
