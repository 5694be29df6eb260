/*
 * Tests screen recording through FloatingService: consent and count-down, the recorder's settings,
 * pausing and resuming from the record panel, and stopping by button or by a screen-off broadcast.
 * Tests start through record or startRecording, then read the shadow MediaRecorder and the
 * service's views and notification. After a stop they also check the shown dialog, the record
 * count in preferences and the recordings database.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

import ko.screen.videorecorder.capture.video.screenrecorder.activities.ShowVideoDialogActivity;
import repository.EventRepository;
import utils.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingTest extends RecorderTestBase {

    /** Robolectric's MediaRecorder shadow, which can also pause and resume. */
    @Implements(MediaRecorder.class)
    public static class ShadowPausingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Set by pause and cleared by resume, so the test can see which of the two the service
         * called last.
         */
        boolean paused;

        @Implementation
        protected void pause() {
            paused = true;
        }

        @Implementation
        protected void resume() {
            paused = false;
        }
    }

    private String imageOption(View control) {
        // The option image's tag holds the label of the panel button's current state, "Pause" or
        // "Resume".
        return (String) control.findViewById(R.id.img_option).getTag();
    }

    @Test
    public void consentStartsTheCountDownThenTheRecording() throws Exception {
        launch();

        record(FloatingService.ACTION_TYPE_RECORD);
        // Consent alone sets the projection and hides the bubble, before the count-down ends.
        assertNotNull(FloatingService.mediaProjection);
        assertEquals(View.GONE, service.bubbleView.getVisibility());
        // Robolectric plays the count-down's animations at once: it has counted 3, 2, 1 and gone.
        assertEquals("1", service.countDownText.getText().toString());
        // The count-down view is no longer attached.
        assertEquals(null, service.countDownView.getParent());
        // Gives the recorder time to start once the count-down is over.
        settle(400);

        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        // The recording is expected at 30 frames per second, 1000000 bits per second and H.264.
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(1000000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertTrue(recorder.getOutputPath(),
                recorder.getOutputPath().matches(StorageUtils.getVideoDirectory(app) + "\\d{8}-\\d{6}\\.mp4"));
        assertNotNull(service.virtualDisplay);
        assertTrue(service.recordPanelView.isAttachedToWindow());
        assertEquals(app.getString(R.string.record_start), text(notification()));
    }

    @Test
    @Config(shadows = ShadowPausingMediaRecorder.class)
    public void pauseAndResumeTheRecorderPanelTimerAndNotification() throws Exception {
        startRecording();
        // Two seconds of recording make the timer show a value that can later be seen to stay or
        // change.
        settle(2000);
        ShadowPausingMediaRecorder recorder = (ShadowPausingMediaRecorder) shadowOf(service.mediaRecorder);

        service.pauseButtonView.performClick();
        settle(10);
        assertEquals("Resume", imageOption(service.pauseButtonView));
        assertEquals(app.getString(R.string.id_noti_recording_paused_msg), text(notification()));
        assertTrue(recorder.paused);
        // While paused, the timer text must stay the same across two seconds.
        String paused = service.timerText.getText().toString();
        settle(2000);
        assertEquals(paused, service.timerText.getText().toString());

        service.pauseButtonView.performClick();
        settle(10);
        assertEquals("Pause", imageOption(service.pauseButtonView));
        assertEquals(app.getString(R.string.record_start), text(notification()));
        assertFalse(recorder.paused);
        settle(2000);
        // After resuming, two more seconds must change the timer text.
        assertFalse(paused.equals(service.timerText.getText().toString()));
    }

    @Test
    public void stopShowsTheVideoAndBringsTheBubbleBack() throws Exception {
        startRecording();
        String path = shadowOf(service.mediaRecorder).getOutputPath();
        assertNotNull(path);
        // The panel is kept before stopping so the test can check afterwards that it was detached.
        View panel = service.recordPanelView;

        service.stopButtonView.performClick();
        settle(100);

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowVideoDialogActivity.class.getName(), shown.getComponent().getClassName());
        // The dialog gets the recorded file in its "VideoPath" extra.
        assertEquals(path, shown.getStringExtra("VideoPath"));
        ShowVideoDialogActivity dialog = Robolectric.buildActivity(ShowVideoDialogActivity.class, shown).setup().get();
        assertEquals(new File(path).getName(), ((TextView) dialog.findViewById(R.id.txt_video_name)).getText().toString());
        settle(10);
        assertEquals(app.getString(R.string.app_started), text(notification()));
        assertFalse(panel.isAttachedToWindow());
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
        assertEquals(null, FloatingService.mediaProjection);
        // One finished recording counts as 1 under "record_count_1".
        assertEquals(1, app.getSharedPreferences("SharedDataVideoRecorder", 0).getInt("record_count_1", 0));
        // The database file is opened directly, and the first path in recordings must be the
        // recorded file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(EventRepository.DATABASE).getPath(), null, 0);
        assertEquals(path, DatabaseUtils.stringForQuery(db, "SELECT path FROM recordings", null));
        db.close();
    }

    @Test
    public void turningTheScreenOffStopsTheRecording() throws Exception {
        startRecording();

        // A screen-off broadcast ends the recording as the stop button does: the dialog opens and
        // the bubble comes back.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle(100);

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowVideoDialogActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(View.VISIBLE, service.bubbleView.getVisibility());
    }
}
