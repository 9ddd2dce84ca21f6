/*
 * Lazily created singleton holding up to two partial wake locks, one per LockType, built through
 * the stored context's PowerManager. aquireLock creates and acquires a lock only while its slot is
 * empty, so repeated acquires do not stack and one release undoes them. releaseLock releases the
 * lock if held and always clears its slot. Once both slots are empty it drops the singleton, so
 * the next getInstance builds a fresh manager.
 */
package com.briratro.redbull.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.annotation.NonNull;

import com.briratro.redbull.logging.FMLogger;

public class WakeLockManager {

    public enum LockType {
        GENERIC_LOCK, LOGIN_LOCK
    }

    /**
     * Set by getInstance and cleared by releaseLock when no lock remains.
     */
    private static WakeLockManager sInstance;

    private WakeLock genericWakeLock;
    private WakeLock loginWakeLock;

    private Context appContext;

    /**
     * Returns null if no instance exists yet and the context passed is null.
     */
    public static WakeLockManager getInstance(@NonNull Context appContext) {
        if (sInstance == null && appContext != null) {
            sInstance = new WakeLockManager(appContext);
        }
        return sInstance;
    }

    private WakeLockManager(Context appContext) {
        if (appContext instanceof Activity) { // keep the application context instead of the activity
            this.appContext = appContext.getApplicationContext();
        } else {
            this.appContext = appContext;
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may turn off; the tag identifies
     * the lock to the system.
     */
    private WakeLock createPartialLock(@NonNull String tag) {
        return ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }

    /**
     * A null type is ignored. An acquire for a type whose lock already exists does nothing.
     */
    synchronized public void aquireLock(@NonNull LockType lockType) {
        if (lockType != null) {
            switch (lockType) {
                case GENERIC_LOCK:
                    if (genericWakeLock == null) {
                        genericWakeLock = createPartialLock("com.briratro.redbull.WakeLock");
                        genericWakeLock.acquire();
                    }
                    break;
                case LOGIN_LOCK:
                    if (loginWakeLock == null) {
                        loginWakeLock = createPartialLock("com.briratro.redbull.ui.login.LoginActivity");
                        loginWakeLock.acquire();
                    }
                    break;
            }
        }
    }

    /**
     * Note: really make sure all the locks are released.  Unreleased locks can cause battery drain
     * on users' phones.
     */
    synchronized public void releaseLock(@NonNull LockType lockType) {
        // A lock that is not held is skipped, but its slot is still cleared below. Clearing the
        // slot lets the next acquire create a new lock.
        if (lockType != null) {
            switch (lockType) {
                case GENERIC_LOCK:
                    if (genericWakeLock != null && genericWakeLock.isHeld()) {
                        try {
                            genericWakeLock.release();
                        } catch (NullPointerException e) {
                            FMLogger.getInstance().error("NPE releasing the generic wake lock");
                        }
                    }
                    break;
                case LOGIN_LOCK:
                    if (loginWakeLock != null && loginWakeLock.isHeld()) {
                        try {
                            loginWakeLock.release();
                        } catch (NullPointerException e) {
                            FMLogger.getInstance().error("NPE releasing the login wake lock");
                        }
                    }
                    break;
            }

            // lock released. Need null out the wakeLock so that a new wake lock can be created.
            if (lockType == LockType.LOGIN_LOCK) {
                loginWakeLock = null;
            }
            if (lockType == LockType.GENERIC_LOCK) {
                genericWakeLock = null;
            }

            // everything is cleaned. Drop the instance so a new one is created on next use.
            if (genericWakeLock == null && loginWakeLock == null) {
                sInstance = null;
            }
        }
    }
}
