package com.lanvofen.android.ferace.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * App-wide set-up run once from App.onCreate: hooks the lifecycle callbacks that keep
 * ActivityCollector's list of open screens.
 */
public class Utils {

    private static Context sContext;

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        if (app == sContext) {
            return;
        }
        // A new application (a new process, or a new test) starts with no screens open.
        sContext = app;
        ActivityCollector.removeAll();
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityCollector.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityCollector.add(activity);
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
                ActivityCollector.remove(activity);
            }
        });
    }
}
