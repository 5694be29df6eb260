/*
 * Reads and writes the FloatingService's bubble state directly: bubbleParams, bubbleView,
 * closeView and the shrink task on mainHandler. A gesture runs down, move, up. Down records where
 * the bubble and the finger started. Move turns the finger's offset into a clamped window position
 * once it passes the touch slop. Up chooses between tap, close and snap by the bubbleDragged flag
 * that move set.
 */
package ko.screen.videorecorder.capture.video.screenrecorder;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Moves the floating bubble with the finger. Dropped on the close target it stops the service;
 * dropped elsewhere it snaps to the nearer side and its place is saved. A touch that does not
 * move is a tap, handed to FloatingService.onClick. Every event is passed on, so that the long
 * press still fires.
 */
public class BubbleTouchListener implements View.OnTouchListener {

    private final FloatingService service;
    private final int screenHeight;
    private final SharedPreferences prefs;
    private int startX;
    private int startY;
    private float touchX;
    private float touchY;

    public BubbleTouchListener(FloatingService service, int screenHeight, SharedPreferences prefs) {
        this.service = service;
        this.screenHeight = screenHeight;
        this.prefs = prefs;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels the pending shrink and any running animation and restores
                // full size and opacity, so the bubble is at normal size while it is handled.
                service.mainHandler.removeCallbacks(service.shrinkBubbleTask);
                service.bubbleView.animate().cancel();
                service.bubbleView.setScaleX(1.0f);
                service.bubbleView.setScaleY(1.0f);
                service.floatImage.setAlpha(1.0f);
                service.bubbleDragged = false;
                startX = service.bubbleParams.x;
                startY = service.bubbleParams.y;
                // Raw screen coordinates are used because the view moves with its window;
                // view-relative ones would shift under the finger.
                touchX = event.getRawX();
                touchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - touchX);
                int dy = (int) (event.getRawY() - touchY);
                if (!service.bubbleDragged) {
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    // Below the slop on both axes the gesture is still a tap, and the bubble does
                    // not move.
                    if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
                        break;
                    }
                    service.bubbleDragged = true;
                    // Once it is a drag, the pending long press is cancelled so that releasing
                    // does not also fire it.
                    view.cancelLongPress();
                    service.closeView.setVisibility(View.VISIBLE);
                }
                int width = service.windowManager.getDefaultDisplay().getWidth();
                // Clamped to keep the bubble on screen: with width 1080 and a 150 px bubble, x
                // stays in 0..930, so startX 900 plus dx 100 lands on 930.
                service.bubbleParams.x = Math.max(0, Math.min(startX + dx, width - service.bubbleView.getWidth()));
                service.bubbleParams.y = Math.max(0, Math.min(startY + dy, screenHeight - service.bubbleView.getHeight()));
                service.windowManager.updateViewLayout(service.bubbleView, service.bubbleParams);
                break;
            case MotionEvent.ACTION_UP:
                service.closeView.setVisibility(View.GONE);
                if (!service.bubbleDragged) {
                    service.onClick(view);
                } else if (isOverCloseTarget()) {
                    service.stopSelf();
                } else {
                    snapToSide();
                }
                break;
            default:
                break;
        }
        // Returning false leaves the event to the view's own handling, which is what lets the long
        // press fire.
        return false;
    }

    private boolean isOverCloseTarget() {
        Rect close = new Rect(service.closeParams.x, service.closeParams.y,
                service.closeParams.x + service.closeView.getWidth(), service.closeParams.y + service.closeView.getHeight());
        // Rect.intersect is true when the two rectangles overlap at all; it also shrinks close to
        // the overlap, which is why close is a fresh Rect on each call.
        return close.intersect(service.bubbleParams.x, service.bubbleParams.y,
                service.bubbleParams.x + service.bubbleView.getWidth(), service.bubbleParams.y + service.bubbleView.getHeight());
    }

    private void snapToSide() {
        int width = service.windowManager.getDefaultDisplay().getWidth();
        int bubbleWidth = service.bubbleView.getWidth();
        // Splits at the middle of the allowed range: width 1080 and bubble 150 give 465, so x 400
        // goes to 0 and x 500 goes to 930. y is kept.
        service.bubbleParams.x = service.bubbleParams.x < (width - bubbleWidth) / 2 ? 0 : width - bubbleWidth;
        service.windowManager.updateViewLayout(service.bubbleView, service.bubbleParams);
        // The snapped spot is saved as posX and posY, and the bubble shrinks again after 1.5 s.
        prefs.edit().putInt("posX", service.bubbleParams.x).putInt("posY", service.bubbleParams.y).apply();
        service.mainHandler.postDelayed(service.shrinkBubbleTask, 1500);
    }
}
