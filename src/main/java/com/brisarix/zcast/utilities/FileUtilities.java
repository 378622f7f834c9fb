/*
 * Finds and creates the folders where the app keeps files, and reports sizes. getRootDir picks
 * either the public podcasts folder or the path saved in AppSetting and creates it if needed.
 * getAppDir adds a subfolder named after the app-name string, and getFile builds a File inside
 * that folder. Each step returns null when a folder can't be created, and the next step passes
 * that null on. Separately, the class lists external storage folders with their free space and
 * turns byte counts into short readable sizes.
 */
package com.brisarix.zcast.utilities;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtilities {

    /**
     * getRootDir handles only these two values for primaryOrSelected.
     */
    public static final int DEFAULT_STORAGE = 1;
    public static final int SELECTED_STORAGE = 2;

    /**
     * Returns true whenever the file is gone afterwards, including when it never existed; false
     * only if an existing file survives the delete.
     */
    public static boolean deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            if (f.delete()) {
                return true;
            }
        }
        return !f.exists();
    }

    /**
     * @return Storage Directory File Pointer
     */
    public static File getRootDir(Context context, int primaryOrSelected) {

        String TAG = "getRootDir";

        String path = null;

        if (primaryOrSelected == DEFAULT_STORAGE) {
            path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PODCASTS).getAbsolutePath();
        } else if (primaryOrSelected == SELECTED_STORAGE) {
            path = AppSetting.getFileDirPath(context);
        }

        Log.d(TAG, "path: " + path);

        File directory = new File(path);

        boolean error = false;

        // Create the storage directory if it does not exist
        if (!directory.exists()) {
            Log.d(TAG, "dir does not exist");
            if (!directory.mkdirs()) {
                Log.d(TAG, "Error creating directory");
                error = true;
            }
        }

        // Null tells getAppDir, and through it getFile, that the folder could not be made.
        if (error) {
            directory = null;
        } else {
            Log.d(TAG, "Returning: " + directory.getAbsolutePath());
        }

        return directory;
    }

    public static File getAppDir(Context context, int primaryOrSelected) {

        String TAG = "getAppDir";

        File rootDir = getRootDir(context, primaryOrSelected);
        if (rootDir == null) {
            return null;
        }
        String path = rootDir.getAbsolutePath();

        // The subfolder is named by the app-name string resource, placed directly under the root
        // folder.
        File directory = new File(path + File.separator + context.getResources().getString(R.string.app_name));

        boolean error = false;

        // Create the storage directory if it does not exist
        if (!directory.exists()) {
            Log.d(TAG, "dir does not exist");
            if (!directory.mkdirs()) {
                Log.d(TAG, "Error creating directory");
                error = true;
            }
        }

        if (error) {
            directory = null;
        } else {
            Log.d(TAG, "Returning: " + directory.getAbsolutePath());
        }

        return directory;
    }

    public static File getFile(Context ctx, String fileName, int primaryOrSelected) {
        File file = null;
        File dir = FileUtilities.getAppDir(ctx, primaryOrSelected);
        // Builds only a File object; nothing is created on disk for the file itself.
        if (dir != null) {
            file = new File(dir, fileName);
        }
        return file;
    }


    public static String getSpaceOccupied(List<Episode> downloadItems) {
        long totalSizeInBytes = 0;
        // Missing files are skipped, so only downloaded episodes count; one 1,048,576-byte file
        // plus a missing one gives "1 MB".
        for (Episode episode : downloadItems) {
            File file = new File(episode.getFilePath());
            if (file.exists()) {
                totalSizeInBytes += file.length();
            }
        }
        return FileUtilities.getStorageSize(totalSizeInBytes);
    }

    public static List<StorageItem> getFileStorageOptions(Context context) {
        List<StorageItem> items = new ArrayList<>();
        File[] files = ContextCompat.getExternalFilesDirs(context, "external");
        for (File file : files) {
            // Only entries that exist as directories are offered; an unmounted volume's entry is
            // null. Each one records its free bytes at the time of the call.
            if (file != null && file.isDirectory()) {
                StorageItem item = new StorageItem();
                item.setPath(file.getAbsolutePath());
                item.setFreeSpace(file.getFreeSpace());
                items.add(item);
            }
        }
        return items;
    }

    public static String getStorageSize(long size) {

        // Zero or negative sizes return "0" with no unit; this also keeps log10 from being called
        // on zero.
        if (size <= 0) {
            return "0";
        }

        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};

        // Picks the power of 1024 below the size: 1536 gives log10(1536)/log10(1024) ≈ 1.06, which
        // truncates to 1, then 1536/1024 = 1.5, so the result is "1.5 kB"; 1023 gives 0 and "1,023
        // B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        DecimalFormat df = new DecimalFormat("#,##0.#");

        return df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
