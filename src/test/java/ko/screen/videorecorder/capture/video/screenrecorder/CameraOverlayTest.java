/*
 * Robolectric tests of the camera overlay that FloatingService shows while recording. Before each
 * test, ShadowCamera is reset to a back camera (id 0, 90°) and a front camera (id 1, 270°). The
 * tests turn on KEY_CAMERA, start recording, and call the preview TextureView's
 * onSurfaceTextureAvailable by hand, so the service opens a camera and starts its preview. They
 * then check the sticker's controls, its enlarge and restore sizes, closing with release, release
 * when the service is destroyed, and the service's rotation arithmetic.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;

import ko.screen.videorecorder.capture.video.screenrecorder.float_camera.StickerCameraView2;
import utils.SettingsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraOverlayTest extends RecorderTestBase {

    @Before
    public void addCameras() {
        // Clears camera info left by earlier tests, so only the two cameras added below exist.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Finds a control by its text, taken from the given string resource; found.get(0) throws if no
     * view shows that text.
     */
    private static View control(View sticker, int text) {
        ArrayList<View> found = new ArrayList<>();
        sticker.findViewsWithText(found, sticker.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void recordingShowsTheCameraWhoseControlsToggleAndClose() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsManager.KEY_CAMERA, true).apply();
        startRecording();

        StickerCameraView2 sticker = service.cameraLayout.findViewById(R.id.camera_preview);
        assertTrue(service.cameraLayout.isAttachedToWindow());
        assertEquals(service.previewTexture, sticker.getMainView());
        // The surface is supplied and announced directly; this is what makes the service open the
        // camera and start the preview at 300 by 300.
        service.previewTexture.setSurfaceTexture(new SurfaceTexture(0));
        service.previewTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(service.previewTexture.getSurfaceTexture(), 300, 300);
        Camera camera = service.previewCamera;
        assertTrue(shadowOf(camera).isPreviewing());

        // Controls start hidden; a DOWN then an UP at (5,5) counts as a tap that shows them.
        assertTrue(sticker.isControlItemsHidden());
        touch(service.previewTexture, MotionEvent.ACTION_DOWN, 5, 5);
        touch(service.previewTexture, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(sticker.isControlItemsHidden());
        assertEquals(View.VISIBLE, control(sticker, R.string.switch_camera).getVisibility());

        // Enlarge must double the sticker from 300 to 600 on each side, and restore must bring it
        // back to 300; the measured sizes are read after settle(20).
        control(sticker, R.string.enlarge).performClick();
        settle(20);
        assertEquals(600, sticker.getMeasuredWidth());
        assertEquals(600, sticker.getMeasuredHeight());
        control(sticker, R.string.restore).performClick();
        settle(20);
        assertEquals(300, sticker.getMeasuredWidth());
        assertEquals(300, sticker.getMeasuredHeight());

        // Close must both release the Camera and detach the overlay window.
        control(sticker, R.string.close).performClick();
        settle(20);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(service.cameraLayout.isAttachedToWindow());
    }

    @Test
    public void withOneCameraTheOverlayOpensItAndTheServiceReleasesItWhenDestroyed() throws Exception {
        // Replaces the two cameras of addCameras with a single back camera, so the only id the
        // overlay can open is 0.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsManager.KEY_CAMERA, true).apply();
        startRecording();
        service.previewTexture.setSurfaceTexture(new SurfaceTexture(0));
        service.previewTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(service.previewTexture.getSurfaceTexture(), 300, 300);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = service.previewCamera;
        // The thread is kept before onDestroy, so the check afterwards can show that it has ended.
        Thread cameraThread = service.cameraThread;

        service.onDestroy();
        settle(20);

        assertTrue(shadowOf(camera).isReleased());
        assertFalse(service.cameraLayout.isAttachedToWindow());
        assertFalse(cameraThread.isAlive());
    }

    @Test
    public void previewTurnsWithTheDisplayAndTheCameraFacing() {
        launch();

        assertEquals(0, service.rotationToDegrees(Surface.ROTATION_0));
        assertEquals(90, service.rotationToDegrees(Surface.ROTATION_90));
        assertEquals(180, service.rotationToDegrees(Surface.ROTATION_180));
        assertEquals(270, service.rotationToDegrees(Surface.ROTATION_270));
        // The expected values fit the sensors added in addCameras. For the back camera, a 90°
        // sensor minus a 90° display gives 0. For the front camera, (270 + 180) mod 360 = 90,
        // mirrored to 360 − 90 = 270.
        assertEquals(0, service.getDisplayOrientation(90, 0));
        assertEquals(270, service.getDisplayOrientation(180, 1));
    }
}
