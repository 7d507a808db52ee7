/*
 * Screen for editing one number. It shows a value from the extras as a decimal or as a signed
 * whole number, depending on precision, and on save returns the typed text parsed both ways, as
 * numberDouble and numberInt, with RESULT_OK.
 */
package lv.selranor.android.cls;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import lv.selranor.android.cls.cameralenssimulator.R;

public class NumberInputActivity extends AppCompatActivity {

    EditText inputField;

    /**
     * Returns defaultValue when the text is not a whole number, because any exception is
     * swallowed; for example, "2.5" or "12a" give defaultValue.
     */
    public static int parseInt(String number, int defaultValue) {
        Integer retVal = defaultValue;
        try {
            retVal = new Integer(number);
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Same fallback for doubles: "2.5" parses, while "12a" returns defaultValue.
     */
    public static double parseDouble(String number, double defaultValue) {
        Double retVal = defaultValue;
        try {
            retVal = new Double(number);
        } catch (Exception e) {
        }
        return retVal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.number_input_activity);
        Bundle data = getIntent().getExtras();
        setTitle(data.getString("caption","Number input"));
        // A precision above 0 selects decimal input that shows numberDouble; otherwise signed
        // integer input shows numberInt.
        int precision = data.getInt("precision",0);
        double value = data.getDouble("numberDouble",0);
        int valueInt = data.getInt("numberInt",0);
        inputField = findViewById(R.id.decimalNumberEdt);
        if (precision > 0)
        {
            inputField.setText(String.valueOf(value));
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        else
        {
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            inputField.setText(String.valueOf(valueInt));
        }
        Button saveButton = findViewById(R.id.numInputBtn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Both values use 1 as the fallback, so text that does not parse returns 1; in
                // decimal mode numberInt is 1 for text like "2.5".
                intent.putExtra("numberDouble",parseDouble(inputField.getText().toString(),1));
                intent.putExtra("numberInt",parseInt(inputField.getText().toString(),1));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
