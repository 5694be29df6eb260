/*
 * Tests the buttons in the running service's expanded notification. The test inflates
 * bigContentView into a FrameLayout and clicks each view. Each click must start its screen:
 * RecordingActivity with the matching action type, GalleryActivity, or SplashActivity. The close
 * button must stop FloatingService.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

import ko.screen.videorecorder.capture.video.screenrecorder.activities.GalleryActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.RecordingActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationButtonsTest extends RecorderTestBase {

    private View buttons;

    /**
     * Clicks a notification view, waits 10 ms for its PendingIntent to be delivered, and returns
     * the activity started next.
     */
    private Intent click(int id) {
        buttons.findViewById(id).performClick();
        settle(10);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Checks the target class and the action-type extra, which reads as 0 when absent.
     */
    private void assertRecording(int actionType, Intent intent) {
        assertEquals(RecordingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(actionType, intent.getIntExtra(FloatingService.EXTRA_ACTION_TYPE, 0));
    }

    @Test
    public void eachButtonOpensItsScreenAndCloseStopsTheService() {
        launch();
        // Applying the RemoteViews inflates them locally, so each click fires the PendingIntent
        // the notification set.
        buttons = notification().bigContentView.apply(app, new FrameLayout(app));

        assertRecording(FloatingService.ACTION_TYPE_RECORD, click(R.id.btn_video));
        assertRecording(FloatingService.ACTION_TYPE_AUDIO_RECORD, click(R.id.btn_audio_record));
        assertRecording(FloatingService.ACTION_TYPE_SCREEN_SHOT, click(R.id.btn_camera));
        assertEquals(GalleryActivity.class.getName(), click(R.id.btn_gallery).getComponent().getClassName());
        // The app icon opens the splash screen rather than MainActivity.
        assertEquals(SplashActivity.class.getName(), click(R.id.img_app_icon).getComponent().getClassName());

        buttons.findViewById(R.id.btn_close).performClick();
        settle(10);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(FloatingService.class.getName(), stopped.getComponent().getClassName());
    }
}
