package lv.selranor.android.cls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lv.selranor.android.cls.cameralenssimulator.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherStartsTheMenuWhoseButtonsOpenBothFlows() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = launch();

        activity.findViewById(R.id.compareBtn).performClick();
        Intent params = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraLensParamsActivity.class.getName(), params.getComponent().getClassName());
        assertEquals("CameraLens1", params.getStringExtra("prefSection"));

        activity.findViewById(R.id.FovBtn).performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertNotNull(select);
        assertEquals(CameraSelectActivity.class.getName(), select.getComponent().getClassName());
    }
}
