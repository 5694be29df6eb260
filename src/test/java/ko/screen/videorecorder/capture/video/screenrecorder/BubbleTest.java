/*
 * Robolectric tests of FloatingService's floating bubble, driven through the base class's launch,
 * tapBubble, touch and settle helpers and through the service's views and layout params. They
 * check that a tap swaps the bubble for the menu, and that menu buttons start their activities.
 * They check that closing the menu or ending a drag snaps the bubble to a screen edge and saves
 * its place in the SharedDataVideoRecorder preferences. They also check that a drop on the close
 * target stops the service, and that a long press runs the action chosen in the preferences.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import ko.screen.videorecorder.capture.video.screenrecorder.activities.GalleryActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.RecordingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BubbleTest extends RecorderTestBase {

    /**
     * posX and posY are read with -1 as the fallback, so a failed position assertion would show -1
     * when the position was never saved.
     */
    private SharedPreferences positions() {
        return app.getSharedPreferences("SharedDataVideoRecorder", 0);
    }

    @Test
    public void tapOpensTheMenuWhoseButtonsOpenTheirScreens() {
        launch();

        tapBubble();
        assertTrue(service.menuView.isAttachedToWindow());
        assertFalse(service.bubbleView.isAttachedToWindow());

        // Index 2 must open GalleryActivity, and index 0 must open RecordingActivity with
        // ACTION_TYPE_RECORD.
        service.bubbleButtons[2].performClick();
        settle(300);
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(service.menuView.isAttachedToWindow());
        assertTrue(service.bubbleView.isAttachedToWindow());

        tapBubble();
        service.bubbleButtons[0].performClick();
        settle(300);
        // getNextStartedActivity removes each start it returns, so this reads the record intent,
        // not the gallery intent checked earlier.
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(FloatingService.ACTION_TYPE_RECORD, record.getIntExtra(FloatingService.EXTRA_ACTION_TYPE, 0));
    }

    @Test
    public void tapOutsideTheMenuClosesItAndSnapsTheBubble() {
        launch();
        // Starting at x = 100 makes the snap visible: after the menu closes, x must be 0, the left
        // edge, both in the params and in the saved posX.
        service.bubbleParams.x = 100;
        tapBubble();

        service.menuView.performClick();
        settle(700);

        assertFalse(service.menuView.isAttachedToWindow());
        assertTrue(service.bubbleView.isAttachedToWindow());
        assertEquals(0, service.bubbleParams.x);
        assertEquals(0, positions().getInt("posX", -1));
    }

    @Test
    public void dragMovesTheBubbleSnapsItAndSavesItsPlace() {
        launch();
        // The display width is the bound that the right-edge snap is checked against.
        int width = service.windowManager.getDefaultDisplay().getWidth();
        int startY = service.bubbleParams.y;

        // The pointer moves from (10,10) to (200,60), 190 right and 50 down. y follows by exactly
        // 50, and on release x snaps to the width minus the bubble's width, which is the right
        // edge.
        touch(service.floatImage, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatImage, MotionEvent.ACTION_MOVE, 200, 60);
        // The close target shows only while dragging and is hidden again after the drop.
        assertEquals(View.VISIBLE, service.closeView.getVisibility());
        assertEquals(startY + 50, service.bubbleParams.y);
        touch(service.floatImage, MotionEvent.ACTION_UP, 200, 60);

        assertEquals(width - service.bubbleView.getWidth(), service.bubbleParams.x);
        assertEquals(View.GONE, service.closeView.getVisibility());
        assertEquals(service.bubbleParams.x, positions().getInt("posX", -1));
        assertEquals(startY + 50, positions().getInt("posY", -1));
        assertFalse(service.menuView.isAttachedToWindow());
    }

    @Test
    public void droppedOnTheCloseTargetTheServiceStops() {
        launch();
        // The offset from the bubble to the close target; moving the pointer by it puts the bubble
        // on the target.
        int dx = service.closeParams.x - service.bubbleParams.x;
        int dy = service.closeParams.y - service.bubbleParams.y;

        touch(service.floatImage, MotionEvent.ACTION_DOWN, 0, 0);
        touch(service.floatImage, MotionEvent.ACTION_MOVE, dx, dy);
        touch(service.floatImage, MotionEvent.ACTION_UP, dx, dy);

        assertTrue(shadowOf(service).isStoppedBySelf());
        // isStoppedBySelf only records the stopSelf call, so onDestroy is called by hand before
        // checking that the bubble was removed.
        service.onDestroy();
        settle(10);
        assertFalse(service.bubbleView.isAttachedToWindow());
    }

    @Test
    public void longPressRunsTheChosenAction() {
        // The value "5" of example_list_long_click must open GalleryActivity with the Settings
        // extra set to true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("example_list_long_click", "5").apply();
        launch();

        service.floatImage.performLongClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("Settings", false));
    }
}
