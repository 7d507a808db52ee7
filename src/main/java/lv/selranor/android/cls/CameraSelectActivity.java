/*
 * Lists the device's cameras through the camera2 CameraManager and returns the chosen camera id as
 * the "CameraId" extra. For each camera it reads the facing, the physical sensor size and the
 * focal lengths. From these it computes the view angle across the sensor width and maps that angle
 * to a lens category name. Each row shows the id plus a "Front"/"Back" category label in a
 * StripedListAdapter. With exactly one camera the id is returned at once; otherwise a row tap
 * returns it, and both paths finish with RESULT_OK.
 */
package lv.selranor.android.cls;

import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lv.selranor.android.cls.cameralenssimulator.R;

public class CameraSelectActivity extends AppCompatActivity {

    /**
     * Upper bounds in degrees, paired by index with categoryNames, so both arrays must be
     * ascending and the same length.
     */
    private int angleThresholds[] = {8, 30, 39, 61, 84, 120, 180, 360};
    private String categoryNames[] = {"Supertelephoto","Telephoto",  "Long focus","Normal", "Wide-angle","Ultra-wide", "Fisheye", "Ultra-fisheye"};

    /**
     * Returns the first category whose bound is at least the truncated angle. For example 65.7
     * becomes 65, whose first bound of at least 65 is 84, giving "Wide-angle". An angle of 0 lands
     * in the first category, and anything above 360 gives "noname".
     */
    private String getFocalCategory(double viewAngle){
        int angle=(int)viewAngle;
        String result="noname";
        for (int x=0;x<=angleThresholds.length-1;x++) {
            if (angleThresholds[x]>=angle) {
                result=categoryNames[x];
                break;
            }
        }
        return result;
    }


    private void populateCameraList() {
        int cameraCount=0;
        // Holds the last id seen, which is used only when exactly one camera is found.
        String cameraId="0";
        ListView simpleList = findViewById(R.id.KameruSaraksts);

        String[] colHead = {"id","type"};
        int[] dataCell = {R.id.CAMERA_ID, R.id.CAMERA_TYPE};
        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>> ();
        CameraManager manager = (CameraManager)getSystemService(CAMERA_SERVICE);

        try {

            for (String camID : manager.getCameraIdList()) {

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(camID);

                cameraCount++;
                cameraId= camID;
                Integer cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);

                String cmType = "Back";
                if (cOrientation != null && cOrientation == CameraCharacteristics.LENS_FACING_FRONT) cmType = "Front";

                SizeF sizeF = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);


                // Rounds to hundredths of a millimetre, so a width of 5.6448 becomes 564 and then
                // 5.64.
                int CPX=Math.round(sizeF.getWidth()*100);
                int CPY=Math.round(sizeF.getHeight()*100);

                Double physicalSensorWidth = new Double(CPX)/100;
                Double physicalSensorHeight = new Double(CPY)/100;
                String PhysicalSensorSize=String.valueOf(physicalSensorWidth)+" x "+String.valueOf(physicalSensorHeight)+"mm";

                float[] values = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                // The last listed focal length is used
                double focalLength=0.0;
                for (int x=0;x<values.length;x++) focalLength = values[x];

                double viewAngle=0d;
                // The angle of view is 2·atan(w / 2f) in degrees. A width of 6.4 with a focal
                // length of 4.0 gives 2·atan(0.8) ≈ 77.3, which rounds to 77 and falls in
                // "Wide-angle".
                if (focalLength>0 && sizeF!=null)
                    viewAngle = Math.toDegrees(Math.atan(sizeF.getWidth() / (focalLength * 2)) * 2);
                String s_focalLength = PhysicalSensorSize+" / "+String.valueOf(Math.round(viewAngle));


                HashMap<String, String> newMap = new HashMap<String, String>();
                newMap.put("id",camID);
                newMap.put("type",cmType+" "+getFocalCategory(viewAngle));

                fillMaps.add(newMap);


        }
        }
        catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // With a single camera there is nothing to choose
        if (cameraCount==1) {
            // finish() does not return, so the list below is still built before the activity
            // closes.
            Intent i = new Intent();
            i.putExtra("CameraId",cameraId);
            setResult(RESULT_OK, i);
            finish();

        }

        StripedListAdapter simpleAdapter = new StripedListAdapter(getBaseContext(), fillMaps, R.layout.camera_list_row, colHead, dataCell);

        simpleList.setAdapter(simpleAdapter);

        simpleList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // Each row is one of the HashMaps added above, so the cast matches.
                HashMap<String, String> m = (HashMap<String, String>)parent.getItemAtPosition(position);

                String CameraId = m.get("id");

                Intent i = new Intent();
                i.putExtra("CameraId",CameraId);

                setResult(RESULT_OK, i);
                finish();

            }
        });
    }


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_select_activity);
        populateCameraList();
    }
}
