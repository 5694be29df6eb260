/*
 * Tests GalleryActivity's VideosFragment, which lists the files in the internal directory and,
 * when enabled, the external directory. Tests create files of chosen sizes and ages, then grant or
 * withhold the two storage permissions. They open the gallery and read text from the recycler
 * view's laid-out rows. A MediaMetadataRetriever shadow supplies metadata registered per file and
 * counts release calls.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import gallery.videos.VideosFragment;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.GalleryActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.RecordingActivity;
import utils.SettingsManager;
import utils.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends RecorderTestBase {

    /** Robolectric's MediaMetadataRetriever shadow, which also counts the retrievers released. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowReleasingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Static so the test can read it after the fragment's retrievers are gone; the test that
         * uses it resets it to 0 first.
         */
        static int released;

        @Implementation
        protected void release() {
            // Only counts the call, so the test can check that the retrievers created while
            // listing are released.
            released++;
        }
    }

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Writes the given number of zero bytes, then sets the modification time to age milliseconds
     * before now; a smaller age is newer.
     */
    private static File file(String dir, String name, int bytes, long age) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private ActivityController<GalleryActivity> gallery;

    private VideosFragment openGallery() {
        gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        // Each settle sleeps and then runs due main-thread work, so a second round also runs work
        // posted by background tasks that finished during the first.
        settle(300);
        settle(300);
        // The fragment is placed directly in android.R.id.content.
        return (VideosFragment) gallery.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String row(VideosFragment fragment, int position, int id) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the positions
        // asked for must be on screen.
        View row = fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = ShadowReleasingRetriever.class)
    public void bothFoldersAreListedNewestFirstAndEmptyFilesDeleted() throws Exception {
        ShadowReleasingRetriever.released = 0;
        shadowOf(app).grantPermissions(STORAGE);
        // Turning on the external-storage setting makes the external directory part of the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsManager.KEY_EXTERNAL_STORAGE, true).apply();
        String internal = StorageUtils.getInternalDir(app);
        File video = file(internal, "20260101-100000.mp4", 2048, 3000);
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(video));
        // Metadata is keyed to the file's data source: 65000 ms duration, height 1920 and width
        // 1080.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        // The text file, at age 1000, is newer than both videos and is listed even though it is
        // not a video.
        file(internal, "notes.txt", 10, 1000);
        // The zero-byte file must be deleted while listing and must not appear as a row.
        File empty = file(internal, "empty.mp4", 0, 500);
        file(StorageUtils.getExternalDir(app, true), "20260101-110000.mp4", 4096, 2000);

        VideosFragment fragment = openGallery();

        // Newest first: notes.txt (1000 ms old), the external video (2000), then the internal
        // video (3000); the empty file is gone.
        assertEquals(3, fragment.adapter.getItemCount());
        assertEquals("notes.txt", row(fragment, 0, R.id.txt_video_name));
        assertEquals("20260101-110000.mp4", row(fragment, 1, R.id.txt_video_name));
        assertEquals("20260101-100000.mp4", row(fragment, 2, R.id.txt_video_name));
        // 65000 ms shows as 01:05, the size as height then width, and 2048 bytes begins with 2.0.
        assertTrue(row(fragment, 2, R.id.txt_video_details), row(fragment, 2, R.id.txt_video_details).startsWith("01:05  1920x1080  2.0"));
        assertFalse(empty.exists());
        assertEquals(View.GONE, fragment.emptyText.getVisibility());
        assertEquals(2, ShadowReleasingRetriever.released);

        // Two pause and resume rounds followed by a reload must not duplicate rows; the count
        // stays 3.
        gallery.pause().resume().pause().resume();
        settle(300);
        settle(300);
        assertEquals(3, fragment.adapter.getItemCount());
    }

    @Test
    public void anEmptyGalleryPromptsTheFirstRecording() {
        shadowOf(app).grantPermissions(STORAGE);

        VideosFragment fragment = openGallery();

        assertEquals(View.VISIBLE, fragment.emptyText.getVisibility());
        assertEquals(app.getString(R.string.first_recording), fragment.emptyText.getText().toString());
        // The same prompt is also shown as a toast.
        assertEquals(app.getString(R.string.first_recording), ShadowToast.getTextOfLatestToast());
        fragment.emptyText.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FloatingService.ACTION_TYPE_RECORD, intent.getIntExtra(FloatingService.EXTRA_ACTION_TYPE, 0));
    }

    @Test
    public void withoutStorageAccessThePermissionLayoutAsksAndTheListLoadsOnceGranted() throws Exception {
        // A video exists, but no storage permission is granted yet.
        file(StorageUtils.getInternalDir(app), "20260101-100000.mp4", 2048, 1000);

        VideosFragment fragment = openGallery();
        assertEquals(View.VISIBLE, fragment.storagePermissionLayout.getVisibility());
        // No adapter is created until access is given.
        assertEquals(null, fragment.adapter);

        fragment.storagePermissionLayout.performClick();
        // A click asks for both storage permissions in one request.
        assertEquals(STORAGE.length, shadowOf(gallery.get()).getLastRequestedPermission().requestedPermissions.length);
        // Granting while paused and then resuming makes the fragment load the list on resume.
        gallery.pause();
        shadowOf(app).grantPermissions(STORAGE);
        gallery.resume();
        settle(300);

        assertEquals(View.GONE, fragment.storagePermissionLayout.getVisibility());
        assertEquals(1, fragment.adapter.getItemCount());
    }
}
