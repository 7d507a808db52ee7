/*
 * Robolectric tests that start MainActivity from the package's launch intent and check its menu.
 * The compare button opens CameraLensParamsActivity on the "CameraLens1" section. The FOV button
 * first checks for a camera and the camera permission, then starts CameraSelectActivity for a
 * result. A launch counter kept in the "CameraLensSimulator" preferences decides when the banner
 * loads. Every test makes its own activities through launch(), and the counting test relies on the
 * preferences being empty at the start of each test.
 */
package lv.selranor.android.cls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import lv.selranor.android.cls.cameralenssimulator.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Checks that the manifest's launcher entry really is MainActivity, then runs it through
     * create, start and resume. Each call makes a new activity that shares the same application
     * preferences, so repeated calls within one test add to one counter.
     */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherStartsTheMenuWhoseButtonsOpenBothFlows() {
        Application app = RuntimeEnvironment.getApplication();
        // With the camera feature and permission already in place, the FOV click below starts its
        // activity straight away and asks for no permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = launch();

        activity.findViewById(R.id.compareBtn).performClick();
        // getNextStartedActivity removes the oldest recorded start from the queue, so the read at
        // the FOV click sees only that click's intent.
        Intent params = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraLensParamsActivity.class.getName(), params.getComponent().getClassName());
        assertEquals("CameraLens1", params.getStringExtra("prefSection"));

        activity.findViewById(R.id.FovBtn).performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertNotNull(select);
        assertEquals(CameraSelectActivity.class.getName(), select.getComponent().getClassName());
    }

    @Test
    public void everyLaunchCountsAndAdsStartFromTheSixth() {
        // Launches 1 to 5 each raise usageCount by one and leave the stub banner's text empty, so
        // loadAd was never called. The sixth launch reads 6 and shows "Ad".
        for (int launch = 1; launch <= 5; launch++) {
            MainActivity activity = launch();
            assertEquals(launch, activity.getSharedPreferences("CameraLensSimulator", 0).getInt("usageCount", 0));
            assertEquals("", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        }
        MainActivity sixth = launch();
        assertEquals(6, sixth.getSharedPreferences("CameraLensSimulator", 0).getInt("usageCount", 0));
        assertEquals("Ad", ((TextView) sixth.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void cameraButtonNeedsACameraAndAsksForThePermission() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = launch();
        activity.findViewById(R.id.FovBtn).performClick();
        // No camera feature has been set yet, so the click only shows a toast.
        assertEquals("Not camera detected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Storage alone is not enough: the camera permission is still asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.FovBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request uses code 5, while the activity started after a grant uses code
        // 4.
        assertEquals(5, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Clearing the queue means the null check after the denial sees only what the result
        // handler starts.
        shadowOf(activity).clearNextStartedActivities();

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Feeding the denial back by hand gives a toast beginning "Sorry!!!" and starts nothing.
        activity.onRequestPermissionsResult(5, request.requestedPermissions, denied);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry!!!"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission is now granted in the shadow and the first result is granted, although
        // the second is still denied. The activity then starts its next screen for a result with
        // code 4.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(5, request.requestedPermissions, granted);
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
