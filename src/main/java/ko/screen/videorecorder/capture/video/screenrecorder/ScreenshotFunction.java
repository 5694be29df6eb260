/*
 * apply ignores its tick. It mirrors the display into a fresh ImageReader through a
 * VirtualDisplay, polls for a frame, and writes the frame through toBitmap's crop. It shares state
 * with FloatingService: imageReader is set for the capture and cleared afterwards. The static
 * mediaProjection and screenDensity must already be set, as RecordingActivity does. The result is
 * true only when the JPEG was written.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.functions.Function;

/**
 * Captures the projected screen through an ImageReader into a JPEG in the image folder. A lone
 * screenshot then ends the projection and brings the bubble back; during a recording both stay.
 */
public class ScreenshotFunction implements Function<Long, Boolean> {

    private static final int FRAME_TRIES = 50;
    private final FloatingService service;
    private final boolean duringRecording;

    public ScreenshotFunction(FloatingService service, boolean duringRecording) {
        this.service = service;
        this.duringRecording = duringRecording;
    }

    @Override
    public Boolean apply(Long tick) throws Exception {
        Point size = new Point();
        // getRealSize includes the system bars, so the capture covers the whole panel.
        service.windowManager.getDefaultDisplay().getRealSize(size);
        service.imageReader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 2);
        VirtualDisplay display = FloatingService.mediaProjection.createVirtualDisplay("Screenshot", size.x, size.y,
                FloatingService.screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                service.imageReader.getSurface(), null, null);
        boolean written = false;
        try {
            Image image = service.imageReader.acquireLatestImage();
            // The first frame may not have arrived yet, so up to 50 more tries 20 ms apart wait
            // about a second. An InterruptedException from sleep is not caught here; it leaves
            // apply after the finally block runs.
            for (int i = 0; image == null && i < FRAME_TRIES; i++) {
                Thread.sleep(20);
                image = service.imageReader.acquireLatestImage();
            }
            if (image != null) {
                Bitmap bitmap = toBitmap(image, size.x, size.y);
                // Closed once copied, so the reader can reuse its buffer.
                image.close();
                String path = service.createImagePath();
                // try-with-resources closes the stream even if compress throws; written is false
                // when compress reports failure.
                try (OutputStream out = new FileOutputStream(path)) {
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                // Only a lone screenshot sets outputPath and raises the notification; during a
                // recording the image is just saved.
                if (!duringRecording) {
                    service.outputPath = path;
                    service.showNotification(2);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including when no frame came or an exception was thrown, so the
            // virtual display and the reader never outlive the call.
            display.release();
            service.imageReader.close();
            service.imageReader = null;
            if (!duringRecording) {
                FloatingService.mediaProjection.stop();
                FloatingService.mediaProjection = null;
                service.bubbleView.setVisibility(View.VISIBLE);
            }
        }
        return written;
    }

    /** Copies the image's pixels; a row may be longer than the width in pixels. */
    private static Bitmap toBitmap(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        int pixelStride = plane.getPixelStride();
        // Row stride counts bytes, padding included, and RGBA_8888 has a 4-byte pixel stride. For
        // example, width 1080 with rowStride 4352 gives 1088 pixels per row, so the buffer is
        // copied into a 1088-wide bitmap and then cropped to 1080.
        int rowPixels = plane.getRowStride() / pixelStride;
        Bitmap padded = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        return Bitmap.createBitmap(padded, 0, 0, width, height);
    }
}
