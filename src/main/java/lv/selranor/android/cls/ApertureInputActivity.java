/*
 * Lets the user pick an f-stop from a spinner filled from R.array.fStops and hands the choice back
 * to the caller. The caller supplies a title in the "caption" extra and a starting position in the
 * "apertureId" extra, which defaults to 0. The spinner listener keeps apertureId in step with the
 * selection. The OK button returns it as the "apertureId" extra with RESULT_OK.
 */
package lv.selranor.android.cls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import lv.selranor.android.cls.cameralenssimulator.R;

public class ApertureInputActivity extends AppCompatActivity {
    /**
     * Spinner position of the chosen f-stop. onCreate sets it from the extra, the selection
     * listener updates it, and OK returns it.
     */
    int apertureId=1;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aperture_input_activity);
        Intent i= getIntent();
        Bundle extras = i.getExtras();

        setTitle(extras.getString("caption","Select aperture"));

        apertureId = extras.getInt("apertureId",0);

        Spinner difApSpin = findViewById(R.id.difAperature);
        ArrayAdapter<CharSequence> apAdapter = ArrayAdapter.createFromResource(this, R.array.fStops, android.R.layout.simple_spinner_item);
        apAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        difApSpin.setAdapter(apAdapter);

        // The selection is set before the listener is attached. When the listener later reports
        // this position, apertureId stays unchanged if the user picks nothing.
        difApSpin.setSelection(apertureId);

        difApSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is an index into R.array.fStops, not the f-number itself.
                apertureId=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button btnOk = findViewById(R.id.aperInputBtn);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("apertureId",apertureId);
                setResult(RESULT_OK,i);
                finish();
            }
        });

    }
}
