/*
 * Counts the app's started activities through these lifecycle callbacks, once the class is
 * registered for them, and answers from that count whether the app is visible.
 */
package com.melvivan.flameboss;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ApplicationLifecycleManager implements Application.ActivityLifecycleCallbacks {
    // Number of this app's activities between onStart and onStop
    private static int startedActivities = 0;

    /**
     * True while the count is above zero. Moving between two activities keeps it there, because
     * the next one starts before the previous one stops.
     */
    public static boolean isAppVisible() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
