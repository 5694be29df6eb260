package ko.screen.videorecorder.capture.video.screenrecorder;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import device.ScreenDevice;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.MainActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.RecordingActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher and the system would, and waits for its timers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RecorderTestBase {

    protected Application app;
    protected FloatingService service;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        FloatingService.mediaProjection = null;
        MainActivity.externalRecording = null;
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** SplashActivity, then what it starts, up to the running FloatingService. */
    protected FloatingService launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        startNext(MainActivity.class);
        return startService();
    }

    /** Builds the activity that the app started last, as the system would. */
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the service that the app started last, or hands the start to the running one. */
    protected FloatingService startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(FloatingService.class, intent).create().startCommand(0, 1).get();
        } else {
            service.onStartCommand(intent, 0, 2);
        }
        settle(30);
        return service;
    }

    /** Starts RecordingActivity for the action, as the bubble's menu does, with the consent given. */
    protected void record(int actionType) throws Exception {
        Intent intent = new Intent(app, RecordingActivity.class).putExtra(FloatingService.EXTRA_ACTION_TYPE, actionType);
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class, intent).setup().get();
        if (actionType != FloatingService.ACTION_TYPE_AUDIO_RECORD) {
            ScreenDevice.grantScreenCapture(activity);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the count-down before a recording to none. */
    protected void skipCountDown() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("example_list_count_down", "0").apply();
    }

    /** Launches the app and records the screen, with no count-down, until the recording runs. */
    protected void startRecording() throws Exception {
        skipCountDown();
        launch();
        record(FloatingService.ACTION_TYPE_RECORD);
        settle(400);
    }

    /** Taps the bubble, which opens or closes its menu, and waits for the menu's animation. */
    protected void tapBubble() {
        touch(service.floatImage, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatImage, MotionEvent.ACTION_UP, 10, 10);
        settle(500);
    }

    /** Waits for the background timers, then runs what the main thread has due by then. */
    protected static void settle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    protected static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Each of red, green and blue is within the tolerance. */
    protected static void assertColor(int expected, int actual, int tolerance) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = ((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF);
            assertTrue(Integer.toHexString(actual), Math.abs(difference) < tolerance);
        }
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
