/*
 * Forwards every broadcast it receives, whatever its extras, to FloatingService.sendControl with
 * EXTRA_RESUME_RECORDING, so the service does the resuming, not this receiver.
 */
package ko.screen.videorecorder.capture.video.screenrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;

/**
 * Resumes the recording: tells FloatingService's controlReceiver so.
 */
public class BroadcastReceiverResumeRecord extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FloatingService.sendControl(context, FloatingService.EXTRA_RESUME_RECORDING);
    }
}
