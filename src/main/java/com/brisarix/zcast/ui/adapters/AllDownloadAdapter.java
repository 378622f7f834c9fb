/*
 * Backs a RecyclerView of downloaded episodes from a database cursor. Each row shows the title,
 * the status, the downloaded-so-far value and the art, plus an expandable options strip holding
 * resume and delete buttons. One ViewHolder click handler looks the episode up in the provider by
 * the row's item id. It then forwards the episode to the RecyclerClickListener, sends a DOWNLOAD
 * intent or opens the delete dialog. A long press switches on multi-select mode, after which
 * clicks become selection events; the selected set lives in a position-keyed map that binding
 * reads to tint each card.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Theme;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.dialogs.FileDeleteDialog;
import com.brisarix.zcast.ui.interfaces.PermissionListener;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.Constants;
import com.brisarix.zcast.utilities.IntentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AllDownloadAdapter extends CursorRecyclerViewAdapter<AllDownloadAdapter.ViewHolder> {

  /**
   * While true, taps are reported to the listener as selection clicks and long presses are left
   * unconsumed.
   */
  private boolean mMultiSelect = false;
  private PermissionListener mPermissionListener;
  /**
   * Selected rows keyed by adapter position, each with the Episode loaded for it; the keys are
   * positions in the current cursor, not row ids.
   */
  private HashMap<Integer, Episode> mSelectedDownloads;
  private RecyclerClickListener mRecyclerClickListener;
  /**
   * Read at index 1 by onPermissionGranted and set back to null after use.
   */
  private String[] mPendingDownload;
  /**
   * Card tint for a selected row, chosen per theme in the constructor.
   */
  private int mSelectedColor;
  private int mUnSelectedColor;
  /**
   * Shared by every holder for the options expand and collapse animation.
   */
  protected FastOutSlowInInterpolator mInterpolator;
  private FragmentManager mFragmentManager;

  public AllDownloadAdapter(Context context, Cursor dataCursor,
                            FragmentManager fragmentManager,
                            RecyclerClickListener recyclerClickListener) {
    super(context, dataCursor);
    // The selected tint comes from the active theme; for example, CUSTOM darkens the unselected
    // secondary background. For a theme value outside the four cases, mSelectedColor keeps the int
    // default of 0.
    int selectedTheme = AppSetting.getSelectedTheme(mContext);
    mUnSelectedColor = ColorCache.getSecondaryBackgroundColor();
    if (selectedTheme == Theme.LIGHT) {
      mSelectedColor = ContextCompat.getColor(mContext, R.color.divider_color);
    } else if (selectedTheme == Theme.DARK) {
      mSelectedColor = ContextCompat.getColor(mContext, R.color.trans_20000000);
    } else if (selectedTheme == Theme.BLACK) {
      mSelectedColor = ColorCache.getMainBackgroundColor();
    } else if (selectedTheme == Theme.CUSTOM) {
      mSelectedColor = ColorUtils.darken(mUnSelectedColor);
    }
    mSelectedDownloads = new HashMap<>();
    mInterpolator = new FastOutSlowInInterpolator();
    mFragmentManager = fragmentManager;
    mRecyclerClickListener = recyclerClickListener;
  }

  public void setPermissionListener(PermissionListener listener) {
    //Listen for granted/denied permissions
    mPermissionListener = listener;
  }

  private int getItemLayout() {
    return R.layout.all_download_item;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(getItemLayout(), parent, false);
    return new ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
    // If the cursor yields no episode, the holder keeps whatever it was last bound to.
    Episode downloadedFile = Episode.fromCursor(cursor);
    if (downloadedFile != null) {
      // Holders are recycled, so elevation, arrow rotation and expansion are reset here; without
      // this a row could inherit another row's open options.
      holder.selectedOverlay.setCardElevation(2);
      holder.downArrow.setRotation(0);
      holder.expandableOptions.collapse();
      holder.fileName.setText(downloadedFile.getTitle());
      holder.fileStatus.setText("Status: " + downloadedFile.getDownloadStatusString());
      holder.downloadStatus.setText("Downloaded: " + downloadedFile.getDownloadedSoFar());

      Glide.with(mContext)
          .load(downloadedFile.getImage())
          .placeholder(R.drawable.feed_placeholder_small)
          .into(holder.episodeArt);

      // Resume is offered for any status other than COMPLETE.
      if (downloadedFile.getDownloadStatus() == Download.COMPLETE) {
        holder.resumeButton.setVisibility(View.GONE);
      } else {
        holder.resumeButton.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int i) {
    // The card tint is applied from the selection map after the cursor-based binding, so toggling
    // a selection only needs notifyItemChanged to restyle a row.
    super.onBindViewHolder(viewHolder, i);
    viewHolder.selectedOverlay.setCardBackgroundColor(isSelected(i) ? mSelectedColor : mUnSelectedColor);
  }

  public void onPermissionGranted(int requestCode) {
    // Only the storage request code triggers work, and only while a download is pending; nulling
    // the field after sending means a repeated grant sends nothing.
    if (requestCode == Constants.REQ_CODE_STORAGE && mPendingDownload != null) {
      IntentUtils.sendIntentToDownloadService(mContext, "DOWNLOAD", mPendingDownload[1]);
      mPendingDownload = null;
    }
  }

  public int getSelectedItemCount() {
    return mSelectedDownloads.size();
  }

  public boolean isSelected(int position) {
    return mSelectedDownloads.containsKey(position);
  }

  /**
   * Flips one position in or out of the selection and redraws only that row; for example, toggling
   * position 3 twice first adds it and then removes it.
   */
  public void toggleSelection(int position, Episode episode) {
    if (mSelectedDownloads.containsKey(position)) {
      mSelectedDownloads.remove(position);
    } else {
      mSelectedDownloads.put(position, episode);
    }
    notifyItemChanged(position);
  }

  /**
   * Adds every row not yet selected, with one provider query per row by item id. Rows whose
   * episode is not found stay unselected, and rows already selected keep their stored Episode.
   */
  public void selectAll() {
    for (int i = 0; i < getItemCount(); i++) {
      if (!mSelectedDownloads.containsKey(i)) {
        long rowId = getItemId(i);
        Episode episode = ProviderHelper.getEpisodeFromProvider(mContext, rowId);
        if (episode != null) mSelectedDownloads.put(i, episode);
      }
    }
    notifyDataSetChanged();
  }

  public void clearSelection() {
    // Positions are copied before clearing so each previously selected row can still be redrawn,
    // instead of refreshing the whole list.
    List<Integer> selection = getSelectedDownloadsPositions();
    mSelectedDownloads.clear();
    for (Integer i : selection) {
      notifyItemChanged(i);
    }
  }

  public List<Integer> getSelectedDownloadsPositions() {
    // Returns a new list, so callers can change it without touching the selection; its order
    // follows the map's iteration, not list position.
    List<Integer> items = new ArrayList<>(mSelectedDownloads.size());
    items.addAll(mSelectedDownloads.keySet());
    return items;
  }

  public List<Episode> getSelectedDownloads() {
    List<Episode> selected = new ArrayList<>();
    selected.addAll(mSelectedDownloads.values());
    return selected;
  }

  public boolean isInMultiMode() {
    return mMultiSelect;
  }

  /**
   * Only stores the flag; existing selections are left as they are.
   */
  public void setMultiSelectMode(boolean enabled) {
    mMultiSelect = enabled;
  }

  /**
   * Builds a drawable that paints the theme's colorAccent when the view is activated and nothing
   * otherwise. StateListDrawable uses the first matching state, so the wildcard entry must come
   * after the activated one.
   */
  private static Drawable getAccentStateDrawable(Context context) {
    TypedValue typedValue = new TypedValue();
    context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    Drawable colorDrawable = new ColorDrawable(typedValue.data);
    StateListDrawable stateListDrawable = new StateListDrawable();
    stateListDrawable.addState(new int[]{android.R.attr.state_activated}, colorDrawable);
    stateListDrawable.addState(StateSet.WILD_CARD, null);
    return stateListDrawable;
  }

  /**
   * One listener instance handles the arrow, resume, delete and whole-card clicks, and onClick
   * tells them apart by view id.
   */
  public class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnLongClickListener, View.OnClickListener {

    public TextView fileName;
    public TextView fileStatus;
    public ImageView episodeArt;
    public CardView selectedOverlay;
    public TextView downloadStatus;
    public View resumeButton;
    public View deleteButton;
    public ExpandableLinearLayout expandableOptions;
    public ImageView downArrow;

    public ViewHolder(View item) {
      super(item);
      episodeArt = (ImageView) item.findViewById(R.id.episode_thumb);
      fileName = (TextView) item.findViewById(R.id.episodeTitleLabel);
      fileStatus = (TextView) item.findViewById(R.id.dateLabel);
      downloadStatus = (TextView) item.findViewById(R.id.durationLabel);
      selectedOverlay = (CardView) item.findViewById(R.id.cardView);
      resumeButton = item.findViewById(R.id.resume_button);
      deleteButton = item.findViewById(R.id.completeFileDeleteButton);
      downArrow = (ImageView) item.findViewById(R.id.down_arrow);
      expandableOptions = (ExpandableLinearLayout) item.findViewById(R.id.download_expandable_options);
      // Starts collapsed so a fresh holder matches the reset state that onBindViewHolder applies.
      expandableOptions.setInRecyclerView(true);
      expandableOptions.collapse();
      downArrow.setOnClickListener(this);
      deleteButton.setOnClickListener(this);
      resumeButton.setOnClickListener(this);
      item.setOnLongClickListener(this);
      item.setOnClickListener(this);
    }

    @Override
    public boolean onLongClick(View view) {
      boolean result = true;
      if (!isInMultiMode()) {
        long rowId = AllDownloadAdapter.this.getItemId(getAdapterPosition());
        Episode episode = ProviderHelper.getEpisodeFromProvider(mContext, rowId);
        if (episode != null) {
          setMultiSelectMode(true);
          if (mRecyclerClickListener != null) {
            mRecyclerClickListener.onItemLongClicked(getAdapterPosition(), episode);
          }
        }
      } else {
        result = false;
      }
      return result;
    }

    @Override
    public void onClick(View view) {
      // The episode is re-read from the provider by item id on every click rather than taken from
      // the bound cursor row.
      long rowId = AllDownloadAdapter.this.getItemId(getAdapterPosition());
      if (isInMultiMode()) {
        // In multi-select, every tap on the row or on its buttons is reported as a selection
        // click.
        Episode episode = ProviderHelper.getEpisodeFromProvider(mContext, rowId);
        if (mRecyclerClickListener != null) {
          mRecyclerClickListener.onItemClicked(getAdapterPosition(), view, episode);
        }
      } else {
        final Episode downloadedFile = ProviderHelper.getEpisodeFromProvider(mContext, rowId);
        if (downloadedFile != null) {
          // Taps on the whole card match no button id and fall to the default case.
          switch (view.getId()) {
            case R.id.down_arrow:
              toggleItemOptions();
              break;

            case R.id.resume_button:
              // Resume reuses the DOWNLOAD action with the episode id.
              IntentUtils.sendIntentToDownloadService(mContext, "DOWNLOAD", downloadedFile.getId());
              break;

            case R.id.completeFileDeleteButton:
              if (!isInMultiMode()) {
                FileDeleteDialog.show(mFragmentManager, mContext, downloadedFile);
              }
              break;

            default:
              if (mRecyclerClickListener != null) {
                // Moves the shared cursor and reads ID, TITLE and IMAGE_URL from the clicked row
                // rather than from downloadedFile. The artwork view is passed along with the
                // intent.
                mCursor.moveToPosition(getAdapterPosition());
                String episodeId = mCursor.getString(mCursor.getColumnIndex("ID"));
                String episodeTitle = mCursor.getString(mCursor.getColumnIndex("TITLE"));
                String episodeImage = mCursor.getString(mCursor.getColumnIndex("IMAGE_URL"));
                Intent episodeDetail = EpisodeDetailActivity.getStartingIntent(mContext, episodeId, episodeTitle, episodeImage);
                mRecyclerClickListener.onItemClicked(getAdapterPosition(), episodeArt, episodeDetail);
              }
              break;
          }
        }
      }
    }

    /**
     * Opening rotates the arrow to 180 degrees and raises the card to elevation 8; closing returns
     * them to 0 and 2. The arrow turns over 350 ms while the layout toggles over 150 ms. The
     * expanded check has to run before toggle, because toggle flips the state.
     */
    private void toggleItemOptions() {
      if (!expandableOptions.isExpanded()) {
        downArrow.animate()
            .rotation(180f)
            .setDuration(350)
            .start();

        selectedOverlay.setCardElevation(8);
      } else {
        downArrow.animate()
            .rotation(0f)
            .setDuration(350)
            .start();
        selectedOverlay.setCardElevation(2);
      }
      expandableOptions.toggle(150, mInterpolator);
    }
  }
}
