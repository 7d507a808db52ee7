/*
 * Checks OpticsMath's depth-of-field, angle, scale and framing functions against fixed numbers for
 * a 36 x 24 mm frame and a 50 mm lens. It runs under Robolectric because Rect is a framework
 * class.
 */
package lv.selranor.android.cls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the worked values of OpticsMath's comments. */
@RunWith(RobolectricTestRunner.class)
public class OpticsMathTest {

    @Test
    public void depthOfFieldDistancesInMetres() {
        // The 36 x 24 diagonal is about 43.27 mm, and 43.27 / 1500 is about 0.02885.
        assertEquals(0.02885, OpticsMath.circleOfConfusion(36, 24), 0.00001);
        double hyperfocal = OpticsMath.hyperfocalDistance(36, 24, 50, 8);
        // 50² / (8 × 0.02885) is about 10832 mm, and adding 50 mm gives 10.88 m.
        assertEquals(10.88, hyperfocal, 0.01);

        // Focused at 3 m, the near limit is closer and the far limit further.
        double near = OpticsMath.nearFocusLimit(36, 24, 50, 3, 8);
        double far = OpticsMath.farFocusLimit(36, 24, 50, 3, 8);
        // With H = 10.88 and f = 0.05, 3 × 10.83 / (10.88 + 3 − 0.1) is about 2.36, and 3 × 10.83
        // / (10.88 − 3) is about 4.12.
        assertEquals(2.36, near, 0.01);
        assertEquals(4.12, far, 0.01);

        // Focused at the hyperfocal distance, sharpness runs from half of it to infinity.
        assertEquals(hyperfocal / 2, OpticsMath.nearFocusLimit(36, 24, 50, hyperfocal, 8), 1e-9);
        // Beyond the hyperfocal distance the far limit comes out negative, which stands for
        // infinity.
        assertTrue(OpticsMath.farFocusLimit(36, 24, 50, 20, 8) < 0);
        assertTrue(OpticsMath.nearFocusLimit(36, 24, 50, 20, 8) > 0);
    }

    @Test
    public void anglesAndImageScales() {
        // 2·atan(36 / 100) is 39.6°, and 2·atan(36 / 36) is exactly 90°.
        assertEquals(39.6, OpticsMath.angleOfViewDegrees(36, 50), 0.01);
        assertEquals(Math.toRadians(90), OpticsMath.angleOfView(36, 18), 1e-9);
        assertEquals(0.72, OpticsMath.imageScale(36, 50), 1e-9);
        // Ratios come back as percentages, so halving the focal length from 50 to 25 gives 200.
        assertEquals(200, OpticsMath.focusRatio(36, 50, 36, 25), 1e-9);
        assertEquals(100, OpticsMath.cropFactorFromAngles(6.17, 4.4, 6.17, 4.4), 1e-9);
        // The angles grow through atan, so halving the focal length widens the angle by less than
        // double.
        assertTrue(OpticsMath.cropFactorFromAngles(36, 50, 36, 25) < 200);
    }

    @Test
    public void framingRectanglesAreCentred() {
        // Half the width, with the subject's 3:2 aspect.
        assertEquals(new Rect(250, 233, 750, 567), OpticsMath.subjectRect(1000, 800, 50, 36, 24));
        // A subject wider than the box fills its width, a narrower one its height.
        assertEquals(new Rect(0, 67, 1000, 733), OpticsMath.fitRect(1000, 800, 100, 36, 24));
        assertEquals(new Rect(125, 0, 875, 500), OpticsMath.fitRect(1000, 500, 100, 36, 24));
    }
}
