package ko.screen.videorecorder.capture.video.screenrecorder;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import ko.screen.videorecorder.capture.video.screenrecorder.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExternalRecordingTest extends RecorderTestBase {

    private String recordForAnotherApp() throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_FROM_OTHER_APPS, true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        startService();
        settle(1000);
        touch(service.floatImage, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatImage, MotionEvent.ACTION_UP, 10, 10);
        settle(500);
        assertTrue(service.menuView.isAttachedToWindow());
        record(FloatingService.ACTION_TYPE_RECORD);
        settle(400);
        assertNull(MainActivity.externalRecording);
        return shadowOf(service.mediaRecorder).getOutputPath();
    }

    @Test
    public void eachRecordingForAnotherAppIsAddedToTheSavedList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("example_list_count_down", "0").apply();

        String first = recordForAnotherApp();
        service.stopButtonView.performClick();
        settle(100);
        String second = recordForAnotherApp();

        JSONArray saved = new JSONArray(app.getSharedPreferences("SharedDataVideoRecorder", 0)
                .getString("SavedFilesForVideorecordingFromOtherApp", null));
        assertEquals(2, saved.length());
        assertEquals(first, saved.getJSONObject(0).getString("videoPath"));
        assertEquals(second, saved.getJSONObject(1).getString("videoPath"));
    }
}
