/*
 * Lazily creates one shared holder for a full Wi-Fi lock and a partial CPU wake lock, both
 * obtained through the application context. Each acquire call creates and takes a lock only when
 * none is held. Each release call lets go of a held lock and drops the reference, so the next
 * acquire makes a new one.
 */
package com.brisarix.zcast.utilities;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.brisarix.zcast.application.CastBack;

public class ResourceManager {
    private static ResourceManager sResourceManager;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock CPUWakeLock;
    private PowerManager mPowerManager;

    private ResourceManager() {
        CastBack app = CastBack.getInstance();
        mPowerManager = (PowerManager) app.getApplicationContext().getSystemService(
                Context.POWER_SERVICE);
    }

    public static ResourceManager getInstance() {
        if ( sResourceManager == null ) {
            sResourceManager = new ResourceManager();
        }
        return sResourceManager;
    }

    public void acquireWifiLock() {
        // An existing lock object is not taken again, even if it is no longer held.
        if ( wifiLock == null ) {
            WifiManager wm = (WifiManager) CastBack.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "CastBackServiceWifiLock");
            wifiLock.acquire();
        }
    }

    public void acquireCPULock() {
        // A lock that timed out is no longer held, so it is taken again.
        if ( CPUWakeLock == null || !CPUWakeLock.isHeld() ) {
            CPUWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CastBackServiceCPULock");
            // Because of the timeout, callers must call acquireCPULock again within two minutes to
            // keep the CPU awake.
            CPUWakeLock.acquire(2 * 60 * 1000L /*2 minutes*/);
        }
    }

    public void releaseWifiLock() {
        if ( wifiLock != null && wifiLock.isHeld() ) {
            wifiLock.release();
        }
        wifiLock = null;
    }

    public void releaseCPULock() {
        if ( CPUWakeLock != null && CPUWakeLock.isHeld() ) {
            CPUWakeLock.release();
        }
        CPUWakeLock = null;
    }
}
