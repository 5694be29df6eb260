/*
 * Keeps the drawing in an offscreen bitmap, layer, which layerCanvas draws into, while path holds
 * the stroke under the finger. A pen stroke is shown live from path and committed to layer when
 * the finger lifts. An eraser stroke is written to layer on every move, so the cleared area shows
 * while the finger moves. paint selects which of the two Paints a gesture uses, and the size and
 * colour setters change those Paints in place.
 */
package ko.screen.videorecorder.capture.video.screenrecorder.imgedit.fabric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the finger's strokes on a transparent layer over the image. The eraser clears strokes
 * from the layer, so that the image under the view shows again.
 */
public class DrawingView extends View {

    private final Paint penPaint = strokePaint();
    /**
     * Separate Paints keep the pen and eraser widths apart; both start with a stroke width of 0, a
     * hairline, until their size setter runs.
     */
    private final Paint eraserPaint = strokePaint();
    private final Path path = new Path();
    private Paint paint = penPaint;
    private Bitmap layer;
    private Canvas layerCanvas;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CLEAR makes every pixel under the stroke transparent in the layer, whatever the paint's
        // colour.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private static Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        return paint;
    }

    public void setPenColor(int color) {
        penPaint.setColor(color);
    }

    public void setPenSize(int size) {
        penPaint.setStrokeWidth(size);
    }

    public void setEraserSize(int size) {
        eraserPaint.setStrokeWidth(size);
    }

    public void usePen() {
        paint = penPaint;
    }

    public void useEraser() {
        paint = eraserPaint;
    }

    /** The view has no size of its own: it covers what its parent gives it, the image. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize with 0 takes an exact measure spec's size and gives 0 otherwise, so the view
        // needs an exact size from its layout, such as match_parent.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero size keeps the old layer, since createBitmap refuses an empty bitmap.
        if (width > 0 && height > 0) {
            Bitmap oldLayer = layer;
            layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
            // The old layer is stretched to the new size: going from 500x500 to 1000x500 moves a
            // mark at x 100 to x 200.
            if (oldLayer != null) {
                // the strokes stay on the same spot of the image
                layerCanvas.drawBitmap(oldLayer, null, new Rect(0, 0, width, height), null);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layer != null) {
            canvas.drawBitmap(layer, 0, 0, null);
        }
        // Only the pen's live stroke is drawn on screen; the eraser shows only through its effect
        // on the layer.
        if (paint == penPaint) {
            canvas.drawPath(path, penPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                if (paint == eraserPaint && layerCanvas != null) {
                    // The whole path so far is cleared again on each move; clearing a pixel twice
                    // changes nothing.
                    layerCanvas.drawPath(path, eraserPaint);
                }
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (layerCanvas != null) {
                    // Committing with the current paint puts a pen stroke into the layer; for the
                    // eraser it clears the last segment.
                    layerCanvas.drawPath(path, paint);
                }
                // Reset so that onDraw stops drawing the committed stroke a second time from path.
                path.reset();
                break;
            default:
                // Other actions are not handled and cause no redraw.
                return false;
        }
        invalidate();
        // Returning true, from ACTION_DOWN in particular, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
