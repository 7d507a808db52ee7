/*
 * Static depth-of-field and field-of-view formulas, plus two helpers that place a centred subject
 * rectangle. Focal lengths and circles of confusion are divided by 1000 to work with focus
 * distances in metres. Hyperfocal distance builds on the circle of confusion, and both focus
 * limits build on hyperfocal distance.
 */
package lv.selranor.android.cls;

import android.graphics.Rect;

public class OpticsMath {

    // Circle of confusion derived from the sensor diagonal.
    public static double circleOfConfusion(double width, double height) {
        // For example, a 36 x 24 sensor has a diagonal of about 43.27, giving about 0.0288 in the
        // same unit.
        return (Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)) / 1500.0);
    }

    public static double focusRatio(double s1, double f1, double s2, double f2) {
        // Ratio of imageScale values times 100, so a second setup with twice the image scale of
        // the first gives 200.
        return 100 / (imageScale(s1, f1) / imageScale(s2, f2));
    }

    /**
     * Returns metres: half the hyperfocal distance when focused at it.
     */
    public static double nearFocusLimit(double width, double height, double fl, double focusDistance, double aperture) {
        double sh = hyperfocalDistance(width, height, fl, aperture);
        // The focal length is converted to metres inline here, while hyperfocalDistance is given
        // it unconverted.
        return (focusDistance * (sh - fl / 1000.0)) / (sh + focusDistance - 2 * fl / 1000.0);
    }

    public static double cocInMeters(double sensorWidth, double sensorHeight) {
        return circleOfConfusion(sensorWidth, sensorHeight) * 0.001;
    }

    public static double hyperfocalDistance(double sensorWidth, double sensorHeight, double focalLength, double aperture) {
        double coc = cocInMeters(sensorWidth, sensorHeight);
        double fl = focalLength / 1000.0;
        // For example, 50 mm at f/8 on a 36 x 24 sensor: 0.0025 / (8 × 0.00002884) + 0.05 ≈ 10.84
        // + 0.05 ≈ 10.89 m.
        return (fl * fl / (aperture * coc)) + fl;
    }

    public static double farFocusLimit(double sensorWidth, double sensorHeight, double focalLength, double focusDistance, double aperture) {
        double fl = focalLength / 1000.0;
        double sh = hyperfocalDistance(sensorWidth, sensorHeight, focalLength, aperture);
        // The denominator is zero when focusDistance equals the hyperfocal distance and negative
        // beyond it, so those inputs give an infinite or negative result.
        return (focusDistance * (sh - fl)) / (sh - focusDistance);
    }

    public static double angleOfView(double sensorSize, double focalLength) {
        // Full angle in radians across sensorSize; for example, 36 and 50 give 2·atan(0.36) ≈
        // 0.691 rad, about 39.6°.
        return Math.atan(sensorSize / (2.0 * focalLength)) * 2.0;
    }

    public static double angleOfViewDegrees(double sensorSize, double focalLength) {
        return Math.toDegrees(angleOfView(sensorSize, focalLength));
    }

    // Centered rectangle whose width is a percentage of maxWidth and whose height keeps the subject's aspect ratio.
    public static Rect subjectRect(double maxWidth, double maxHeight, double subjectWidth, double subjectWidth2, double subjectHeight2) {
        int x1, y1, x2, y2;
        double centerX = maxWidth / 2.0;
        double centerY = maxHeight / 2.0;
        // For example, with maxWidth 1000, maxHeight 800, subjectWidth 50 and a 4:3 subject, the
        // width is 500 and the height 375, so the Rect is (250, 213, 750, 588).
        double subjectWidth1 = maxWidth / 100.0 * subjectWidth;
        x1 = (int) Math.round(centerX - subjectWidth1 / 2.0);
        x2 = (int) Math.round(centerX + subjectWidth1 / 2.0);
        y1 = (int) Math.round(centerY - subjectHeight2 * subjectWidth1 / subjectWidth2 / 2.0);
        y2 = (int) Math.round(centerY + subjectHeight2 * subjectWidth1 / subjectWidth2 / 2.0);
        return new Rect(x1, y1, x2, y2);
    }

    // Centered rectangle with the subject's aspect ratio, scaled to a percentage of the limiting side.
    public static Rect fitRect(double maxWidth, double maxHeight, double subjectWidth, double subjectWidth2, double subjectHeight2) {
            int x1, y1, x2, y2;
            double centerX = maxWidth / 2.0;
            double centerY = maxHeight / 2.0;
            int subjectWidth1, subjectHeight1;
            // A subject wider than the area is sized by width and any other by height, so at 100
            // percent it still fits inside the area.
            if ((subjectWidth2 / subjectHeight2) > (maxWidth / maxHeight)) {
                subjectWidth1 = (int) Math.round(maxWidth / 100.0 * subjectWidth);
                subjectHeight1 = (int) Math.round(subjectHeight2 * subjectWidth1 / subjectWidth2);
            } else {
                subjectHeight1 = (int) Math.round(maxHeight / 100.0 * subjectWidth);
                subjectWidth1 = (int) Math.round(subjectWidth2 * subjectHeight1 / subjectHeight2);
            }
            // The sizes are ints, so halving them truncates: a width of 375 puts 187 on each side,
            // and the Rect comes out 374 wide.
            x1 = (int) Math.round(centerX - subjectWidth1 / 2);
            x2 = (int) Math.round(centerX + subjectWidth1 / 2);
            y1 = (int) (Math.round(centerY - Math.round(subjectHeight1 / 2)));
            y2 = (int) (Math.round(centerY + subjectHeight1 / 2));
            return new Rect(x1, y1, x2, y2);
    }

    public static double imageScale(double sensorSize, double focalLength) {
        // Works out to sensorSize / focalLength, since the tangent of half the angle is sensorSize
        // / (2·focalLength).
        return Math.tan(angleOfView(sensorSize, focalLength) / 2.0) * 2.0;
    }

    public static double cropFactorFromAngles(double s1, double f1, double s2, double f2) {
        // The same 100-based ratio as focusRatio, but on angles: 100 × angle2 / angle1.
        return 100.0/(angleOfView(s1, f1)/angleOfView(s2, f2));
    }

}
