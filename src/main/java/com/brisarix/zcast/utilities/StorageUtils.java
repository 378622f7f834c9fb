/*
 * Builds the list of download locations from the paths StorageLocationFragment.getSdCardPaths
 * returns. Each path that is an existing directory becomes a StorageItem holding its absolute path
 * and its free bytes. Byte counts are turned into text by FileUtilities.
 */
package com.brisarix.zcast.utilities;

import android.content.Context;

import com.brisarix.zcast.ui.fragments.StorageLocationFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage volumes offered as download locations.
 */
public class StorageUtils {

    /**
     * One item per mounted storage root that is a directory; empty when there is none.
     */
    public static List<StorageItem> getFileStorageOptions(Context context, boolean includePrimaryExternalStorage) {
        List<StorageItem> items = new ArrayList<>();
        // A null list is treated as no paths, so callers always get a list and never null.
        List<String> paths = StorageLocationFragment.getSdCardPaths(context, includePrimaryExternalStorage);
        if (paths != null) {
            for (String path : paths) {
                File file = new File(path);
                if (file.isDirectory()) {
                    StorageItem item = new StorageItem();
                    item.setPath(file.getAbsolutePath());
                    // Free space is read once, at call time, and is not updated afterwards by this
                    // code.
                    item.setFreeSpace(file.getFreeSpace());
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * A byte count as text in 1024-based units, e.g. 1536 gives "1.5 kB".
     */
    public static String getStorageSize(long size) {
        return FileUtilities.getStorageSize(size);
    }
}
