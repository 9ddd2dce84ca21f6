/*
 * Logs when the app's UI moves between background and foreground, and when the system reports
 * memory pressure. onTrimMemory with TRIM_MEMORY_UI_HIDDEN marks the app as in the background. The
 * next onActivityResumed clears that mark and logs the return, so each hide is followed by exactly
 * one "returned" line. All other callbacks do nothing.
 */
package com.briratro.redbull;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.briratro.redbull.logging.FMLogger;

/**
 * Background event listener registered by RedbullApplication: logs when the app's UI goes to the
 * background and comes back, and when the system asks it to free memory.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Starts false, so resumes before the first hide log nothing.
     */
    private boolean inBackground = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            inBackground = false;
            FMLogger.getInstance().info("ApplicationLifecycleHandler: app returned to the foreground");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        FMLogger.getInstance().info("ApplicationLifecycleHandler: low memory");
    }

    @Override
    public void onTrimMemory(int level) {
        // Any other level is only logged with its number and leaves inBackground unchanged.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            inBackground = true;
            FMLogger.getInstance().info("ApplicationLifecycleHandler: app went to the background");
        } else {
            FMLogger.getInstance().info("ApplicationLifecycleHandler: trim memory, level " + level);
        }
    }
}
