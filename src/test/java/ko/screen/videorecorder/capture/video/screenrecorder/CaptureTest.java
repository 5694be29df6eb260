/*
 * Tests the three capture modes that RecordingActivity starts: a screenshot on its own, a
 * screenshot taken while a screen recording runs, and microphone audio recording. Each test
 * launches the app through RecorderTestBase and hands FloatingService the action, with
 * screen-capture consent for the screen modes. It then calls settle so that background work and
 * main-thread work both finish. Only then does it read the service's output path, notification
 * text, bubble visibility and the static media projection.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.app.Notification;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import device.ScreenDevice;
import utils.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureTest extends RecorderTestBase {

    /**
     * NATIVE graphics mode makes Robolectric render real pixels, so the written JPEG can be read
     * back and its colour checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotWritesTheScreenToADateNamedJpeg() throws Exception {
        launch();

        record(FloatingService.ACTION_TYPE_SCREEN_SHOT);
        // Gives the capture's background work time to write the JPEG before the file is read.
        settle(1200);

        File image = new File(service.outputPath);
        // The name must be eight digits, a dash, six digits and ".jpg"; the audio test below
        // expects a different, unseparated form.
        assertTrue(image.getName().matches("\\d{8}-\\d{6}\\.jpg"));
        // getImageDirectory's path ends in a separator, so one is appended to the parent before
        // comparing.
        assertEquals(StorageUtils.getImageDirectory(app), image.getParent() + File.separator);
        BufferedImage jpeg = ImageIO.read(image);
        Point screen = new Point();
        service.windowManager.getDefaultDisplay().getRealSize(screen);
        assertEquals(screen.x, jpeg.getWidth());
        assertEquals(screen.y, jpeg.getHeight());
        // Samples the right edge at half height; a tolerance of 8 per channel allows for JPEG
        // compression.
        assertColor(ScreenDevice.SCREEN_COLOR, jpeg.getRGB(screen.x - 1, screen.y / 2), 8);
        assertEquals(app.getString(R.string.image_capture), text(notification()));
        // A lone screenshot clears the static projection once the image is written, and the bubble
        // comes back.
        assertNull(FloatingService.mediaProjection);
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
    }

    @Test
    public void aScreenshotDuringARecordingLeavesTheRecordingRunning() throws Exception {
        startRecording();
        String video = service.outputPath;

        // Takes the screenshot from the record panel while the recording started above is still
        // running.
        service.cameraButtonView.performClick();
        settle(1200);

        // Exactly one image is expected, which relies on the image directory starting empty in
        // each test.
        assertEquals(1, new File(StorageUtils.getImageDirectory(app)).list().length);
        assertEquals(video, service.outputPath);
        assertTrue(FloatingService.mediaProjection != null);
        assertEquals(app.getString(R.string.record_start), text(notification()));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(service.mediaRecorder).getState());
    }

    @Test
    public void audioIsRecordedToADateNamedAacUntilStopped() throws Exception {
        // Each read reports the full requested size, so the recorder always gets a complete buffer
        // of samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return sizeInShorts;
            }
        });
        // The count-down must be set to none before launch so that settle(400) is enough for
        // recording to begin.
        skipCountDown();
        launch();

        record(FloatingService.ACTION_TYPE_AUDIO_RECORD);
        settle(400);

        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        // The audio name is the audio directory plus fourteen digits and ".aac", with no dash,
        // unlike images and videos.
        assertTrue(recorder.getOutputPath(),
                recorder.getOutputPath().matches(StorageUtils.getAudioDirectory() + "\\d{14}\\.aac"));
        Notification notification = notification();
        assertEquals(app.getString(R.string.id_noti_audio_record_start_message), text(notification));
        // The bubble stays hidden for as long as audio is recorded.
        assertEquals(View.GONE, service.bubbleView.getVisibility());

        // Sending the first notification action's PendingIntent stops the audio recording, after
        // which the bubble and the started message return.
        notification.actions[0].actionIntent.send();
        settle(100);

        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
        assertEquals(app.getString(R.string.app_started), text(notification()));
    }
}
