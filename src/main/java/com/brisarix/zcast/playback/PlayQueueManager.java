/*
 * Keeps an in-memory ordered list of episodes that mirrors a stored play queue, tracks a current
 * index into it, and reports changes to registered listeners. A single lazily created instance
 * binds to AudioPlayerService when it is built; once the binder arrives, service listeners are
 * told, and the player's current episode is later used to resync the index through updateCurrent.
 * Edits such as add, remove and swapQueue change the list, write through ProviderHelper, and then
 * repair the index with adjustOverFlow or updateCurrent before notifyListeners or
 * notifyQueueUpdate posts callbacks. Navigation reads a repeat mode that is loaded from settings
 * once, in the constructor.
 */
package com.brisarix.zcast.playback;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.utilities.FileUtilities;
import com.brisarix.zcast.utilities.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayQueueManager {
	
	public static final String TAG = PlayQueueManager.class.getName();

	/**
	 * Position in mPlaylist of the selected episode. It starts at 0 by default, becomes -1 once
	 * adjustOverFlow finds the list empty, and may briefly point past the end until adjustOverFlow
	 * wraps it to 0.
	 */
	private int mCurrentIndex;
	/**
	 * Set as soon as binding is requested, not when the connection arrives, and cleared by
	 * doUnbindService. It keeps the constructor and initServiceConnection from binding twice.
	 */
	private boolean mAudioServiceIsBound = false;
	private List<PlaylistListener> mPlaylistListeners;
	/**
	 * getPlayList hands out this same list, so outside changes to it shift what mCurrentIndex
	 * refers to.
	 */
	private ArrayList<Episode> mPlaylist;
	/**
	 * Assigned only in the constructor, so a repeat setting changed later is not seen by an
	 * existing instance.
	 */
	private Repeat mRepeatMode;
	private List<ServiceConnectionListener> mServiceConnectionListeners;
	private PlayQueue mPlayQueue;

	private static PlayQueueManager sPlayQueueManager;

	/**
	 * Null until onServiceConnected runs; getNowPlaying returns null in that case.
	 */
	private AudioPlayerService mAudioPlayerService;
	
	/**
	 * Posts listener callbacks to the main looper. The callbacks read mCurrentIndex and mPlaylist
	 * when they run, not when they are posted.
	 */
	private Handler mMainHandler;

	private ServiceConnection mAudioServiceConnection = new ServiceConnection() {

		// Only logs; the service reference and mAudioServiceIsBound keep their values.
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Audio service disconnected");
		}

		// The cast works only for a same-process local binder. A failure is printed and leaves
		// mAudioPlayerService null, so service listeners are not told.
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
				mAudioPlayerService = binder.getService();
				broadcastServiceOpened();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The list starts empty and is filled by swapQueue. The bound check always passes here, so
	 * binding with the application context always happens on construction.
	 */
	private PlayQueueManager() {
		mMainHandler = new Handler(Looper.getMainLooper());
		mPlayQueue = ProviderHelper.getPlayQueue(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
		mPlaylistListeners = new ArrayList<PlaylistListener>();
		mPlaylist = new ArrayList<Episode>();
		mRepeatMode = AppSetting.getRepeatMode(CastBack.getInstance());
		mServiceConnectionListeners = new ArrayList<ServiceConnectionListener>();
		if (!mAudioServiceIsBound) {
			doBindService(CastBack.getInstance(), AudioPlayerService.class,
					mAudioServiceConnection);
		}
		Logger.d(TAG, "PlayQueueManager created");
	}

	public static PlayQueueManager getInstance() {
		if (sPlayQueueManager == null) {
			sPlayQueueManager = new PlayQueueManager();
		}
		return sPlayQueueManager;
	}

	public void registerServiceConnectionListener(
			ServiceConnectionListener listener) {
		mServiceConnectionListeners.add(listener);
	}

	public void unRegisterServiceConnectionListener(
			ServiceConnectionListener listener) {
		mServiceConnectionListeners.remove(listener);
	}

	/**
	 * Clamps an index that ran past the end back to 0, then asks listeners to start playback.
	 */
	public void startPlaying() {
		adjustOverFlow();
		notifyListeners(true);
	}

	/**
	 * With NONE, this is true only when a later item exists: for size 3 and index 2, 3 >= 3 gives
	 * false. In the repeat modes it is true whenever the index is below the size, including -1.
	 */
	public boolean hasNext() {
		boolean result = true;
		if (mRepeatMode == Repeat.NONE) {
			if (mPlaylist == null || mCurrentIndex + 1 >= mPlaylist.size()) {
				result = false;
			}
		} else {
			if (mPlaylist == null || mCurrentIndex >= mPlaylist.size()) {
				result = false;
			}
		}
		return result;
	}

	public AudioPlayerService getAudioPlayerService() {
		return mAudioPlayerService;
	}

	public void resetCurrent() {
		notifyListeners(true);
	}

	public void initServiceConnection(Context context) {
		if (!mAudioServiceIsBound) {
			doBindService(context, AudioPlayerService.class,
					mAudioServiceConnection);
		}
	}

	/**
	 * Returns false for an out-of-range position. If the removed episode is the one playing, the
	 * index stays put, so the following item slides into it. If it was the last item, for example
	 * position 2 in a list of 3, the new size 2 equals the position and the index goes to 0.
	 * Otherwise updateCurrent finds the playing episode's new index.
	 */
	public boolean remove(int position, boolean selfChange) {
		if (position >= 0 && position < mPlaylist.size()) {
			Episode removed = mPlaylist.remove(position);
			if (removed != null) {
				ProviderHelper.removeEpisodeFromPlaylist(
						CastBack.getInstance(), removed, mPlayQueue.getId());
				AudioPlayer player = getNowPlaying();
				if (player != null && player.getCurrentEpisode() != null
						&& player.getCurrentEpisode().getId()
								.equals(removed.getId())) {
					if (position == mPlaylist.size()) {
						setFirst();
					}
					notifyQueueUpdate(selfChange, false);
					notifyListeners(true);
					return true;
				}
				updateCurrent();
				notifyQueueUpdate(selfChange, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * ONE returns the current item again. Otherwise the next item is returned; at the end ALL
	 * wraps, so with size 3 and index 2 item 0 comes back, while NONE gives null. An index of -1
	 * yields item 0 under ALL and null under NONE.
	 */
	public Episode getNext() {
		if (mRepeatMode == Repeat.ONE) {
			if (mCurrentIndex >= 0 && mCurrentIndex < mPlaylist.size()) {
				return mPlaylist.get(mCurrentIndex);
			}
		} else {
			if (mCurrentIndex >= 0
					&& (mCurrentIndex + 1) < mPlaylist.size()) {
				return mPlaylist.get(mCurrentIndex + 1);
			} else if (mRepeatMode == Repeat.ALL && mPlaylist.size() > 0) {
				return mPlaylist.get(0);
			}
		}
		return null;
	}

	/**
	 * No bounds check; callers rely on adjustOverFlow or later checks. Returns this for chaining.
	 */
	public PlayQueueManager setCurrent(int currentIndex) {
		synchronized (this) {
			mCurrentIndex = currentIndex;
			Log.e(TAG, "setCurrent(int currentIndex): Setting index "
					+ mCurrentIndex);
			return this;
		}
	}

	public void swapEpisodePosition(int fromPosition, int toPosition) {
		final int playlistId = mPlayQueue != null 
				? mPlayQueue.getId() : PlayListsHelper.INVALID_PLAY_QUEUE_ID;
		swapEpisodePositionInternal(mPlaylist, playlistId, fromPosition, toPosition);
	}
	
	/**
	 * After Collections.swap, indexOf uses equals to find where the moved episode landed. The
	 * neighbours are null at either end of the list. updateCurrent runs because the swap may have
	 * moved the playing episode.
	 */
	public void swapEpisodePositionInternal(final List<Episode> playlist, 
			final int playlistId, int fromPosition, int toPosition) {
		final Episode toSwap = playlist.get(fromPosition);
		Collections.swap(playlist, fromPosition, toPosition);
		final int swappedNewPosition = playlist.indexOf(toSwap);
		Episode before = null;
		Episode after = null;
		if ((swappedNewPosition - 1) >= 0 && playlist.size() > 0) {
			before = playlist.get(swappedNewPosition - 1);
		}
		if ((swappedNewPosition + 1) < playlist.size()) {
			after = playlist.get(swappedNewPosition + 1);
		}
		final Episode beforeEpisode = before;
		final Episode afterEpisode = after;
		updateCurrent();
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mPlaylistListeners != null) {
					for (PlaylistListener listener : mPlaylistListeners) {
						listener.onItemSwappedBetween(playlistId, beforeEpisode, toSwap, afterEpisode);
					}
				}
			}
		});
	}

	private void notifyQueueUpdate(final boolean selfChange, 
			final boolean queueSwapped) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mPlaylistListeners != null) {
					for (PlaylistListener listener : mPlaylistListeners) {
						listener.onPlayQueueModified(selfChange, queueSwapped, mPlayQueue);
					}
				}
			}
		});
	}
	
	/**
	 * May step past the end; callers follow this with adjustOverFlow.
	 */
	private void setNext() {
		synchronized (this) {
			mCurrentIndex++;
			Logger.d(TAG, "setNext: Setting index " + mCurrentIndex);
		}
	}

	private void resetIndex() {
		synchronized (this) {
			mCurrentIndex = -1;
			Logger.d(TAG, "resetIndex: Setting index " + mCurrentIndex);
		}
	}

	private void setFirst() {
		synchronized (this) {
			mCurrentIndex = 0;
			Logger.d(TAG, "setFirst: Setting index " + mCurrentIndex);
		}
	}

	public void registerListener(PlaylistListener listener) {
		mPlaylistListeners.add(listener);
	}

	public void unRegisterListener(PlaylistListener listener) {
		mPlaylistListeners.remove(listener);
	}

	/**
	 * A bad position makes List.get throw rather than return false. When the playing episode is
	 * removed, adjustOverFlow handles removal from the end and listeners are told without starting
	 * playback.
	 */
	public boolean removeEpisode(Context appContext, int position, boolean syncNow) {
		boolean result = false;
		Episode toRemove = mPlaylist.get(position);
		if (toRemove != null) {
			mPlaylist.remove(toRemove);
			ProviderHelper.removeEpisodeFromPlaylist(appContext, toRemove, mPlayQueue.getId());
			AudioPlayer nowPlaying = mAudioPlayerService.getCurrentPlayer();
			if (nowPlaying != null && nowPlaying.getCurrentEpisode() != null
					&& nowPlaying.getCurrentEpisode().getId()
							.equals(toRemove.getId())) {
				adjustOverFlow();
				// Removed current episode
				notifyListeners(false);
			} else {
				// Another item went; the index follows the playing episode.
				updateCurrent();
			}
			result = true;
		}
		return result;
	}

	/**
	 * Matches by id through findEpisode, so a different Episode instance with the same id is
	 * found.
	 */
	public boolean removeEpisode(Context appContext, Episode toRemove, boolean syncNow) {
		boolean result = false;
		int episodeIndex = findEpisode(toRemove);
		if (episodeIndex != -1) {
			mPlaylist.remove(episodeIndex);
			ProviderHelper.removeEpisodeFromPlaylist(appContext, toRemove, mPlayQueue.getId());
			AudioPlayer nowPlaying = mAudioPlayerService.getCurrentPlayer();
			if (nowPlaying != null && nowPlaying.getCurrentEpisode() != null
					&& nowPlaying.getCurrentEpisode().getId()
							.equals(toRemove.getId())) {
				adjustOverFlow();
				// Removed current episode
				notifyListeners(false);
			} else {
				// Another item went; the index follows the playing episode.
				updateCurrent();
			}
			result = true;
		} else {
			Log.d(TAG, "item not found in playlist");
		}
		return result;
	}

	/**
	 * Drops every episode of the feed from the in-memory list. Listeners are told in both
	 * branches, without starting playback.
	 */
	public void removeAll(String feedId) {
		List<Episode> toRemove = new ArrayList<Episode>();
		for (Episode episode : mPlaylist) {
			if (episode.getFeedID().equals(feedId)) {
				toRemove.add(episode);
			}
		}
		if (toRemove.size() > 0) {
			mPlaylist.removeAll(toRemove);
			AudioPlayer nowPlaying = mAudioPlayerService.getCurrentPlayer();
			if (nowPlaying != null && nowPlaying.getCurrentEpisode() != null
					&& nowPlaying.getCurrentEpisode().getFeedID()
							.equals(feedId)) {
				adjustOverFlow();
				// Removed current episode
				notifyListeners(false);
			} else {
				updateCurrent();
				notifyListeners(false);
			}
		}
	}

	/**
	 * adjustOverFlow sets the index to -1, so notifyListeners sends onPlayQueueModified instead of
	 * onCurrentItemChanged.
	 */
	public void clearPlayQueue() {
		mPlaylist.clear();
		adjustOverFlow();
		notifyListeners(false);
	}

	public Episode getCurrent() {
		return mCurrentIndex >= 0 && mCurrentIndex < mPlaylist.size() ? mPlaylist
				.get(mCurrentIndex) : null;
	}

	public ArrayList<Episode> getPlayList() {
		return mPlaylist;
	}

	public int getQueueSize() {
		return (mPlaylist != null ? mPlaylist.size() : 0);
	}

	/**
	 * An id already in the queue is not appended. Instead, the existing entry takes the new paused
	 * position and its index is returned. -1 comes back only when that entry is null.
	 */
	public synchronized int add(Context context, Episode episode) {
		int addedAtIndex = -1;
		int position = findEpisode(episode);
		if (position == -1) {
			mPlaylist.add(episode);
			addedAtIndex = mPlaylist.indexOf(episode);
			if (mPlayQueue != null) {
				mPlayQueue.setItemCount(ProviderHelper.getQueueItemsCount(mPlayQueue.getId()));
			}
			ProviderHelper.appendEpisodeToPlaylist(context,
					episode.getFeedID(), episode.getId(),
							mPlayQueue != null ? mPlayQueue.getId() : PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
		} else {
			Episode current = mPlaylist.get(position);
			if (current != null) {
				addedAtIndex = mPlaylist.indexOf(current);
				current.setPausedAt(episode.getPausedAt());
			}
		}
		return addedAtIndex;
	}
	
	/**
	 * A different index selects that item, re-marks it if already listened, and asks listeners to
	 * play it. The same index sends the PLAY action straight to the service.
	 */
	public synchronized void playEpisodeAt(Context context, int index) {
		if (index != mCurrentIndex) {
			Log.d(TAG, "some other episode is playing, setting up this to play now");
			setCurrent(index);
			adjustRepeat();
			notifyListeners(true);
		} else {
			Log.d(TAG, "Same episode is playing already");
			context.startService(new Intent(context,
					AudioPlayerService.class).setAction(
					"com.brisarix.zcast.PLAY"));
		}
	}

	/**
	 * When the item is not played now and nothing is selected, the first item becomes current. For
	 * example, after clearPlayQueue (index -1), adding one episode leaves it at index 0 and
	 * selected.
	 */
	public synchronized boolean add(Context context, Episode episode, 
			boolean playNow) {
		int addedAtIndex = add(context, episode);
		if (addedAtIndex != -1) {
			if (playNow) {
				playEpisodeAt(context, addedAtIndex);
			} else {
				if (mCurrentIndex == -1) {
					setFirst();
				}
			}
			notifyQueueUpdate(false, false);
		}
		return addedAtIndex != -1;
	}

	/**
	 * Sets the index to the player's episode position found by indexOf, which is -1 if that
	 * episode is not in the list. Returns false with no service, player or episode; exceptions are
	 * printed and also give false.
	 */
	public synchronized boolean updateCurrent() {
		Logger.d(TAG, "currentIndex before update: " + mCurrentIndex);
		try {
			if (getNowPlaying() != null) {
				Episode current = getNowPlaying().getCurrentEpisode();
				if (current != null) {
					setCurrent(mPlaylist.indexOf(current));
					Logger.d(TAG, current.getTitle()
							+ " is playing and it is on index: " + mCurrentIndex);
					return true;
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		Logger.d(TAG, "currentIndex after update: " + mCurrentIndex);
		return false;
	}

	/**
	 * Does nothing if the player already holds this id or the id is not queued. Otherwise the
	 * matching item is selected and listeners are told without starting playback.
	 */
	public synchronized void updateNowPlaying(String episodeId) {
		boolean sameIsPlaying = false;
		AudioPlayer current = getNowPlaying();
		if (current != null
				&& current.getCurrentEpisode().getId().equals(episodeId)) {
			sameIsPlaying = true;
		}
		if (!sameIsPlaying) {
			for (Episode e : mPlaylist) {
				if (e.getId().equals(episodeId)) {
					setCurrent(mPlaylist.indexOf(e));
					adjustRepeat();
					notifyListeners(false);
					break;
				}
			}
		}
	}

	public boolean isInPlayQueue(Episode episode) {
		return findEpisode(episode) == -1 ? false : true;
	}

	/**
	 * Compares ids and returns the index of the first match, or -1.
	 */
	private int findEpisode(Episode episode) {
		int position = -1;
		for (Episode e : mPlaylist) {
			if (e.getId().equals(episode.getId())) {
				position = mPlaylist.indexOf(e);
				break;
			}
		}
		return position;
	}

	/**
	 * A listened current item may be removed by cleanUpAndSetNext; the next item then shifts into
	 * the same index, so the index does not advance. adjustOverFlow wraps past the end to 0 in
	 * every repeat mode: size 3, index 2, unlistened gives 3, then 0.
	 */
	public void moveToNext() {
		synchronized (this) {
			Episode current = null;
			if (mCurrentIndex >= 0 && mCurrentIndex < mPlaylist.size()) {
				current = mPlaylist.get(mCurrentIndex);
			}
			if (current != null) {
				if (current.isListened()) {
					Logger.d(TAG, "Episode is listened");
					cleanUpAndSetNext();
				} else {
					setNext();
				}
			} else {
				setNext();
			}
			adjustOverFlow();
			adjustRepeat();
			notifyListeners(true);
		}
	}

	/**
	 * Auto-delete counts as cleanup only if the file deletion succeeds, which also sets the
	 * download status to STOPPED. Auto-remove marks the item for removal on its own. Without
	 * removal, the index simply advances.
	 */
	private void cleanUpAndSetNext() {
		boolean toRemove = false;
		if (AppSetting.getAutoDeleteSetting(CastBack.getInstance())) {
			if (FileUtilities.deleteFile(mPlaylist.get(mCurrentIndex).getFilePath())) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("DOWNLOAD_STATUS", Download.STOPPED);
				ProviderHelper.updateEpisode(mPlaylist.get(mCurrentIndex).getId(), contentValues);
				toRemove = true;
			}
		}
		if (AppSetting.getAutoRemoveSetting(CastBack.getInstance())) {
			toRemove = true;
		}
		if (toRemove && mPlaylist.size() > 0) {
			ProviderHelper.removeEpisodeFromPlaylist(CastBack.getInstance(), mPlaylist.remove(mCurrentIndex), mPlayQueue.getId());
		} else {
			setNext();
		}
	}

	/**
	 * If the newly current item is already listened, it is marked again, which resets its paused
	 * position to 0 so it starts from the beginning.
	 */
	private void adjustRepeat() {
		if (mCurrentIndex >= 0 && mCurrentIndex < mPlaylist.size()) {
			Episode upNext = mPlaylist.get(mCurrentIndex);
			if (upNext != null) {
				if (upNext.isListened()) {
					setRepeat(upNext);
				}
			}
		}
	}

	private void setRepeat(Episode episode) {
		if (episode != null) {
			markEpisodeListened(episode.getId());
		}
	}

	/**
	 * Marks the episode in storage and then advances just as moveToNext does.
	 */
	public void setListened(String id) {
		markEpisodeListened(id);
		moveToNext();
	}
	
	private void markEpisodeListened(String episodeId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("LISTENED", true);
		contentValues.put("PAUSED_POSITION", 0);
		ProviderHelper.updateEpisode(episodeId, contentValues);
	}

	/**
	 * Only corrects an index past the end, which goes to 0, or an empty list, which gives -1. A -1
	 * on a non-empty list is left as it is.
	 */
	private void adjustOverFlow() {
		Logger.d(TAG, "adjustOverFlow Initial index: "
				+ mCurrentIndex);
		if (mPlaylist.size() > 0) {
			if (mCurrentIndex >= mPlaylist.size()) {
				setFirst();
			}
		} else {
			Logger.d(TAG,
					"adjustOverFlow resetIndex()  mCurrentIndex != mPlaylist.size() ");
			resetIndex();
		}
		Logger.d(TAG, "adjustOverFlow done adjusting: "
				+ mCurrentIndex);
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * NONE needs an index of at least 1; the repeat modes need only a non-empty list.
	 */
	public boolean hasPrevious() {
		boolean result = true;
		if (mRepeatMode == Repeat.NONE) {
			if (mPlaylist == null || mPlaylist.size() <= 0
					|| mCurrentIndex - 1 < 0) {
				result = false;
			}
		} else {
			if (mPlaylist == null || mPlaylist.size() <= 0) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Under NONE, stepping back from index 0 gives -1, which adjustOverFlow keeps, so listeners
	 * get onPlayQueueModified rather than a new current item.
	 */
	public void moveToPrevious() {
		setPrevious();
		adjustOverFlow();
		notifyListeners(true);
	}

	private void setPrevious() {
		synchronized (this) {
			mCurrentIndex--;
			// In the repeat modes the first item's previous is the last one.
			if (mCurrentIndex < 0 && mRepeatMode != Repeat.NONE) {
				mCurrentIndex = mPlaylist.size() - 1;
			}
			Log.d(TAG, "setPrevious: Setting index "
					+ mCurrentIndex);
		}
	}

	/**
	 * An index of -1 or an empty list produces onPlayQueueModified(false, false); otherwise each
	 * listener gets the current index and playNow.
	 */
	public void notifyListeners(final boolean playNow) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mCurrentIndex == -1 || mPlaylist.size() == 0) {
					for (PlaylistListener listener : mPlaylistListeners) {
						listener.onPlayQueueModified(false, false, mPlayQueue);
					}
				} else {
					for (PlaylistListener listener : mPlaylistListeners) {
						listener.onCurrentItemChanged(mCurrentIndex,
								playNow);
					}
				}
			}
		});
	}

	public AudioPlayer getNowPlaying() {
		return mAudioPlayerService != null ? mAudioPlayerService
				.getCurrentPlayer() : null;
	}

	/**
	 * Posts a self-change queue update only when updateCurrent found the playing episode.
	 */
	public synchronized boolean updateCurrentAndNotify() {
		boolean result = true;
		if (updateCurrent()) {
			notifyQueueUpdate(true, false);
		} else {
			result = false;
		}
		return result;
	}

	public boolean isEmpty() {
		return mPlaylist.isEmpty();
	}

	public void stopServices(Context context) {
		if (mAudioServiceIsBound) {
			doUnbindService(context, mAudioServiceConnection);
		}
	}

	/**
	 * The bound flag is tracked only for mAudioServiceConnection and is set before the connection
	 * actually arrives.
	 */
	void doBindService(Context ctx, Class<?> cls,
			ServiceConnection sc) {
		Intent intent = new Intent(ctx, cls);
		ctx.bindService(intent, sc, Context.BIND_AUTO_CREATE);
		if (sc == mAudioServiceConnection) {
			mAudioServiceIsBound = true;
		}
		Log.i(TAG, "Bound to: " + cls.getSimpleName());
	}

	/**
	 * Service listeners are told here because Android calls onServiceDisconnected only when a
	 * connection is lost, not on unbindService.
	 */
	private void doUnbindService(Context ctx, ServiceConnection sc) {
		ctx.unbindService(sc);
		if (sc == mAudioServiceConnection && mAudioServiceIsBound) {
			mAudioServiceIsBound = false;
			broadcastServiceClosed();
			Log.e(TAG, "Unbound from: Audio Service");
		}
	}

	private void broadcastServiceClosed() {
		if (mServiceConnectionListeners != null) {
			for (ServiceConnectionListener listener : mServiceConnectionListeners) {
				listener.onServiceConnectionClosed();
			}
		}
	}

	private void broadcastServiceOpened() {
		if (mServiceConnectionListeners != null) {
			for (ServiceConnectionListener listener : mServiceConnectionListeners) {
				listener.onServiceConnectionOpened();
			}
		}
	}

	/**
	 * Replaces both the metadata and the contents. The index changes only for a valid selected
	 * index; otherwise the old index remains against the new list. Listeners get queueSwapped
	 * true.
	 */
	public synchronized void swapQueue(PlayQueue playQueue) {
		if (playQueue != null) {
			mPlayQueue = playQueue;
			if (mPlaylist.size() > 0) {
				mPlaylist.clear();
			}
			int selectedItem = playQueue.getSelectedItemIndex();
			Logger.d(TAG, "Selected item id=" + playQueue.getSelectedItemId() 
					+ " index=" + selectedItem);
			mPlaylist.addAll(playQueue.getItems());
			if (selectedItem >= 0 && selectedItem < mPlaylist.size()) {
				setCurrent(selectedItem);
			}
			notifyQueueUpdate(false, true);
		}
	}
	
	/**
	 * Accepts metadata only for the queue id already held, and calls listeners directly on the
	 * caller's thread, unlike the posted callbacks.
	 */
	public void updatePlayQueueMeta(PlayQueue playQueue) {
		if (mPlayQueue != null
				&& mPlayQueue.getId() == playQueue.getId()) {
			mPlayQueue = playQueue;
			if (mPlaylistListeners != null) {
				for (PlaylistListener listener : mPlaylistListeners) {
					listener.onPlayQueueMetaUpdated(mPlayQueue);
				}
			}
		}
	}
	
	public PlayQueue getPlayQueue() {
		return mPlayQueue;
	}

	/**
	 * In getNext, ONE repeats the current item, ALL wraps from the end to the start, and NONE
	 * stops at the end.
	 */
	public enum Repeat {
		ALL, ONE, NONE
	}

	/**
	 * Callbacks arrive through mMainHandler on the main thread, except onPlayQueueMetaUpdated.
	 */
	public interface PlaylistListener {
		void onItemSwappedBetween(int playlistId, Episode before, 
				Episode swapped, Episode after);
		void onPlayQueueModified(boolean selfChange, boolean queueSwapped,
				PlayQueue playQueue);
		void onCurrentItemChanged(int currentIndex, boolean playNow);
		void onPlayQueueMetaUpdated(PlayQueue playQueue);
	}

	/**
	 * Opened is fired from onServiceConnected; closed is fired only from doUnbindService.
	 */
	public interface ServiceConnectionListener {
		void onServiceConnectionOpened();

		void onServiceConnectionClosed();
	}
}
