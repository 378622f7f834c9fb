/*
 * Shows one episode, loaded by id through ProviderHelper, with controls to play, stream or pause,
 * add to the queue, download, cancel or delete, and mark it listened. bindEpisodeInfo sets each
 * button's label and a string tag, and onClick branches on those tags, so the tags are the state
 * the two share. After a download request or a listened mark, refreshEpisodeInfo reloads the
 * episode from the provider and rebinds it. Episodes of type video/mp4 open in an external viewer
 * through an ACTION_VIEW intent instead of the play queue.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.dialogs.FileDeleteDialog;
import com.brisarix.zcast.ui.view.custom.CustomButton;
import com.brisarix.zcast.utilities.IntentUtils;
import com.brisarix.zcast.utilities.Logger;

public class EpisodeDetailFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = EpisodeDetailFragment.class.getSimpleName();

    /**
     * Saved in onCreate and used for intents, provider calls and queue calls in the click
     * handlers.
     */
    private Context mContext;
    private CustomButton mPlayStreamButton;
    public ImageView downloadButton;
    public TextView downloadStatusLabel;
    public TextView durationLabel;
    public TextView episodeTitleLabel;
    public TextView dateLabel;
    public TextView markListenedLabel;
    public ImageView markListenedIcon;
    /**
     * Loaded in onViewCreated and replaced by refreshEpisodeInfo. The click handlers assume it is
     * not null.
     */
    private Episode episode;

    public static EpisodeDetailFragment newInstance(final String episodeId) {
        final EpisodeDetailFragment fragment = new EpisodeDetailFragment();
        final Bundle episodeBundle = new Bundle();
        // The same literal key is read back in onViewCreated.
        episodeBundle.putString("KEY_EPISODE_ID", episodeId);
        fragment.setArguments(episodeBundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public
    @LayoutRes
    int getFragmentLayout() {
        return R.layout.episode_detail_fragment;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        mPlayStreamButton = (CustomButton) view.findViewById(R.id.play_button);
        downloadButton = (ImageView) view.findViewById(R.id.download_icon);
        downloadStatusLabel = (TextView) view.findViewById(R.id.downloadStatusLabel);
        markListenedLabel = (TextView) view.findViewById(R.id.mark_listened_label);
        markListenedIcon = (ImageView) view.findViewById(R.id.mark_listened_icon);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String episodeId = getArguments().getString("KEY_EPISODE_ID");
        // If no episode matches the id, nothing is filled in and no click listeners are attached,
        // so every button stays inert.
        episode = ProviderHelper.getEpisodeFromProvider(getActivity(), episodeId);
        if (episode != null) {
            TextView tv = (TextView) view.findViewById(R.id.episodeInfoDurationLabel);
            tv.setText(episode.getDuration());

            tv = (TextView) view.findViewById(R.id.episodeInfoDownloadLabel);
            tv.setText(episode.getDownloadStatusString() + "  " + episode.getDownloadedSoFar());

            tv = (TextView) view.findViewById(R.id.episodeFilePath);
            tv.setText(episode.getFilePath());

            final TextView showNotesView = (TextView) view.findViewById(R.id.show_notes_view);
            // Show notes take priority over the description. Either one is parsed as HTML into
            // styled text.
            if (episode.getShowNotes() != null) {
                showNotesView.setText(Html.fromHtml(episode.getShowNotes()));
            } else {
                showNotesView.setText(Html.fromHtml(episode.getDescription()));
            }

            bindEpisodeInfo(episode);

            // All four buttons share this fragment as their listener, and onClick tells them apart
            // by view id.
            view.findViewById(R.id.play_button).setOnClickListener(this);
            view.findViewById(R.id.add_to_playlist_button).setOnClickListener(this);
            view.findViewById(R.id.listButtonDownload).setOnClickListener(this);
            view.findViewById(R.id.mark_listened_button).setOnClickListener(this);
        }
    }

    protected void startVideo(final Episode episode) {
        String filePath;
        if (episode.isDownloaded()) {
            filePath = episode.getFilePath();
        } else {
            filePath = episode.getLink();
        }
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
        videoIntent.setDataAndType(Uri.parse(filePath), "video/*");
        mContext.startActivity(videoIntent);
    }

    /**
     * The tags set here are the state onClick branches on. Statuses other than COMPLETE and
     * DOWNLOADING fall through to the download state.
     */
    private void bindEpisodeInfo(final Episode episode) {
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

        // Pause appears only when the shared player is actively playing this same episode,
        // compared by id. If episode A is playing and A is shown, the tag is PAUSE; if B is shown
        // instead, B gets Play or Stream.
        final AudioPlayer nowPlaying = PlayQueueManager.getInstance().getNowPlaying();
        if (nowPlaying != null && nowPlaying.isPlaying()
                && nowPlaying.getCurrentEpisode().getId().equals(episode.getId())) {
            mPlayStreamButton.setText("Pause");
            mPlayStreamButton.setTag("PAUSE");
        } else {
            // The label says Play for a completed download and Stream otherwise, but the tag is
            // PLAY either way.
            if (episode.getDownloadStatus() == Download.COMPLETE) {
                mPlayStreamButton.setText("Play");
            } else {
                mPlayStreamButton.setText("Stream");
            }
            mPlayStreamButton.setTag("PLAY");
        }

        // Both states use the same icon and differ only in label and tag.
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

    /**
     * Puts the play button back to its not-playing state, choosing Play or Stream by download
     * status as bindEpisodeInfo's else branch does.
     */
    private void updatePlaybackStatus(final Episode episode) {
        if (episode.getDownloadStatus() == Download.COMPLETE) {
            mPlayStreamButton.setText("Play");
        } else {
            mPlayStreamButton.setText("Stream");
        }
        mPlayStreamButton.setTag("PLAY");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_button:
                // The button's tag, not its label, chooses the action: PLAY starts playback and
                // PAUSE sends a pause media intent.
                if (mPlayStreamButton.getTag().equals("PLAY")) {
                    // Only the exact type video/mp4 goes to the external viewer, and a null type
                    // counts as audio.
                    if (episode.getType() != null && episode.getType().equals("video/mp4")) {
                        startVideo(episode);
                    } else {
                        PlayQueueManager.getInstance().add(mContext, episode, true);
                        updatePlaybackStatus(episode);
                    }
                } else if (mPlayStreamButton.getTag().equals("PAUSE")) {
                    IntentUtils.sendMediaIntent(mContext, "com.brisarix.zcast.PAUSE");
                    updatePlaybackStatus(episode);
                }
                break;

            case R.id.add_to_playlist_button:
                addEpisodeToQueue(episode);
                break;

            case R.id.listButtonDownload:
                // The refresh flag is set for any click on this button, before its tag is checked.
                CastBack.getInstance().setDownloadsNeedRefresh(true);
                if (downloadButton.getTag().equals("DOWNLOAD")) {
                    // After the download request the episode is reloaded from the provider and
                    // rebound, so the icon follows whatever status the provider now holds.
                    IntentUtils.sendIntentToDownloadService(mContext, "DOWNLOAD", episode.getId());
                    refreshEpisodeInfo();
                } else if (downloadButton.getTag().equals("CANCEL")) {
                    // Cancel sends the PAUSE action to the download service for this episode and
                    // does not rebind here.
                    IntentUtils.sendIntentToDownloadService(mContext, "PAUSE", episode.getId());
                } else if (downloadButton.getTag().equals("DELETE")) {
                    FileDeleteDialog.show(getFragmentManager(), mContext, episode);
                }
                break;

            case R.id.mark_listened_button: {
                // Only the MARK_LISTENED tag acts; for MARK_NEW a click does nothing.
                if (markListenedLabel.getTag() != null && markListenedLabel.getTag().equals("MARK_LISTENED")) {
                    // The result is the count the provider returns for the update. Only a count
                    // above zero leads on to the play-queue removal.
                    int marked = ProviderHelper.markEpisode(mContext, episode, Episode.STATUS_LISTENED);
                    Logger.d(TAG, "marked: " + marked);
                    if (marked > 0) {
                        if (PlayQueueManager.getInstance().removeEpisode(mContext, episode, true))
                            Logger.d(TAG, "item removed");
                    }
                    refreshEpisodeInfo();
                }
                break;
            }
        }
    }

    /**
     * Reloads by the current episode's id, so episode must already be set. The rebind resets every
     * button tag that onClick reads.
     */
    protected void refreshEpisodeInfo() {
        episode = ProviderHelper.getEpisodeFromProvider(mContext, episode.getId());
        bindEpisodeInfo(episode);
    }

}
