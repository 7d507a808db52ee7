/*
 * Tests the camera list and the lens simulator against cameras registered on Robolectric's
 * CameraManager shadow. addCamera builds characteristics with a sensor size and a single focal
 * length. openLensSim enables the camera feature and permission, then walks the main menu to the
 * camera list (code 4), the parameters screen (code 1, section "CameraLens") and LensSimActivity.
 * startPreview brings up both surfaces and drains the looper, so the camera opens, the session
 * configures and an overlay frame is drawn. Tests then read cameraDevice, captureSession,
 * requestBuilder, focusMm and the overlay's texts.
 */
package lv.selranor.android.cls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import lv.selranor.android.cls.cameralenssimulator.R;

/** The lens simulator flow (J2, J3, J4) from the main menu, with cameras on the host's camera manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.DrawableSurfaceView.class, HostShadows.LooperCameraDevice.class})
public class LensSimFlowTest {

    /** A camera with a 4000 x 3000 active array and one 1920 x 1080 preview size. */
    static void addCamera(String id, int facing, float width, float height, float focalLength) {
        // The 4000 x 3000 active array is the space that crop rectangles are measured in, and the
        // single 1920 x 1080 output gives the preview a 16:9 shape.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics keys = shadowOf(characteristics);
        keys.set(CameraCharacteristics.LENS_FACING, facing);
        keys.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(width, height));
        keys.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        keys.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        keys.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        keys.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        Context app = RuntimeEnvironment.getApplication();
        // Each call adds a camera to the application's CameraManager, so registering twice in one
        // test gives duplicate entries with separate ids.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    static void addBackAndFrontCameras() {
        // The back camera sees 2·atan(2.8/4.4) = 64.94° across.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 5.6f, 4.2f, 4.4f);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 3.6f, 2.7f, 4.0f);
    }

    static CameraSelectActivity openCameraList() {
        return CompareFlowTest.start(CameraSelectActivity.class, new Intent());
    }

    /** Main menu, lens simulator, the back camera, full frame 18-55 mm. */
    static ActivityController<LensSimActivity> openLensSim() {
        Context app = RuntimeEnvironment.getApplication();
        // The camera feature flag and the camera permission are set before the main menu is
        // launched.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addBackAndFrontCameras();
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.FovBtn).performClick();
        IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, select.requestCode);
        CameraSelectActivity list = CompareFlowTest.start(CameraSelectActivity.class, select.intent);
        ListView cameras = list.findViewById(R.id.KameruSaraksts);
        // Row 0 is the back camera "0", and its result feeds the next step of the main menu.
        shadowOf(cameras).performItemClick(0);
        shadowOf(main).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        IntentForResult params = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, params.requestCode);
        assertEquals("CameraLens", params.intent.getStringExtra("prefSection"));
        shadowOf(main).receiveResult(params.intent, Activity.RESULT_OK, CompareFlowTest.enterParams(params.intent, 1, "18", "55"));

        Intent sim = shadowOf(main).getNextStartedActivity();
        assertEquals(LensSimActivity.class.getName(), sim.getComponent().getClassName());
        assertEquals("0", sim.getStringExtra("CameraId"));
        assertEquals(55, sim.getDoubleExtra("lensFocusTo", 0), 1e-9);
        return Robolectric.buildActivity(LensSimActivity.class, sim).setup();
    }

    /** The preview's surface comes up, the camera opens and the preview session starts. */
    static LensSimActivity startPreview(LensSimActivity sim) {
        // The preview surface comes up first and then the overlay. idle runs the posted open and
        // session callbacks.
        HostShadows.DrawableSurfaceView.create(sim.previewView);
        HostShadows.DrawableSurfaceView.create(sim.overlayView);
        CompareFlowTest.idle();
        return sim;
    }

    // Unlike CompareFlowTest.touch, no surface offset is added: x and y go to onTouchEvent as
    // given, and all three events share one timestamp.
    static void swipe(Activity activity, float x, float y, float dy) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void cameraListShowsEachCameraStripedAndATapReturnsItsId() {
        addBackAndFrontCameras();
        CameraSelectActivity list = openCameraList();
        ListView cameras = list.findViewById(R.id.KameruSaraksts);
        // There is one row per camera in id order, and the two rows get different background
        // colours.
        assertEquals(2, cameras.getAdapter().getCount());
        int[] colors = new int[2];
        for (int row = 0; row < 2; row++) {
            View view = cameras.getAdapter().getView(row, null, cameras);
            assertEquals(String.valueOf(row), ((TextView) view.findViewById(R.id.CAMERA_ID)).getText().toString());
            colors[row] = ((ColorDrawable) view.getBackground()).getColor();
        }
        // 64.9° and 48.5° across.
        View type0 = cameras.getAdapter().getView(0, null, cameras);
        assertEquals("Back Wide-angle", ((TextView) type0.findViewById(R.id.CAMERA_TYPE)).getText().toString());
        View type1 = cameras.getAdapter().getView(1, null, cameras);
        assertEquals("Front Normal", ((TextView) type1.findViewById(R.id.CAMERA_TYPE)).getText().toString());
        assertTrue(colors[0] != colors[1]);

        // Tapping a row finishes the list with that camera's id as the result.
        shadowOf(cameras).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals("1", shadowOf(list).getResultIntent().getStringExtra("CameraId"));
    }

    @Test
    public void aSingleCameraIsReturnedAtOnce() {
        // With only one camera, the list finishes at once with RESULT_OK and that camera's id,
        // without a tap.
        addCamera("7", CameraCharacteristics.LENS_FACING_BACK, 5.6f, 4.2f, 4.4f);
        CameraSelectActivity list = openCameraList();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("7", shadowOf(list).getResultIntent().getStringExtra("CameraId"));
    }

    @Test
    public void viewAngleCategoriesTruncateToWholeDegreesUpToEachBound() {
        float focal = 10f;
        float[] angles = {8.9f, 9.1f, 30.5f, 61.9f, 62.1f, 84.9f, 85.1f, 120.5f, 121.1f};
        for (int i = 0; i < angles.length; i++) {
            // A width of 2·f·tan(a/2) gives a horizontal angle of exactly a at focal length 10.
            // Each pair straddles a bound: 8.9/9.1, 61.9/62.1, 84.9/85.1 and 120.5/121.1. Because
            // 62.1 is Wide-angle while 61.9 is Normal, an angle truncated to a whole bound degree
            // falls in the wider class.
            float width = (float) (2 * focal * Math.tan(Math.toRadians(angles[i]) / 2));
            addCamera(String.valueOf(i), CameraCharacteristics.LENS_FACING_BACK, width, width, focal);
        }
        String[] expected = {"Supertelephoto", "Telephoto", "Telephoto", "Normal", "Wide-angle", "Wide-angle",
                "Ultra-wide", "Ultra-wide", "Fisheye"};
        ListView cameras = openCameraList().findViewById(R.id.KameruSaraksts);
        for (int i = 0; i < angles.length; i++) {
            View row = cameras.getAdapter().getView(i, null, cameras);
            assertEquals(angles[i] + "°", "Back " + expected[i], ((TextView) row.findViewById(R.id.CAMERA_TYPE)).getText().toString());
        }
    }

    @Test
    public void simulatorOpensTheCameraAndFramesTheChosenLens() {
        ActivityController<LensSimActivity> controller = openLensSim();
        LensSimActivity sim = controller.get();
        assertEquals(64.94, sim.cameraFov, 0.01);
        // The 18 mm lens sees 157% of the camera's width, so the preview shrinks by that ratio
        // and takes the 16:9 output's shape.
        Rect window = new Rect();
        sim.getWindow().getDecorView().getWindowVisibleDisplayFrame(window);
        // 157.1 equals (36/18)/(5.6/4.4) = 2/1.273. The preview's width is the 3:2 rectangle
        // fitted to the window, divided by 1.571, and its height is width × 1080/1920.
        double lensPercent = OpticsMath.focusRatio(5.6f, 4.4f, 36, 18);
        assertEquals(157.1, lensPercent, 0.1);
        int width = (int) Math.round(OpticsMath.fitRect(window.width(), window.height(), 100, 36, 24).width() / (lensPercent / 100));
        assertEquals(width, sim.previewView.getLayoutParams().width);
        assertEquals(Math.round(width * 1080 / 1920.0), sim.previewView.getLayoutParams().height);

        // After the preview has started, the device and session exist, and the overlay list holds
        // that frame's texts.
        startPreview(sim);
        assertNotNull(sim.cameraDevice);
        assertNotNull(sim.captureSession);
        List<String> overlay = HostShadows.DrawableSurfaceView.texts(sim.overlayView);
        assertTrue(overlay.toString(), overlay.contains("F 18mm"));
        assertTrue(overlay.contains("FOV 90.0°"));
        assertTrue(overlay.contains("Camera FOV (hor) 64.94°"));
        assertTrue(overlay.contains("Sensor: Full frame"));

        // Pausing closes the camera and clears cameraDevice.
        controller.pause();
        assertNull(sim.cameraDevice);
    }

    @Test
    public void seekBarAndSwipeRunThroughTheLensRange() {
        LensSimActivity sim = startPreview(openLensSim().get());
        SeekBar bar = sim.findViewById(R.id.seekBar);
        // The bar spans 55 − 18 = 37 steps, with progress 0 at 18 mm; setting progress to 32 gives
        // 18 + 32 = 50 mm.
        assertEquals(37, bar.getMax());
        assertEquals(0, bar.getProgress());
        assertEquals(18, sim.focusMm);

        bar.setProgress(32);
        assertEquals(50, sim.focusMm);
        assertTrue(HostShadows.DrawableSurfaceView.texts(sim.overlayView).contains("F 50mm"));

        // One step per screenHeight / 37 px of upward drag, from the progress at touch-down.
        int step = sim.screenHeight / 37;
        // From progress 32, three steps up give 35, which is 53 mm.
        swipe(sim, sim.screenWidth / 2f, sim.screenHeight / 2f, -3 * step);
        assertEquals(35, bar.getProgress());
        assertEquals(53, sim.focusMm);
        // A full-height drag up from the bottom stops at 55 mm, and a full-height drag down from
        // the top stops at 18 mm.
        swipe(sim, sim.screenWidth / 2f, sim.screenHeight - 1, -sim.screenHeight);
        assertEquals(55, sim.focusMm);
        swipe(sim, sim.screenWidth / 2f, 1, sim.screenHeight);
        assertEquals(18, sim.focusMm);
        // A sideways drag is not a focal change.
        long now = SystemClock.uptimeMillis();
        // This move goes 190 px across and 20 px up, and the progress stays at the 0 left by the
        // previous drag.
        sim.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
        sim.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 180, 0));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void digitalZoomCropsTheCameraToTheLensAndUntickingRestoresTheArray() {
        LensSimActivity sim = startPreview(openLensSim().get());
        ((SeekBar) sim.findViewById(R.id.seekBar)).setProgress(37);
        sim.digitalZoomBox.setChecked(true);
        // 55 mm on full frame sees 36.2° of the camera's 64.9°: 55.8% of the array's width, 3:2.
        Rect crop = sim.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        // 55.8% of 4000 is 2232 px, centred on 2000, which gives 884 to 3116; two thirds of that
        // is 1488, centred on 1500, which gives 756 to 2244.
        assertEquals(new Rect(884, 756, 3116, 2244), crop);
        assertTrue(HostShadows.DrawableSurfaceView.texts(sim.overlayView).contains("FOV 36.24°"));

        // Unticking the box puts the whole active array back as the crop.
        sim.digitalZoomBox.setChecked(false);
        assertEquals(new Rect(0, 0, 4000, 3000), sim.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void theCameraPermissionAloneDecidesAndItsGrantOpensTheCamera() {
        LensSimActivity sim = openLensSim().get();
        Application app = RuntimeEnvironment.getApplication();
        // Only the camera permission is denied, while storage is granted. The activity still asks
        // with code 200 and opens no camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startPreview(sim);
        assertEquals(200, shadowOf(sim).getLastRequestedPermission().requestCode);
        assertNull(sim.cameraDevice);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String[] asked = shadowOf(sim).getLastRequestedPermission().requestedPermissions;
        // Passing the grant by hand and then draining the looper opens the camera and starts the
        // session.
        sim.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        CompareFlowTest.idle();
        assertNotNull(sim.cameraDevice);
        assertNotNull(sim.captureSession);
    }

    @Test
    public void aDisconnectOrAnErrorBeforeOpeningLeavesNoCameraBehind() {
        LensSimActivity sim = startPreview(openLensSim().get());
        Context app = RuntimeEnvironment.getApplication();
        // A disconnect clears cameraDevice, and zooming with no camera must not fail.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        CompareFlowTest.idle();
        assertNull(sim.cameraDevice);
        ((SeekBar) sim.findViewById(R.id.seekBar)).setProgress(37);
        sim.digitalZoomBox.setChecked(true);

        // The surface comes back and the camera fails to open.
        HostShadows.DrawableSurfaceView.create(sim.previewView);
        // The last open callback and device are read from ShadowCameraManager's static fields by
        // name, so onError can be delivered by hand; cameraDevice stays null afterwards.
        CameraDevice.StateCallback opening = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        opening.onError(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"), CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
        assertNull(sim.cameraDevice);
    }

    @Test
    public void zoomBeforeTheSessionIsConfiguredIsSentOnceItIs() {
        LensSimActivity sim = openLensSim().get();
        HostShadows.DrawableSurfaceView.create(sim.previewView);
        // Tasks run one at a time, so the loop stops just after the device is set and before the
        // session has configured.
        while (sim.cameraDevice == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(sim.captureSession);
        ((SeekBar) sim.findViewById(R.id.seekBar)).setProgress(37);
        sim.digitalZoomBox.setChecked(true);
        // Draining the looper configures the session, and the crop chosen while it was pending is
        // then in the request.
        CompareFlowTest.idle();
        assertNotNull(sim.captureSession);
        assertEquals(new Rect(884, 756, 3116, 2244), sim.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void aResizedPreviewSurfaceReopensTheCamera() {
        LensSimActivity sim = startPreview(openLensSim().get());
        CameraDevice first = sim.cameraDevice;
        // Calling surfaceChanged with a new 640 x 360 size stands for a resize. A different
        // CameraDevice afterwards shows that the camera was closed and opened again.
        sim.surfaceChanged(sim.previewView.getHolder(), PixelFormat.RGBA_8888, 640, 360);
        CompareFlowTest.idle();
        assertNotNull(sim.cameraDevice);
        assertTrue(sim.cameraDevice != first);
    }
}
