/*
 * Entry screen that runs two multi-step flows through startActivityForResult and keeps camera and
 * lens values between steps in its fields. The field-of-view button checks for a camera and the
 * camera permission, then opens camera selection and one parameter screen. It hands the first
 * camera's values and the chosen camera id to the lens simulator. The compare button runs two
 * parameter screens in a row, fills the first and then the second set of fields, and passes both
 * sets to the comparison screen. onActivityResult drives each step by request code, so the codes 1
 * to 4 must match the launches, and each creation also raises a stored launch counter that gates
 * ad loading.
 */
package lv.selranor.android.cls;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import lv.selranor.android.cls.cameralenssimulator.R;

public class MainActivity extends AppCompatActivity {

    Button fovButton;
    Button compareButton;

    /**
     * Values of the first camera and lens, filled by readCam1Params from a parameter screen's
     * result and read by both openLensSim and openCompare.
     */
    String cam1SensorName;
    double cam1SensorWidth;
    double cam1SensorHeight;
    double cam1CropFactor;
    double cam1LensFocusFrom;
    double cam1LensFocusTo;

    /**
     * Values of the second camera and lens, filled only in the compare flow on request code 3 and
     * sent only by openCompare.
     */
    String cam2SensorName;
    double cam2SensorWidth;
    double cam2SensorHeight;
    double cam2CropFactor;
    double cam2LensFocusFrom;
    double cam2LensFocusTo;

    /**
     * Camera id chosen on the camera selection screen; it is set before the lens simulator is
     * reached, because request code 1 is only launched from the request code 4 handler.
     */
    String cameraId;

