/*
 * Paints an evenly spaced gradient over eight fixed colours, and keeps the picked colour and the
 * thumb's position as a 0..1 fraction of the width. Touches set both through colorAt, which
 * interpolates between the same stops, so the picked colour matches what is drawn. setColor moves
 * the thumb only for an exact stop colour.
 */
package ko.screen.videorecorder.capture.video.screenrecorder.imgedit.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar of colours; a touch picks the colour under the finger.
 */
public class ColorSeekBar extends View {

    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE};
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorChangeListener listener;
    private int color = Color.BLACK;
    private float fraction;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4);
        thumbPaint.setColor(Color.DKGRAY);
    }

    public int getColor() {
        return color;
    }

    /** Sets the colour; the thumb moves to it when the bar holds it. */
    public void setColor(int color) {
        this.color = color;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                // YELLOW, index 2 of the 8 stops, puts the thumb at 2/7 ≈ 0.29; a colour not in
                // the list leaves the thumb where it was.
                fraction = (float) i / (COLORS.length - 1);
            }
        }
        invalidate();
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The gradient is laid out in pixels, so it is rebuilt for each new width; a null
        // positions array spreads the stops evenly.
        barPaint.setShader(new LinearGradient(0, 0, width, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        float x = fraction * getWidth();
        // The thumb is an 8 px outlined bar centred on the fraction.
        canvas.drawRect(x - 4, 0, x + 4, getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A view not yet laid out has width 0, which would divide by zero below.
        if (getWidth() == 0) {
            return false;
        }
        // Every action, down, move or up, picks again. The fraction is clamped, so a finger past
        // either end picks the end colour.
        fraction = Math.max(0, Math.min(1, event.getX() / getWidth()));
        color = colorAt(fraction);
        invalidate();
        if (listener != null) {
            // Alpha is always 255 because colorAt builds opaque colours; the third value is the
            // fraction as a percentage, 0 to 100.
            listener.onColorChanged(color, Color.alpha(color), Math.round(fraction * 100));
        }
        return true;
    }

    /** The gradient's colour at a fraction of the bar's width. */
    private static int colorAt(float fraction) {
        float position = fraction * (COLORS.length - 1);
        // Capping index at 6 keeps index + 1 in range at fraction 1, where t becomes 1 and the
        // result is WHITE. For 0.5: position 3.5, index 3 (GREEN), t 0.5 toward CYAN, giving
        // rgb(0, 255, 128).
        int index = Math.min((int) position, COLORS.length - 2);
        float t = position - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    public interface ColorChangeListener {

        void onColorChanged(int currentColor, int alpha, int fraction);
    }
}
