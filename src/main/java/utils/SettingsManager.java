/*
 * Reads and writes the recorder's settings in the default SharedPreferences of the
 * RecorderApplication instance. The preferences are fetched again on each call, so every getter
 * sees the current stored value and needs that instance to exist. Each getter has its own default
 * for an absent key. The setters write with apply, which changes the in-memory value at once and
 * saves to disk in the background.
 */
package utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ko.screen.videorecorder.capture.video.screenrecorder.RecorderApplication;

/**
 * The recorder's settings, kept in the app's default SharedPreferences.
 */
public class SettingsManager {

    /**
     * The keys are public so other code can write these entries directly, as CameraOverlayTest
     * does with KEY_CAMERA.
     */
    public static final String KEY_CAMERA = "key_camera";
    public static final String KEY_AUDIO = "key_audio";
    public static final String KEY_ORIENTATION = "key_orientation";
    public static final String KEY_RESOLUTION = "key_resolution";
    public static final String KEY_RECORD_MODE = "key_record_mode";
    public static final String KEY_CONTROLS_HIDDEN = "key_controls_hidden";
    public static final String KEY_SHOW_TOUCHES = "key_show_touches";
    public static final String KEY_FIRST_USE_TRACKED = "key_first_use_tracked";
    public static final String KEY_EXTERNAL_STORAGE = "key_external_storage";
    private static final SettingsManager INSTANCE = new SettingsManager();

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RecorderApplication.getInstance());
    }

    public boolean isCameraEnabled() {
        return preferences().getBoolean(KEY_CAMERA, false);
    }

    public boolean isAudioEnabled() {
        // With no stored value, audio is on, while the camera, controls-hidden, touches and
        // external-storage flags are off.
        return preferences().getBoolean(KEY_AUDIO, true);
    }

    /** "Auto", "Portrait" or "LandScape". */
    public String getOrientation() {
        return preferences().getString(KEY_ORIENTATION, "Auto");
    }

    public boolean isResolutionSet() {
        // Tells a stored resolution apart from the fallback: with nothing stored, getResolution
        // returns "640x360" but this returns false.
        return preferences().contains(KEY_RESOLUTION);
    }

    public void setResolution(String resolution) {
        preferences().edit().putString(KEY_RESOLUTION, resolution).apply();
    }

    /** Width by height, such as "1280x720". */
    public String getResolution() {
        return preferences().getString(KEY_RESOLUTION, "640x360");
    }

    /** "1" records without pausing, "2" with the pause control. */
    public String getRecordMode() {
        // Kept as text, so callers compare strings, not numbers.
        return preferences().getString(KEY_RECORD_MODE, "2");
    }

    public boolean isControlsHidden() {
        return preferences().getBoolean(KEY_CONTROLS_HIDDEN, false);
    }

    public boolean isShowTouches() {
        return preferences().getBoolean(KEY_SHOW_TOUCHES, false);
    }

    public boolean isFirstUseTracked() {
        // Stays false until setFirstUseTracked(true) has been stored.
        return preferences().getBoolean(KEY_FIRST_USE_TRACKED, false);
    }

    public void setFirstUseTracked(boolean tracked) {
        preferences().edit().putBoolean(KEY_FIRST_USE_TRACKED, tracked).apply();
    }

    public boolean useExternalStorage() {
        // With the default false, StorageUtils.getVideoDirectory picks the app's own movies folder
        // instead of the shared one.
        return preferences().getBoolean(KEY_EXTERNAL_STORAGE, false);
    }
}
