/*
 * Drives the camera/lens parameters screen and the number input screen by building them under
 * Robolectric, typing into their fields, moving their spinners and pressing OK. open builds the
 * screen with a caption and a preference section, select moves a spinner and drains the main
 * looper, and ok clicks OK and returns the result extras. Settings are kept per section, so a
 * second open of the same section within a test starts from whatever the first screen left there.
 * Other test classes reuse these static helpers.
 */
package lv.selranor.android.cls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.selranor.android.cls.cameralenssimulator.R;

/** J3's rules: presets, lens types, fallbacks, and prefs kept per section. J6's fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class CameraLensParamsActivityTest {

    /**
     * The screen is built through CompareFlowTest.start, so it is already resumed when returned;
     * "caption" becomes its title and "prefSection" selects which stored settings fill the fields.
     */
    static CameraLensParamsActivity open(String section) {
        Intent intent = new Intent().putExtra("caption", "Params").putExtra("prefSection", section);
        return CompareFlowTest.start(CameraLensParamsActivity.class, intent);
    }

    static EditText field(CameraLensParamsActivity params, int id) {
        return params.findViewById(id);
    }

    /**
     * A spinner's selection listener runs from the main looper, so without the idle call the
     * fields would still show the values from before the new selection.
     */
    static void select(CameraLensParamsActivity params, int spinner, int position) {
        ((Spinner) params.findViewById(spinner)).setSelection(position);
        CompareFlowTest.idle();
    }

    /**
     * The result intent is read only after the click, because the screen has no result until OK is
     * handled; if it never set one, getExtras would fail on null here.
     */
    static Bundle ok(CameraLensParamsActivity params) {
        params.findViewById(R.id.cameraLensOkbtn).performClick();
        return shadowOf(params).getResultIntent().getExtras();
    }

    @Test
    public void presetsFillAndLockTheSizeAndTheFirstItemIsTyped() {
        CameraLensParamsActivity params = open("A");
        assertEquals("Params", params.getTitle().toString());
        // A fresh section starts at 36 mm wide, and the size fields stay editable until a preset
        // is chosen.
        assertEquals("36", field(params, R.id.sensorWidth).getText().toString());
        assertTrue(field(params, R.id.sensorWidth).isEnabled());
        // Preset position 8 writes 6.17 x 4.55 mm, locks both size fields, and its name comes back
        // in the result as sensorName.
        select(params, R.id.sensorType, 8);
        assertEquals("6.17", field(params, R.id.sensorWidth).getText().toString());
        assertEquals("4.55", field(params, R.id.sensorHeight).getText().toString());
        assertFalse(field(params, R.id.sensorWidth).isEnabled());
        assertFalse(field(params, R.id.sensorHeight).isEnabled());
        assertEquals("1/2.3 inch", ok(params).getString("sensorName"));

        // Position 0 is the typed entry: choosing it unlocks the size fields again, even in a
        // section that was left on a preset.
        params = open("A");
        select(params, R.id.sensorType, 0);
        assertTrue(field(params, R.id.sensorHeight).isEnabled());
    }

    @Test
    public void primeFollowsFromAndTheOwnCropLensStartsAt15() {
        CameraLensParamsActivity params = open("A");
        // With lens type 0 the crop factor cannot be edited.
        assertFalse(field(params, R.id.cropFactorEdt).isEnabled());
        // Lens type 1 mirrors the from-field into the to-field and locks the to-field, and it
        // forces the crop factor to 1.
        select(params, R.id.lensType, 1);
        field(params, R.id.lensFocusFrom).setText("50");
        assertEquals("50", field(params, R.id.lensFocusTo).getText().toString());
        assertFalse(field(params, R.id.lensFocusTo).isEnabled());
        assertEquals("1", field(params, R.id.cropFactorEdt).getText().toString());

        // Lens type 2 carries its own crop: the crop starts at 1.5, both the crop and to-fields
        // become editable, and OK returns the 1.5.
        select(params, R.id.lensType, 2);
        assertEquals("1.5", field(params, R.id.cropFactorEdt).getText().toString());
        assertTrue(field(params, R.id.cropFactorEdt).isEnabled());
        assertTrue(field(params, R.id.lensFocusTo).isEnabled());
        assertEquals(1.5, ok(params).getDouble("cropFactor"), 1e-9);
    }

    @Test
    public void blankOrNonNumericFieldsFallBack() {
        // At OK each blank or unparsable field falls back to its own default: 10 mm for either
        // sensor side, 18 and 100 mm for the focal range, and 1 for the crop.
        CameraLensParamsActivity params = open("A");
        field(params, R.id.sensorWidth).setText("");
        field(params, R.id.sensorHeight).setText("abc");
        field(params, R.id.lensFocusFrom).setText("");
        field(params, R.id.lensFocusTo).setText("x");
        field(params, R.id.cropFactorEdt).setText("");
        Bundle result = ok(params);
        assertEquals(10, result.getDouble("sensorWidth"), 1e-9);
        assertEquals(10, result.getDouble("sensorHeight"), 1e-9);
        assertEquals(18, result.getDouble("lensFocusFrom"), 1e-9);
        assertEquals(100, result.getDouble("lensFocusTo"), 1e-9);
        assertEquals(1, result.getDouble("cropFactor"), 1e-9);
    }

    @Test
    public void eachSectionReopensAsItWasLeft() {
        // CameraLens1 is filled in completely and confirmed; CameraLens2 then opens with lens type
        // 0 and an empty from-field, which shows that sections do not share stored values.
        CameraLensParamsActivity params = open("CameraLens1");
        field(params, R.id.sensorWidth).setText("30");
        field(params, R.id.sensorHeight).setText("20");
        select(params, R.id.lensType, 2);
        field(params, R.id.lensFocusFrom).setText("24");
        field(params, R.id.lensFocusTo).setText("70");
        field(params, R.id.cropFactorEdt).setText("2.0");
        assertEquals(2.0, ok(params).getDouble("cropFactor"), 1e-9);

        CameraLensParamsActivity other = open("CameraLens2");
        assertEquals(0, ((Spinner) other.findViewById(R.id.lensType)).getSelectedItemPosition());
        assertEquals("", field(other, R.id.lensFocusFrom).getText().toString());
        select(other, R.id.sensorType, 1);
        ok(other);

        // Each reopened section shows exactly what it was left with, including text kept as typed
        // ("2.0", not "2") and the locked size fields of a chosen preset.
        params = open("CameraLens1");
        assertEquals(2, ((Spinner) params.findViewById(R.id.lensType)).getSelectedItemPosition());
        assertEquals("30", field(params, R.id.sensorWidth).getText().toString());
        assertEquals("20", field(params, R.id.sensorHeight).getText().toString());
        assertEquals("24", field(params, R.id.lensFocusFrom).getText().toString());
        assertEquals("70", field(params, R.id.lensFocusTo).getText().toString());
        assertEquals("2.0", field(params, R.id.cropFactorEdt).getText().toString());

        other = open("CameraLens2");
        assertEquals(1, ((Spinner) other.findViewById(R.id.sensorType)).getSelectedItemPosition());
        assertFalse(field(other, R.id.sensorWidth).isEnabled());
    }

    @Test
    public void numberInputShowsItsNumberAndInvalidTextGivesOne() {
        // The incoming numberInt 7 is shown as "7". After OK, a typed 2.5 comes back as
        // numberDouble, while numberInt is 1.
        NumberInputActivity number = CompareFlowTest.start(NumberInputActivity.class,
                new Intent().putExtra("numberInt", 7).putExtra("caption", "Focus distance"));
        assertEquals("7", ((EditText) number.findViewById(R.id.decimalNumberEdt)).getText().toString());
        assertEquals("Focus distance", number.getTitle().toString());
        ((EditText) number.findViewById(R.id.decimalNumberEdt)).setText("2.5");
        number.findViewById(R.id.numInputBtn).performClick();
        assertEquals(2.5, shadowOf(number).getResultIntent().getDoubleExtra("numberDouble", 0), 1e-9);
        assertEquals(1, shadowOf(number).getResultIntent().getIntExtra("numberInt", 0));

        // Unparsable text gives 1 in numberDouble, and numberInt is 1 here as well.
        number = CompareFlowTest.start(NumberInputActivity.class, new Intent().putExtra("numberInt", 7));
        ((EditText) number.findViewById(R.id.decimalNumberEdt)).setText("abc");
        number.findViewById(R.id.numInputBtn).performClick();
        assertEquals(1, shadowOf(number).getResultIntent().getDoubleExtra("numberDouble", 0), 1e-9);
        assertEquals(1, shadowOf(number).getResultIntent().getIntExtra("numberInt", 0));
    }
}
