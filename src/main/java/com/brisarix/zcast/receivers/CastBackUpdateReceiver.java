/*
 * Keeps a single inexact repeating alarm that starts the update-all service intent. Boot and
 * ACTION_SET_ALARM arm the alarm, ACTION_CANCEL_ALARM removes it, and ACTION_UPDATE_ALARM re-arms
 * it. Each call rebuilds the same PendingIntent, with request code 0 and the same intent, so
 * cancel() matches the alarm that an earlier call set. setAlarm stores the alarm state and an
 * estimated next run time in AppSetting. It then sends UPDATE_SCHEDULE_UPDATED as a local
 * broadcast so that in-app listeners can refresh.
 */
package com.brisarix.zcast.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.utilities.IntentUtils;
import com.brisarix.zcast.utilities.Logger;

import java.util.Date;

public class CastBackUpdateReceiver extends BroadcastReceiver {

    public static final String ACTION_SET_ALARM = "AUTO_REFRESH_SET_ALARM";

    public static final String ACTION_CANCEL_ALARM = "AUTO_REFRESH_CANCEL_ALARM";

    public static final String ACTION_UPDATE_ALARM = "AUTO_REFRESH_UPDATE_ALARM";

    /**
     * Local broadcast sent after every successful scheduling; it carries no extras.
     */
    public static final String UPDATE_SCHEDULE_UPDATED = "UPDATE_SCHEDULE_UPDATED";

    public static final String TAG = CastBackUpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i( TAG, intent.getAction() );
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        // This intent must match on every call; if it differed, cancel() would miss the alarm that
        // is already registered.
        Intent updateIntent = IntentUtils.getUpdateAllIntent( context, true );

        PendingIntent alarmIntent;
        // From Android O on, a service started from the background must be started as a foreground
        // service, so the alarm uses getForegroundService there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            alarmIntent = PendingIntent.getForegroundService( context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        } else {
            alarmIntent = PendingIntent.getService( context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        }
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                    // Alarms do not survive a reboot, so the alarm is restored only when the auto
                    // refresh setting is on.
                    if (AppSetting.getAutoRefreshSetting( context )) {
                        setAlarm( context, alarmMgr, alarmIntent );
                    }
                    break;
                case ACTION_SET_ALARM:
                    // This action arms the alarm whatever the auto refresh setting says.
                    setAlarm( context, alarmMgr, alarmIntent );
                    break;
                case ACTION_CANCEL_ALARM:
                    // The alarm state is marked false only when an AlarmManager was available to
                    // cancel the alarm.
                    if (alarmMgr != null) {
                        alarmMgr.cancel( alarmIntent );
                        AppSetting.setUpdateAlarm( context, false );
                        Logger.d( TAG, "Alarm canceled" );
                    }
                    break;
                // The old schedule is cancelled first so the new interval replaces it; it is set
                // again only while auto refresh is enabled (every update ends with this action).
                case ACTION_UPDATE_ALARM:
                    if (alarmMgr != null) {
                        alarmMgr.cancel( alarmIntent );
                        Logger.d( TAG, "Previous alarm canceled" );
                    }
                    if (AppSetting.getAutoRefreshSetting( context )) {
                        setAlarm( context, alarmMgr, alarmIntent );
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The first run comes one interval after now on the elapsed-realtime clock, then it repeats
     * every interval and wakes the device. For example, elapsedRealtime 50,000 and an interval of
     * 3,600,000 ms give a trigger at 3,650,000.
     */
    private void setAlarm(Context context, AlarmManager alarmMgr, PendingIntent alarmIntent) {
        long updateInterval = AppSetting.getAutoRefreshInterval( context );
        long triggerTime = SystemClock.elapsedRealtime() + updateInterval;
        alarmMgr.setInexactRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, updateInterval, alarmIntent );
        AppSetting.setUpdateAlarm( context, true );
        // The stored wall-clock time is only an estimate for display. The alarm is inexact and
        // runs on a different clock, so the real run can drift from it.
        long nextUpdateTime = new Date().getTime() + updateInterval;
        AppSetting.saveNextUpdateTime( context, nextUpdateTime );
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance( context );
        localBroadcastManager.sendBroadcast( new Intent( UPDATE_SCHEDULE_UPDATED ) );
        Logger.d( TAG, "Alarm for update is set to trigger at: " + triggerTime + " and then every " + updateInterval );
    }
}
