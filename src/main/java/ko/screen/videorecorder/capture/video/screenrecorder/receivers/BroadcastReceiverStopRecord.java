package ko.screen.videorecorder.capture.video.screenrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;

/**
 * Stops the recording and brings the bubble back: tells FloatingService's controlReceiver so.
 */
public class BroadcastReceiverStopRecord extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FloatingService.sendControl(context, FloatingService.EXTRA_SHOW_FLOAT_BUBBLE);
    }
}
