/*
 * Hosts the gallery fragment in the activity's content area and offers it permission helpers. Its
 * only state is the checkEmptyGallery flag, set on each creation, recreation included.
 */
package ko.screen.videorecorder.capture.video.screenrecorder.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import gallery.videos.VideosFragment;
import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;
import ko.screen.videorecorder.capture.video.screenrecorder.R;

/**
 * Shows the recordings in a VideosFragment and asks for the storage permission that it needs.
 * It is what a captured image's notification opens, so it has the running service put its
 * notification back.
 */
public class GalleryActivity extends FragmentActivity {

    private static final int REQUEST_STORAGE = 2;
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public boolean checkEmptyGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FloatingService.sendControl(this, FloatingService.EXTRA_SHOW_GALLERY);
        checkEmptyGallery = true;
        if (savedInstanceState == null) {
            // Only on first creation: after recreation the fragment manager restores the fragment,
            // and replacing it again would build a second instance.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, VideosFragment.newInstance(false)).commit();
        }
    }

    public boolean hasStoragePermission() {
        for (String permission : STORAGE_PERMISSIONS) {
            // Both read and write must be granted; the first missing one ends the check with
            // false.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestStoragePermission() {
        // The user's answer comes back through the activity's permission callback with request
        // code 2.
        ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, REQUEST_STORAGE);
    }

    public void onGalleryEmpty() {
        Toast.makeText(this, R.string.first_recording, Toast.LENGTH_LONG).show();
    }
}
