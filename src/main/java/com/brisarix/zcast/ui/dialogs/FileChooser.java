/*
 * A file picker dialog over a ListView. refresh(path) lists a folder: ".." when the folder has a
 * parent, then its sorted subfolders, then its sorted files that match the extension. The click
 * listener either calls refresh on the chosen folder or passes the chosen file to the listener and
 * dismisses the dialog. mCurrentPath is kept between showings, so a later showDialog reopens the
 * last folder visited.
 */
package com.brisarix.zcast.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for picking a file with a given extension, starting at external storage. ".." goes up a
 * folder, a folder opens it, a file is passed to the listener and closes the dialog.
 */
public class FileChooser {

    private static final String PARENT_DIR = "..";

    private final ListView mList;
    private final AlertDialog mDialog;
    private File mCurrentPath;
    /**
     * Stored lowercase and compared with lowercased names, so "MP3" and "mp3" match alike; null
     * lists every file.
     */
    private String mExtension;
    private FileSelectedListener mFileListener;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileChooser(Activity activity) {
        mList = new ListView(activity);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) mList.getItemAtPosition(position);
                // ".." is only listed when the folder has a parent, so getParentFile() does not
                // return null here.
                File chosen = PARENT_DIR.equals(name)
                        ? mCurrentPath.getParentFile() : new File(mCurrentPath, name);
                if (chosen.isDirectory()) {
                    refresh(chosen);
                } else {
                    if (mFileListener != null) {
                        mFileListener.fileSelected(chosen);
                    }
                    mDialog.dismiss();
                }
            }
        });
        mDialog = new AlertDialog.Builder(activity).setTitle("").setView(mList).create();
        // Browsing starts at the external storage root.
        mCurrentPath = Environment.getExternalStorageDirectory();
    }

    /** Only files whose name ends with this extension (without the dot) are listed. */
    public void setExtension(String extension) {
        mExtension = extension == null ? null : extension.toLowerCase();
    }

    public void setFileListener(FileSelectedListener fileListener) {
        mFileListener = fileListener;
    }

    public void showDialog() {
        refresh(mCurrentPath);
        mDialog.show();
    }

    private void refresh(File path) {
        mCurrentPath = path;
        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        // listFiles returns null when the folder can't be read; the list then holds only "..", if
        // present.
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                // Folders are listed whatever the extension filter, so the user can always go
                // deeper.
                if (child.isDirectory()) {
                    dirs.add(child.getName());
                } else if (mExtension == null || child.getName().toLowerCase().endsWith("." + mExtension)) {
                    files.add(child.getName());
                }
            }
        }
        // String order is case-sensitive, so names starting with a capital letter come before
        // lowercase ones.
        Collections.sort(dirs);
        Collections.sort(files);
        List<String> entries = new ArrayList<>();
        if (path.getParentFile() != null) {
            entries.add(PARENT_DIR);
        }
        entries.addAll(dirs);
        entries.addAll(files);
        // The title shows the full path of the folder being listed.
        mDialog.setTitle(path.getPath());
        mList.setAdapter(new ArrayAdapter<>(mList.getContext(), android.R.layout.simple_list_item_1, entries));
    }
}
