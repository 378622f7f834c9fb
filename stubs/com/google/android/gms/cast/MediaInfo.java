// Stand-in for the Google Cast MediaInfo (play-services-cast), which the registry does not
// serve. Describes the media CastPlayer hands to the RemoteMediaClient stand-in.
package com.google.android.gms.cast;

public class MediaInfo {

    private final String mContentId;
    private String mContentType;
    private long mStreamDuration;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Milliseconds; 0 when unknown.
     */
    public long getStreamDuration() {
        // Gives 0 when the duration was never set, whereas the Cast SDK defaults to -1, its
        // UNKNOWN_DURATION.
        return mStreamDuration;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public static class Builder {

        private final MediaInfo mInfo;

        public Builder(String contentId) {
            // No check on contentId here; the Cast SDK throws IllegalArgumentException for a null
            // or empty one.
            mInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            mInfo.mStreamDuration = duration;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
