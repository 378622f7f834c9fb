/*
 * Turns media button key events into playback commands. onReceive acts on key-up events from its
 * own broadcasts. The static handleIntent acts on the first key-down and returns whether it used
 * the event. Presses of the headset hook are counted instead of being run at once. Each press
 * posts a delayed DOUBLE_TAP_TIMEOUT message to a static Handler, replacing the pending one. That
 * message runs one, two or three taps as toggle, next or previous. A partial wake lock is held
 * while a tap message waits. The static tap count, last tap time and wake lock are shared by every
 * call.
 */
package com.brisarix.zcast.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.playback.PlaybackHandler;
import com.brisarix.zcast.utilities.Logger;

public class MediaButtonReceiver extends BroadcastReceiver {

    public static final String TAG = MediaButtonReceiver.class.getSimpleName();
    /**
     * A message "what" code, not a length of time.
     */
    private static final int DOUBLE_TAP_TIMEOUT = 2;
    /**
     * Window in milliseconds: a tap within this time of the previous one extends the sequence, and
     * it is also the delay before a sequence of one or two taps runs.
     */
    private static final int DOUBLE_CLICK = 400;

    /**
     * These are static so that the tap sequence and the wake lock carry over between separate
     * calls and receiver instances.
     */
    private static int mTapCount = 0;
    private static long mLastTap = 0;
    private static PowerManager.WakeLock mWakeLock = null;

    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOUBLE_TAP_TIMEOUT:
                    // arg1 is the tap count at send time. Each new tap removes the pending
                    // message, so only the last count in a sequence reaches this switch.
                    final int clickCount = msg.arg1;
                    switch (clickCount) {
                        case 1:
                            AudioServiceCommandReceiver.handleAction( PlaybackHandler.TOGGLE_PLAYBACK );
                            MediaButtonReceiver.releaseWakeLock();
                            break;

                        case 2:
                            PlayQueueManager.getInstance().moveToNext();
                            MediaButtonReceiver.releaseWakeLock();
                            break;

                        case 3:
                            PlayQueueManager.getInstance().moveToPrevious();
                            MediaButtonReceiver.releaseWakeLock();
                            break;

                        default:
                            MediaButtonReceiver.releaseWakeLock();
                            break;
                    }
                    break;

