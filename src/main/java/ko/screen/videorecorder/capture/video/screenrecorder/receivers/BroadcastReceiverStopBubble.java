package ko.screen.videorecorder.capture.video.screenrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;

/**
 * The notification's close button: stops FloatingService and with it the bubble.
 */
public class BroadcastReceiverStopBubble extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, FloatingService.class));
    }
}
