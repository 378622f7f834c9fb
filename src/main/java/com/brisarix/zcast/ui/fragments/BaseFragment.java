/*
 * Provides the shared base for the app's fragments: it inflates the layout each subclass names,
 * lets the subclass build its views, then paints cached theme colors onto views found by fixed
 * ids. It also routes requests to add one or many episodes to a play queue according to the user's
 * queue-choice setting, either asking with a dialog, adding straight to the default queue, or
 * opening the playlist picker. When the default queue is not the active one, episodes are written
 * through the provider, and if the active queue is empty the user is offered a switch. Subclasses
 * that opt in receive accent-color broadcasts through a local receiver while resumed.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.ParcelableId;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.PlayListsActivity;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.dialogs.QueueChoiceDialog;
import com.brisarix.zcast.ui.interfaces.QueueAdditionRequestListener;
import com.brisarix.zcast.ui.view.custom.AutoColorImageView;
import com.brisarix.zcast.ui.view.custom.AutoColorSeekBar;
import com.brisarix.zcast.ui.view.custom.AutoColorTextView;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment
  extends Fragment
  implements QueueAdditionRequestListener
{
  /**
   * Broadcast action the receiver listens for; onCreate and the receiver use the same literal, so
   * all three must stay equal.
   */
  public static final String ACCENT_COLOR_UPDATE = "ACCENT_COLOR_UPDATE";
  /**
   * Extra keys the receiver reads with matching literals; a missing extra reads as 0 and the
   * broadcast is then dropped.
   */
  public static final String KEY_ACCENT_COLOR = "KEY_ACCENT_COLOR";
  public static final String KEY_ACCENT_CONTRAST_COLOR = "KEY_ACCENT_CONTRAST_COLOR";
  private static final String TAG = BaseFragment.class.getSimpleName();
  /**
   * Created only when monitorAdaptiveColor returns true in onCreate; while null, onResume and
   * onPause skip registration.
   */
  private AccentColorReceiver mAccentColorReceiver;
  private IntentFilter mIntentFilter;
  
  /**
   * Paints the accent onto top_panel, the main background onto content and the secondary
   * background onto foreground_view, each only if the layout has that id; with updateTextColor
   * set, text under content is also recolored to contrast with the main background.
   */
  private void applyTheme(View view, boolean updateTextColor)
  {
    int accentColor = ColorCache.getAccentColor();
    applyColorAccent(view, accentColor);
    int backgroundColor = ColorCache.getMainBackgroundColor();
    applyBackground(view, backgroundColor);
    applyForegroundColor(view, ColorCache.getSecondaryBackgroundColor());
    if (updateTextColor)
    {
      View content = view.findViewById(R.id.content);
      if (content != null) {
        updateTextViews(content, ColorUtils.getTextColorForBackground(backgroundColor));
      }
    }
  }
  
  /**
   * Walks the view tree depth first, giving each AutoColor text, image and seek bar the contrast
   * color; bgColor is accepted but not applied here.
   */
  public static void updateAdaptiveViews(View view, int bgColor, int textColor)
  {
    try
    {
      // ViewGroup is checked first, so a group is never recolored itself, only its children.
      if ((view instanceof ViewGroup))
      {
        ViewGroup viewGroup = (ViewGroup)view;
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
          View child = viewGroup.getChildAt(i);
          // The player header keeps its own colors
          if (child.getId() != R.id.playerHeader) {
            updateAdaptiveViews(child, bgColor, textColor);
          }
        }
      }
      else if ((view instanceof AutoColorTextView))
      {
        AutoColorTextView autoColorTextView = (AutoColorTextView)view;
        autoColorTextView.setTextColor(textColor);
      }
      else if ((view instanceof AutoColorImageView))
      {
        AutoColorImageView autoColorImageView = (AutoColorImageView)view;
        autoColorImageView.setColorFilter(textColor);
      }
      else if ((view instanceof AutoColorSeekBar))
      {
        AutoColorSeekBar autoColorSeekBar = (AutoColorSeekBar)view;
        autoColorSeekBar.setColors(textColor);
      }
    }
    catch (Exception e)
    {
      // Any exception stops the rest of the walk and is only printed, so callers see no failure.
      e.printStackTrace();
    }
  }
  
  /**
   * Same depth-first walk as updateAdaptiveViews, but it only recolors AutoColorTextView text and
   * descends into every child, the player header included.
   */
  public static void updateTextViews(View view, int textColor)
  {
    try
    {
      if ((view instanceof ViewGroup))
      {
        ViewGroup viewGroup = (ViewGroup)view;
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
          View child = viewGroup.getChildAt(i);
          updateTextViews(child, textColor);
        }
      }
      else if ((view instanceof AutoColorTextView))
      {
        AutoColorTextView autoColorTextView = (AutoColorTextView)view;
        autoColorTextView.setTextColor(textColor);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Hook for subclasses; the receiver calls it only when both colors are nonzero, and the default
   * only logs them.
   */
  protected void adaptiveColorReceived(int color, int contrastColor)
  {
    Logger.d(TAG, "adaptiveColorReceived color=" + color + " contrastColor=" + contrastColor);
  }
  
  /**
   * Picks the path from the queue-choice setting: ask with a dialog, add to the default queue, or
   * open the playlist picker; any other setting value does nothing, as does a detached fragment.
   */
  protected void addEpisodeToQueue(Episode episode)
  {
    if (isAdded())
    {
      int queueChoice = AppSetting.getQueueChoice(getActivity());
      if (queueChoice == AppSetting.QueueChoice.ALWAYS_ASK) {
        showChoiceSelection(episode);
      } else if (queueChoice == AppSetting.QueueChoice.ALWAYS_USE_DEFAULT) {
        addToDefaultQueue(episode);
      } else if (queueChoice == AppSetting.QueueChoice.ALWAYS_SHOW_SELECTION) {
        showQueueList(episode);
      }
    }
  }
  
  /**
   * Batch form of addEpisodeToQueue, with the same three branches applied to the whole list at
   * once.
   */
  protected void addEpisodesToQueue(List<Episode> episodes)
  {
    if (isAdded())
    {
      int queueChoice = AppSetting.getQueueChoice(getActivity());
      if (queueChoice == AppSetting.QueueChoice.ALWAYS_ASK) {
        showChoiceSelection(episodes);
      } else if (queueChoice == AppSetting.QueueChoice.ALWAYS_USE_DEFAULT) {
        addToDefaultQueue(episodes);
      } else if (queueChoice == AppSetting.QueueChoice.ALWAYS_SHOW_SELECTION) {
        showQueueList(episodes);
      }
    }
  }
  
  /**
   * When the manager's active queue is the default one, the episode goes into it in memory;
   * otherwise it is written to the default playlist through the provider.
   */
  protected void addToDefaultQueue(Episode episode)
  {
    if (isAdded())
    {
      PlayQueue currentQueue = PlayQueueManager.getInstance().getPlayQueue();
      if ((currentQueue != null) && (currentQueue.getId() == PlayListsHelper.DEFAULT_PLAY_QUEUE_ID))
      {
        if (PlayQueueManager.getInstance().add(getActivity(), episode, false))
        {
          Helper.makeShortToast(getActivity(), "Episode added to selected play queue.");
          return;
        }
        // A false result from add shows the episode title followed by the in_play_queue_msg
        // string.
        Helper.makeShortToast(getActivity(), episode.getTitle() + " " + getActivity().getString(R.string.in_play_queue_msg));
        return;
      }
      addToNonActiveDefaultPlayQueue(episode);
    }
  }
  
  /**
   * Batch form; in the active-queue branch each add result is ignored and the toast count is
   * episodes.size(), so three episodes read "3 Episodes added to play queue."
   */
  protected void addToDefaultQueue(List<Episode> episodes)
  {
    if (isAdded())
    {
      PlayQueue currentQueue = PlayQueueManager.getInstance().getPlayQueue();
      if ((currentQueue != null) && (currentQueue.getId() == PlayListsHelper.DEFAULT_PLAY_QUEUE_ID))
      {
        for (Episode episode : episodes) {
          PlayQueueManager.getInstance().add(getActivity(), episode, false);
        }
        showToast(episodes.size() + " Episodes added to play queue.");
        return;
      }
      addToNonActiveDefaultPlayQueue(episodes);
    }
  }
  
  /**
   * Appends the episode to the default playlist in storage; a false result shows the title with
   * in_play_queue_msg. On success, the switch dialog appears only when an active queue exists and
   * holds zero items.
   */
  private void addToNonActiveDefaultPlayQueue(Episode episode)
  {
    if (ProviderHelper.appendEpisodeToPlaylist(getActivity(), episode.getFeedID(), episode.getId(), PlayListsHelper.DEFAULT_PLAY_QUEUE_ID))
    {
      boolean makeActive = false;
      PlayQueue currentQueue = PlayQueueManager.getInstance().getPlayQueue();
      // With no active queue, makeActive stays false and only the success toast shows.
      if (currentQueue != null)
      {
        int queueCount = ProviderHelper.getQueueItemsCount(currentQueue.getId());
        if (queueCount == 0) {
          makeActive = true;
        } else {
          makeActive = false;
        }
      }
      if (makeActive)
      {
        // Offer to switch to the default queue when the active one is empty
        QuestionDialog.newInstance("Added successfully", "Episode added to selected play queue.\n\nCurrently active play queue is empty, would you like to switch to this queue instead?").setShowNegativeButton(true).setNegativeButtonText("No").setPositiveButtonText("Yes")
          .setDialogClickListener(new BaseDialogFragment.DialogClickListener()
          {
            public void onNegativeButtonClicked(BaseDialogFragment dialogFragment)
            {
              dialogFragment.dismiss();
            }
            
            // The default queue is selected in storage first, then loaded with its items and
            // swapped into PlayQueueManager; if selectQueue fails, the manager keeps its current
            // queue.
            public void onPositiveButtonClicked(BaseDialogFragment dialogFragment)
            {
              // Shows progress while the provider work runs on this callback.
              dialogFragment.showProgressView();
              if (ProviderHelper.selectQueue(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID))
              {
                PlayQueue newQueue = ProviderHelper.getPlayQueueWithItems(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
                PlayQueueManager.getInstance().swapQueue(newQueue);
                BaseFragment.this.showToast("Play queue switched successfully.");
                dialogFragment.dismiss();
              }
              else
              {
                BaseFragment.this.showToast("Failed to switch play queue, please try again.");
                dialogFragment.dismiss();
              }
            }
          }).show(getFragmentManager());
        // Returns so the success toast is skipped; the dialog already carries that message.
        return;
      }
      Helper.makeShortToast(getActivity(), "Episode added to selected play queue.");
    }
    else
    {
      Helper.makeShortToast(getActivity(), episode.getTitle() + " " + getActivity().getString(R.string.in_play_queue_msg));
    }
  }
  
  /**
   * Appends each episode to the default playlist, ignoring each result, then runs the
   * empty-active-queue check once for the whole batch.
   */
  private void addToNonActiveDefaultPlayQueue(List<Episode> episodes)
  {
    for (Episode episode : episodes) {
      ProviderHelper.appendEpisodeToPlaylist(getActivity(), episode.getFeedID(), episode.getId(), PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
    }
    boolean makeActive = false;
    PlayQueue currentQueue = PlayQueueManager.getInstance().getPlayQueue();
    if (currentQueue != null)
    {
      int queueCount = ProviderHelper.getQueueItemsCount(currentQueue.getId());
      if (queueCount == 0) {
        makeActive = true;
      } else {
        makeActive = false;
      }
    }
    if (makeActive)
    {
      QuestionDialog.newInstance("Added successfully", "Episodes added to selected play queue.\n\nCurrently active play queue is empty, would you like to switch to this queue instead?").setShowNegativeButton(true).setNegativeButtonText("No").setPositiveButtonText("Yes")
        .setDialogClickListener(new BaseDialogFragment.DialogClickListener()
        {
          public void onNegativeButtonClicked(BaseDialogFragment dialogFragment)
          {
            dialogFragment.dismiss();
          }
          
          public void onPositiveButtonClicked(BaseDialogFragment dialogFragment)
          {
            dialogFragment.showProgressView();
            if (ProviderHelper.selectQueue(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID))
            {
              PlayQueue newQueue = ProviderHelper.getPlayQueueWithItems(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
              PlayQueueManager.getInstance().swapQueue(newQueue);
              BaseFragment.this.showToast("Play queue switched successfully.");
              dialogFragment.dismiss();
            }
            else
            {
              BaseFragment.this.showToast("Failed to switch play queue, please try again.");
              dialogFragment.dismiss();
            }
          }
        }).show(getFragmentManager());
      return;
    }
    Helper.makeShortToast(getActivity(), "Episode added to selected play queue.");
  }
  
  /**
   * Colors the content view and all adaptive views inside it; a layout without content is left
   * unchanged.
   */
  protected void applyAdaptiveColor(View view, int color, int contrastColor)
  {
    View content = view.findViewById(R.id.content);
    if (content != null)
    {
      content.setBackgroundColor(color);
      updateAdaptiveViews(content, color, contrastColor);
    }
  }
  
  protected void applyBackground(View view, int backgroundColor)
  {
    View content = view.findViewById(R.id.content);
    if (content != null) {
      content.setBackgroundColor(backgroundColor);
    }
  }
  
  protected void applyColorAccent(View view, int colorAccent)
  {
    View topBar = view.findViewById(R.id.top_panel);
    if (topBar != null) {
      topBar.setBackgroundColor(colorAccent);
    }
  }
  
  protected void applyForegroundColor(View view, int foregroundColor)
  {
    View foreground = view.findViewById(R.id.foreground_view);
    if (foreground != null) {
      foreground.setBackgroundColor(foregroundColor);
    }
  }
  
  /**
   * Hook called from onCreateView after inflation and before theming, so subclasses can look up
   * their views; the default does nothing.
   */
  protected void initUI(View view) {}
  
  /**
   * Read once in onCreate; a subclass must return true then for the receiver and filter to be
   * created.
   */
  protected boolean monitorAdaptiveColor()
  {
    return false;
  }
  
  /**
   * Entry point for QueueAdditionRequestListener; ignored while the fragment is detached.
   */
  public void onAdditionRequest(Episode episode)
  {
    if (isAdded()) {
      addEpisodeToQueue(episode);
    }
  }
  
  /**
   * Order matters: initUI runs before applyTheme so subclass views exist, and theming here never
   * recolors text.
   */
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View view = inflater.inflate(getFragmentLayout(), container, false);
    initUI(view);
    applyTheme(view, false);
    return view;
  }
  
  /**
   * Builds the filter and receiver only for subclasses that opt in; registration itself waits for
   * onResume.
   */
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (monitorAdaptiveColor())
    {
      this.mIntentFilter = new IntentFilter("ACCENT_COLOR_UPDATE");
      this.mAccentColorReceiver = new AccentColorReceiver();
    }
  }
  
  /**
   * Unregisters on every pause, pairing with onResume, so updates arrive only while the fragment
   * is resumed.
   */
  public void onPause()
  {
    super.onPause();
    if (this.mAccentColorReceiver != null) {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mAccentColorReceiver);
    }
  }
  
  /**
   * Registers with the activity's local broadcast manager; both fields are set together in
   * onCreate.
   */
  public void onResume()
  {
    super.onResume();
    if ((this.mAccentColorReceiver != null) && (this.mIntentFilter != null)) {
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.mAccentColorReceiver, this.mIntentFilter);
    }
  }
  
  /**
   * Lets the user choose per request: the selection branch opens the playlist picker, the default
   * branch reuses addToDefaultQueue.
   */
  private void showChoiceSelection(final Episode episode)
  {
    QueueChoiceDialog.newInstance().setQueueChoiceListener(new QueueChoiceDialog.QueueChoiceListener()
    {
      public void showSelection()
      {
        BaseFragment.this.showQueueList(episode);
      }
      
      public void useDefault()
      {
        BaseFragment.this.addToDefaultQueue(episode);
      }
    }).show(getFragmentManager());
  }
  
  private void showChoiceSelection(final List<Episode> episodes)
  {
    QueueChoiceDialog.newInstance().setQueueChoiceListener(new QueueChoiceDialog.QueueChoiceListener()
    {
      public void showSelection()
      {
        BaseFragment.this.showQueueList(episodes);
      }
      
      public void useDefault()
      {
        BaseFragment.this.addToDefaultQueue(episodes);
      }
    }).show(getFragmentManager());
  }
  
  private void showQueueList(Episode episode)
  {
    if (isAdded()) {
      PlayListsActivity.startForEpisodeAddition(getActivity(), episode.getId());
    }
  }
  
  /**
   * Wraps each episode id in a ParcelableId so the list can be passed to PlayListsActivity.
   */
  private void showQueueList(List<Episode> episodes)
  {
    if (isAdded())
    {
      ArrayList<ParcelableId> ids = new ArrayList<>();
      for (Episode episode : episodes) {
        ids.add(new ParcelableId(episode.getId()));
      }
      PlayListsActivity.startForEpisodesAddition(getActivity(), ids);
    }
  }
  
  /**
   * Does nothing when getView is null, before the view exists or after it is destroyed.
   */
  protected void showSnackBar(String text)
  {
    if (getView() != null) {
      Snackbar.make(getView(), text, Snackbar.LENGTH_SHORT).show();
    }
  }
  
  protected void showToast(String text)
  {
    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
  }
  
  /**
   * Layout inflated by onCreateView; the ids that applyTheme looks up are each optional.
   */
  public abstract int getFragmentLayout();
  
  /**
   * Forwards accent-color broadcasts to adaptiveColorReceived while the fragment is attached.
   */
  private class AccentColorReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      if ((BaseFragment.this.isAdded()) && (intent.getAction() != null) && (intent.getAction().equals("ACCENT_COLOR_UPDATE")))
      {
        int updatedColor = intent.getIntExtra("KEY_ACCENT_COLOR", 0);
        int contrastColor = intent.getIntExtra("KEY_ACCENT_CONTRAST_COLOR", 0);
        Logger.d(BaseFragment.TAG, "AccentColorReceiver updatedColor=" + updatedColor + " contrastColor=" + contrastColor);
        // A 0 in either value counts as missing, so a transparent-black color is never forwarded.
        if ((updatedColor != 0) && (contrastColor != 0)) {
          BaseFragment.this.adaptiveColorReceived(updatedColor, contrastColor);
        }
      }
    }
  }
}
