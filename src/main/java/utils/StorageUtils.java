package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * The folders that recordings, screenshots and audio are written to, and the recordings' count.
 */
public class StorageUtils {

    private static final String FOLDER = "ScreenRecorder";

    /** The app's own video folder. */
    public static String getInternalDir(Context context) {
        return folder(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES));
    }

    /** The shared video folder; it is made when {@code create} is set. */
    public static String getExternalDir(Context context, boolean create) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), FOLDER);
        return create ? folder(dir) : dir.getAbsolutePath() + File.separator;
    }

    public static String getVideoDirectory(Context context) {
        if (SettingsManager.getInstance().useExternalStorage()) {
            return getExternalDir(context, true);
        }
        return getInternalDir(context);
    }

    public static String getImageDirectory(Context context) {
        return folder(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    public static String getAudioDirectory() {
        return folder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER));
    }

    /** Counts one more recording of the given type. */
    public static void updateRecordCount(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("SharedDataVideoRecorder", Context.MODE_PRIVATE);
        String key = "record_count_" + type;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private static String folder(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
