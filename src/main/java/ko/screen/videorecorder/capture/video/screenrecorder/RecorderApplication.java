package ko.screen.videorecorder.capture.video.screenrecorder;

import android.app.Application;

/**
 * The app's Application, registered in the manifest; it hands its Context to the singletons such
 * as SettingsManager.
 */
public class RecorderApplication extends Application {

    private static RecorderApplication instance;

    public static RecorderApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
