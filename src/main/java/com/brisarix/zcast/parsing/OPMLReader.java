/*
 * Parses an OPML file with a pull parser into a list of OPMLItem feeds. readDocument walks the
 * parser events in one pass. Each outline element seen after the opml start tag becomes an item
 * holding its title, text and xmlUrl, with a missing title or text filled in from the other
 * values. Outlines without an xmlUrl are logged and dropped. The isInOpml flag lives on the
 * instance and is set during a parse but never cleared.
 */
package com.brisarix.zcast.parsing;

import android.content.Context;
import android.util.Log;

import com.brisarix.zcast.model.OPMLItem;
import com.brisarix.zcast.utilities.BaseInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OPMLReader extends BaseInputStream {

    private static final String TAG = "OpmlReader";

    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String TYPE = "type";
    public static final String HTMLURL = "htmlUrl";
    public static final String XMLURL = "xmlUrl";
    public static final String HEAD = "head";
    public static final String BODY = "body";
    public static final String VERSION = "version";
    public static final String OUTLINE = "outline";
    public static final String OPML = "opml";

    private Context mContext;
    /**
     * Set once an opml start tag is seen; outline tags before that point are ignored. Because it
     * is never reset, a second readDocument on the same instance accepts outlines from its first
     * tag on.
     */
    private boolean isInOpml = false;

    public OPMLReader(Context context) {
        mContext = context;
    }

    public ArrayList<OPMLItem> readDocument(File document) throws XmlPullParserException, IOException {
        ArrayList<OPMLItem> opmlItems = new ArrayList<OPMLItem>();
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser parser = xmlFactoryObject.newPullParser();
        // A null encoding lets the parser work out the encoding from the XML declaration or the
        // stream itself.
        parser.setInput(new FileInputStream(document), null);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    if (parser.getName().equals(OPML)) {
                        isInOpml = true;
                    } else if (isInOpml) {
                        if (parser.getName().equals(OUTLINE)) {
                            OPMLItem opmlItem = new OPMLItem();
                            // Attributes are looked up with no namespace, which matches OPML's
                            // plain, unprefixed attribute names.
                            opmlItem.setTitle(parser.getAttributeValue(null, TITLE));
                            opmlItem.setText(parser.getAttributeValue(null, TEXT));
                            opmlItem.setUrl(parser.getAttributeValue(null, XMLURL));
                            if (opmlItem.getUrl() != null) {
                                // Example: an outline with text "Daily News" and no title gets the
                                // title "Daily News". One with the title "Daily" but no text gets
                                // both title and text set to its xmlUrl, so the title it was read
                                // with is replaced.
                                if (opmlItem.getTitle() == null) {
                                    opmlItem.setTitle(opmlItem.getText());
                                }
                                if (opmlItem.getText() == null) {
                                    opmlItem.setTitle(opmlItem.getUrl());
                                    opmlItem.setText(opmlItem.getUrl());
                                }
                                opmlItems.add(opmlItem);
                            } else {
                                Log.d(TAG, "Skipping opml item because of missing url");
                            }
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
        return opmlItems;
    }
}
