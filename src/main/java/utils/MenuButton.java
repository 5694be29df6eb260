/*
 * A FrameLayout whose only child is an ImageView that fills it. startHighlight runs an endless
 * scale animation on that image, and stopHighlight ends it and restores the normal size.
 */
package utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A round button of the bubble's menu; it can pulse to draw the eye.
 */
public class MenuButton extends FrameLayout {

    private final ImageView imageView;
    private ObjectAnimator highlight;

    public MenuButton(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void startHighlight() {
        // Any running pulse is cancelled first, so repeated calls never leave two animators
        // changing the same scale.
        stopHighlight();
        // X and Y scale together from 1.0 to 1.2. With REVERSE and 500 ms each way, one
        // grow-and-shrink takes 1 second and repeats until it is stopped.
        highlight = ObjectAnimator.ofPropertyValuesHolder(imageView,
                PropertyValuesHolder.ofFloat(SCALE_X, 1.0f, 1.2f), PropertyValuesHolder.ofFloat(SCALE_Y, 1.0f, 1.2f));
        highlight.setDuration(500);
        highlight.setRepeatCount(ValueAnimator.INFINITE);
        highlight.setRepeatMode(ValueAnimator.REVERSE);
        highlight.start();
    }

    public void stopHighlight() {
        if (highlight != null) {
            highlight.cancel();
            highlight = null;
        }
        // cancel leaves the scale wherever the animation stood, for example 1.13, so it is reset
        // to 1.0 here. This also runs when no animator existed.
        imageView.setScaleX(1.0f);
        imageView.setScaleY(1.0f);
    }
}
