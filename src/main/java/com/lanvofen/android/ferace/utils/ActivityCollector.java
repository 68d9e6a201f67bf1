package com.lanvofen.android.ferace.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open screens, oldest first. Utils.init feeds it from the application's lifecycle callbacks,
 * so screens need not register themselves; the last one resumed is moved to the end.
 */
public class ActivityCollector {

    private static final List<Activity> sActivities = new ArrayList<>();

    static synchronized void add(Activity activity) {
        sActivities.remove(activity);
        sActivities.add(activity);
    }

    static synchronized void remove(Activity activity) {
        sActivities.remove(activity);
    }

    /** The screen in front (the last created or resumed), or null when none is open. */
    public static synchronized Activity getActivity() {
        return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
    }

    /** Finishes the newest open screen of the given class, or every one of them when all is set. */
    public static synchronized void finisActivity(Class<?> cls, boolean all) {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity activity = sActivities.get(i);
            if (activity.getClass() == cls) {
                activity.finish();
                if (!all) {
                    return;
                }
            }
        }
    }

    public static synchronized void finishAll() {
        for (Activity activity : new ArrayList<>(sActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** Forgets every screen; callers pair it with finishAll when the session ends. */
    public static synchronized void removeAll() {
        sActivities.clear();
    }
}
