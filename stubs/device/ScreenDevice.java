/*
 * Imitates the device screen for Robolectric: grantScreenCapture answers the activity's pending
 * capture request with a MediaProjection binder, and each acquireLatestImage builds a fresh
 * single-colour frame with padded rows.
 */
package device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's screen, which Robolectric does not have. It answers the system's
 * screen-capture consent with a MediaProjection, and, as the ImageReader's shadow, gives each
 * reader a frame of the screen: a plain screen of one colour, whose rows are padded as a
 * device's often are. Registered in robolectric.properties.
 */
@Implements(ImageReader.class)
public class ScreenDevice extends ShadowImageReader {

    /** The colour of the whole screen, as ARGB. */
    public static final int SCREEN_COLOR = 0xFF1565C0;
    private static final int ROW_PADDING_PIXELS = 16;
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    @RealObject
    private ImageReader reader;

    /** Accepts the consent that the activity asked for with createScreenCaptureIntent. */
    public static void grantScreenCapture(Activity activity) throws ClassNotFoundException {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        final Binder binder = new Binder();
        final Class<?> projectionType = Class.forName("android.media.projection.IMediaProjection");
        Object projection = Proxy.newProxyInstance(projectionType.getClassLoader(), new Class<?>[]{projectionType},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "asBinder":
                                return binder;
                            case "applyVirtualDisplayFlags":
                                return args[0];
                            default:
                                Class<?> type = method.getReturnType();
                                return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                        }
                    }
                });
        binder.attachInterface((android.os.IInterface) projection, projectionType.getName());
        Intent data = new Intent();
        data.putExtra(EXTRA_MEDIA_PROJECTION, binder);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    @Implementation
    protected Image acquireLatestImage() {
        // Android returns null when no new frame is waiting, but this stub returns a new frame of
        // the reader's size on every call, with no limit on how many images are open.
        return new Frame(reader.getWidth(), reader.getHeight());
    }

    /** One frame of the screen in RGBA_8888, in the byte order of the device's ARGB_8888 bitmaps. */
    private static class Frame extends Image {

        private final int width;
        private final int height;
        private final Plane plane;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            final int rowStride = (width + ROW_PADDING_PIXELS) * 4;
            final ByteBuffer pixels = ByteBuffer.allocate(rowStride * height);
            Bitmap screen = Bitmap.createBitmap(width + ROW_PADDING_PIXELS, height, Bitmap.Config.ARGB_8888);
            screen.eraseColor(SCREEN_COLOR);
            screen.copyPixelsToBuffer(pixels);
            screen.recycle();
            pixels.rewind();
            plane = new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            };
        }

        @Override
        public int getFormat() {
            return android.graphics.PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{plane};
        }

        /**
         * Does nothing here, whereas a real Image frees its buffers on close and then throws on
         * further use.
         */
        @Override
        public void close() {
        }
    }
}
