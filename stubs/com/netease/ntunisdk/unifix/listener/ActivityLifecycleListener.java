/*
 * Stand-in for the unifix SDK's activity listener (com.netease.ntunisdk.unifix), a separate SDK
 * that is not here: it keeps the app's live activities, newest last.
 */
package com.netease.ntunisdk.unifix.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    public static final List<Activity> ACTIVITIES = new ArrayList<>();

    public static void registerActivityLifecycleListener(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }

    public void onActivityCreated(Activity activity, Bundle state) {
        ACTIVITIES.add(activity);
    }

    public void onActivityDestroyed(Activity activity) {
        ACTIVITIES.remove(activity);
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }
}
