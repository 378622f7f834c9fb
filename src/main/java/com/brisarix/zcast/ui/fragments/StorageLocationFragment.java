/*
 * Shows a dialog listing storage locations with their free space and reports the one the user
 * taps. The options come from StorageUtils.getFileStorageOptions and are shown through
 * StorageAdapter. A tap passes the item's path to the StorageSelectionListener and then dismisses
 * the dialog. The listener can be set through the setter, but onResume replaces it with the host
 * activity whenever that activity implements the interface. getSdCardPaths and
 * getRootOfInnerSdCardFolder work out volume root paths from the app's external cache directories.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.dialogs.NoTitleDialogFragment;
import com.brisarix.zcast.utilities.StorageItem;
import com.brisarix.zcast.utilities.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageLocationFragment extends NoTitleDialogFragment {

    /**
     * May stay null; a tap then only dismisses the dialog.
     */
    private StorageSelectionListener mStorageSelectionListener;

    public static StorageLocationFragment newInstance() {
        Bundle args = new Bundle();
        StorageLocationFragment fragment = new StorageLocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.storage_location_fragment, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.listView);

        // Final so the click listener can map a clicked position back to the same list the adapter
        // shows.
        final List<StorageItem> storageOptions =
                StorageUtils.getFileStorageOptions(getActivity(), true);

        listView.setAdapter(new StorageAdapter(getActivity(), storageOptions));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StorageItem item = storageOptions.get(position);
                if (mStorageSelectionListener != null) {
                    mStorageSelectionListener.onStorageSelected(item.getPath());
                }
                getDialog().dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so a host activity that implements the listener replaces one
        // passed earlier to setStorageSelectionListener.
        if (getActivity() instanceof StorageSelectionListener) {
            mStorageSelectionListener = (StorageSelectionListener) getActivity();
        }
    }

    public void setStorageSelectionListener(StorageSelectionListener storageSelectionListener) {
        this.mStorageSelectionListener = storageSelectionListener;
    }

    /**
     * Builds items from getSdCardPaths with primary storage excluded, keeping only paths that are
     * directories and recording each one's absolute path and free bytes; a null path list gives an
     * empty list.
     */
    private List<StorageItem> getStorageOptions(Context context) {
        List<String> storageOptions = getSdCardPaths(context, false);
        List<StorageItem> storageItems = new ArrayList<>();
        if (storageOptions != null) {
            for (String path : storageOptions) {
                File file = new File(path);
                if (file.isDirectory()) {
                    StorageItem item = new StorageItem();
                    item.setPath(file.getAbsolutePath());
                    item.setFreeSpace(file.getFreeSpace());
                    storageItems.add(item);
                }
            }
        }
        return storageItems;
    }

    /**
     * Returns volume root paths, or null when none qualify. Index 0 of the external cache dirs is
     * primary external storage, and any later entries are secondary volumes such as SD cards.
     */
    public static List<String> getSdCardPaths(final Context context, final boolean includePrimaryExternalStorage) {
        final File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        List<String> paths = null;

        if (externalCacheDirs == null || externalCacheDirs.length == 0)
            return null;

        // A single cache dir means there is no secondary volume, so the result depends on the
        // primary one alone: null when it is missing or not mounted, or when it is emulated and
        // the caller excluded primary storage; the API level check guards
        // isExternalStorageEmulated, which needs Honeycomb.
        if (externalCacheDirs.length == 1) {
            if (externalCacheDirs[0] == null)
                return null;

            final String storageState = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
            if (!Environment.MEDIA_MOUNTED.equals(storageState))
                return null;

            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    Environment.isExternalStorageEmulated())
                return null;
        }

        paths = new ArrayList<>();
        // The primary root is added when the caller asks for it, or when it is the only volume and
        // has passed the checks above.
        if (includePrimaryExternalStorage || externalCacheDirs.length == 1) {
            paths.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));
        }

        // Secondary entries can be null or unmounted, so each one is checked on its own.
        for (int i = 1; i < externalCacheDirs.length; ++i) {
            final File file = externalCacheDirs[i];
            if (file == null)
                continue;
            final String storageState = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                paths.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
            }
        }

        // An empty list is turned into null so callers have a single "nothing found" case.
        if (paths.isEmpty()) {
            paths = null;
        }
        return paths;
    }

    // Walks up the directory tree while the parent still reports the same total space (same volume).
    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null) {
            return null;
        }
        // For example, starting from /storage/ABCD/Android/data/app/cache, each parent up to
        // /storage/ABCD reports the card's total size; if /storage reports a different total, the
        // loop returns /storage/ABCD.
        final long totalSpace = file.getTotalSpace();
        while (true) {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace) {
                return file.getAbsolutePath();
            } else {
                file = parentFile;
            }
        }
    }

    /**
     * The count and the row views come from mItems rather than the superclass's own storage, which
     * is why the constructor passes only a context and a zero resource id.
     */
    private class StorageAdapter extends ArrayAdapter<StorageItem> {

        private List<StorageItem> mItems;

        public StorageAdapter(Context context, List<StorageItem> objects) {
            super(context, 0);
            mItems = objects;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates item_storage only when needed.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_storage, parent, false);
            }

            StorageItem item = mItems.get(position);

            CheckedTextView storageLocation = (CheckedTextView) convertView.findViewById(R.id.storage_path);
            storageLocation.setText(item.getPath());

            // StorageUtils.getStorageSize formats the free byte count before the " Free" label is
            // added.
            String freeSpace = StorageUtils.getStorageSize(item.getFreeSpace()) + " Free";
            ((TextView) convertView.findViewById(R.id.free_space)).setText(freeSpace);

            return convertView;
        }
    }

    /**
     * Implemented by whoever wants the chosen path; a host activity that implements it is picked
     * up automatically in onResume.
     */
    public interface StorageSelectionListener {
        void onStorageSelected(String path);
    }
}
