/*
 * Hosts a DrawFragment and gives it the calls it needs around saving. beginSave shows the progress
 * view, createOutputPath names the copy, updateImage sets the activity result, and finishEdit
 * hides the progress view and closes. updateImage must come before finishEdit, because a result
 * set after finish is not delivered.
 */
package ko.screen.videorecorder.capture.video.screenrecorder.imgedit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.draw.editor.DrawFragment;
import ko.screen.videorecorder.capture.video.screenrecorder.R;
import utils.StorageUtils;

/**
 * Edits the image at extra "ImageExtra" in a DrawFragment; the saved copy becomes its result.
 */
public class ImageEditActivity extends FragmentActivity {

    public static final String EXTRA_IMAGE = "ImageExtra";
    /**
     * Produces names of the form yyyyMMdd-HHmmss followed by .jpg, which is quoted as literal
     * text; two saves in the same second get the same name.
     */
    private final DateFormat imageNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss'.jpg'", Locale.US);
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        progress = findViewById(R.id.progress_save);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The incoming path is passed on under the same key, and the fragment reads it from
            // its arguments.
            arguments.putString(EXTRA_IMAGE, getIntent().getStringExtra(EXTRA_IMAGE));
            DrawFragment fragment = new DrawFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.edit_container, fragment).commit();
        }
    }

    public void setToolbarTitle(String title) {
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }

    public void beginSave() {
        progress.setVisibility(View.VISIBLE);
    }

    /** A new date-named JPEG in the image folder for the edited copy of imagePath. */
    public String createOutputPath(String imagePath) {
        // The name is appended to the directory string as it is, with no separator added here.
        return StorageUtils.getImageDirectory(this) + imageNameFormat.format(new Date());
    }

    public void updateImage(String path) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE, path));
    }

    public void finishEdit() {
        progress.setVisibility(View.GONE);
        finish();
    }
}
