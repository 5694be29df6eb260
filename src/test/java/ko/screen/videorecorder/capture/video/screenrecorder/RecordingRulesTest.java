/*
 * Tests the rules FloatingService follows when setting up a recording. These are choosing the
 * video resolution from the screen and settings, turning the video by orientation setting and
 * sensor rotation, and choosing a camera size. After a launch, each test calls the service methods
 * directly. It reads the static videoWidth and videoHeight, or the sizes set on a fresh shadow
 * MediaRecorder.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.Arrays;
import java.util.List;

import utils.SettingsManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RecordingRulesTest extends RecorderTestBase {

    private void assertVideoSize(int width, int height) {
        assertEquals(width, FloatingService.videoWidth);
        assertEquals(height, FloatingService.videoHeight);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theLargestListedResolutionThatFitsTheScreenIsChosenOnce() {
        launch();

        service.updateVideoResolution();
        assertVideoSize(1920, 1080);

        // A resolution chosen in settings replaces the one picked from the screen on the next
        // update.
        SettingsManager.getInstance().setResolution("1280x720");
        service.updateVideoResolution();
        assertVideoSize(1280, 720);
    }

    /**
     * Stores the orientation and a 1280x720 resolution, sets the sensor rotation, and configures a
     * new MediaRecorder so no earlier settings carry over.
     */
    private ShadowMediaRecorder configure(String orientation, int sensorRotation) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsManager.KEY_ORIENTATION, orientation)
                .putString(SettingsManager.KEY_RESOLUTION, "1280x720").apply();
        service.sensorRotation = sensorRotation;
        service.mediaRecorder = new MediaRecorder();
        service.configureRecorder();
        return shadowOf(service.mediaRecorder);
    }

    @Test
    public void theVideoIsTurnedByTheOrientationSetting() {
        launch();

        // Landscape keeps 1280x720 and Portrait swaps it; Auto gives width 1280 with rotation 90
        // and width 720 with rotation 0.
        ShadowMediaRecorder landscape = configure("LandScape", 0);
        assertEquals(1280, landscape.getVideoWidth());
        assertEquals(720, landscape.getVideoHeight());
        ShadowMediaRecorder portrait = configure("Portrait", 90);
        assertEquals(720, portrait.getVideoWidth());
        assertEquals(1280, portrait.getVideoHeight());
        ShadowMediaRecorder autoTurned = configure("Auto", 90);
        assertEquals(1280, autoTurned.getVideoWidth());
        ShadowMediaRecorder autoUpright = configure("Auto", 0);
        assertEquals(720, autoUpright.getVideoWidth());
    }

    @Test
    public void theSmallestSizeBigEnoughWinsElseTheLargestOfTheRest() {
        launch();
        Camera camera = Camera.open();
        Camera.Size full = camera.new Size(1920, 1080);
        Camera.Size hd = camera.new Size(1280, 720);
        Camera.Size square = camera.new Size(600, 600);
        List<Camera.Size> choices = Arrays.asList(square, full, hd);

        // For 1000x500, the hd and full sizes are both big enough and hd is the smaller; the
        // square, at 600 wide, is too small.
        assertEquals(hd, service.chooseOptimalSize(choices, 1000, 500, 1920, 1080, full));
        // For 2000x2000 no size is big enough, so the largest, full, is chosen.
        assertEquals(full, service.chooseOptimalSize(choices, 2000, 2000, 1920, 1080, full));
        // For 100x100 with a 4x3 aspect size, the expected choice is the square.
        assertEquals(square, service.chooseOptimalSize(choices, 100, 100, 1920, 1080, camera.new Size(4, 3)));
        camera.release();
    }
}
