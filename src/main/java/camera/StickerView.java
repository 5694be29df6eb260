/*
 * Builds a FrameLayout with a subclass-made main view underneath and three text controls pinned to
 * its corners, and forwards their clicks to one OnScaleListener. The enlarged flag is the shared
 * state: the size control flips it, it picks which listener call follows, and onSizeChanged stays
 * silent while it is set. controlItemsHidden and switchShown together decide the switch control's
 * visibility, so setControlItemsHidden and showSwitchButton may be called in either order.
 */
package camera;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ko.screen.videorecorder.capture.video.screenrecorder.R;

/**
 * A frame around a main view, with its own controls: close, enlarge and restore in one toggle,
 * and a camera switch that shows once showSwitchButton is called. Once enlarged or restored it
 * fills its parent. It reports its size while it is not enlarged.
 */
public abstract class StickerView extends FrameLayout {

    private final View mainView;
    private final TextView closeButton;
    private final TextView sizeButton;
    private final TextView switchButton;
    private OnScaleListener listener;
    private boolean controlItemsHidden;
    private boolean switchShown;
    private boolean enlarged;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // createMainView runs inside this constructor, before a subclass's own field initialisers,
        // so an override must not rely on its fields. The main view is added first so that
        // FrameLayout draws the controls over it.
        mainView = createMainView(context);
        addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeButton = addControl(R.string.close, Gravity.TOP | Gravity.END);
        sizeButton = addControl(R.string.enlarge, Gravity.BOTTOM | Gravity.END);
        switchButton = addControl(R.string.switch_camera, Gravity.BOTTOM | Gravity.START);
        switchButton.setVisibility(GONE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        sizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips the state. The params become MATCH_PARENT either way, and the
                // listener hears onEnlarge or onRestoreSize after the new params are set.
                enlarged = !enlarged;
                sizeButton.setText(enlarged ? R.string.restore : R.string.enlarge);
                // The parent's params object is changed in place and set back, which requests a
                // new layout.
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
                if (listener != null) {
                    if (enlarged) {
                        listener.onEnlarge();
                    } else {
                        listener.onRestoreSize();
                    }
                }
            }
        });
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSwitchCamera();
                }
            }
        });
    }

    protected abstract View createMainView(Context context);

    /**
     * Each control is a white label on a translucent black backdrop, with padding in raw pixels,
     * placed by gravity in a corner of the frame.
     */
    private TextView addControl(int text, int gravity) {
        TextView control = new TextView(getContext());
        control.setText(text);
        control.setTextColor(Color.WHITE);
        control.setBackgroundColor(0xAA000000);
        control.setPadding(8, 4, 8, 4);
        addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return control;
    }

    public View getMainView() {
        return mainView;
    }

    public void setOnScaleView(OnScaleListener listener) {
        this.listener = listener;
    }

    public boolean isControlItemsHidden() {
        return controlItemsHidden;
    }

    public void setControlItemsHidden(boolean hidden) {
        controlItemsHidden = hidden;
        int visibility = hidden ? GONE : VISIBLE;
        closeButton.setVisibility(visibility);
        sizeButton.setVisibility(visibility);
        // The switch follows the shared visibility only once it has been shown; until then it
        // stays GONE whatever hidden is.
        switchButton.setVisibility(switchShown ? visibility : GONE);
    }

    public void showSwitchButton() {
        switchShown = true;
        // Honours an earlier setControlItemsHidden(true), so the control stays hidden until the
        // controls are shown again.
        switchButton.setVisibility(controlItemsHidden ? GONE : VISIBLE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Sizes produced while enlarged are not reported, so the listener only learns the frame's
        // normal size. The arguments go height first, then width.
        if (listener != null && !enlarged) {
            listener.onSizeChanged(height, width);
        }
    }

    public interface OnScaleListener {

        void onRestoreSize();

        void onEnlarge();

        void onClose();

        void onSizeChanged(int height, int width);

        void onSwitchCamera();
    }
}
