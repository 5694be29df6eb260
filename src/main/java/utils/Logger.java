package utils;

import android.util.Log;

/**
 * Writes the app's debug messages to the Android log.
 */
public class Logger {

    private static final String TAG = "ScreenRecorder";
    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }
}
