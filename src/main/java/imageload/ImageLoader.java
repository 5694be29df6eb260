/*
 * Builder-style loader: load records a file path, and into decodes that file on the calling thread
 * and sets the bitmap on the view. A null path leaves the view unchanged.
 */
package imageload;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Decodes an image file into an ImageView.
 */
public class ImageLoader {

    private String path;

    public static ImageLoader with(Fragment fragment) {
        return new ImageLoader();
    }

    public ImageLoader load(String path) {
        this.path = path;
        return this;
    }

    public void into(ImageView view) {
        if (path != null) {
            view.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}
