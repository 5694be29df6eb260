/*
 * Handles every broadcast it receives the same way, ignoring the intent's contents: it passes
 * FloatingService.ACTION_TYPE_SCREEN_SHOT to RecordingActivity.start along with the receiving
 * context.
 */
package ko.screen.videorecorder.capture.video.screenrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.RecordingActivity;

/**
 * The notification's screenshot button: starts RecordingActivity for it.
 */
public class BroadcastReceiverScreenShot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RecordingActivity.start(context, FloatingService.ACTION_TYPE_SCREEN_SHOT);
    }
}
