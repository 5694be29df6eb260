/*
 * Tests screen recordings requested by another app. MainActivity is started with
 * EXTRA_FROM_OTHER_APPS, the service is started and the bubble menu is opened, and then a screen
 * recording begins. After each such recording the output path must be appended to a JSON array
 * kept in the "SharedDataVideoRecorder" preferences.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import ko.screen.videorecorder.capture.video.screenrecorder.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExternalRecordingTest extends RecorderTestBase {

    /**
     * Runs one full request and returns the recorder's output path; externalRecording must be null
     * again once recording has begun. The second call reaches the already running service through
     * onStartCommand.
     */
    private String recordForAnotherApp() throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_FROM_OTHER_APPS, true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        startService();
        settle(1000);
        tapBubble();
        assertTrue(service.menuView.isAttachedToWindow());
        record(FloatingService.ACTION_TYPE_RECORD);
        settle(400);
        assertNull(MainActivity.externalRecording);
        return shadowOf(service.mediaRecorder).getOutputPath();
    }

    @Test
    public void eachRecordingForAnotherAppIsAddedToTheSavedList() throws Exception {
        // With no count-down, settle(400) is enough for the recording to start.
        skipCountDown();

        String first = recordForAnotherApp();
        service.stopButtonView.performClick();
        settle(100);
        String second = recordForAnotherApp();

        // The array keeps start order, so the first recording is at index 0 and the second at
        // index 1.
        JSONArray saved = new JSONArray(app.getSharedPreferences("SharedDataVideoRecorder", 0)
                .getString("SavedFilesForVideorecordingFromOtherApp", null));
        assertEquals(2, saved.length());
        assertEquals(first, saved.getJSONObject(0).getString("videoPath"));
        assertEquals(second, saved.getJSONObject(1).getString("videoPath"));
    }
}
