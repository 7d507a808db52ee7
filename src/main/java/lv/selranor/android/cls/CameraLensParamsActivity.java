/*
 * Edits camera sensor and lens parameters, prefilled from a SharedPreferences section named by the
 * "prefSection" extra. The sensor spinner fills width and height from parallel resource arrays,
 * and its position 0 is a custom, editable size. The lens spinner decides whether the far focal
 * length and the crop factor can be edited. onCreate wires the listeners first and then restores
 * the saved spinner positions and field texts. On OK the fields are parsed to doubles for the
 * result Intent, the raw texts and spinner positions are committed to the same preferences, and
 * the activity finishes with RESULT_OK.
 */
package lv.selranor.android.cls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import lv.selranor.android.cls.cameralenssimulator.R;

public class CameraLensParamsActivity extends AppCompatActivity {
    Spinner sensorTypeSpinner,lensTypeSpinner;
    EditText sensorWidthEdit,sensorHeightEdit,focusFromEdit,focusToEdit,cropFactorEdit;
    SharedPreferences prefs;
    /**
     * Parallel arrays indexed by sensor spinner position, so each must have as many entries as
     * R.array.sensorList.
     */
    String[] sensorNames,sensorWidths,sensorHeights;

    /**
     * Returns the parsed number, or fallbackValue when parsing throws. For example "24.3" gives
     * 24.3, while "", "abc" or null give the fallback.
     */
    public static  double parseDoubleOr(String value, double fallbackValue) {
        double result = fallbackValue;
        try { result = new Double(value); }
        catch (Exception e) {}
        return result;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_lens_params);
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        setTitle(extras.getString("caption","Camera lens parameters"));
        prefs = getSharedPreferences(extras.getString("prefSection","CameraLensParams"),MODE_PRIVATE);



