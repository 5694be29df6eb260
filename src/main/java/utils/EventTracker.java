package utils;

import android.util.Log;

/**
 * Stand-in for the app's analytics service, which is not rebuilt here: the events go to the
 * Android log.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(String event) {
        Log.i(TAG, event);
    }

    public void trackFirstUse(String feature) {
        Log.i(TAG, "first use: " + feature);
    }
}
