package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.BookmarkLocal;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.utilities.Helper;

import java.util.Date;

/**
 * Dialog that saves a bookmark at the current position of the now-playing episode.
 */
public class AddBookmarkFragment extends BaseDialogFragment {

  /**
   * The timestamp.
   */
  private int mTimeStamp;

  /**
   * The episode id.
   */
  private String mEpisodeId;

  /**
   * The episode title.
   */
  private String mEpisodeTitle;

  /**
   * The message input.
   */
  private EditText mMessageInput;

  public static AddBookmarkFragment newInstance() {
    Bundle args = new Bundle();
    AddBookmarkFragment fragment = new AddBookmarkFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @NonNull
  @Override
  protected View onCreateDialogContent(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bookmark_fragment, container, false);
    // The position, id and title are captured when the content is built. The saved bookmark
    // therefore keeps the position at the moment the dialog opened, not when SAVE is pressed.
    // These fields are set only when something is playing; without an episode the save fails.
    mMessageInput = (EditText) view.findViewById(R.id.bookmarkMsgInput);
    AudioPlayer nowPlaying = PlayQueueManager.getInstance().getNowPlaying();
    if (nowPlaying != null) {
      mTimeStamp = nowPlaying.getTrackCurrentTime();
      mEpisodeId = nowPlaying.getCurrentEpisode().getId();
      mEpisodeTitle = nowPlaying.getCurrentEpisode().getTitle();
      ((TextView) view.findViewById(R.id.bookmark_title)).setText(nowPlaying.getCurrentEpisode().getTitle());
      ((TextView) view.findViewById(R.id.bookmarkTime)).setText(Helper.milliSecondsToTimer(mTimeStamp));
    }
    return view;
  }

  @Override
  protected String getPositiveButtonText() {
    return "SAVE";
  }

  /**
   * On positive button clicked.
   *
   * @param view the view
   */
  @Override
  protected void onPositiveButtonClicked(View view) {
    super.onPositiveButtonClicked(view);
    BookmarkLocal bookmarkLocal = new BookmarkLocal();
    // The bookmark id is the current wall-clock time in milliseconds.
    bookmarkLocal.setId(new Date().getTime());
    bookmarkLocal.setTime(mTimeStamp);
    bookmarkLocal.setEpisodeId(mEpisodeId);
    bookmarkLocal.setEpisodeTitle(mEpisodeTitle);
    bookmarkLocal.setText(mMessageInput.getText().toString());
    // The dialog closes only when the save succeeds. On failure it stays open with the typed text,
    // so the user can try again.
    if (ProviderHelper.saveBookmark(getContext(), bookmarkLocal, true)) {
      Helper.makeShortToast(getActivity(), "Bookmark saved");
      getDialog().dismiss();
    } else {
      Helper.makeShortToast(getActivity(), "Failed to save bookmark");
    }
  }

  /**
   * On negative button clicked.
   *
   * @param view the view
   */
  @Override
  protected void onNegativeButtonClicked(View view) {
    super.onNegativeButtonClicked(view);
    // Cancelling closes the dialog without saving anything.
    dismiss();
  }

}
