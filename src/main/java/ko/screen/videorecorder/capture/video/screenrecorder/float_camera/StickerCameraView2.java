package ko.screen.videorecorder.capture.video.screenrecorder.float_camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import camera.StickerView;

/**
 * The camera overlay's frame: its main view is the TextureView that shows the preview.
 */
public class StickerCameraView2 extends StickerView {

    public StickerCameraView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createMainView(Context context) {
        return new TextureView(context);
    }
}
