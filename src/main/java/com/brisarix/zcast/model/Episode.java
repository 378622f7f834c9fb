/*
 * Holds one podcast episode as a Serializable value: metadata such as title, link, author and
 * dates; download state that mirrors Download's status codes; playback position and speed; and a
 * lazily built AudioFileCover for Glide. toContentValues and fromCursor map it to and from a
 * database row column by column. Several getters substitute display text such as "N/A" for empty
 * or unknown values. Static helpers format durations and comment counts for display.
 */
package com.brisarix.zcast.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brisarix.zcast.glide.AudioFileCover;
import com.brisarix.zcast.utilities.DateFormatter;
import com.brisarix.zcast.utilities.TimeConverter;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Episode implements Serializable {

    /**
     * Default for text fields that are never set; getAuthor turns it into VALUE_NOT_AVAILABLE, but
     * getDescription returns it as it is.
     */
    public static final String VALUE_UNKNOWN = "unknown";
    public static final String VALUE_NOT_AVAILABLE = "N/A";
    public static final int STATUS_NOT_LISTENED = 0;
    public static final int STATUS_LISTENED = 1;

    /**
     * Set only through setRowId; the row mapping below neither writes nor reads it.
     */
    private long rowId;
    private String id;
    /**
     * Not part of the row mapping either, so an episode loaded with fromCursor has a null feed
     * name until setFeedName is called, which matters for getBy.
     */
    private String feedName;
    private String feedID;
    private String title;
    private String description = VALUE_UNKNOWN;
    private String showNotes;
    private String type;
    private String link;
    private String author = VALUE_UNKNOWN;
    private String duration = VALUE_UNKNOWN;
    private String publishDate = VALUE_UNKNOWN;
    private String image;
    /**
     * Placeholder progress text until setDownloadedSoFar or a database row supplies a real value.
     */
    private String downloadedSoFar = "0/0MB";
    private String filePath = "-----";
    /**
     * Written to TIME_STAMP by toContentValues but not restored by fromCursor, so it reads 0 after
     * loading.
     */
    private long timeStamp;
    private int pausedAt;
    private int percentageDownloaded;
    private boolean downloaded = false;
    private boolean notificationEnabled = false;
    private boolean listened = false;
    /**
     * Kept in memory only; neither row method stores it.
     */
    private boolean favorite = false;
    /**
     * Stored in the CATEGORY column by both row methods.
     */
    private int mNumberOfComments = 0;
    /**
     * Starts as Download.STOPPED (0), which getDownloadStatusString shows as "Not Started" through
     * its default case.
     */
    private int downloadStatus = Download.STOPPED;
    private double playbackSpeed = 1.0d;
    private AudioFileCover mAudioFileCover;
    /**
     * Read from DURATION_MILLIS by fromCursor; toContentValues writes no column for it.
     */
    private int totalDurationMillis;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getPausedAt() {
        return pausedAt;
    }

    public void setPausedAt(int pausedAt) {
        this.pausedAt = pausedAt;
    }

    public double getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(double playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        // Only the empty string maps to VALUE_NOT_AVAILABLE; a description still at VALUE_UNKNOWN
        // comes back as "unknown".
        return description.equals("") ? VALUE_NOT_AVAILABLE : description;
    }

    public String getFeedName() {
        return feedName;
    }

    public void setFeedName(String feedName) {
        this.feedName = feedName;
    }

    public String getFeedID() {
        return feedID;
    }

    public String getAuthor() {
        return author.equals(VALUE_UNKNOWN) ? VALUE_NOT_AVAILABLE : author;
    }

    /**
     * Returns the author, or the feed name when getAuthor reports VALUE_NOT_AVAILABLE;
     * toContentValues stores this value in AUTHOR, so a fallback feed name is saved as the author.
     */
    public String getBy() {
        String author = getAuthor();
        Log.d("getBy", "author=" + author);
        if (author.equals(VALUE_NOT_AVAILABLE)) author = getFeedName();
        Log.d("getBy", "author after check=" + author);
        return author;
    }

    public String getLink() {
        return link;
    }

    /**
     * Normalizes a duration string. When the first colon is followed by exactly two characters,
     * the part before them is read as minutes and split into hours and minutes: "75:30" gives
     * digits "7530", minutes 75, seconds ":30", then "01:15:30"; "5:30" gives "00:05:30". A string
     * whose first colon sits elsewhere, such as "1:05:30", is returned unchanged. A string without
     * a colon is read as whole seconds and passed to TimeConverter.milliSecondsToTimer.
     */
    public static String setDurationInHours(String origDur) {
        if (!origDur.equals("") && origDur.contains(":")) {
            if (origDur.indexOf(":") + 3 == origDur.length()) {
                String dur = origDur.replace(":", "");
                String durationWithoutSec = dur.substring(0, dur.length() - 2);
                // Taken from the original string and kept with its leading colon, so it can be
                // appended directly after the minutes.
                String seconds = origDur.substring(origDur.lastIndexOf(":"));
                String hrs = Integer.toString((Integer.parseInt(durationWithoutSec) / 60));
                String min = Integer.toString((Integer.parseInt(durationWithoutSec) % 60));

                if (min.length() == 1) {
                    // Pads single-digit minutes so that 65 minutes becomes "05" rather than "5".
                    min = "0" + min;
                }
                origDur = "0" + hrs + ":" + min + seconds;
            }
        } else {
            // An empty or non-numeric string makes Long.parseLong throw; the exception is caught,
            // and the input is returned unchanged.
            try {
                origDur = TimeConverter.milliSecondsToTimer(Long.parseLong(origDur) * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return origDur;
    }

    public String setDurationHours(String durationMillis) {
        if (!durationMillis.equals("")) {
            try {
                int totalMillis = Integer.parseInt(durationMillis);
                long hours = TimeUnit.MILLISECONDS.toHours(totalMillis);
                totalMillis -= TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(totalMillis);
                totalMillis -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(totalMillis);
                String hrs = Long.toString(hours);
                if (hours < 10) {
                    hrs = "0" + hrs;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        return durationMillis;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Builds a name-based UUID from the concatenated duration, date and title, so the same three
     * strings give the same id on every call; none of this instance's fields are used.
     */
    public String generateId(String duration, String published, String title) {
        String key = duration + published + title;
        UUID uuid = UUID.nameUUIDFromBytes(key.getBytes());
        return uuid.toString();
    }


    public String getPublishDate() {
        // The first 17 characters; a shorter or null date, such as the default VALUE_UNKNOWN, is
        // returned as it is.
        return publishDate != null && publishDate.length() > 17 ? publishDate.substring(0, 17) : publishDate;
    }

    public String getDate() {
        return publishDate;
    }

    public Date getPubDate(Context context) {
        return DateFormatter.format(context, publishDate);
    }

    public String getFormattedDate(Context context) {
        Date date = getPubDate(context);
        return DateFormatter.getMessageTimestamp(context, date.getTime());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public void setFeedID(String feedID) {
        this.feedID = feedID;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public int getNumberOfComments() {
        return mNumberOfComments;
    }

    /**
     * Example: 0 gives "No Comments", 1 gives "1 Comment", 5 gives "5 Comments".
     */
    public String getNumberOfCommentsString() {
        String s;
        switch (mNumberOfComments) {
            case 0:
                s = "No Comments";
                break;
            case 1:
                s = mNumberOfComments + " Comment";
                break;
            default:
                s = mNumberOfComments + " Comments";
                break;
        }
        return s;
    }

    /**
     * Produces the same wording as getNumberOfCommentsString, but for any count passed in rather
     * than this episode's.
     */
    public static String formatNumberOfComments(int number) {
        String s;
        switch (number) {
            case 0:
                s = "No Comments";
                break;
            case 1:
                s = number + " Comment";
                break;
            default:
                s = number + " Comments";
                break;
        }
        return s;
    }

    public void setNumberOfComments(int nComments) {
        this.mNumberOfComments = nComments;
    }

    public int getPercentageDownloaded() {
        return percentageDownloaded;
    }

    public void setPercentageDownloaded(int percentageDownloaded) {
        this.percentageDownloaded = percentageDownloaded;
    }

    public String getDownloadedSoFar() {
        return downloadedSoFar;
    }

    public void setDownloadedSoFar(String downloadedSoFar) {
        this.downloadedSoFar = downloadedSoFar;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * Shows the stored percentage rather than live progress, and no error text, because an Episode
     * keeps no error message.
     */
    public String getDownloadStatusString() {
        String s;
        switch (downloadStatus) {
            case Download.DOWNLOADING:
                s = "Downloading " + getPercentageDownloaded() + "%";
                break;
            case Download.PAUSED:
                s = "Paused " + getPercentageDownloaded() + "%";
                break;
            case Download.COMPLETE:
                s = "Complete ";
                break;
            case Download.ERROR:
                s = "Error ";
                break;
            case Download.NETWORK_ERROR:
                s = "Error retrieving file information.\nNo Data Connection!";
                break;
            case Download.QUEUED:
                s = "Queued ";
                break;
            default:
                s = "Not Started";
                break;
        }
        return s;
    }

    public boolean hasNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean b) {
        notificationEnabled = b;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getShowNotes() {
        return showNotes;
    }

    public void setShowNotes(String showNotes) {
        this.showNotes = showNotes;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    // ---------------------
    // -- SQL Helper Methods
    // ---------------------
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ID", getId());
        cv.put("TITLE", getTitle());
        cv.put("DOWNLOAD_URL", getLink());
        cv.put("AUTHOR", getBy());
        cv.put("PUBLISH_DATE", getDate());
        cv.put("TIME_STAMP", getTimeStamp());
        cv.put("DESCRIPTION", getDescription());
        cv.put("DOWNLOAD_PERCENTAGE", getPercentageDownloaded());
        cv.put("DOWNLOAD_STATUS", getDownloadStatus());
        cv.put("LISTENED", isListened());
        cv.put("DOWNLOADED_DATA", getDownloadedSoFar());
        cv.put("NOTIFICATIONS_ENABLED", hasNotificationEnabled());
        cv.put("DOWNLOADED", isDownloaded());
        cv.put("PAUSED_POSITION", getPausedAt());
        cv.put("PLAYBACK_SPEED", getPlaybackSpeed());
        cv.put("DURATION", getDuration());
        // The CATEGORY column holds the comment count, and fromCursor reads it back into the same
        // field.
        cv.put("CATEGORY", getNumberOfComments());
        cv.put("TYPE", getType());
        cv.put("FEED_ID", getFeedID());
        cv.put("IMAGE_URL", getImage());
        cv.put("SHOW_NOTES", getShowNotes());
        cv.put("FILE_PATH", getFilePath());
        return cv;
    }

    /**
     * The cursor must already be positioned on a row, and every column named here must be in its
     * projection, or getColumnIndexOrThrow throws IllegalArgumentException. Fields with no column
     * here, namely rowId, feedName, timeStamp and favorite, keep their defaults.
     */
    public static Episode fromCursor(Cursor c) {
        Episode e = new Episode();
        e.setId(c.getString(c.getColumnIndexOrThrow("ID")));
        e.setTitle(c.getString(c.getColumnIndexOrThrow("TITLE")));
        e.setLink(c.getString(c.getColumnIndexOrThrow("DOWNLOAD_URL")));
        e.setAuthor(c.getString(c.getColumnIndexOrThrow("AUTHOR")));
        e.setDescription(c.getString(c.getColumnIndexOrThrow("DESCRIPTION")));
        e.setDuration(c.getString(c.getColumnIndexOrThrow("DURATION")));
        e.setPublishDate(c.getString(c.getColumnIndexOrThrow("PUBLISH_DATE")));
        e.setFeedID(c.getString(c.getColumnIndexOrThrow("FEED_ID")));
        e.setDownloadedSoFar(c.getString(c.getColumnIndexOrThrow("DOWNLOADED_DATA")));
        e.setType(c.getString(c.getColumnIndexOrThrow("TYPE")));
        e.setImage(c.getString(c.getColumnIndexOrThrow("IMAGE_URL")));
        e.setShowNotes(c.getString(c.getColumnIndexOrThrow("SHOW_NOTES")));
        e.setFilePath(c.getString(c.getColumnIndexOrThrow("FILE_PATH")));
        e.setNumberOfComments(c.getInt(c.getColumnIndexOrThrow("CATEGORY")));
        e.setDownloadStatus(c.getInt(c.getColumnIndexOrThrow("DOWNLOAD_STATUS")));
        e.setPausedAt(c.getInt(c.getColumnIndexOrThrow("PAUSED_POSITION")));
        e.setTotalDurationMillis(c.getInt(c.getColumnIndexOrThrow("DURATION_MILLIS")));
        e.setPlaybackSpeed(c.getDouble(c.getColumnIndexOrThrow("PLAYBACK_SPEED")));
        e.setPercentageDownloaded(c.getInt(c.getColumnIndexOrThrow("DOWNLOAD_PERCENTAGE")));
        e.setListened(getBoolean(c.getInt(c.getColumnIndexOrThrow("LISTENED"))));
        e.setDownloaded(getBoolean(c.getInt(c.getColumnIndexOrThrow("DOWNLOADED"))));
        e.setNotificationEnabled(getBoolean(c.getInt(c.getColumnIndexOrThrow("NOTIFICATIONS_ENABLED"))));
        return e;
    }

    private static boolean getBoolean(int intBoolean) {
        return intBoolean != 0;
    }

    public int getTotalDurationMillis() {
        return totalDurationMillis;
    }

    public void setTotalDurationMillis(int totalDurationMillis) {
        this.totalDurationMillis = totalDurationMillis;
    }

    /**
     * Built once from the current filePath and then reused; AudioFileCover copies the path at
     * construction, so a later setFilePath does not reach the cached cover unless
     * setAudioFileCover replaces it.
     */
    public AudioFileCover getAudioFileCover() {
        if (mAudioFileCover == null)
            mAudioFileCover = new AudioFileCover(this);
        return mAudioFileCover;
    }

    public void setAudioFileCover(AudioFileCover audioFileCover) {
        this.mAudioFileCover = audioFileCover;
    }
}
