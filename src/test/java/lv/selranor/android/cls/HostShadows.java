/*
 * Gives tests the surface and camera behaviour a device would supply. DrawableSurfaceView swaps
 * SurfaceView's holder for one whose lockCanvas draws into an off-screen bitmap and records each
 * string passed to drawText, and create replays the surfaceCreated and surfaceChanged callbacks.
 * LooperCameraDevice supplies a handler to capture-session creation when the caller passes none.
 * Test classes turn these on through their Config shadows list.
 */
package lv.selranor.android.cls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/** Gives Robolectric, the app's host here, what a device does for the app's surfaces and camera. */
public class HostShadows {

    /** A surface that hands out a bitmap canvas the size of its view and keeps the last frame's texts. */
    @Implements(SurfaceView.class)
    public static class DrawableSurfaceView extends ShadowSurfaceView {
        /**
         * Shared between the holder's canvas and the static accessors. It is cleared at each
         * lockCanvas, so it holds only the latest frame.
         */
        final List<String> texts = new ArrayList<>();
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                texts.clear();
                // A new bitmap is made for every frame. Math.max(1, …) is used because
                // Bitmap.createBitmap rejects a zero width or height, which a view has before
                // layout.
                Bitmap frame = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888);
                return new Canvas(frame) {
                    @Override
                    public void drawText(String text, float x, float y, Paint paint) {
                        texts.add(text);
                        super.drawText(text, x, y, paint);
                    }
                };
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /** Tells the view's callbacks that its surface exists and has its size, as a device does;
         * returns the texts then drawn. */
        static List<String> create(SurfaceView view) {
            // extract returns this shadow only when DrawableSurfaceView is configured for the
            // running test.
            DrawableSurfaceView surface = Shadow.extract(view);
            // The loop runs over a copy, so a callback that adds or removes callbacks does not
            // disturb it. surfaceCreated always comes before surfaceChanged, and the size comes
            // from the view's current width and height.
            for (SurfaceHolder.Callback callback : new ArrayList<>(surface.holder.getCallbacks())) {
                callback.surfaceCreated(surface.holder);
                callback.surfaceChanged(surface.holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
            return surface.texts;
        }

        static List<String> texts(SurfaceView view) {
            return ((DrawableSurfaceView) Shadow.extract(view)).texts;
        }
    }

    /** A null handler means the calling thread's looper, as on Android. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class LooperCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // With a null handler, the session callbacks are posted to the calling thread's
            // looper, which the tests' idle calls then drain.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }
}
