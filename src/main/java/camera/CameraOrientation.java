/*
 * Sets a Camera's preview rotation from the angle the camera is mounted at and the current display
 * rotation.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;

/**
 * Turns a camera's preview to match the display's rotation.
 */
public class CameraOrientation {

    public static void apply(Context context, int cameraId, Camera camera) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3
        int degrees = rotation * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so the sum is turned back: orientation 270
            // at rotation 1 (90°) gives (360 - 0) % 360 = 0.
            camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        } else {
            // For the back camera, orientation 90 at rotation 1 gives (90 - 90 + 360) % 360 = 0;
            // adding 360 keeps the result from going negative.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }
    }
}
