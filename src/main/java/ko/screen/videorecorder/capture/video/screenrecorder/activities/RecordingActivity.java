/*
 * A short-lived bridge between a caller, which may be a service, and FloatingService. start
 * launches it with the action type. onCreate either broadcasts at once for audio or opens the
 * system consent screen. onActivityResult stores the granted projection and the display density in
 * FloatingService's static fields before broadcasting, so the receiver finds them set. Both paths
 * end in finish.
 */
package ko.screen.videorecorder.capture.video.screenrecorder.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;

/**
 * Asks for the screen-capture consent that an action needs, hands the projection to
 * FloatingService and tells its controlReceiver to start the action. Audio needs no consent.
 */
public class RecordingActivity extends Activity {

    private static final int REQUEST_SCREEN_CAPTURE = 1;
    private int actionType;

    public static void start(Context context, int actionType) {
        Intent intent = new Intent(context, RecordingActivity.class);
        intent.putExtra(FloatingService.EXTRA_ACTION_TYPE, actionType);
        // NEW_TASK is required when the context is not an activity, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra, the action defaults to a screen recording.
        actionType = getIntent().getIntExtra(FloatingService.EXTRA_ACTION_TYPE, FloatingService.ACTION_TYPE_RECORD);
        if (actionType == FloatingService.ACTION_TYPE_AUDIO_RECORD) {
            startAction();
            finish();
            return;
        }
        startActivityForResult(projectionManager().createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled consent sends no broadcast; the activity just closes.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK) {
            MediaProjection projection = projectionManager().getMediaProjection(resultCode, data);
            // Android 14 refuses a capture whose projection has no callback.
            projection.registerCallback(new MediaProjection.Callback() {
            }, null);
            FloatingService.mediaProjection = projection;
            FloatingService.screenDensity = getResources().getDisplayMetrics().densityDpi;
            startAction();
        }
        finish();
    }

    private MediaProjectionManager projectionManager() {
        return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    private void startAction() {
        Intent intent = new Intent(FloatingService.ACTION_RUNNING_BACKGROUND);
        intent.putExtra(FloatingService.EXTRA_ACTION_TYPE, actionType);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
