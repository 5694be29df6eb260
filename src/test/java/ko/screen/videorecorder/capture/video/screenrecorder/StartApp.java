package ko.screen.videorecorder.capture.video.screenrecorder;

import android.app.Notification;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.LinkedHashSet;

/**
 * Starts the app under Robolectric, its host here, as the launcher does, follows it to the
 * running FloatingService and prints what shows. Run it with {@code mvn -q test -Dtest=StartApp};
 * the default test run leaves it out.
 */
public class StartApp extends RecorderTestBase {

    @Test
    public void start() {
        launch();
        Notification notification = notification();
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - "
                + text(notification));
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.windowManager);
        for (View view : new LinkedHashSet<>(windowManager.getViews())) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (view.isAttachedToWindow() && params.type == service.windowType) {
                String name = view == service.bubbleView ? "floating bubble" : view == service.closeView ? "close target" : "window";
                System.out.println("Overlay " + name + ": " + view.getWidth() + "x" + view.getHeight() + " at " + params.x
                        + "," + params.y + (view.getVisibility() == View.VISIBLE ? "" : " (hidden until a drag)"));
            }
        }
    }
}
