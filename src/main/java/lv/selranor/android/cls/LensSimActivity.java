/*
 * Shows how a chosen lens on a chosen sensor would frame the scene, on top of the phone's live
 * camera preview. Intent extras give the simulated sensor size, focal range and crop factor, and
 * readCameraInfo reads the phone camera's physical sensor width and focal length. A seek bar or a
 * vertical swipe picks a focal length. updateFocus turns it either into a camera crop region
 * (digital zoom) or into a shrinking frame punched into a translucent overlay surface. Opening
 * follows the preview surface's callbacks: surfaceCreated opens the camera, onOpened builds the
 * session, onConfigured stores it, and updatePreview sends the repeating request carrying
 * cropRegion. cameraDevice, captureSession, currentFov and digitalZoomEnabled are shared by these
 * callbacks and are reset together when the camera or surface goes away.
 */
package lv.selranor.android.cls;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import lv.selranor.android.cls.cameralenssimulator.R;

public class LensSimActivity extends AppCompatActivity implements
        SurfaceHolder.Callback {

    private static final SparseIntArray orientations = new SparseIntArray();

    static {
        orientations.append(Surface.ROTATION_0, 90);
        orientations.append(Surface.ROTATION_90, 0);
        orientations.append(Surface.ROTATION_180, 270);
        orientations.append(Surface.ROTATION_270, 180);
    }

    SurfaceView previewView;
    SurfaceView overlayView;
    String cameraId;
    String sensorName;
    /**
     * Phone sensor width and focal length, overwritten in readCameraInfo; they keep 1 when that
     * method throws before reaching them.
     */
    double cameraSensorWidthMm = 1;
    double maxFocalLength = 1;
    /**
     * Rectangle sent as SCALER_CROP_REGION by updatePreview; stays null until applyZoom first
     * runs.
     */
    Rect cropRegion;
    /**
     * Horizontal angle of view of the phone camera in degrees, computed in readCameraInfo and only
     * shown as overlay text.
     */
    double cameraFov = 60;
    /**
     * Simulated sensor size in millimetres; onCreate replaces both from extras, defaulting to 10.
     */
    double sensorWidthMm = 36;
    double sensorHeightMm = 24;
    /**
     * Focal range in whole millimetres; the seek bar runs from 0 to maxFocus - minFocus, and
     * progress + minFocus is the focal length.
     */
    int minFocus = 11;
    int maxFocus = 400;
    /**
     * Angle of view at minFocus, scaled by cropFactor; set only in resizePreview.
     */
    double lensFov = 0;
    CheckBox digitalZoomBox;
    /**
     * Multiplies the width percentage and the angles in updateFocus; a value below 1 also draws a
     * tinted band inside the sensor frame.
     */
    double cropFactor = 1;
    int focusMm = 20;
    protected CameraDevice cameraDevice;
    protected CameraCaptureSession captureSession;
    protected CaptureRequest.Builder requestBuilder;
    CameraCharacteristics cameraCharacteristics;
    private SeekBar lensSeekBar;
    private String selectedCameraId;
    private Size outputSize;
    private ImageReader imageReader;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    /**
     * Set by startBackgroundThread and after each open in the surface callbacks; surfaceChanged
     * closes the camera only while it is true.
     */
    boolean cameraThreadStarted = false;
    /**
     * Not an angle: holds 100 when no crop is applied, or else the zoom percentage last passed to
     * applyZoom from updateFocus. updateFocus compares it with 100 to know whether a crop still
     * has to be undone.
     */
    double currentFov=100;
    boolean digitalZoomEnabled = false;
    LayoutInflater inflater = null;
    /**
     * Last seek bar progress, mirrored here so the swipe handler can compare against it.
     */
    int seekProgress = 0;
    /**
     * First finger's position at ACTION_DOWN; null when no swipe is in progress.
     */
    PointF touchAnchor;
    /**
     * Progress when the gesture began; the swipe's step count is added to this, not to the live
     * progress.
     */
    int startProgress=1;
    /**
     * Visible window frame captured at the end of onCreate; screenHeight decides how many pixels
     * of swipe make one millimetre.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Pixels of movement on either axis that are ignored before a swipe counts.
     */
    int touchSlop = 10;


    /**
     * Runs on the main thread, because openCamera passes a null handler and the caller is the main
     * thread.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
            // setChecked(false) fires the checkbox listener when the box was checked. With
            // cameraDevice already null, the zoom reset it triggers stops inside updatePreview,
            // and only the overlay is redrawn.
            digitalZoomBox.setChecked(false);
            digitalZoomEnabled = false;
            currentFov = 100;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int i) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.e("AndroidCameraApi", "onOpened");
            // The field must be set before createPreviewSession, which returns at once while it is
            // null.
            LensSimActivity.this.cameraDevice = cameraDevice;
            createPreviewSession();
        }
    };

    // 1 for the camera preview surface, 2 for the overlay surface, -1 otherwise
    private int surfaceIndex(SurfaceHolder holder) {
        if (holder.equals(previewView.getHolder()))
            return (1);
        if (holder.equals(overlayView.getHolder()))
            return (2);
        return (-1);
    }

    /**
     * zoom is a percentage. Below 100, the rectangle from OpticsMath.subjectRect over the active
     * array becomes the crop; at 100 or above, the whole active array is used. updateFocus passes
     * 100 and the checkbox passes 101, so both of those select the full array.
     */
    private void applyZoom(double zoom) {
        if (cameraCharacteristics == null)
            return;
        Rect m = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        float digitalZoomMax = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        // m is the sensor's active pixel array, the coordinate space that SCALER_CROP_REGION
        // expects.
        Rect newZoom = OpticsMath.subjectRect(m.width(), m.height(), zoom, sensorWidthMm, sensorHeightMm);
        if (zoom < 100)
            cropRegion = newZoom;
        else
            cropRegion = m;
        // The request is resent only when newZoom's right edge differs from the array width.
        // Otherwise the new cropRegion waits for the next updatePreview call.
        if (m.width() != newZoom.right)
            updatePreview();
    }


    /**
     * lockCanvas gives null while the overlay surface has no valid buffer, for example before
     * surfaceCreated, and then nothing is drawn. Every canvas that is locked is posted back, which
     * the surface requires before the next lock.
     */
    private void drawOverlay(double proc, double sensorWidthMm, double sensorHeightMm, double currentFov, int focusMm) {
        Canvas mCanvas = overlayView.getHolder().lockCanvas();
        if (mCanvas == null) {
            Log.e("AndroidCameraApi", "Cannot draw onto the canvas as it's null");
        } else {
            paintOverlay(mCanvas, proc, sensorWidthMm, sensorHeightMm, currentFov, focusMm);
            overlayView.getHolder().unlockCanvasAndPost(mCanvas);
        }
    }

    /**
     * Paints in layers, each over the last. It clears the surface, fills dark bands outside the
     * sensor frame and lighter bands between that frame and the preview view, then covers the
     * frame with translucent black. Next it punches a transparent hole of size proc, so the camera
     * image shows only there. Crop-factor bands, a crosshair, text and an angle fan go on top. For
     * proc above 5000 it returns before drawing anything.
     */
    private void paintOverlay(Canvas canvas, double proc, double sensorWidthMm, double sensorHeightMm, double currentFov, int focusMm) {
        if (proc > 5000)
            return;
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.TRANSPARENT);
        // The CLEAR mode ignores the colour and sets every pixel to fully transparent.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        // The sensor frame is the fitRect result at 100 percent, and every later layer is placed
        // against it.
        Rect SensorRectSize = OpticsMath.fitRect(canvas.getWidth(), canvas.getHeight(), 100, sensorWidthMm, sensorHeightMm);

        paint.setColor(Color.rgb(30, 30, 30));
        canvas.drawRect(0, 0, canvas.getWidth(), SensorRectSize.top, paint);
        canvas.drawRect(0, SensorRectSize.bottom, canvas.getWidth(), canvas.getHeight(), paint);
        canvas.drawRect(0, SensorRectSize.top, SensorRectSize.left, SensorRectSize.bottom, paint);
        canvas.drawRect(SensorRectSize.right, SensorRectSize.top, canvas.getWidth(), SensorRectSize.bottom, paint);


        // The preview view's bounds are used directly as canvas coordinates to place the light
        // bands between the frame and the preview's edges.
        int t = previewView.getTop();
        int b = previewView.getBottom();
        int l = previewView.getLeft();
        int r = previewView.getRight();

        paint.setColor(Color.rgb(155, 155, 155));
        canvas.drawRect(SensorRectSize.left, SensorRectSize.top, SensorRectSize.left+SensorRectSize.width(), t, paint);
        canvas.drawRect(SensorRectSize.left, b, SensorRectSize.left+SensorRectSize.width(), SensorRectSize.top+SensorRectSize.height(), paint);
        canvas.drawRect(SensorRectSize.left, t, l, b, paint);
        canvas.drawRect(r, t, SensorRectSize.left+SensorRectSize.width(), b, paint);



        paint.setColor(Color.argb(150, 0, 0, 0));
        // Alpha 150 black darkens the whole frame; the hole cut below removes it where the
        // simulated lens image falls.
        canvas.drawRect(SensorRectSize.left, SensorRectSize.top, SensorRectSize.left + SensorRectSize.width(), SensorRectSize.top + SensorRectSize.height(), paint);


        // The hole is sized from the preview view, not the canvas. Only its width and height are
        // used, and both are clamped to the frame, so a 1200-pixel width inside a 1000-pixel frame
        // becomes 1000.
        Rect procRect = OpticsMath.fitRect(previewView.getWidth(), previewView.getHeight(), proc, sensorWidthMm, sensorHeightMm);

        int procWidth = procRect.width();
        int procHeigth = procRect.height();

        if (procWidth > SensorRectSize.width())
            procWidth = SensorRectSize.width();
        if (procHeigth > SensorRectSize.height())
            procHeigth = SensorRectSize.height();

        // Centres the hole on the canvas using integer halves. A 501-pixel width on a 1080-pixel
        // canvas gives a left edge of 540 - 250 = 290.
        int pIn1x = canvas.getWidth() / 2 - procWidth / 2;
        int pIn1y = canvas.getHeight() / 2 - procHeigth / 2;
        int pIn2x = procWidth + pIn1x;
        int pIn2y = procHeigth + pIn1y;

        paint.setColor(Color.argb(150, 255, 0, 0));
        // The red rectangle is one pixel larger on every side. Clearing its inside leaves a
        // one-pixel red border around a fully transparent hole.
        canvas.drawRect(pIn1x - 1, pIn1y - 1, pIn2x + 1, pIn2y + 1, paint);
        canvas.drawRect(pIn1x, pIn1y, pIn2x, pIn2y, clearPaint);


        // With cropFactor below 1, a centred rectangle of the frame scaled by that factor is kept
        // clear, and the four bands around it get a red tint. A 1000 x 667 frame at 0.5 gives 500
        // x 334, since 333.5 rounds up.
        if (cropFactor < 1) {
            int rectWidth = (int) Math.round(SensorRectSize.width() * cropFactor);
            int rectHeight = (int) Math.round(SensorRectSize.height() * cropFactor);

            int p3x = canvas.getWidth() / 2 - rectWidth / 2;
            int p3y = canvas.getHeight() / 2 - rectHeight / 2;

            paint.setColor(Color.argb(100, 100, 0, 0));
            canvas.drawRect(SensorRectSize.left, SensorRectSize.top, SensorRectSize.right, p3y, paint);
            canvas.drawRect(SensorRectSize.left, p3y + rectHeight, SensorRectSize.right, SensorRectSize.bottom, paint);
            canvas.drawRect(SensorRectSize.left, p3y, p3x, p3y + rectHeight, paint);
            canvas.drawRect(p3x + rectWidth, p3y, SensorRectSize.right, p3y + rectHeight, paint);
        }

        paint.setColor(Color.argb(150, 255, 255, 255));
        paint.setStrokeWidth(4);
        // Four 50-pixel strokes run from 50 to 100 pixels out from the centre, leaving a 100-pixel
        // gap in the middle of the crosshair.
        canvas.drawLine(canvas.getWidth() / 2 - 100, canvas.getHeight() / 2, canvas.getWidth() / 2 - 50, canvas.getHeight() / 2, paint);
        canvas.drawLine(canvas.getWidth() / 2 + 50, canvas.getHeight() / 2, canvas.getWidth() / 2 + 100, canvas.getHeight() / 2, paint);
        canvas.drawLine(canvas.getWidth() / 2, canvas.getHeight() / 2 - 100, canvas.getWidth() / 2, canvas.getHeight() / 2 - 50, paint);
        canvas.drawLine(canvas.getWidth() / 2, canvas.getHeight() / 2 + 50, canvas.getWidth() / 2, canvas.getHeight() / 2 + 100, paint);


        paint.setColor(Color.rgb(200, 200, 200));
        paint.setTextSize(100);
        paint.setTextAlign(Paint.Align.LEFT);
        // This currentFov is the parameter, which updateFocus fills with the lens angle, not the
        // field of the same name. Rounding to two places works like this: 63.456 becomes 6345.6,
        // rounds to 6346, and divides to 63.46.
        double roundedFov = (double) Math.round(currentFov * 100) / 100;
        canvas.drawText("F" + " " + String.valueOf(focusMm) + "mm", Math.round(canvas.getWidth() - canvas.getWidth() / 4), 100, paint);
        canvas.drawText("FOV" + " " + String.valueOf(roundedFov) + "\u00B0", SensorRectSize.left + 10, 100, paint);
        paint.setTextSize(30);
        double roundedLensFov = (double) Math.round(lensFov * 100) / 100;
        double roundedCameraFov = (double) Math.round(cameraFov * 100) / 100;
        // The long division by 100L truncates, so 87.65 gives 8765 and then 87. The result holds
        // whole percents only.
        double procInt = Math.round(Math.round(proc * 100) / 100L);
        canvas.drawText("Camera FOV (hor)" + " " + String.valueOf(roundedCameraFov) + "\u00B0", SensorRectSize.left + 10, SensorRectSize.bottom - 50, paint);
        canvas.drawText("Lens FOV (max)" + " " + String.valueOf(roundedLensFov) + "\u00B0", SensorRectSize.left + 10, SensorRectSize.bottom - 20, paint);
        canvas.drawText("Proc of screen" + " " + String.valueOf(procInt) + "%", SensorRectSize.left + 10, SensorRectSize.bottom - 80, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Sensor" + ": " + sensorName, Math.round(SensorRectSize.left + SensorRectSize.width() - 10), SensorRectSize.bottom - 80, paint);
        canvas.drawText(String.valueOf(this.sensorWidthMm) + " x " + String.valueOf(this.sensorHeightMm), Math.round(SensorRectSize.left + SensorRectSize.width() - 10), SensorRectSize.bottom - 50, paint);


        // field-of-view indicator in the upper left corner
        int cX = SensorRectSize.left + 150;
        int cY = SensorRectSize.top + 250;
        int radius = 100;

        // The two rays sit at half the angle each side of straight up, and sin(90° - fov/2) is
        // their vertical part. For 60°, addY = round(100·sin 60°) = 87 and addX = 50, so the rays
        // end at (cX ± 50, cY - 87).
        int addY = (int) Math.round(radius * Math.sin(0.5 * Math.PI - (0.5 * Math.toRadians(currentFov))));
        int addX = (int) Math.round(radius * Math.cos(0.5 * Math.PI - (0.5 * Math.toRadians(currentFov))));
        canvas.drawLine(cX, cY, cX + addX, cY - addY, paint);
        canvas.drawLine(cX, cY, cX - addX, cY - addY, paint);


        final RectF oval = new RectF();
        oval.set(cX - 50, cY - 50, cX + 50, cY + 50);

        // Canvas angles run clockwise from three o'clock, so 270 points up. A 60° view starts at
        // 240 and sweeps 60, centring the 50-pixel arc between the rays.
        int startAngle = (int) (270 - currentFov / 2);
        int sweepAngle = (int) Math.round(currentFov);
        Path path = new Path();
        path.arcTo(oval, startAngle, sweepAngle, true);

        canvas.drawPath(path, paint);
        Log.i("AndroidCameraApi", "startAngle:" + startAngle + "sweepAngle:" + sweepAngle);
    }


    /**
     * Takes a focal length in millimetres, not seek bar progress. With digital zoom on,
     * the camera crop simulates the lens and the overlay shows the full frame (100). With it off,
     * the crop stays full and the overlay frame shrinks to widthProcentage.
     */
    private void updateFocus(int focalLength) {
        // Three values come from one focal length: the frame width as a percentage, the crop
        // percentage for digital zoom, and the horizontal angle. All three are scaled by
        // cropFactor.
        double widthProcentage = OpticsMath.focusRatio(cameraSensorWidthMm, maxFocalLength, sensorWidthMm, focalLength) * cropFactor;
        double hor_FovProc = OpticsMath.cropFactorFromAngles(cameraSensorWidthMm, maxFocalLength, sensorWidthMm, focalLength) * cropFactor;
        double horfov = OpticsMath.angleOfViewDegrees(sensorWidthMm, focalLength) * cropFactor;

        // With zoom on, currentFov records the crop percentage, and the else branch relies on that
        // value to undo the crop later.
        if (digitalZoomEnabled) {
            applyZoom(hor_FovProc);
            drawOverlay(100, sensorWidthMm, sensorHeightMm, horfov, focalLength);
            currentFov = hor_FovProc;
        } else {
            // Undoes the crop only once after zoom is switched off. Later slider moves with zoom
            // off only redraw the overlay.
            if (currentFov != 100) {
                applyZoom(100);
                currentFov = 100;
            }
            drawOverlay(widthProcentage, sensorWidthMm, sensorHeightMm, horfov, focalLength);
        }
    }


    /**
     * Reads the characteristics of cameraId and derives the phone's horizontal and vertical angle
     * of view. Any exception ends the method, and the fields not yet assigned keep their earlier
     * values.
     */
    private void readCameraInfo() {
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            double hfov = 0;
            double vfov = 0;
            double maxfocus = 0;
            Log.e("AndroidCameraApi", "is camera open");
            selectedCameraId = cameraId;
            cameraCharacteristics = manager.getCameraCharacteristics(selectedCameraId);
            SizeF physicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float[] focl = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            Log.d("AndroidCameraApi", "sensor width:" + String.valueOf(physicalSize.getWidth()));
            Log.d("AndroidCameraApi", "sensor heigth:" + String.valueOf(physicalSize.getHeight()));
            // The loop leaves maxfocus holding the last focal length the camera lists, whatever
            // its size.
            for (int i = 0; i < focl.length; i++) {
                Log.d("AndroidCameraApi", "maxfocus:" + String.valueOf(focl[i]));
                maxfocus = focl[i];
            }


            if (maxfocus > 0 && physicalSize != null) {
                // The angle of view is 2·atan(width / 2f). A 5.6 mm wide sensor at 4.7 mm gives
                // 2·atan(0.596), about 61.6°.
                hfov = 2 * Math.atan(physicalSize.getWidth() / (2 * maxfocus));
                vfov = 2 * Math.atan(physicalSize.getHeight() / (2 * maxfocus));
                hfov = Math.toDegrees(hfov);
                vfov = Math.toDegrees(vfov);
            }


            cameraSensorWidthMm = physicalSize.getWidth();
            maxFocalLength = maxfocus;
            cameraFov = hfov;
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The first SurfaceTexture output size sets the aspect that resizePreview uses, so
            // readCameraInfo must run before it.
            outputSize = map.getOutputSizes(SurfaceTexture.class)[0];
            Log.d("AndroidCameraApi", "Hor FOV  " + String.valueOf(hfov) + " deg");
            Log.d("AndroidCameraApi", "Vert FOV  " + String.valueOf(vfov) + " deg");
        } catch (Exception ex) {
            Log.d("AndroidCameraApi", "errr:");
        }
    }

    private void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            // Dropping the session with the device makes updatePreview return early until
            // onConfigured stores a new one.
            captureSession = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Sizes the preview view for the widest lens setting, minFocus. Its width starts as the sensor
     * frame fitted to the visible window, and its height as the full window height. When
     * lensPercentage exceeds 100, the width is divided by lensPercentage/100 and the height
     * follows the camera output's aspect.
     */
    private void resizePreview() {
        ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
        double lensPercentage = OpticsMath.focusRatio(cameraSensorWidthMm, maxFocalLength, sensorWidthMm, minFocus);
        lensFov = OpticsMath.angleOfViewDegrees(sensorWidthMm, minFocus) * cropFactor;

        Rect winRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(winRect);
        double winRectWidth = winRect.width();
        double winRectHeigth = winRect.height();
        double cameraOutPutRectWidth = outputSize.getWidth();
        double cameraOutPutRectHeigth = outputSize.getHeight();

        Rect maxWinCamFillRect = OpticsMath.fitRect(winRectWidth, winRectHeigth, 100, sensorWidthMm, sensorHeightMm);
        double previewWidth = maxWinCamFillRect.width();
        double previewsHeight = winRectHeigth;

        // Example: a 1800-pixel frame with lensPercentage 150 gives a width of 1200, and a 1920 x
        // 1080 output then gives a height of 675.
        if (lensPercentage > 100) {
            double factor = lensPercentage / 100;
            double outputAspect = cameraOutPutRectWidth / cameraOutPutRectHeigth;
            previewWidth = previewWidth / factor;
            if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
                previewsHeight = (cameraOutPutRectHeigth / cameraOutPutRectWidth * previewWidth);
            else
                previewsHeight = (previewWidth / outputAspect);

        }
        layoutParams.width = (int) Math.round(previewWidth);
        layoutParams.height = (int) Math.round(previewsHeight);
        // Changing the layout fires the layout listener from onCreate, which rebuilds the session
        // for an open camera.
        previewView.setLayoutParams(layoutParams);
    }

    /**
     * Re-reads characteristics and the output size before opening. Opening is asynchronous: the
     * device only arrives later in onOpened.
     */
    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        Log.e("AndroidCameraApi", "is camera open");
        try {
            selectedCameraId = cameraId;
            cameraCharacteristics = manager.getCameraCharacteristics(selectedCameraId);
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            outputSize = map.getOutputSizes(SurfaceTexture.class)[0];
            // The permissions are requested, and opening is skipped, while CAMERA is not granted.
            // Request code 200 must match onRequestPermissionsResult, which opens the camera
            // after a grant.
            if (ContextCompat.checkSelfPermission(LensSimActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(LensSimActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                return;
            }
            // With a null handler, the state callbacks run on the calling thread's looper.
            manager.openCamera(selectedCameraId, cameraStateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Log.e("AndroidCameraApi", "openCamera X");
    }


    /**
     * Builds a preview request whose only target is the preview surface and creates a session for
     * it. Its callbacks also use the calling thread, because the handler is null.
     */
    protected void createPreviewSession() {
        // A camera still opening gets its session from onOpened.
        if (cameraDevice == null)
            return;
        try {
            Log.d("AndroidCameraApi", "CAMERA PREVIEW CREATE:");
            List<Surface> surfaces = new ArrayList<>(1);
            Surface previewSurface = previewView.getHolder().getSurface();
            surfaces.add(previewSurface);
            Log.e("AndroidCameraApi", "surface:" + previewSurface);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            cameraDevice.createCaptureSession(
                    surfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // The camera may have been closed while the session was being
                            // configured; the new session is then not stored.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = cameraCaptureSession;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            Toast.makeText(LensSimActivity.this, "Configuration change",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports portrait only when the width is strictly less than the height, so a square display
     * counts as landscape; for example 1080 x 2340 is portrait.
     */
    public int getScreenOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        if ((width != height && width < height)) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    protected void startBackgroundThread() {
        backgroundThread = new HandlerThread("Camera Background");
        backgroundThread.start();
        // backgroundHandler is passed to setRepeatingRequest in updatePreview and is null until
        // this runs.
        backgroundHandler = new Handler(backgroundThread.getLooper());
        cameraThreadStarted = true;
    }

    protected void stopBackgroundThread() {

        if (backgroundThread == null)
            return;
        // quitSafely lets queued messages finish, and join waits for the thread to end. If the
        // join is interrupted, the fields stay set, so a later call tries again.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
            cameraThreadStarted = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // Extras are read before readCameraInfo and resizePreview, which both use the sensor size,
        // focal range and crop factor. Focal lengths are rounded to whole millimetres, so 17.5
        // becomes 18.
        cameraId = extras.getString("CameraId", "0");
        sensorName = extras.getString("sensorName", "");
        sensorWidthMm = extras.getDouble("sensorWidth", 10);
        sensorHeightMm = extras.getDouble("sensorHeight", 10);
        minFocus = (int) Math.round(extras.getDouble("lensFocusFrom", 18));
        maxFocus = (int) Math.round(extras.getDouble("lensFocusTo", 100));
        cropFactor = extras.getDouble("cropFactor", 1);
        focusMm=minFocus;
        setContentView(R.layout.lens_sim_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        readCameraInfo();

        inflater = LayoutInflater.from(getBaseContext());
        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        int h = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, h);
        // The controls layout is added over the camera layout and fills the whole window.
        View viewcontrol = inflater.inflate(R.layout.lens_sim_controls, null);
        addContentView(viewcontrol, lp);

        getWindow().setFormat(PixelFormat.UNKNOWN);
        previewView = findViewById(R.id.camerapreview);
        previewView.getHolder().addCallback(this);
        previewView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.e("AndroidCameraApi", "onLayoutChange -----------------------------l");
                // Rebuilds the session after a resize so that capture matches the new surface.
                // Before the camera is open, onOpened does this instead.
                if (cameraDevice != null) {
                    createPreviewSession();
                }
            }
        });

        overlayView = findViewById(R.id.overlay);
        overlayView.getHolder().addCallback(this);
         // A translucent format plus media-overlay Z order puts the overlay surface above the
         // preview surface while keeping it transparent where it is cleared.
         overlayView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        overlayView.setZOrderMediaOverlay(true);
        resizePreview();
        lensSeekBar = findViewById(R.id.seekBar);
        // A focal range of 18 to 55 gives progress 0 to 37. The listener is attached afterwards,
        // so this setProgress does not call updateFocus.
        lensSeekBar.setMax(maxFocus - minFocus);
        lensSeekBar.setProgress(seekProgress);
        lensSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekProgress = progress;
                // Progress 12 with minFocus 18 selects 30 mm.
                focusMm = progress + minFocus;
                updateFocus(focusMm);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        digitalZoomBox = findViewById(R.id.digitalZoomChb);
        digitalZoomBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                digitalZoomEnabled = isChecked;
                // Unchecking passes 101 so that applyZoom picks the full array. updateFocus then
                // sees currentFov still holding the old zoom value, calls applyZoom(100) and sets
                // it back to 100.
                if (!digitalZoomEnabled) {
                    applyZoom(101);
                }
                updateFocus(focusMm);
            }
        });
        Rect winRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(winRect);
        screenWidth = winRect.width();
        screenHeight = winRect.height();

    }


    @Override
    public void onPause() {
        Log.e("AndroidCameraApi", "onPause");
        // The camera is closed before its thread is stopped.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, which is CAMERA, the first permission in openCamera's
        // request. A denial ends the activity; a grant opens the camera.
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(LensSimActivity.this, "Sorry!!!, you can't use this app without granting permission", Toast.LENGTH_LONG).show();
            finish();
        } else if (requestCode == 200 && grantResults.length > 0) {
            openCamera();
        }
    }

    @Override
    public void onResume() {
        Log.e("AndroidCameraApi", "onResume");
        super.onResume();
        // The camera itself is opened from surfaceCreated, once the preview surface exists.
        startBackgroundThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        int n = surfaceIndex(holder);
       if (n == 1) {
            // closeCamera clears the field, so whether the camera was open is read first.
            boolean wasOpen = cameraDevice != null;
            if (cameraThreadStarted)
                closeCamera();
            if (wasOpen) {
                try {
                    Log.e("AndroidCameraApi", "OpenCamera1");
                    openCamera();
                    createPreviewSession();
                    cameraThreadStarted = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else if (n == 2) {
            updateFocus(focusMm);
        }
        Log.e("AndroidCameraApi", "surface  Changed " + n);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int n = surfaceIndex(holder);
        if (n == 1) {
            // onResume has usually started it already.
            if (backgroundThread == null)
                startBackgroundThread();
            Log.e("AndroidCameraApi", "OpenCamera2");
            // openCamera already refreshes the characteristics; readCameraInfo then recomputes the
            // phone's angle of view and sensor width.
            openCamera();
            readCameraInfo();
            cameraThreadStarted = true;
        }
        Log.e("AndroidCameraApi", "surface  Created " + n);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        int n = surfaceIndex(holder);
        if (n == 1) {
            stopBackgroundThread();
            closeCamera();
            cameraThreadStarted = false;
            // Unchecking fires the listener when the box was checked. With the camera closed, the
            // crop reset it triggers stops in updatePreview.
            digitalZoomBox.setChecked(false);
            digitalZoomEnabled = false;
            currentFov = 100;
        }
        Log.e("AndroidCameraApi", "surface  Destroyed " + n);
    }

    // A vertical swipe moves the focal length slider proportionally to the screen height
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        int pointerIndex = event.getActionIndex();
        int maskedAction = event.getActionMasked();

        switch (maskedAction) {

            case MotionEvent.ACTION_DOWN: {
                touchAnchor = new PointF();
                touchAnchor.x = event.getX(pointerIndex);
                touchAnchor.y = event.getY(pointerIndex);
                startProgress=seekProgress;
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchAnchor = null;
                startProgress=seekProgress;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                touchAnchor = null;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (touchAnchor != null) {
                    // Upward movement gives a positive diffY, so swiping up lengthens the focal
                    // length.
                    // The anchored first finger keeps index 0; a second finger's position is not
                    // measured against it.
                    int diffY = (int) (touchAnchor.y - event.getY(0));
                    float currentX = event.getX(0);
                    int diffX = (int) (currentX - touchAnchor.x);
                    // The movement counts once either axis passes the slop and the motion is more
                    // vertical than horizontal.
                    if ((Math.abs(diffY) > touchSlop || Math.abs(diffX) > touchSlop) && (Math.abs(diffY) > Math.abs(diffX))) {
                        int lensTravel = Math.abs(maxFocus - minFocus);
                        if (lensTravel == 0) {
                            Log.d("AndroidCameraApi", "CAMERA_MAX_LENS:" + maxFocus + " CAMERA_MIN_LENS:" + minFocus);
                            lensTravel = 1;
                        }

                        // scrDivider is pixels per millimetre of focal length. With a height of
                        // 2000 and a travel of 37 it is 54, so a 270-pixel swipe adds 5 to
                        // startProgress.
                        int scrDivider = screenHeight / lensTravel;
                        if (scrDivider == 0) {
                            Log.d("AndroidCameraApi", "SCREEN_HEIGHT:" + screenHeight + "  LenssTravel:" + lensTravel);
                            scrDivider = 1;
                        }
                        diffY = diffY / scrDivider;
                        int progressToSet = 0;
                        if (Math.abs(diffY) >= 1) {
                            progressToSet = startProgress + diffY;


                            // The result is clamped to the seek bar's range. setProgress then
                            // fires onProgressChanged, which redraws through updateFocus.
                            if (progressToSet > lensTravel)
                                progressToSet = lensTravel;
                            if (progressToSet < 0)
                                progressToSet = 0;
                            if (progressToSet != seekProgress)
                                lensSeekBar.setProgress(progressToSet);
                        }
                    }
                }
                break;
            }
            default:
                break;

        }

        // Every event is consumed, so the move and up events of the gesture keep arriving here.
        return true;
    }

    /**
     * Sends the preview request with auto control mode and the current crop. It replaces any
     * repeating request already running on the session.
     */
    protected void updatePreview() {
        // Until onConfigured, the request is only kept in cropRegion.
        if (cameraDevice == null || captureSession == null) {
            Log.e("AndroidCameraApi", "updatePreview error, return");
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
