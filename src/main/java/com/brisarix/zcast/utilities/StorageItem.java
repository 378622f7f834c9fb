/*
 * Plain holder describing one storage location: its path, canonical path, whether it can be
 * written, and its free space, each set and read through accessors with no checks.
 */
package com.brisarix.zcast.utilities;

public class StorageItem {
    private boolean canWrite;
    private String path;
    private String canonicalPath;
    private long freeSpace;

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean canWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public String getCanonicalPath() {
        return canonicalPath;
    }

    public void setCanonicalPath(String canonicalPath) {
        this.canonicalPath = canonicalPath;
    }
}
