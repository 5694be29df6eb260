/*
 * Tests drawing on an image in ImageEditActivity's DrawFragment: picking a colour, switching
 * between the pencil, eraser and colour panels, and saving. openImage writes a two-tone PNG to the
 * cache, starts the activity with that path in the "ImageExtra" extra and keeps the fragment found
 * in edit_container. stroke then sends a down, move and up sequence to the draw view. Choosing the
 * done menu item saves the image and finishes the activity with RESULT_OK, returning the saved
 * JPEG's path in the same extra. The tests decode that file and sample single pixels against known
 * colours.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import app.draw.editor.DrawFragment;
import ko.screen.videorecorder.capture.video.screenrecorder.imgedit.ImageEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode gives real bitmaps, canvases and PNG/JPEG encoding, so the pixels drawn and
 * saved can be read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest extends RecorderTestBase {

    /**
     * Background colour of every opened image; pixels sampled away from strokes and from the lower
     * half are checked against it.
     */
    private static final int IMAGE_COLOR = 0xFF90CAF9;
    private ImageEditActivity activity;
    private DrawFragment fragment;

    /** Opens an image of IMAGE_COLOR, whose lower half is bottomColor. */
    private void openImage(int width, int height, int bottomColor) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(IMAGE_COLOR);
        Canvas canvas = new Canvas(image);
        // The clip limits drawColor to rows height/2 through height-1; for example, 900x1200 with
        // yellow paints rows 600 to 1199.
        canvas.clipRect(0, height / 2, width, height);
        canvas.drawColor(bottomColor);
        // The same cache file is overwritten on each call.
        File file = new File(app.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, ImageEditActivity.class).putExtra("ImageExtra", file.getPath());
        ActivityController<ImageEditActivity> controller = Robolectric.buildActivity(ImageEditActivity.class, intent).setup();
        activity = controller.get();
        // Lets work posted during setup run, so that the fragment is in edit_container before it
        // is looked up.
        settle(100);
        fragment = (DrawFragment) activity.getSupportFragmentManager().findFragmentById(R.id.edit_container);
    }

    /**
     * Draws a horizontal line at y, with a move at the midpoint; for example, stroke(20, 180, 75)
     * sends a down at 20, a move at 100 and an up at 180, all at y 75.
     */
    private void stroke(float fromX, float toX, float y) {
        touch(fragment.drawView, MotionEvent.ACTION_DOWN, fromX, y);
        touch(fragment.drawView, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(fragment.drawView, MotionEvent.ACTION_UP, toX, y);
    }

    @Test
    public void strokesInAColourAreSavedOverTheImage() throws Exception {
        openImage(200, 150, IMAGE_COLOR);
        activity.findViewById(R.id.btn_color).performClick();
        assertEquals(View.VISIBLE, fragment.colorSeekBar.getVisibility());
        settle(50);
        // A touch at one seventh of the seek bar's width, near its top edge, is the point the next
        // line checks to give pure red.
        touch(fragment.colorSeekBar, MotionEvent.ACTION_DOWN, fragment.colorSeekBar.getWidth() / 7f, 5);
        assertEquals(Color.RED, fragment.colorSeekBar.getColor());
        // A 20-pixel pencil makes the line at y 75 cover the sampled pixel (100, 75) with room to
        // spare.
        fragment.pencilPicker.setValue(20);
        stroke(20, 180, 75);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // The progress view shows as soon as done is chosen; settle(700) then waits for the save
        // and the finish.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_save).getVisibility());
        settle(700);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String saved = shadowOf(activity).getResultIntent().getStringExtra("ImageExtra");
        assertTrue(saved, new File(saved).getName().matches("\\d{8}-\\d{6}\\.jpg"));
        Bitmap result = BitmapFactory.decodeFile(saved);
        assertEquals(200, result.getWidth());
        assertEquals(150, result.getHeight());
        // The stroke's pixel is red and row 20, far from the stroke, keeps the image colour; a
        // tolerance of 12 absorbs JPEG loss.
        assertColor(Color.RED, result.getPixel(100, 75), 12);
        assertColor(IMAGE_COLOR, result.getPixel(100, 20), 12);
    }

    @Test
    public void theEraserClearsStrokesAndTheButtonsSwitchThePanels() throws Exception {
        openImage(200, 150, IMAGE_COLOR);
        assertEquals(View.VISIBLE, fragment.pencilPicker.getVisibility());
        // Sets the colour directly rather than by touch, so that black can be looked for after the
        // eraser.
        fragment.colorSeekBar.setColor(Color.BLACK);
        stroke(20, 180, 75);

        activity.findViewById(R.id.btn_eraser).performClick();
        assertEquals(View.VISIBLE, fragment.eraserPicker.getVisibility());
        assertEquals(View.GONE, fragment.pencilPicker.getVisibility());
        // Erases along the same line, then renders drawLayout at the image size; pixel (100, 75)
        // must show the image again with no black.
        stroke(20, 180, 75);
        Bitmap shown = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        fragment.drawLayout.draw(new Canvas(shown));
        assertColor(IMAGE_COLOR, shown.getPixel(100, 75), 12);

        // Going back to the colour panel returns to drawing, and the earlier black is still the
        // chosen colour.
        activity.findViewById(R.id.btn_color).performClick();
        assertEquals(View.VISIBLE, fragment.colorSeekBar.getVisibility());
        assertEquals(View.GONE, fragment.eraserPicker.getVisibility());
        stroke(20, 180, 75);
        fragment.drawLayout.draw(new Canvas(shown));
        assertColor(Color.BLACK, shown.getPixel(100, 75), 12);
    }

    @Test
    public void onAnImageLargerThanTheAreaStrokesStayAndTheImageIsSavedWithoutBands() throws Exception {
        // The image is taller and wider than the draw area, so strokes are given in draw-view
        // coordinates at the view's middle.
        openImage(900, 1200, Color.YELLOW);
        fragment.pencilPicker.setValue(20);
        int width = fragment.drawView.getWidth();
        int height = fragment.drawView.getHeight();
        stroke(width / 4f, width * 3 / 4f, height / 2f);

        // Switching panels before saving must not drop the stroke already drawn.
        activity.findViewById(R.id.btn_color).performClick();
        settle(50);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        settle(700);

        Bitmap result = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("ImageExtra"));
        // The saved width is three quarters of the height within one pixel, matching 900:1200, so
        // the image was scaled without padding.
        assertEquals(result.getHeight() * 3 / 4f, result.getWidth(), 1);
        assertColor(Color.BLACK, result.getPixel(result.getWidth() / 2, result.getHeight() / 2), 12);
        // Row 1 keeps the image colour and the second-to-last row is yellow, so the picture
        // reaches both edges with no bands.
        assertColor(IMAGE_COLOR, result.getPixel(result.getWidth() / 2, 1), 12);
        assertColor(Color.YELLOW, result.getPixel(result.getWidth() / 2, result.getHeight() - 2), 12);
    }
}