                default:
                    break;
            }
            // A second release is harmless: releaseWakeLock does nothing once the lock is null,
            // and it keeps the lock while a newer tap message is still queued.
            MediaButtonReceiver.releaseWakeLock();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d( TAG, "onReceive: " + intent.getAction() );
        // Broadcasts without a key event are ignored.
        KeyEvent keyEvent = intent.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
        if (keyEvent == null) {
            return;
        }
        // Only key-up events are acted on, so one press gives one command and the key-down is
        // skipped.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            handleMediaKey( keyEvent );
        }
    }

    /**
     * Unlike handleIntent, this path has no headset hook or stop mapping. Next and previous move
     * the queue directly, and the other keys go through AudioServiceCommandReceiver.handleAction.
     */
    private void handleMediaKey(KeyEvent event) {
        Logger.d( TAG, "handleMediaKey got it " + event.getKeyCode() );
        String tag = "handleMediaKey";
        int action = 0;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Logger.d(tag, "PlayPause");
                action = PlaybackHandler.TOGGLE_PLAYBACK;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                Logger.d(tag, "Rewind");
                action = PlaybackHandler.REWIND;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                Logger.d(tag, "Forward");
                action = PlaybackHandler.FORWARD;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Logger.d(tag, "Next");
                PlayQueueManager.getInstance().moveToNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Logger.d(tag, "Previous");
                PlayQueueManager.getInstance().moveToPrevious();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Logger.d(tag, "Pause");
                action = PlaybackHandler.PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                Logger.d(tag, "Play");
                action = PlaybackHandler.PLAY;
                break;
            default:
                break;
        }
        if (action != 0) {
            AudioServiceCommandReceiver.handleAction( action );
        }
    }

    /**
     * Returns true only for a known key's first ACTION_DOWN (repeat count 0). Up events, repeats,
     * unknown keys and intents that are not media button intents return false, so the caller can
     * handle them itself.
     */
    public static boolean handleIntent(Context context, Intent intent) {
        Logger.d( TAG, "onMediaButtonEvent handleIntent" );
        String intentAction = intent.getAction();
        String command = null;
        int action = 0;

        if (Intent.ACTION_MEDIA_BUTTON.equals( intentAction )) {
            KeyEvent event = intent.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
            if (event == null) {
                return false;
            }
            int keycode = event.getKeyCode();
            int keyAction = event.getAction();
            long eventTime = event.getEventTime();

            Logger.d( TAG, "keyAction=" + keyAction );

            String tag = "handleIntent";
            switch (keycode) {
                // The headset hook shares the play/pause mapping, but the tap counting below
                // handles it instead of a direct dispatch.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Logger.d(tag, "KEYCODE_MEDIA_PLAY_PAUSE/KEYCODE_HEADSETHOOK");
                    command = "com.brisarix.zcast.TOGGLE_PLAYBACK";
                    action = PlaybackHandler.TOGGLE_PLAYBACK;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Logger.d(tag, "KEYCODE_MEDIA_NEXT");
                    command = "com.brisarix.zcast.NEXT";
                    // Here next and previous are sent as handler codes through handleAction, not
                    // as direct PlayQueueManager calls as in onReceive.
                    action = PlaybackHandler.NEXT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Logger.d(tag, "KEYCODE_MEDIA_PREVIOUS");
                    command = "com.brisarix.zcast.PREVIOUS";
                    action = PlaybackHandler.PREVIOUS;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Logger.d(tag, "STOP_PLAYBACK");
                    command = "com.brisarix.zcast.STOP_PLAYBACK";
                    action = PlaybackHandler.STOP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    Logger.d(tag, "KEYCODE_MEDIA_FAST_FORWARD");
                    command = "com.brisarix.zcast.FORWARD";
                    action = PlaybackHandler.FORWARD;
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Logger.d(tag, "KEYCODE_MEDIA_REWIND");
                    command = "com.brisarix.zcast.REWIND";
                    action = PlaybackHandler.REWIND;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Logger.d(tag, "KEYCODE_MEDIA_PAUSE");
                    command = "com.brisarix.zcast.PAUSE";
                    action = PlaybackHandler.PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Logger.d(tag, "KEYCODE_MEDIA_PLAY");
                    command = "com.brisarix.zcast.PLAY";
                    action = PlaybackHandler.PLAY;
                    break;
            }
            // The command string is only used to tell whether the key is recognised.
            if (command != null && keyAction == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    // Count headset taps: one toggles playback, two skip next, three skip previous
                    if (eventTime - mLastTap >= DOUBLE_CLICK)
                        mTapCount = 0;
                    // Example: taps at event times 1000, 1300 and 1600. The first tap resets the
                    // count to 0 and then raises it to 1; each later tap is under 400 ms after the
                    // last one, so the count goes to 2 and then 3.
                    mTapCount++;
                    // Removing the pending message means an earlier, smaller count never fires
                    // once a newer tap has arrived.
                    mHandler.removeMessages( DOUBLE_TAP_TIMEOUT );
                    Message msg = mHandler.obtainMessage( DOUBLE_TAP_TIMEOUT, mTapCount, 0, context );
                    // A third tap runs at once with no delay, because no longer sequence exists.
                    long timeOut = mTapCount < 3 ? DOUBLE_CLICK : 0;
                    if (mTapCount >= 3) {
                        // The count is reset only after the message has taken the value 3, so the
                        // next tap starts a new sequence at 1.
                        mTapCount = 0;
                    }
                    mLastTap = eventTime;
                    acquireWakeLockAndSendMessage( context, msg, timeOut );
                } else {
                    AudioServiceCommandReceiver.handleAction( action );
                }
                return true;
            }
        }
        return false;
    }

    private static void acquireWakeLockAndSendMessage(Context context, Message msg, long delay) {
        // A lock is created only when none is held. It is not reference counted, so one release
        // frees it. The 10-second timeout frees it on its own if no tap message ever releases it.
        if (MediaButtonReceiver.mWakeLock == null) {
            Context appContext = context.getApplicationContext();
            PowerManager pm = (PowerManager) appContext.getSystemService( Context.POWER_SERVICE );
            if (pm != null) {
                MediaButtonReceiver.mWakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG );
                MediaButtonReceiver.mWakeLock.setReferenceCounted( false );
                MediaButtonReceiver.mWakeLock.acquire( 10000 );
            }
        }
        // The tap message is still sent when no PowerManager is available, just without a wake
        // lock.
        mHandler.sendMessageDelayed( msg, delay );
    }

    private static void releaseWakeLock() {
        // The lock stays held while a tap message is still pending, so the device stays awake
        // across a tap sequence.
        if (!mHandler.hasMessages( DOUBLE_TAP_TIMEOUT )) {
            if (MediaButtonReceiver.mWakeLock != null) {
                MediaButtonReceiver.mWakeLock.release();
                MediaButtonReceiver.mWakeLock = null;
            }
        }
    }
}
