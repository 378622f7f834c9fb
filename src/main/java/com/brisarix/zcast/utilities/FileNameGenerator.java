/*
 * Builds stable file names for downloaded episodes from their links.
 */
package com.brisarix.zcast.utilities;

import java.util.UUID;

/**
 * Names downloaded episode files after their download link.
 */
public class FileNameGenerator {

    /**
     * The name is a UUID made from the whole link, so each link gets its own name and the same
     * link always gets the same one. The extension of the link's last path segment is kept, e.g.
     * "http://host/a/show.mp3?x=1" gives "<uuid>.mp3".
     */
    public static String getFileNameFromLink(String link) {
        // getBytes uses the platform's default charset.
        String name = UUID.nameUUIDFromBytes(link.getBytes()).toString();
        String path = link.split("[?#]", 2)[0];
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            String extension = segment.substring(dot + 1);
            // Only short alphanumeric extensions are kept, so the name stays a safe file name.
            if (extension.matches("[A-Za-z0-9]{1,5}")) {
                name += "." + extension.toLowerCase();
            }
        }
        return name;
    }
}