        sensorWidthEdit = findViewById(R.id.sensorWidth);
        sensorHeightEdit = findViewById(R.id.sensorHeight);
        focusFromEdit = findViewById(R.id.lensFocusFrom);
        // The watcher reads lensTypeSpinner and focusToEdit, which are assigned further down. Text
        // changes reach it only after those assignments, either from the user or from the restore
        // at the end of onCreate.
        focusFromEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A prime lens has a single focal length, so mirror it
                if (lensTypeSpinner.getSelectedItemId()==1) {
                    focusToEdit.setText(s);
                }



            }
        });
        focusToEdit = findViewById(R.id.lensFocusTo);
        cropFactorEdit = findViewById(R.id.cropFactorEdt);


        sensorNames = getResources().getStringArray(R.array.sensorList);
        sensorWidths = getResources().getStringArray(R.array.sensorWidth);
        sensorHeights = getResources().getStringArray(R.array.sensorHeight);



        sensorTypeSpinner = findViewById(R.id.sensorType);
        ArrayAdapter<CharSequence> sensorTypeAdapter = ArrayAdapter.createFromResource(this, R.array.sensorList, android.R.layout.simple_spinner_item);
        sensorTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sensorTypeSpinner.setAdapter(sensorTypeAdapter);



        sensorTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every position first takes its preset size from the arrays. Position 0 then
                // replaces it with the saved custom size, defaulting to 36 x 24.3.
                sensorWidthEdit .setText(sensorWidths[position]);
                sensorHeightEdit.setText(sensorHeights[position]);

                if (position==0) {
                    sensorWidthEdit.setEnabled(true);
                    sensorHeightEdit.setEnabled(true);
                    String sensorWidth =prefs.getString("sensorWidth","36");
                    String sensorHeight =prefs.getString("sensorHeight","24.3");
                    sensorWidthEdit .setText(sensorWidth);
                    sensorHeightEdit.setText(sensorHeight);


                } else {
                    // Preset sizes are read-only so that they always match the arrays.
                    sensorWidthEdit .setEnabled(false);
                    sensorHeightEdit.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        lensTypeSpinner = findViewById(R.id.lensType);
        ArrayAdapter<CharSequence> lensTypeAdapter = ArrayAdapter.createFromResource(this, R.array.lensType, android.R.layout.simple_spinner_item);
        lensTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lensTypeSpinner.setAdapter(lensTypeAdapter);

        lensTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 fall through to the crop factor reset to "1" at the end.
                // Position 2 enables the field, sets 1.5 (or the factor saved with this lens type,
                // as the spinner reports the restored position after onCreate) and returns early
                // to skip that reset.
                // Other positions change nothing.
                switch (position) {
                    case 0: {
                        focusToEdit.setEnabled(true);


                        break;
                    }

                    case 1: {
                        focusToEdit.setEnabled(false);
                        focusToEdit.setText(focusFromEdit.getText());

                        break;
                    }
                    case 2: {
                        focusToEdit.setEnabled(true);
                        cropFactorEdit.setEnabled(true);
                        cropFactorEdit.setText(prefs.getInt("lensTypeId",-1)==2 ? prefs.getString("cropFactor","1.5") : "1.5");

                        return;
                    }
                    default:
                        return;
                }
                cropFactorEdit.setEnabled(false);
                cropFactorEdit.setText("1");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        Button closeBtn = findViewById(R.id.cameraLensOkbtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Text that cannot be parsed falls back to 10, 10, 18, 100 and 1 respectively.
                i.putExtra("sensorWidth", parseDoubleOr(sensorWidthEdit.getText().toString(),10.0));
                i.putExtra("sensorHeight", parseDoubleOr(sensorHeightEdit.getText().toString(),10.0));
                i.putExtra("lensFocusFrom", parseDoubleOr(focusFromEdit.getText().toString(),18.0));
                i.putExtra("lensFocusTo", parseDoubleOr(focusToEdit.getText().toString(),100.0));
                i.putExtra("cropFactor",parseDoubleOr(cropFactorEdit.getText().toString(),1));

                // The item id equals the spinner position, so it indexes sensorNames in step with
                // the adapter.
                i.putExtra("sensorName",sensorNames[(int)sensorTypeSpinner.getSelectedItemId()]);

                // The raw texts are stored rather than the parsed values, so invalid input
                // reappears as typed on the next visit while the result carries the fallback.
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("sensorWidth",sensorWidthEdit.getText().toString());
                editor.putString("sensorHeight",sensorHeightEdit.getText().toString());
                editor.putString("lensFocusFrom",focusFromEdit.getText().toString());
                editor.putString("lensFocusTo",focusToEdit.getText().toString());
                editor.putString("cropFactor",cropFactorEdit.getText().toString());

                editor.putInt("sensorTypeId",sensorTypeSpinner.getSelectedItemPosition());
                editor.putInt("lensTypeId",lensTypeSpinner.getSelectedItemPosition());

                // commit writes synchronously before finish. The lens listener reads "lensTypeId"
                // and "cropFactor" from here on the next open.
                editor.commit();


                setResult(RESULT_OK,i);
                finish();
            }
        });
        // -1 means nothing has been saved yet. The spinners then stay on their first entries, and
        // the listeners fill in the defaults.
        int sensId = prefs.getInt("sensorTypeId",-1);
        int lensId = prefs.getInt("lensTypeId",-1);

        Log.d("aa","sensId:"+sensId);
        Log.d("aa","lensId:"+lensId);

        if (sensId>-1) {
            sensorTypeSpinner.setSelection(sensId);
            String sensorWidth =prefs.getString("sensorWidth","0");
            String sensorHeight =prefs.getString("sensorHeight","0");
            // These texts are set right away, but the sensor listener runs after onCreate with the
            // restored position and rewrites them. For preset positions it uses the arrays, and
            // for position 0 it uses these same saved values.
            sensorWidthEdit.setText(sensorWidth);
            sensorHeightEdit.setText(sensorHeight);
        }

        if (lensId>-1) {
            lensTypeSpinner.setSelection(lensId);
            String lensFocusFrom =prefs.getString("lensFocusFrom","0");
            String lensFocusTo =prefs.getString("lensFocusTo","0");
            String cropFactor =prefs.getString("cropFactor","1");

            // Setting this field fires the watcher above, which copies it into focusToEdit when
            // the lens type is 1, just before focusToEdit gets its own saved text.
            focusFromEdit.setText(lensFocusFrom);
            focusToEdit.setText(lensFocusTo);
            cropFactorEdit.setText(cropFactor);
        }



    }
}
