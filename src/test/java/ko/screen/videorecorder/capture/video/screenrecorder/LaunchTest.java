/*
 * Tests the start from the launcher: SplashActivity starts MainActivity, which starts
 * FloatingService with its bubble at the saved position. When drawing over other apps is not
 * allowed, MainActivity instead opens the overlay-permission settings screen and starts no
 * service.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import ko.screen.videorecorder.capture.video.screenrecorder.activities.MainActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends RecorderTestBase {

    @Test
    public void launcherStartsTheBubbleAtItsSavedPlace() {
        // posX and posY in these preferences become the bubble's layout x and y.
        app.getSharedPreferences("SharedDataVideoRecorder", 0).edit().putInt("posX", 0).putInt("posY", 120).apply();

        launch();

        Notification notification = notification();
        assertEquals(app.getString(R.string.app_started), text(notification));
        assertTrue(service.bubbleView.isAttachedToWindow());
        assertTrue(service.closeView.isAttachedToWindow());
        assertEquals(0, service.bubbleParams.x);
        assertEquals(120, service.bubbleParams.y);
        // The bubble is expected to have four buttons.
        assertEquals(4, service.bubbleButtons.length);
    }

    @Test
    public void withoutOverlayPermissionTheSettingsScreenOpens() {
        ShadowSettings.setCanDrawOverlays(false);

        Robolectric.buildActivity(SplashActivity.class).setup();
        // startNext also asserts that the splash screen started MainActivity.
        startNext(MainActivity.class);
        Intent next = shadowOf(app).getNextStartedActivity();

        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        // No service may start until overlay permission is given.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
