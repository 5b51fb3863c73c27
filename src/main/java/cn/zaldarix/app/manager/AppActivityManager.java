/*
 * Tracks open activities in a process-wide list. BaseActivity adds each screen in onCreate and
 * removes it in onDestroy, so screens can be looked up by class.
 */
package cn.zaldarix.app.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Keeps the app's open activities. */
public class AppActivityManager {
    private static final AppActivityManager instance = new AppActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The open activity of that class, or null. */
    public Activity findActivity(Class<?> type) {
        for (Activity activity : activities) {
            // The match is on the exact class, so a subclass instance does not match its parent's
            // class. With several activities of one class, the earliest added is returned.
            if (activity.getClass() == type) {
                return activity;
            }
        }
        return null;
    }
}
