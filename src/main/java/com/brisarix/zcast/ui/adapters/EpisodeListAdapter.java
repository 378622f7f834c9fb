/*
 * Binds episode rows from a cursor whose ID, TITLE, PUBLISH_DATE, DURATION, IMAGE_URL, LISTENED,
 * DOWNLOAD_STATUS and TYPE columns hold each episode, and gives every row a collapsible panel of
 * actions: play or stream, download, cancel or delete, queue, share and mark listened. ItemView
 * handles the taps. Each handler moves the shared cursor to the row's adapter position and builds
 * an Episode from it before acting, so every handler depends on that cursor position. When a
 * download or audio playback needs a permission that is missing, the request is stored in a
 * pending field and passed to the PermissionListener. The host must then call onPermissionGranted
 * or onPermissionDenied with the same request code to finish or drop the request.
 */
package com.brisarix.zcast.ui.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.dialogs.FileDeleteDialog;
import com.brisarix.zcast.ui.interfaces.PermissionListener;
import com.brisarix.zcast.ui.interfaces.QueueAdditionRequestListener;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.Constants;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.IntentUtils;
import com.brisarix.zcast.utilities.Logger;

public class EpisodeListAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = EpisodeListAdapter.class.getSimpleName();
    protected FastOutSlowInInterpolator mInterpolator;
    protected PermissionListener mPermissionListener;
    private QueueAdditionRequestListener mQueueAdditionRequestListener;
    protected FragmentManager mFragmentManager;
    /**
     * Episode id held while the storage permission request is open; onPermissionGranted sends it
     * to the download service.
     */
    protected String mPendingDownloadID = null;
    /**
     * Episode held while the phone state permission request is open; onPermissionGranted adds it
     * to the play queue.
     */
    protected Episode mPendingAudioItem = null;
    protected Context mContext;
    /**
     * Both colours are read from ColorCache once, when the adapter is built: the active one marks
     * an expanded row and the other a collapsed row.
     */
    private int mActiveBGColor;
    private int mBGColor;
    private RecyclerClickListener mRecyclerClickListener;

    public EpisodeListAdapter(Context context,
                              Cursor cursor,
                              PermissionListener listener,
                              RecyclerClickListener recyclerClickListener) {
        super(context, cursor);
        mContext = context;
        mPermissionListener = listener;
        mInterpolator = new FastOutSlowInInterpolator();
        mActiveBGColor = ColorCache.getSecondaryBackgroundColor();
        mBGColor = ColorCache.getMainBackgroundColor();
        mRecyclerClickListener = recyclerClickListener;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Returns null when the data is flagged invalid, when there is no cursor, or when
     * moveToPosition fails (for example a position past the last row). A cursor with no ID column
     * makes getColumnIndexOrThrow throw.
     */
    public String getEpisodeId(int position) {
        return mDataValid && mCursor != null && mCursor.moveToPosition(position) ?
                mCursor.getString(mCursor.getColumnIndexOrThrow("ID")) : null;
    }

    /**
     * Finishes the action that was put on hold for this request code: storage sends the pending
     * download, and phone adds the pending episode to the queue and rebinds the rows. Any other
     * code is ignored.
     */
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {

            case Constants.REQ_CODE_STORAGE:
                if (mPendingDownloadID != null) {
                    IntentUtils.sendIntentToDownloadService(
                            mContext,
                            "DOWNLOAD",
                            mPendingDownloadID
                    );
                }
                break;

            case Constants.REQ_CODE_PHONE:
                PlayQueueManager.getInstance().add(mContext, mPendingAudioItem, true);
                notifyDataSetChanged();
                break;
        }
    }

    /**
     * Drops the pending request for the denied code and shows a toast; codes other than storage
     * and phone are ignored.
     */
    public void onPermissionDenied(int requestCode) {
        if (requestCode == Constants.REQ_CODE_STORAGE) {
            mPendingDownloadID = null;
            Helper.makeShortToast(mContext, "Failed: Permission Denied");
        } else if (requestCode == Constants.REQ_CODE_PHONE) {
            mPendingAudioItem = null;
            Helper.makeShortToast(mContext, "Failed: Permission Denied");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout and ItemView, whatever the view type.
        View v = LayoutInflater.from(mContext).inflate(R.layout.episode_list_item_new, parent, false);
        return new ItemView(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
        if (viewHolder instanceof ItemView) {
            final ItemView itemView = (ItemView) viewHolder;

            // Rows are recycled, so a holder may come from a row that was expanded. Resetting
            // elevation, colour, handle rotation and the panel keeps that state off the newly
            // bound row.
            itemView.cardView.setCardElevation(0.0f);
            itemView.cardView.setCardBackgroundColor(mBGColor);

            itemView.expandHandle.setRotation(0.0f);
            itemView.expandableOptions.collapse();

            itemView.episodeTitleLabel.setText(cursor.getString(
                    cursor.getColumnIndexOrThrow("TITLE"))
            );

            // Shows only the first 17 characters of the publish date. A shorter or null value is
            // shown as it is.
            String publishDate = cursor.getString(cursor.getColumnIndexOrThrow("PUBLISH_DATE"));
            itemView.dateLabel.setText(
                    publishDate != null && publishDate.length() > 17 ? publishDate.substring(0, 17) : publishDate
            );

            itemView.durationLabel.setText(
                    cursor.getString(cursor.getColumnIndexOrThrow("DURATION"))
            );

            Glide.with(mContext)
                    .load(cursor.getString(cursor.getColumnIndexOrThrow("IMAGE_URL")))
                    .placeholder(R.drawable.feed_placeholder_small)
                    .into(itemView.artView);

            // The "new" indicator takes precedence over "downloaded": a downloaded episode that
            // has not been listened to shows the new indicator. A row that is neither shows no
            // indicator.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("LISTENED")) == Episode.STATUS_NOT_LISTENED) {
                itemView.indicator.setBackgroundResource(R.drawable.indicator_new);
                itemView.indicator.setVisibility(View.VISIBLE);

            } else if (cursor.getInt(cursor.getColumnIndexOrThrow("DOWNLOAD_STATUS")) == Download.COMPLETE) {
                itemView.indicator.setBackgroundResource(R.drawable.indicator_downloaded);
                itemView.indicator.setVisibility(View.VISIBLE);
            } else {
                itemView.indicator.setVisibility(View.GONE);
            }
        }
    }

    public void setQueueAdditionRequestListener(QueueAdditionRequestListener
                                                        queueAdditionRequestListener) {
        this.mQueueAdditionRequestListener = queueAdditionRequestListener;
    }

    protected void startVideo(Episode e) {
        String path;
        if (e.isDownloaded()) {
            path = e.getFilePath();
        } else {
            path = e.getLink();
        }
        Intent viewVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        viewVideo.setDataAndType(Uri.parse(path), "video/*");
        mContext.startActivity(viewVideo);
    }

    public class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView episodeTitleLabel;
        public TextView dateLabel;
        public TextView durationLabel;
        public TextView numberOfCommentsLabel;
        public View indicator;
        public ImageView artView;
        public ImageView listPlayButton;
        public TextView playPauseLabel;

        public ImageView downloadButton;
        public TextView downloadStatusLabel;

        public ImageView addToPlayQueueButton;
        public TextView addToQueueLabel;

        public TextView markListenedLabel;
        public ImageView markListenedIcon;

        public ImageView expandHandle;
        public ExpandableLinearLayout expandableOptions;
        public CardView cardView;

        /**
         * Looks up every child view once. The whole row, the expand handle and the five action
         * buttons all report to the same onClick, which tells them apart by view id.
         */
        public ItemView(View v) {
            super(v);
            indicator = v.findViewById(R.id.indicator);
            downloadStatusLabel = (TextView) v.findViewById(R.id.downloadStatusLabel);
            playPauseLabel = (TextView) v.findViewById(R.id.play_pause_label);
            artView = (ImageView) v.findViewById(R.id.episode_thumb);
            expandHandle = (ImageView) v.findViewById(R.id.down_arrow);
            cardView = (CardView) v.findViewById(R.id.cardView);
            episodeTitleLabel = (TextView) v.findViewById(R.id.episodeTitleLabel);
            dateLabel = (TextView) v.findViewById(R.id.dateLabel);
            durationLabel = (TextView) v.findViewById(R.id.durationLabel);

            listPlayButton = (ImageView) v.findViewById(R.id.play_icon);
            downloadButton = (ImageView) v.findViewById(R.id.download_icon);
            addToPlayQueueButton = (ImageView) v.findViewById(R.id.add_to_queue_icon);
            addToQueueLabel = (TextView) v.findViewById(R.id.add_to_queue_label);
            markListenedLabel = (TextView) v.findViewById(R.id.mark_listened_label);
            markListenedIcon = (ImageView) v.findViewById(R.id.mark_listened_icon);
            numberOfCommentsLabel = (TextView) v.findViewById(R.id.notesCountLabel);
            expandableOptions = (ExpandableLinearLayout) v.findViewById(R.id.song_item_expandable_options);
            // Setting this flag and collapsing here means a new holder starts with its panel
            // closed before it is first bound.
            expandableOptions.setInRecyclerView(true);
            expandableOptions.collapse();

            expandHandle.setOnClickListener(this);
            v.findViewById(R.id.listButtonPlay).setOnClickListener(this);
            v.findViewById(R.id.listButtonAddPlaylist).setOnClickListener(this);
            v.findViewById(R.id.listButtonDownload).setOnClickListener(this);
            v.findViewById(R.id.share_button).setOnClickListener(this);
            v.findViewById(R.id.mark_listened_button).setOnClickListener(this);

            v.setOnClickListener(this);

            cardView.setCardBackgroundColor(mBGColor);
            // The queue button has only one state, so its icon, label and tag are set once here
            // and bindView never changes them.
            addToPlayQueueButton.setImageResource(R.drawable.ic_playlist_add_black_24dp);
            addToQueueLabel.setText("Add to queue");
            addToPlayQueueButton.setTag("ADD_TO_PLAY_QUEUE");
        }

        /**
         * Records each button's current action in its tag, and onClick reads those tags to decide
         * what a tap does. It runs only when the panel is expanded, so the tags reflect the
         * episode's state at that moment.
         */
        public void bindView(Episode episode) {
            if (episode.getDownloadStatus() == Download.COMPLETE) {
                downloadButton.setImageResource(R.mipmap.ic_delete_white_24dp);
                downloadButton.setTag("DELETE");
                downloadStatusLabel.setText("Delete");

            } else if (episode.getDownloadStatus() == Download.DOWNLOADING) {
                downloadButton.setImageResource(R.mipmap.ic_action_cancel);
                downloadButton.setTag("CANCEL");
                downloadStatusLabel.setText("Cancel");

            } else {
                downloadButton.setImageResource(R.mipmap.ic_action_download);
                downloadButton.setTag("DOWNLOAD");
                downloadStatusLabel.setText("Download");

            }

            AudioPlayer nowPlaying = PlayQueueManager.getInstance().getNowPlaying();

            // The button shows Pause only when the player is playing this exact episode, compared
            // by id. A paused player, or one playing another episode, leaves the button as Play.
            if (nowPlaying != null && (nowPlaying.isPlaying()) && nowPlaying.getCurrentEpisode().getId().equals(episode.getId())) {
                listPlayButton.setImageResource(R.drawable.ic_pause_black_24dp);
                playPauseLabel.setText("Pause");
                listPlayButton.setTag("PAUSE");

            } else {
                // A downloaded episode offers Play, and any other offers Stream; both use the PLAY
                // tag and take the same path in onClick.
                if (episode.getDownloadStatus() == Download.COMPLETE) {
                    listPlayButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playPauseLabel.setText("Play");

                } else {
                    listPlayButton.setImageResource(R.drawable.ic_action_signal);
                    playPauseLabel.setText("Stream");
                }
                listPlayButton.setTag("PLAY");
            }

            // Only the label carries the tag. The icon is the same in both states and just the
            // text changes.
            if (episode.isListened()) {
                markListenedLabel.setText("Listened");
                markListenedIcon.setImageResource(R.drawable.ic_done_all_black_24dp);
                markListenedLabel.setTag("MARK_NEW");

            } else {
                markListenedLabel.setText("Mark as listened");
                markListenedIcon.setImageResource(R.drawable.ic_done_all_black_24dp);
                markListenedLabel.setTag("MARK_LISTENED");
            }
        }

        @Override
        public void onClick(View view) {
            // A tap while the list is refreshed or the row animates out has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (view.getId()) {

                case R.id.down_arrow:
                    toggleDropDownOptions();
                    break;

                // The episode id is read before the tag is checked, so all three download actions
                // use the same row.
                case R.id.listButtonDownload:
                    mCursor.moveToPosition(getAdapterPosition());
                    int episodeKey = mCursor.getColumnIndex("ID");
                    String episodeID = mCursor.getString(episodeKey);
                    // The tag set by bindView picks the action. For example, an episode whose
                    // download is COMPLETE carries DELETE and opens the delete dialog instead of
                    // starting a download.
                    if (downloadButton.getTag().equals("DOWNLOAD")) {
                        if (Helper.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            IntentUtils.sendIntentToDownloadService(
                                    mContext,
                                    "DOWNLOAD",
                                    episodeID
                            );
                            // Flags the downloads list for a refresh. notifyDataSetChanged rebinds
                            // every row, and onBindViewHolder collapses each panel, so this one
                            // closes too.
                            CastBack.getInstance().setDownloadsNeedRefresh(true);
                            notifyDataSetChanged();
                        } else {
                            // Without the storage permission the id is stored and the host is
                            // asked for it; the download only starts if onPermissionGranted is
                            // called with REQ_CODE_STORAGE.
                            mPendingDownloadID = episodeID;
                            mPermissionListener.requirePermission(Constants.REQ_CODE_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                    } else if (downloadButton.getTag().equals("CANCEL")) {
                        // Cancelling sends the PAUSE action to the download service for this
                        // episode.
                        IntentUtils.sendIntentToDownloadService(
                                mContext,
                                "PAUSE",
                                episodeID
                        );
                        CastBack.getInstance().setDownloadsNeedRefresh(true);
                    } else if (downloadButton.getTag().equals("DELETE")) {
                        mCursor.moveToPosition(getAdapterPosition());
                        Episode episode = Episode.fromCursor(mCursor);
                        // Deletion is left to FileDeleteDialog, which uses the manager given to
                        // setFragmentManager, so that must be set before a delete is tapped.
                        FileDeleteDialog.show(mFragmentManager, mContext, episode);
                    }

                    break;

                case R.id.mark_listened_button:
                    try {
                        // Only the MARK_LISTENED tag leads to a change; a row already tagged
                        // MARK_NEW does nothing on this tap.
                        if (markListenedLabel.getTag() != null) {
                            mCursor.moveToPosition(getAdapterPosition());
                            Episode episode = Episode.fromCursor(mCursor);
                            if (markListenedLabel.getTag().equals("MARK_LISTENED")) {

                                int result = ProviderHelper.markEpisode(
                                        mContext,
                                        episode,
                                        Episode.STATUS_LISTENED
                                );
                                Logger.d(TAG, "marked: " + result);
                                // The episode is removed from the play queue only when markEpisode
                                // reports at least one updated row.
                                if (result > 0) {
                                    if (PlayQueueManager.getInstance().removeEpisode(
                                            mContext, episode, true
                                    )) {
                                        Logger.d(TAG, "item removed");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while marking, including one from the provider or the
                        // queue, is caught here and shown as a toast so the tap never crashes the
                        // list.
                        Toast.makeText(mContext, "Failed to mark listened, please try again later!", Toast.LENGTH_SHORT)
                                .show();
                        e.printStackTrace();
                    }
                    break;
                case R.id.listButtonPlay:

                    if (listPlayButton.getTag().equals("PLAY")) {
                        mCursor.moveToPosition(getAdapterPosition());
                        // A TYPE of exactly "video/mp4" goes to an external video player; every
                        // other type is queued for in-app audio playback.
                        if (mCursor.getString(mCursor.getColumnIndexOrThrow("TYPE")).equals("video/mp4")) {
                            Episode e = Episode.fromCursor(mCursor);
                            startVideo(e);

                        } else {

                            Episode episode = Episode.fromCursor(mCursor);
                            // Audio playback needs READ_PHONE_STATE. Without it the episode is
                            // stored and the host is asked, and the episode is queued later in
                            // onPermissionGranted.
                            if (Helper.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
                                PlayQueueManager.getInstance().add(mContext, episode, true);

                            } else {
                                mPendingAudioItem = episode;
                                mPermissionListener.requirePermission(Constants.REQ_CODE_PHONE, Manifest.permission.READ_PHONE_STATE);
                            }
                        }
                    } else if (listPlayButton.getTag().equals("PAUSE")) {
                        // Pausing is sent as a media intent rather than a call on the player.
                        IntentUtils.sendMediaIntent(mContext, "com.brisarix.zcast.PAUSE");
                    }

                    break;

                case R.id.listButtonAddPlaylist:
                    // Without a listener, a tap on Add to queue does nothing.
                    if (mQueueAdditionRequestListener != null) {
                        mCursor.moveToPosition(getAdapterPosition());
                        Episode episode = Episode.fromCursor(mCursor);
                        mQueueAdditionRequestListener.onAdditionRequest(episode);
                    }
                    break;

                case R.id.share_button:
                    mCursor.moveToPosition(getAdapterPosition());
                    Episode episode = Episode.fromCursor(mCursor);
                    shareEpisode(episode);
                    break;

                default:
                    // A tap anywhere else on the row opens the episode detail screen, built from
                    // the row's id, title and image URL.
                    mCursor.moveToPosition(getAdapterPosition());

                    String eID = mCursor.getString(mCursor.getColumnIndex("ID"));
                    String title = mCursor.getString(mCursor.getColumnIndex("TITLE"));
                    String thumb = mCursor.getString(mCursor.getColumnIndex("IMAGE_URL"));
                    Intent detailIntent = EpisodeDetailActivity.getStartingIntent(
                            mContext,
                            eID,
                            title,
                            thumb
                    );

                    // A RecyclerClickListener, when set, gets the position, the art view and the
                    // ready intent and starts the screen itself; without one the adapter starts
                    // the intent directly.
                    if (mRecyclerClickListener != null) {
                        mRecyclerClickListener.onItemClicked(getAdapterPosition(), artView, detailIntent);
                    } else {
                        mContext.startActivity(detailIntent);
                    }
                    break;
            }
        }

        /**
         * Builds plain text from the title, the feed name if the feed is found, the description if
         * it is not null, and the link, with a blank line between parts. For title "Ep 1", feed
         * "Show" and no description, the text is "Ep 1", "From: Show", "Download: " plus the link.
         * Any exception is caught and printed, so a failed lookup or a missing share app ends the
         * tap quietly.
         */
        private void shareEpisode(Episode episode) {
            if (episode != null) {
                try {
                    Feed feed = ProviderHelper.getFeedFromProvider(
                            mContext,
                            episode.getFeedID()
                    );

                    String text = episode.getTitle();

                    if (feed != null) {
                        text += "\n\nFrom: " + feed.getName();
                    }

                    if (episode.getDescription() != null) {
                        text += "\n\nDescription: " + episode.getDescription();
                    }

                    text += "\n\nDownload: " + episode.getLink();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    mContext.startActivity(sendIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void toggleDropDownOptions() {
            // The check reads the state from before this tap. When the panel is closed, it
            // rebuilds the Episode from the cursor and binds the buttons first, so the panel opens
            // with the episode's current state.
            if (!expandableOptions.isExpanded()) {
                mCursor.moveToPosition(getAdapterPosition());
                Episode e = Episode.fromCursor(mCursor);
                bindView(e);
                // Tags the panel with the episode id it was bound for.
                expandableOptions.setTag(e.getId());
                // The handle turns to 180 degrees over 350 ms while the card lifts to elevation 16
                // and takes the active colour; collapsing reverses all three.
                expandHandle.animate().rotation(180.0f).setDuration(350).start();
                cardView.setCardElevation(16.0f);
                cardView.setCardBackgroundColor(mActiveBGColor);
            } else {
                expandHandle.animate().rotation(0.0f).setDuration(350).start();
                cardView.setCardElevation(0.0f);
                cardView.setCardBackgroundColor(mBGColor);
            }
            // Opens or closes the panel over 150 ms, after the steps above have set the handle and
            // card for the new state.
            expandableOptions.toggle(150, mInterpolator);
        }
    }
}
