/*
 * Downloads an episode's enclosure into the selected storage directory on a worker thread,
 * resuming a partial file with an HTTP Range request. The constructor calls start, which sets the
 * status and spawns a thread running run; run reads 4096-byte chunks for as long as the volatile
 * status stays DOWNLOADING. pause changes that status from another thread, so the loop stops after
 * its current chunk, and a later start resumes from the file's length. Each state change goes to a
 * DownloadNotification and to the Callback, and mIsNotified keeps a run from reporting its outcome
 * twice.
 */
package com.brisarix.zcast.model;

import android.content.Context;
import android.util.Log;

import com.brisarix.zcast.notifications.DownloadNotification;
import com.brisarix.zcast.utilities.FileNameGenerator;
import com.brisarix.zcast.utilities.FileUtilities;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Download implements Runnable {

    private static final String TAG = "Downloader";

    /**
     * These codes are shared with Episode.downloadStatus, which is stored in the DOWNLOAD_STATUS
     * column, so changing a value changes the meaning of rows already saved.
     */
    public static final int DOWNLOADING = 1;
    public static final int PAUSED = 2;
    public static final int COMPLETE = 3;
    public static final int STOPPED = 0;
    public static final int QUEUED = 16;
    public static final int ERROR = 4;
    public static final int NETWORK_ERROR = 5;

    public interface Callback {
        void onDownloadStarted(Download download);

        void onDownloadComplete(Download download);

        void onDownloadError(Download download);

        void onDownloadPaused(Download download);
    }

    private static final int BUFFER_SIZE = 4096;
    private Episode mEpisode;
    private File mFile;
    private DownloadNotification mDownloadNotification;
    /**
     * Written by start and pause on the caller's thread and read by the download loop on the
     * worker thread, hence volatile.
     */
    private volatile int mDownloadStatus;
    /**
     * Set once complete, pause or error has reported how a run ended; run clears it when it
     * begins, and the worker checks it before reporting anything itself.
     */
    private volatile boolean mIsNotified;
    private Callback mCallback;
    /**
     * Bytes written so far; run reseeds it from the file length, so it also serves as the resume
     * offset.
     */
    private int mTotalDownloaded;
    private int mPercentageDone;
    /**
     * Text such as "1.5MB/10.0MB", refreshed on each chunk by getDownloadedMB.
     */
    private String mMBDownloaded = "0MB/0MB";
    private String mErrorMsg = "Unknown error";
    private boolean mIsAutoDownload;

    public Download(Context context, Episode episode, Callback callback, boolean isAutoDownload) {
        mEpisode = episode;
        mIsAutoDownload = isAutoDownload;
        // The file is named from the episode link alone and placed in the root of the selected
        // storage.
        String eFileName = FileNameGenerator.getFileNameFromLink(episode.getLink());
        File rootDirPath = FileUtilities.getRootDir(context, FileUtilities.SELECTED_STORAGE);
        mFile = new File(rootDirPath, eFileName);
        mCallback = callback;
        mDownloadNotification = new DownloadNotification(context);
        if (mFile != null) {
            // Starting here means the Callback gets onDownloadStarted before the constructor
            // returns, on the constructing thread.
            start();
        } else {
            error();
        }
    }

    /**
     * Each call spawns another worker over the same file and counters, so resuming relies on the
     * previous run having already left its read loop.
     */
    public synchronized void start() {
        Log.d(TAG, "start");
        mDownloadStatus = DOWNLOADING;
        mDownloadNotification.update(this);
        mCallback.onDownloadStarted(this);
        new Thread(this).start();
    }

    /**
     * Only changes the status; the worker notices it at its next loop check, finishes the chunk in
     * hand and closes the file in run's finally block. Setting mIsNotified keeps run from calling
     * pause a second time.
     */
    public synchronized void pause() {
        Log.d(TAG, "pause");
        mDownloadStatus = PAUSED;
        mDownloadNotification.update(this);
        mCallback.onDownloadPaused(this);
        mIsNotified = true;
    }

    /**
     * Called from the worker thread, so onDownloadComplete, like onDownloadError, arrives there
     * rather than on the thread that started the download.
     */
    private synchronized void complete() {
        Log.d(TAG, "complete");
        mDownloadStatus = COMPLETE;
        mDownloadNotification.update(this);
        mCallback.onDownloadComplete(this);
        mIsNotified = true;
    }

    private synchronized void error() {
        Log.d(TAG, "error");
        mDownloadStatus = ERROR;
        mDownloadNotification.update(this);
        mCallback.onDownloadError(this);
        mIsNotified = true;
    }

    public DownloadNotification getDownloadNotification() {
        return mDownloadNotification;
    }


    @Override
    public void run() {
        RandomAccessFile randomFile = null;
        InputStream inputStream = null;
        HttpURLConnection httpFileConnection = null;
        // Cleared per run so that a resumed download can report its outcome again after an earlier
        // pause set the flag.
        mIsNotified = false;
        try {
            URL url = new URL(mEpisode.getLink());
            // This first request only learns the final URL after redirects and the content length;
            // it is closed before a second connection carries the actual transfer.
            HttpURLConnection feedUrlConnection = getConnection(url);
            String redirectedUrl = feedUrlConnection.getURL().toString();
            // getContentLength returns -1 when the server sends no length, which then fails the
            // fileSize < 1 check below.
            int fileSize = feedUrlConnection.getContentLength();
            feedUrlConnection.disconnect();
            // resume from the size of an existing partial file
            if (mFile.exists()) {
                // Example: a 3,000,000-byte partial file sets the offset to 3,000,000, which
                // becomes the start of the Range request.
                mTotalDownloaded = (int) mFile.length();
            }

            // we finished downloading.
            if (mTotalDownloaded == fileSize) {
                Logger.d(TAG, "Already Downloaded: " + mTotalDownloaded + " Content Size: " + fileSize);
                mPercentageDone = getFilePercentage(mTotalDownloaded, fileSize);
                mMBDownloaded = getDownloadedMB(mTotalDownloaded, fileSize);
                if (!mIsNotified) {
                    complete();
                    return;
                }
            }

            // we have more to download. continue...
            url = new URL(redirectedUrl);
            httpFileConnection = (HttpURLConnection) url.openConnection();
            // Requests everything from the current offset to the end, e.g. "bytes=3000000-".
            httpFileConnection.setRequestProperty("Range", "bytes=" + mTotalDownloaded + "-");

            if (fileSize < 1) {
                mErrorMsg = "Error: invalid file size, try again...";
                if (!mIsNotified) {
                    error();
                    return;
                }
            }

            // Mode "rw" creates the file if it does not exist yet.
            randomFile = new RandomAccessFile(mFile, "rw");
            // A server that ignores the range answers 200 with the whole file, which is then
            // written from the start.
            if (httpFileConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                mTotalDownloaded = 0;
            }
            // Seeks to the resume offset, or to 0 after a full response, so each byte lands at its
            // own position in the file.
            randomFile.seek(mTotalDownloaded);

            inputStream = httpFileConnection.getInputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int chunk;
            // The status is checked once per chunk, so a pause takes effect after at most one more
            // 4096-byte write.
            while (mDownloadStatus == DOWNLOADING) {
                chunk = inputStream.read(buffer);
                if(chunk == -1) {
                    break;
                }
                randomFile.write(buffer, 0, chunk);
                mTotalDownloaded += chunk;
                // Example: 524,288 of 2,097,152 bytes gives 25.
                mPercentageDone = getFilePercentage(mTotalDownloaded, fileSize);
                mMBDownloaded = getDownloadedMB(mTotalDownloaded, fileSize);
                // The notification is redrawn only when the whole-number percentage differs from
                // the one it shows, not on every chunk.
                if (mPercentageDone != mDownloadNotification.getPercentageDone())
                    mDownloadNotification.update(this);
            }
            if (!mIsNotified) {
                // The loop ends either at end of stream with the status still DOWNLOADING, which
                // counts as success, or because pause changed the status; the switch reports
                // whichever applies unless it has already been reported.
                switch (mDownloadStatus) {
                    case DOWNLOADING:
                        complete();
                        break;
                    case PAUSED:
                        pause();
                        break;
                    case ERROR:
                        error();
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mErrorMsg = Helper.getErrorMessage(e);
            if (!mIsNotified) {
                // finish reads the status at the moment of failure: a running download becomes an
                // error, and a paused one is reported as paused.
                finish();
            }
        } finally {
            // Every run, finished, paused or failed, releases its file, stream and connection.
            try {
                if (randomFile != null) randomFile.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpFileConnection != null) httpFileConnection.disconnect();
        }
    }

    /**
     * Follows redirects by hand: any first answer other than 200 is treated as a redirect, and
     * Location headers are followed while the answer stays 301, 302 or 303. The last connection
     * opened is returned still connected, and run reads its final URL and content length.
     */
    private HttpURLConnection getConnection(URL url) throws IOException {
        HttpURLConnection connection;
        int status;
        String newUrl;
        connection = (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request, so every connection opened here makes a full round
        // trip.
        status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            do {
                newUrl = connection.getHeaderField("Location");
                connection = (HttpURLConnection) new URL(newUrl).openConnection();
                status = connection.getResponseCode();
                Log.d(TAG, "Redirected to: " + newUrl);
                Log.d(TAG, "Content Length: " + connection.getContentLength());
            } while (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER);
        }
        return connection;
    }


    /**
     * Used only from run's catch block, to turn an exception into the callback that matches the
     * current status.
     */
    private void finish() {
        switch (mDownloadStatus) {
            case DOWNLOADING:
                error();
                break;
            case PAUSED:
                pause();
                break;
            default:
                break;
        }
    }

    public synchronized int getDownloadStatus() {
        return mDownloadStatus;
    }

    public int getPercentage() {
        return mPercentageDone;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public String getMBDownloaded() {
        return mMBDownloaded;
    }

    public File getFile() {
        return mFile;
    }

    // -----------------------------
    // -- Utility functions
    // -----------------------------
    public static int getFilePercentage(int totalDownloaded, int contentLength) {
        return (int) (((float) totalDownloaded / contentLength) * 100f);
    }

    /**
     * Uses 1 MB = 1,048,576 bytes and one decimal place, with Locale.ENGLISH so the separator is a
     * dot; e.g. 1,572,864 of 10,485,760 bytes gives "1.5MB/10.0MB".
     */
    public static String getDownloadedMB(int totalDownloaded, int contentLength) {
        float totalMB = (float) contentLength / 1024f / 1024f;
        String total = String.format(Locale.ENGLISH, "%.1f", totalMB);
        float downloadedMB = (float) totalDownloaded / 1024f / 1024f;
        String downloaded = String.format(Locale.ENGLISH, "%.1f", downloadedMB);
        return downloaded + "MB/" + total + "MB";
    }

    public synchronized boolean isDownloading() {
        return mDownloadStatus == DOWNLOADING;
    }

    /**
     * Unlike Episode.getDownloadStatusString, the ERROR case shows mErrorMsg, which run sets from
     * the exception or from the invalid-size check.
     */
    public String getDownloadStatusString() {
        String s;
        switch (mDownloadStatus) {
            case DOWNLOADING:
                s = "Downloading " + mPercentageDone + "%";
                break;
            case PAUSED:
                s = "Paused " + mPercentageDone + "%";
                break;
            case COMPLETE:
                s = "Complete ";
                break;
            case ERROR:
                s = "Error: " + mErrorMsg;
                break;
            case NETWORK_ERROR:
                s = "Error retrieving file information.\nNo Data Connection!";
                break;
            case QUEUED:
                s = "Queued ";
                break;
            default:
                s = "Not Started";
                break;
        }
        return s;
    }

    public Episode getEpisode() {
        return mEpisode;
    }

    public boolean isAutoDownload() {
        return mIsAutoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.mIsAutoDownload = autoDownload;
    }
}
