/*
 * Shows the download that DownloadService reports as active, with artwork, progress, size and
 * status, and lets the user pause, resume, retry or cancel it. The fragment binds to the service
 * in onResume, unbinds in onPause, and registers itself as the service's DownloadListener. Each
 * callback redraws the card through configureActiveDownloadView and keeps mActiveDownloader
 * current. While a download is set, a single-thread scheduler posts progressUpdateRunnable to the
 * main-thread handler about once a second, because views may only be touched there. Pause and
 * resume are sent to the service as intents, chosen by the tag on the pause button.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.IntentUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ActiveDownloadFragment extends BaseFragment implements View.OnClickListener, DownloadService.DownloadListener {

  private static final String TAG = ActiveDownloadFragment.class.getSimpleName();
  /**
   * Milliseconds between progress refreshes.
   */
  private static final long PROGRESS_UPDATE_INTERVAL = 1000;
  /**
   * Delay in milliseconds before the first refresh, so a newly started download shows progress
   * almost at once.
   */
  private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;

  /**
   * Tag values on the pause button; onClick reads them to decide between sending PAUSE and
   * DOWNLOAD.
   */
  private static final String TAG_PAUSE = "pause";
  private static final String TAG_RESUME = "resume";

  private CardView mActiveDownloadCard;
  private ProgressBar mActiveDownloadProgress;
  private TextView mActiveDownloadTitle;
  private TextView mActiveDownloadStatus;
  private ImageView mActiveDownloadImage;
  private DownloadService mDownloadService;
  /**
   * The download whose progress is drawn; when it is null the scheduled task cancels itself.
   */
  private Download mActiveDownloader;
  /**
   * The repeating progress task; it is cancelled before a new one is scheduled, so at most one
   * runs.
   */
  private ScheduledFuture<?> mScheduleFuture;
  protected Handler mHandler;
  private LinearLayout mPauseButton;
  private TextView mPauseButtonTitle;
  private ImageView mPauseButtonIcon;
  private EmptyView mEmptyView;
  /**
   * Stops onResume from binding twice and onPause from unbinding a connection that was never
   * bound.
   */
  private boolean mDownloadServiceIsBound = false;

  @Override
  public int getFragmentLayout() {
    return R.layout.fragment_active_download;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created on the thread that runs onCreate, the main thread, so runnables posted to it may
    // update views.
    mHandler = new Handler();
  }

  @Override
  protected void initUI(View view) {
    super.initUI(view);

    mActiveDownloadCard = (CardView) view.findViewById(R.id.active_card);
    mActiveDownloadProgress = (ProgressBar) view.findViewById(R.id.active_download_prog);
    mActiveDownloadTitle = (TextView) view.findViewById(R.id.active_download_title);
    mActiveDownloadStatus = (TextView) view.findViewById(R.id.active_download_status);
    mActiveDownloadImage = (ImageView) view.findViewById(R.id.active_download_art);

    mPauseButton = (LinearLayout) view.findViewById(R.id.pause_button);
    mPauseButtonTitle = (TextView) view.findViewById(R.id.pause_button_title);
    mPauseButtonIcon = (ImageView) view.findViewById(R.id.pause_button_icon);

    view.findViewById(R.id.close_active_download_button).setOnClickListener(this);
    mPauseButton.setOnClickListener(this);
    mEmptyView = (EmptyView) view.findViewById(R.id.empty_content_view);
    if (mEmptyView != null) {
      mEmptyView.showButton(false);
      mEmptyView.showMessage(false);
      mEmptyView.setTitle("No Active Downloads");
      mEmptyView.setImage(R.drawable.ic_arrow_downward_black_48dp);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!mDownloadServiceIsBound) {
      doBindService(getActivity(), DownloadService.class, mDownloadServiceConnection);
    }
  }

  /**
   * BIND_AUTO_CREATE starts the service if needed. The flag is set as soon as the bind is
   * requested, before onServiceConnected arrives, and only for mDownloadServiceConnection.
   */
  void doBindService(Context context, Class<?> service,
                     ServiceConnection serviceConnection) {
    Intent i = new Intent(context, service);
    context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    if (serviceConnection == mDownloadServiceConnection) {
      mDownloadServiceIsBound = true;
    }
  }

  /**
   * The listener is cleared first, so the service stops calling back into this fragment once it is
   * unbound.
   */
  void doUnbindService(Context context, ServiceConnection serviceConnection) {
    if (mDownloadService != null) {
      mDownloadService.setDownloadListener(null);
    }
    context.unbindService(serviceConnection);
    if (serviceConnection == mDownloadServiceConnection && mDownloadServiceIsBound) {
      mDownloadServiceIsBound = false;
      Log.e(TAG, "Unbound from: Download Service");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mDownloadServiceIsBound) {
      doUnbindService(getActivity(), mDownloadServiceConnection);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The progress scheduler's thread ends with the fragment.
    mExecutorService.shutdown();
  }

  /**
   * Maps the download's state onto the card. Null shows the empty view. DOWNLOADING shows Pause
   * with the pause tag, PAUSED shows Resume, and ERROR shows Retry, also tagged resume, so a retry
   * goes through the same DOWNLOAD intent. Any other status hides the card.
   */
  private void configureActiveDownloadView(@Nullable Download download) {
    Log.d(TAG, "configureActiveDownloadView=dowload?null: " + (download == null));

    if (download == null) {
      mPauseButtonTitle.setText("Pause");
      mPauseButtonIcon.setImageResource(R.drawable.ic_pause_black_24dp);
      mActiveDownloadCard.setVisibility(View.GONE);
      mEmptyView.setVisibility(View.VISIBLE);
    } else {
      mEmptyView.setVisibility(View.GONE);
      if (download.getDownloadStatus() == Download.DOWNLOADING) {
        Log.d(TAG, "configureActiveDownloadView=Downloading");
        mActiveDownloadCard.setVisibility(View.VISIBLE);
        mPauseButtonTitle.setText("Pause");
        mPauseButton.setTag(TAG_PAUSE);
        mPauseButtonIcon.setImageResource(R.drawable.ic_pause_black_24dp);
        Glide.with(getActivity())
                .load(download.getEpisode().getImage())
                .into(mActiveDownloadImage);
      } else if (download.getDownloadStatus() == Download.PAUSED) {
        Log.d(TAG, "configureActiveDownloadView=Paused");
        mActiveDownloadCard.setVisibility(View.VISIBLE);
        mPauseButtonTitle.setText("Resume");
        mPauseButton.setTag(TAG_RESUME);
        mPauseButtonIcon.setImageResource(R.drawable.ic_action_download);
        Glide.with(getActivity())
                .load(download.getEpisode().getImage())
                .into(mActiveDownloadImage);
      } else if (download.getDownloadStatus() == Download.ERROR) {
        Log.d(TAG, "configureActiveDownloadView=Error");
        mActiveDownloadCard.setVisibility(View.VISIBLE);
        mPauseButtonTitle.setText("Retry");
        mPauseButton.setTag(TAG_RESUME);
        mPauseButtonIcon.setImageResource(R.drawable.ic_menu_refresh);
        Glide.with(getActivity())
                .load(download.getEpisode().getImage())
                .into(mActiveDownloadImage);
      } else {
        Log.d(TAG, "configureActiveDownloadView=ELSE");
        mPauseButtonTitle.setText("Pause");
        mPauseButton.setTag(TAG_PAUSE);
        mPauseButtonIcon.setImageResource(R.drawable.ic_pause_black_24dp);
        mActiveDownloadCard.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onDownloadStarted(Download active) {
    configureActiveDownloadView(active);
    mActiveDownloader = active;
    // Restarts polling; scheduleProgressbarUpdate cancels any earlier task first.
    scheduleProgressbarUpdate();
  }

  @Override
  public void onDownloadStopped(Download stopped) {
    configureActiveDownloadView(stopped);
    mActiveDownloader = stopped;
    // Polling stops, and one refresh is posted so the card shows the final size and status of the
    // stopped download.
    stopProgressbarUpdate();
    mHandler.post(progressUpdateRunnable);
  }

  @Override
  public void onDownloadComplete(Download completed) {
    // Clearing the download before the redraw also means a tick already queued will draw nothing.
    mActiveDownloader = null;
    configureActiveDownloadView(null);
    stopProgressbarUpdate();
  }

  /**
   * The single thread only posts to mHandler and never touches views itself. onDestroy shuts it
   * down, which is why scheduling checks isShutdown first.
   */
  private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

  private void scheduleProgressbarUpdate() {
    stopProgressbarUpdate();
    if (!mExecutorService.isShutdown()) {
      // With the 100 ms start and 1000 ms period, ticks fall at about 100, 1100, 2100 ms and so on
      // after scheduling.
      mScheduleFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          try {
            if (mActiveDownloader != null) {
              mHandler.post(progressUpdateRunnable);
            } else {
              // The task cancels itself once no download is set, so the thread stops posting empty
              // refreshes.
              stopProgressbarUpdate();
            }
          } catch (Exception e) {
            e.printStackTrace();
            // Any exception stops this repeating task; progress stays as last drawn until a new
            // schedule.
            mScheduleFuture.cancel(false);
          }
        }
      }, PROGRESS_UPDATE_INITIAL_INTERVAL, PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
    }
  }

  private void stopProgressbarUpdate() {
    if (mScheduleFuture != null) {
      // cancel(false) lets a tick that is already running finish instead of interrupting it.
      mScheduleFuture.cancel(false);
    }
  }

  /**
   * Runs on the main thread and reads mActiveDownloader at run time, so it draws whatever download
   * is current when the message is handled. The status line reads as the MB count, " | ", then the
   * status string.
   */
  private Runnable progressUpdateRunnable = new Runnable() {
    @Override
    public void run() {
      if (mActiveDownloader != null) {
        mActiveDownloadProgress.setProgress(mActiveDownloader.getPercentage());
        mActiveDownloadTitle.setText(mActiveDownloader.getEpisode().getTitle());
        mActiveDownloadStatus.setText(mActiveDownloader.getMBDownloaded() + " | " + mActiveDownloader.getDownloadStatusString());
      }
    }
  };

  private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.i(TAG, "Audio service disconnected");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.d(TAG, "Download service connected");
      // The binder is cast to DownloadService.LocalBinder to reach the service object directly.
      mDownloadService = ((DownloadService.LocalBinder) service).getService();
      // The current state is drawn before the listener is registered; polling starts only if the
      // service already has an active download.
      configureActiveDownloadView(mDownloadService.getActiveDownload());
      mDownloadService.setDownloadListener(ActiveDownloadFragment.this);
      if (mDownloadService.getActiveDownload() != null) {
        mActiveDownloader = mDownloadService.getActiveDownload();
        scheduleProgressbarUpdate();
      }
    }
  };

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close_active_download_button:
        // Cancelling is allowed only when the active download is not DOWNLOADING, that is, paused,
        // failed or in another state; a running download must be paused first.
        if (mDownloadService != null && mDownloadService.getActiveDownload() != null) {
          if (mDownloadService.getActiveDownload().getDownloadStatus() != Download.DOWNLOADING) {
            mDownloadService.cancelDownload();
             mActiveDownloader = null;
            configureActiveDownloadView(mActiveDownloader);
          } else {
            showToast("There is an active download");
          }
        }
        break;
      case R.id.pause_button:
        if (v.getTag() != null) {
          // Only the tag flips here; the button's text and icon are left as they are.
          if (v.getTag().equals(TAG_PAUSE)) {
            IntentUtils.sendIntentToDownloadService(getActivity(), "PAUSE", null);
            mPauseButton.setTag(TAG_RESUME);
          } else if (v.getTag().equals(TAG_RESUME)) {
            // Resuming needs the known download to supply the episode id for the DOWNLOAD intent;
            // without one the tap does nothing.
            if (mActiveDownloader != null) {
              IntentUtils.sendIntentToDownloadService(getActivity(), "DOWNLOAD", mActiveDownloader.getEpisode().getId());
              mPauseButton.setTag(TAG_PAUSE);
            }
          }
        }
        break;
    }
  }
}