    /**
     * requestCode comes back in onActivityResult, which picks the next screen by it.
     */
    private void launchParamsActivity(String caption, int requestCode, String prefSection)
    {
        // The caption and prefSection travel as extras, and the three call sites pass three
        // different section names.
        Intent intent = new Intent(getBaseContext(), CameraLensParamsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("caption",caption);
        bundle.putString("prefSection",prefSection);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    private boolean hasCamera(Context context) {
        // Asks the package manager for the camera feature; when it is absent, openCameraSelect
        // shows a toast and goes no further.
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    private void readCam1Params(Intent data)
    {
        // Missing extras fall back to a 10 x 10 sensor, an 18 to 100 lens range and crop factor 1.
        // The caller has already checked that data is not null.
        cam1SensorWidth = data.getExtras().getDouble("sensorWidth",10);
        cam1SensorHeight = data.getExtras().getDouble("sensorHeight",10);
        cam1LensFocusFrom = data.getExtras().getDouble("lensFocusFrom",18);
        cam1LensFocusTo = data.getExtras().getDouble("lensFocusTo",100);
        cam1CropFactor = data.getExtras().getDouble("cropFactor",1);
        cam1SensorName = data.getExtras().getString("sensorName","");
    }

    private void readCam2Params(Intent data)
    {
        // Same keys and defaults as readCam1Params: the parameter screen returns the same key
        // names for either camera, and only the request code decides which set of fields is
        // filled.
        cam2SensorWidth = data.getExtras().getDouble("sensorWidth",10);
        cam2SensorHeight = data.getExtras().getDouble("sensorHeight",10);
        cam2LensFocusFrom = data.getExtras().getDouble("lensFocusFrom",18);
        cam2LensFocusTo = data.getExtras().getDouble("lensFocusTo",100);
        cam2CropFactor = data.getExtras().getDouble("cropFactor",1);
        cam2SensorName = data.getExtras().getString("sensorName","");
    }

    private void openCameraSelect()
    {
        if (hasCamera(this)) {
            // Only the camera permission decides, as only its result is checked after the request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 5 is answered in onRequestPermissionsResult, which calls this
                // method again on a grant, so the selection screen opens only once permission is
                // held.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);

            } else {
                Intent intent = new Intent(getBaseContext(), CameraSelectActivity.class);
                // Request code 4 brings the chosen camera id back to onActivityResult.
                startActivityForResult(intent, 4);
            }
        } else {
            Toast.makeText(this,"Not camera detected",Toast.LENGTH_LONG).show();
        }
    }

    private void openCompare()
    {
        Intent intent = new Intent(getBaseContext(), CompareActivity.class);
        Bundle bundle = new Bundle();

        // The first camera keeps the plain key names that the parameter screen returned, and the
        // second camera's keys get a "2" suffix, so both sets fit in one bundle.
        bundle.putDouble("sensorWidth",cam1SensorWidth);
        bundle.putDouble("sensorHeight",cam1SensorHeight);
        bundle.putDouble("lensFocusFrom",cam1LensFocusFrom);
        bundle.putDouble("lensFocusTo",cam1LensFocusTo);
        bundle.putDouble("cropFactor",cam1CropFactor);
        bundle.putString("sensorName",cam1SensorName);

        bundle.putDouble("sensorWidth2",cam2SensorWidth);
        bundle.putDouble("sensorHeight2",cam2SensorHeight);
        bundle.putDouble("lensFocusFrom2",cam2LensFocusFrom);
        bundle.putDouble("lensFocusTo2",cam2LensFocusTo);
        bundle.putDouble("cropFactor2",cam2CropFactor);
        bundle.putString("sensorName2",cam2SensorName);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openLensSim()
    {
        Intent intent = new Intent(getBaseContext(), LensSimActivity.class);
        Bundle bundle = new Bundle();
        // Only the first camera's values go to the simulator, together with the camera id from
        // request code 4.
        bundle.putDouble("sensorWidth",cam1SensorWidth);
        bundle.putDouble("sensorHeight",cam1SensorHeight);
        bundle.putDouble("lensFocusFrom",cam1LensFocusFrom);
        bundle.putDouble("lensFocusTo",cam1LensFocusTo);
        bundle.putDouble("cropFactor",cam1CropFactor);
        bundle.putString("sensorName",cam1SensorName);
        bundle.putString("CameraId",cameraId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is one step: 4 (camera chosen) leads to 1 (parameters) and then the
        // simulator, and 2 (first parameters) leads to 3 (second parameters) and then the
        // comparison. A cancelled step or null data ends the flow and leaves the fields unchanged.
        if(requestCode == 1)
        {
            if (resultCode == RESULT_OK && data != null) {
                readCam1Params(data);
                openLensSim();
            }
        }
        else if(requestCode == 2)
        {
            if (resultCode == RESULT_OK && data != null) {
                readCam1Params(data);
                launchParamsActivity("2. Camera/lens params", 3, "CameraLens2");
            }
        }
        else if(requestCode == 3)
        {
            if (resultCode == RESULT_OK && data != null) {
                readCam2Params(data);
                openCompare();
            }
        }
        else if(requestCode == 4)
        {
            if (resultCode == RESULT_OK && data != null) {
                // "0" is used when the selection result carries no id.
                cameraId = data.getExtras().getString("CameraId","0");
                launchParamsActivity("Select camera and lens parameters",1, "CameraLens");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fovButton = findViewById(R.id.FovBtn);
        fovButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameraSelect();
            }
        });

        compareButton = findViewById(R.id.compareBtn);
        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the compare flow at request code 2; the following steps are chained in
                // onActivityResult.
                launchParamsActivity("1. Camera/lens params",2, "CameraLens1");
            }
        });

        FirebaseAnalytics.getInstance(this);

        SharedPreferences prefs = getSharedPreferences("CameraLensSimulator", MODE_PRIVATE);
        // Count of creations of this activity, read with 0 as the default when nothing is stored
        // yet.
        int usageCount = prefs.getInt("usageCount", 0);
        SharedPreferences.Editor editor = prefs.edit();

        usageCount++;
        editor.putInt("usageCount", usageCount);
        // commit writes the new count synchronously, and the check below uses the local value: for
        // example, a stored 5 becomes 6 and passes it.
        editor.commit();

        // Ads are only loaded once the app has been started more than five times.
        if(usageCount>5)
        {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // Below the threshold the ad view never gets a load request.
            AdView mAdView = findViewById(R.id.adView);
            AdRequest.Builder adRequest = new AdRequest.Builder();
            adRequest.addTestDevice("34A228009C962F6EFB1E899CB48B56F6");
            mAdView.loadAd(adRequest.build());

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 5, sent by openCameraSelect, is handled, and any other code is
        // ignored.
        switch (requestCode) {
            case 5:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    Toast toast = Toast.makeText(this,"Sorry!!!, you can't use this app without granting permission",Toast.LENGTH_LONG);
                    toast.show();
                }
                else  {
                    // Calls openCameraSelect again, which now finds the permission granted and
                    // opens the selection screen.
                    openCameraSelect();
                }
        }

    }
}
