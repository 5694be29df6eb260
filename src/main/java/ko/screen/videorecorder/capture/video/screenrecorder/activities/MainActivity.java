package ko.screen.videorecorder.capture.video.screenrecorder.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;
import models.ExternalRecording;

/**
 * Starts the floating bubble, or asks for the overlay permission that it needs. Another app that
 * starts it with "started_from_other_apps" gets the path of the next recording.
 */
public class MainActivity extends Activity {

    public static final String EXTRA_FROM_OTHER_APPS = "started_from_other_apps";
    public static ExternalRecording externalRecording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent service = new Intent(this, FloatingService.class);
        if (getIntent().getBooleanExtra(EXTRA_FROM_OTHER_APPS, false)) {
            externalRecording = new ExternalRecording();
            service.putExtra(EXTRA_FROM_OTHER_APPS, true);
        }
        if (Settings.canDrawOverlays(this)) {
            startService(service);
        } else {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        finish();
    }
}
