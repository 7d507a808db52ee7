/*
 * Compares two camera and lens setups side by side on a transparent SurfaceView overlay. Each
 * camera body gets a diagram of its lens, field-of-view rays and sensor, plus text with angle
 * ranges, hyperfocal distance, near and far focus limits and depth of field. One shared focal
 * length, object distance and aperture drive both cameras. setFocalDistance clamps the shared
 * focal length into each lens range and then redraws; drags, input results, state restore and
 * surface creation all end by calling it. drawDiagram must run before drawOffsetDOF and before
 * hit-testing, because it computes the body positions both of them read.
 */
package lv.selranor.android.cls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import lv.selranor.android.cls.cameralenssimulator.R;

/**
 * CLS - Compare activity
 *
 * This activity is used to draw sensors/lens diagrams and render calculated DOF parameters of two sets
 * of lens parameters.
 * Drawing is done with a Canvas on a SurfaceView overlay.
 * Lens parameters are passed in by the starting intent and can be changed via
 * CameraLensParamsActivity; focus distance and DOF distance via NumberInputActivity,
 * aperture via ApertureInputActivity.
 */
public class CompareActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Posts the long-press runnable on touch-down and cancels it on a move past 10 px or a lift;
     * created with the activity, so it runs on the activity's thread.
     */
    final Handler pressHandler = new Handler();
    /**
     * Top-left corners of the two camera body bitmaps in overlay pixels. drawDiagram recomputes
     * them on each draw, and drawOffsetDOF and handleLongPress read them, so they stay at 1 until
     * the first draw.
     */
    int bodyWidthFrom = 1, bodyWidthFrom2 = 1, bodyHeightFrom = 1;
    String logTag = "CompareActivity";
    /**
     * focusDistance is the shared focal length in mm that the user drags or types.
     * calculateAngleVals sets min and max to the union of both lens ranges, e.g. 11–300 and 18–200
     * give 11–300.
     */
    int focusDistance = 10, minFocusDistance = 1, maxFocusDistance = 200;
    /**
     * Zoom range of camera 1 in mm; onCreate overwrites these from the starting intent.
     */
    int lensFocusFrom = 11, lensFocusTo = 300;
    /**
     * Focal length actually drawn for camera 1: focusDistance clamped into
     * lensFocusFrom..lensFocusTo by setFocalDistance.
     */
    int focalDistance = 11;
    /**
     * Divides every angle of view computed for camera 1.
     */
    double cropFactor = 1;
    /**
     * Sensor size in mm; half the width is also used directly as the half-length in pixels of the
     * drawn sensor line.
     */
    double sensorWidth = 36, sensorHeight = 24;
    String sensorName = "";


    /**
     * Camera 2 counterparts. onCreate reads them from keys with a 2 suffix, loadPref2 from
     * unsuffixed keys.
     */
    int lensFocusFrom2 = 18, lensFocusTo2 = 200;
    int focalDistance2 = 18, stepSize = 1;
    double cropFactor2 = 1;
    double sensorWidth2 = 24, sensorHeight2 = 16;
    String sensorName2 = "";

    /**
     * Top-left of the icon column (focus, aperture, tree), set in onCreate; drawing and
     * hit-testing both use offsets 0, 180 and 380 below focusY.
     */
    int focusX = 1, focusY = 1;
    /**
     * Angle range texts built by calculateAngleVals; the L variants put the label last for the
     * right camera's left-aligned block.
     */
    String angleOfViewStr0 = "", angleOfViewStr1 = "", angleOfViewStr2 = "";
    String angleOfViewStr0L = "", angleOfViewStr1L = "", angleOfViewStr2L = "";
    /**
     * Object distance in metres, shared by both cameras for near and far limits. An input result
     * below 0 is stored as 0, and a drag replaces a negative result with 0.25.
     */
    double DOF_dist = 1;

    /**
     * onCreate copies this into metricUnitsVal only when metricUnits is "ft"; otherwise distances
     * are multiplied by 1.
     */
    double metersToFeet = 3.28084;
    String metricUnits = "m";

    /**
     * Index into fStopLabels and lensIcons; updateFstop derives fstopVal as sqrt(2) to this power,
     * so index 5 gives about 5.66.
     */
    int fstopValIndex = 5;
    double fstopVal = 0;
    /**
     * Used by the aperture drag as the upper clamp for the index and to size each drag step.
     */
    int fstopLabelsLength = 0;
    public String[] fStopLabels;

    /**
     * Taken once in onCreate from the visible display frame; used for drag scaling and the help
     * area.
     */
    int screenWidth = 0;
    int screenHeight = 0;

    Paint clearPaint, redPaint, linePaint, darkTextPaint, whiteTextPaint, darkTextLargePaint, bigTextPaint, strokePaint, darkFillPaint;
    SurfaceView overlaySurface;
    Bitmap lensIconBmp, focusBitmap, treeBitmap;
    PointF touchPoint;
    BitmapFactory.Options decodeOptions;
    /**
     * One icon per aperture, picked in drawDiagram by fstopValIndex, so the index must stay below
     * its 10 entries.
     */
    public int[] lensIcons = { R.mipmap.f1, R.mipmap.f14, R.mipmap.f2, R.mipmap.f28, R.mipmap.f4, R.mipmap.f56, R.mipmap.f8, R.mipmap.f11, R.mipmap.f16, R.mipmap.f22};
    Bitmap cameraBodyBmp;

    /**
     * Sizes in sp; onCreate converts them to pixels with scaledDensity.
     */
    int font1Size = 12, font2Size = 10;
    float fontSize_Pixels_1, fontSize_Pixels_2;

    // long press runnable
    Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            Log.i(logTag, "----------Long press--------!");
            // Runs after the system long-press timeout unless removeCallbacks drops it first.
            handleLongPress();
        }
    };


    /**
     * Scales by multiplier, then rounds half up to the given decimals: 1.2345, multiplier 1,
     * decimals 2 gives round(123.45) = 123, so 1.23.
     */
    private double roundMetric(double value, double multiplier, int decimals)
    {
        return Math.round(value * multiplier * Math.pow(10, decimals)) / Math.pow(10, decimals);
    }


    // returns how many characters of the text fit into the given width
    private int fittingTextLength(Paint paint, String text, int viewWidth, int selectorAdd)
    {
        double textSize = paint.measureText(text);
        int returnTextLeng = text.length();

        // Estimates by proportion, as if every character had equal width: a 20-character name
        // measured at 400 px with 300 px available gives round(20 * 0.75) - 2 = 13. selectorAdd is
        // subtracted only when the text is too wide.
        if(textSize > viewWidth) {
            returnTextLeng = (int) Math.round(returnTextLeng * (viewWidth / textSize)) - selectorAdd;
        }
        return returnTextLeng;
    }


    // format value for metric system, negative distances are shown as infinity
    String formatDistance(double dist_val, double FT_val, int decimals)
    {
        // Scaling comes first; a positive multiplier keeps the sign, so a negative distance still
        // maps to Infinity. Otherwise 2.34567 with 3 decimals becomes 2.346.
        dist_val = dist_val * FT_val;

        double inf;
        if(dist_val < 0) {
            return "Infinity";
        } else {
            inf = Math.round(dist_val * Math.pow(10, decimals)) / Math.pow(10, decimals);
        }

        return String.valueOf(inf);
    }

    // format value for metric system
    private String formatMetric(double dist_val, double FT_val, int decimals)
    {
        // Same rounding as formatDistance without the Infinity case; also used for angles with
        // multiplier 1.0, e.g. 39.5978 becomes "39.6".
        return String.valueOf(Math.round(dist_val * FT_val * Math.pow(10, decimals)) / Math.pow(10, decimals));
    }


    // ---------------- D R A W  --  M A I N  F U N C T I 0 N --------- //
    private void drawBackground(Canvas canvas) {
        // Mode CLEAR ignores the colour and resets every pixel to transparent before the frame is
        // drawn.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        // The background is loaded from resources and stretched over the whole canvas on every
        // redraw.
        Drawable background = getResources().getDrawable(R.mipmap.main_backgroud, null);
        background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        background.draw(canvas);

        // Order matters: drawDiagram sets bodyWidthFrom, bodyWidthFrom2 and bodyHeightFrom, which
        // drawOffsetDOF then uses to place its text.
        drawDiagram(canvas);
        drawOffsetDOF(canvas);

    }

    /**
     * Opens NumberInputActivity for a result under activityId. A positive doubleVal is sent as
     * numberDouble with precision 2; otherwise intVal goes as numberInt with precision 0, so a DOF
     * distance of exactly 0 is sent as the integer 0.
     */
    private void startInputFromActivity(String title, int activityId, double doubleVal, int intVal) {
        Intent intent = new Intent( getBaseContext(), NumberInputActivity.class);
        Bundle b = new Bundle();
        b.putString("caption", title);
        int precision = 0;
        if(doubleVal > 0) {
            b.putDouble("numberDouble", doubleVal);
            precision = 2;
        } else {
            b.putInt("numberInt", intVal);
            precision = 0;
        }
        b.putInt("precision", precision);
        intent.putExtras(b); //Put b as extras into intent
        startActivityForResult(intent, activityId);
    }
    /**
     * Opens ApertureInputActivity with the current aperture index; onActivityResult reads the
     * choice back as apertureId under the request code the caller passes, 6.
     */
    private void startInputFNumberFromActivity(String title, int activityId, int apertureId) {
        Intent intent = new Intent( getBaseContext(), ApertureInputActivity.class);
        Bundle b = new Bundle();
        b.putString("caption", title);
        b.putInt("apertureId", apertureId);
        intent.putExtras(b); //Put b as extras into intent
        startActivityForResult(intent, activityId);
    }



    /**
     * Opens CameraLensParamsActivity with prefSection as an extra; request codes 2 and 3 route the
     * result to loadPref or loadPref2.
     */
    private void startLensParamsFromActivity(String title, int activityId, String prefSection) {
        Intent intent = new Intent(getBaseContext(), CameraLensParamsActivity.class);
        Bundle b = new Bundle();
        b.putString("caption", title);
        b.putString("prefSection", prefSection);
        intent.putExtras(b);
        startActivityForResult(intent, activityId);
    }


    /**
     * Draws both cameras' bodies, rays, sensors and lenses, then the icon column and help box. As
     * a side effect it stores the body positions in fields that later drawing and touch code read.
     */
    private void drawDiagram(Canvas canvas) {

        double sinCalc1, sinCalc2;

        // angle of view, corrected by the crop factor
        double angleOfViewDeg = OpticsMath.angleOfViewDegrees(sensorWidth, focalDistance) / cropFactor;
        double angleOfViewDeg2 = OpticsMath.angleOfViewDegrees(sensorWidth2, focalDistance2) / cropFactor2;

        // Sensor width in mm is used as pixels: a 36 mm sensor draws 18 px either side of the body
        // centre.
        int lensWidth = (int) Math.round(sensorWidth / 2);
        int lensWidth2 = (int) Math.round(sensorWidth2 / 2);

        // Bodies are centred at 2/6 and 4/6 of the width and the sensor line sits at 4/6 of the
        // height; integer division runs first, so width 1080 gives 360 and 720, height 1920 gives
        // 1280.
        int  bodyCenterX = canvas.getWidth() / 6 * 2;
        int  bodyCenterX2 = (canvas.getWidth() / 6 * 4);
        int  bodyHeight = (canvas.getHeight() / 6 * 4);

        // Each body is shifted left by its width divided by 2.68 plus 3 px and up by half its
        // height, so it is centred vertically on the sensor line and both bodies share the top
        // edge bodyHeightFrom.
        this.bodyWidthFrom = bodyCenterX - (int) Math.round(cameraBodyBmp.getWidth() / 2.68) - 3;
        this.bodyWidthFrom2 = bodyCenterX2 - (int) Math.round(cameraBodyBmp.getWidth() / 2.68) - 3;
        this.bodyHeightFrom = bodyHeight - (int) Math.round(cameraBodyBmp.getHeight() / 2.0);

        // lensY is only the length of the field-of-view rays, a quarter of the canvas height, not
        // a coordinate.
        int lensY = canvas.getHeight() / 4;
        // Each lens sits focalDistance pixels above the body top, so a longer focal length lifts
        // the lens; body top 1100 with 50 mm puts the lens at y 1050.
        int lensY1 = this.bodyHeightFrom - focalDistance;
        int lensY2 = this.bodyHeightFrom - focalDistance2;

        canvas.drawBitmap(cameraBodyBmp, bodyWidthFrom, bodyHeightFrom, null);
        canvas.drawBitmap(cameraBodyBmp, this.bodyWidthFrom2, this.bodyHeightFrom, null);

        // horizontal line
        canvas.drawLine(bodyCenterX - lensWidth, bodyHeight, bodyCenterX + lensWidth, bodyHeight, linePaint);


        //angle lines
        sinCalc1 = Math.sin(Math.toRadians (90) - Math.toRadians(angleOfViewDeg)/2);
        // sin(90° − a/2) equals cos(a/2) and sets the ray's upward extent; cos(90° − a/2) equals
        // sin(a/2) and sets its sideways extent. A 60° view with lensY 480 ends 240 px to the side
        // and about 416 px up.
        sinCalc2 = Math.cos(Math.toRadians (90) - Math.toRadians(angleOfViewDeg)/2);
        canvas.drawLine(bodyCenterX, lensY1, (int) (bodyCenterX + Math.round((sinCalc2 * lensY))), lensY1 - (int) Math.round((sinCalc1 * lensY)), linePaint);
        canvas.drawLine(bodyCenterX, lensY1, (int) (bodyCenterX - Math.round((sinCalc2 * lensY))), lensY1 - (int) Math.round((sinCalc1 * lensY)), linePaint);

        // Same rays for camera 2, from its own lens position and angle.
        sinCalc1 = Math.sin(Math.toRadians (90) - Math.toRadians(angleOfViewDeg2)/2);
        sinCalc2 = Math.cos(Math.toRadians (90) - Math.toRadians(angleOfViewDeg2)/2);
        canvas.drawLine(bodyCenterX2, lensY2, (int) (bodyCenterX2 + Math.round((sinCalc2 * lensY))), lensY2  - (int) Math.round((sinCalc1 * lensY)), linePaint);
        canvas.drawLine(bodyCenterX2, lensY2, (int) (bodyCenterX2 - Math.round((sinCalc2 * lensY))), lensY2  - (int) Math.round((sinCalc1 * lensY)), linePaint);

        // =====--------- sensor lines --------------- //
        // ----- sensor horizontal ------------
        canvas.drawLine(bodyCenterX - lensWidth, bodyHeight, bodyCenterX + lensWidth, bodyHeight, redPaint);
        // Each sensor is a red line as long as its width in mm in pixels, centred under its body
        // at bodyHeight.
        canvas.drawLine(bodyCenterX2 - lensWidth2, bodyHeight, bodyCenterX2 + lensWidth2, bodyHeight, redPaint);

        // ----- sensor lines ------------
        canvas.drawLine(bodyCenterX, lensY1, (bodyCenterX - lensWidth), bodyHeight, linePaint);
        // Lines from each lens centre to both sensor edges; their height is focalDistance plus
        // half the body bitmap height.
        canvas.drawLine(bodyCenterX, lensY1, (bodyCenterX + lensWidth), bodyHeight, linePaint);
        canvas.drawLine(bodyCenterX2, lensY2, (bodyCenterX2 - lensWidth2), bodyHeight, linePaint);
        canvas.drawLine(bodyCenterX2, lensY2, (bodyCenterX2 + lensWidth2), bodyHeight, linePaint);

        // ---------------- lens ------------------
        canvas.drawOval(bodyCenterX - 50, lensY1 - 5, bodyCenterX + 50, lensY1 + 5, strokePaint);
        // Lens outline is a fixed 100 x 10 px oval whatever the focal length.
        canvas.drawOval(bodyCenterX2 - 50, lensY2 - 5, bodyCenterX2 + 50, lensY2 + 5, strokePaint);

        // ---------------- lens aperture ------------------
        canvas.drawLine(bodyCenterX - 50, lensY1, bodyCenterX - 50, bodyHeightFrom + 20, strokePaint);
        // Barrel sides at ±50 px run from the lens down to 20 px below the body top, so they grow
        // with focal length.
        canvas.drawLine(bodyCenterX + 50, lensY1, bodyCenterX + 50, bodyHeightFrom + 20, strokePaint);
        canvas.drawLine(bodyCenterX2 - 50, lensY2, bodyCenterX2 - 50, bodyHeightFrom + 20, strokePaint);
        canvas.drawLine(bodyCenterX2 + 50, lensY2, bodyCenterX2 + 50, bodyHeightFrom + 20, strokePaint);

        // Icon column: focus icon at focusY, aperture at +180, tree at +380; handleTouchTarget
        // tests the same offsets, so moving one here means moving it there too.
        canvas.drawBitmap(focusBitmap, this.focusX, this.focusY, null);
        canvas.drawText(focusDistance + " mm", this.focusX + focusBitmap.getWidth() + 40, this.focusY + 175, darkTextLargePaint);

        // draw ------------- l e n s s
        lensIconBmp = BitmapFactory.decodeResource(getResources(), lensIcons[this.fstopValIndex], decodeOptions);
        canvas.drawBitmap(lensIconBmp, this.focusX, this.focusY + 180, null);
        canvas.drawText(fStopLabels[this.fstopValIndex], this.focusX + focusBitmap.getWidth() - 10, this.focusY + 365, darkTextLargePaint);

        // draw ----------- t r e e - f i e l d
        canvas.drawBitmap(treeBitmap, this.focusX, this.focusY + 380, null);
        // DOF_dist is printed as the raw double with "m", not through formatMetric or
        // metricUnitsVal.
        canvas.drawText(DOF_dist + " m", this.focusX + focusBitmap.getWidth() + 20, this.focusY + 555, darkTextLargePaint);

        // ------------------ Help
        canvas.drawText("?", screenWidth - 20, 90, bigTextPaint);
        // The box spans screenWidth−80 to −3 across and 3 to 100 down; handleTouchTarget accepts
        // the larger area x ≥ screenWidth−100, y ≤ 100.
        canvas.drawRect(screenWidth - 80, 3, screenWidth - 3, 100, strokePaint); // help rect

    }

    // draws the angle and DOF texts of both cameras
    private void drawOffsetDOF(Canvas canvas) {

        // Recomputed from the clamped focal lengths so the FOV labels match the rays drawDiagram
        // just drew.
        double angleOfViewDeg = OpticsMath.angleOfViewDegrees(sensorWidth, focalDistance) / cropFactor;
        double angleOfViewDeg2 = OpticsMath.angleOfViewDegrees(sensorWidth2, focalDistance2) / cropFactor2;

        // getWidth() / 2 is integer division before rounding, so textRight is the body's left edge
        // plus its width rounded down to even.
        int halfBodyWidth = Math.round(cameraBodyBmp.getWidth() / 2);
        int lensY1 = this.bodyHeightFrom - focalDistance;
        int lensY2 = this.bodyHeightFrom - focalDistance2;

        // The size is set on every draw, overriding the size from onCreate. It must come before
        // the measurement in fittingTextLength.
        whiteTextPaint.setTextSize(fontSize_Pixels_1); // left cell
        darkTextPaint.setTextSize(fontSize_Pixels_1);

        double angleOfView1 = Math.round(angleOfViewDeg * 100.0) / 100.0;
        double angleOfView2 = Math.round(angleOfViewDeg2 * 100.0) / 100.0;

        // Both cameras use the same f-number and object distance; only sensor size and focal
        // length differ between the two result blocks.
        double FNumber = fstopVal;
        double hyperfocalDist = OpticsMath.hyperfocalDistance(sensorWidth, sensorHeight, focalDistance, FNumber);
        double nearFocDist = OpticsMath.nearFocusLimit(sensorWidth, sensorHeight, focalDistance, DOF_dist, FNumber);
        double farFocDist = OpticsMath.farFocusLimit(sensorWidth, sensorHeight, focalDistance, DOF_dist, FNumber);

        // The left block is right-aligned to the body's right edge, so its name is cut to the
        // space from the canvas left edge to there.
        int textRight = bodyWidthFrom + halfBodyWidth * 2;
        int nameLength = fittingTextLength(whiteTextPaint, sensorName, textRight, 2);
        // Alignment is state on the shared paints: the left block sets RIGHT here and the right
        // block sets LEFT later, so each block must set it before drawing.
        whiteTextPaint.setTextAlign(Paint.Align.RIGHT);
        darkTextPaint.setTextAlign(Paint.Align.RIGHT);

        // draw angle //  ------------left camera ----------- //
        canvas.drawText("Angle MAX - MIN", textRight, 50, darkTextPaint);
        canvas.drawText(angleOfViewStr0, textRight, 90, darkTextPaint);
        canvas.drawText(angleOfViewStr1, textRight, 130, darkTextPaint);
        canvas.drawText(angleOfViewStr2, textRight, 170, darkTextPaint);

        // Result rows run 40 px apart from y 210 to 370, under the angle rows at 50–170; the right
        // block reaches the same y values.
        int nextRow1 = 90;
        nextRow1 += 120;
        canvas.drawText("DOF, object dist: " + formatMetric(DOF_dist, metricUnitsVal, 2) + " " + metricUnits, textRight, nextRow1, whiteTextPaint);
        nextRow1 += 40;
        canvas.drawText("Hyperfocal dist: " + formatDistance(hyperfocalDist, metricUnitsVal, 2) + " " + metricUnits, textRight, nextRow1, whiteTextPaint);
        nextRow1 += 40;
        canvas.drawText("Near dist: "  + formatDistance(nearFocDist, metricUnitsVal, 3) + " " + metricUnits, textRight, nextRow1, whiteTextPaint);
        nextRow1 += 40;
        canvas.drawText("Far dist: " + formatDistance(farFocDist, metricUnitsVal, 3) + " " + metricUnits, textRight, nextRow1, whiteTextPaint);
        nextRow1 += 40;
        // A negative far limit with a non-negative near limit makes the difference negative, so
        // DOF then also prints as Infinity.
        canvas.drawText("DOF: " + formatDistance(farFocDist-nearFocDist, metricUnitsVal, 3) + " " + metricUnits, textRight, nextRow1, whiteTextPaint);

        // camera body
        canvas.drawText("FOV " + angleOfView1 + "\u00B0", bodyWidthFrom - 10, bodyHeightFrom + 10, whiteTextPaint);
        canvas.drawText("F " + focalDistance + "mm", bodyWidthFrom - 10, bodyHeightFrom + 60, whiteTextPaint);
        // bottom camera
        canvas.drawText(sensorName, 0, nameLength, textRight, bodyHeightFrom + cameraBodyBmp.getHeight() + 35, whiteTextPaint);
        canvas.drawText("Sensor: " + sensorWidth + " x " + sensorHeight + " mm", textRight, bodyHeightFrom + cameraBodyBmp.getHeight() + 75, whiteTextPaint);

        // Lens
        String cropStr = cropFactor != 1 ? " / " + cropFactor + " crop" : "";
        canvas.drawText("Lens: " + lensFocusFrom + " - " + lensFocusTo +  " mm" + cropStr, textRight, bodyHeightFrom + cameraBodyBmp.getHeight() + 115, whiteTextPaint);


        // s e c o n d

        double hyperfocalDist2 = OpticsMath.hyperfocalDistance(sensorWidth2, sensorHeight2, focalDistance2, FNumber);
        double nearFocDist2 = OpticsMath.nearFocusLimit(sensorWidth2, sensorHeight2, focalDistance2, DOF_dist, FNumber);
        double farFocDist2 = OpticsMath.farFocusLimit(sensorWidth2, sensorHeight2, focalDistance2, DOF_dist, FNumber);

        // Camera 2's name may use the width from bodyWidthFrom2 to the canvas right edge.
        int nameLength2 = fittingTextLength(whiteTextPaint, sensorName2, canvas.getWidth() - bodyWidthFrom2, 2);
        whiteTextPaint.setTextAlign(Paint.Align.LEFT);
        darkTextPaint.setTextAlign(Paint.Align.LEFT);

        // draw angle //  ------------right camera ---------------------------//
        canvas.drawText("MAX - MIN Angle", bodyWidthFrom2, 50, darkTextPaint);
        canvas.drawText(angleOfViewStr0L, bodyWidthFrom2, 90, darkTextPaint);
        canvas.drawText(angleOfViewStr1L, bodyWidthFrom2, 130, darkTextPaint);
        canvas.drawText(angleOfViewStr2L, bodyWidthFrom2, 170, darkTextPaint);

        nextRow1 = 90;
        String dofDistTitle = "DOF, object distance:";
        canvas.drawText(dofDistTitle + " " + formatMetric(DOF_dist, metricUnitsVal, 2) + " " + metricUnits, bodyWidthFrom2, nextRow1 + 120, whiteTextPaint);
        nextRow1 += 160;
        canvas.drawText("Hyperfocal dist: " + formatDistance(hyperfocalDist2, metricUnitsVal, 2) + " " + metricUnits, bodyWidthFrom2, nextRow1, whiteTextPaint);
        nextRow1 += 40;
        canvas.drawText("Near dist: " + formatDistance(nearFocDist2, metricUnitsVal, 3) + " " + metricUnits, bodyWidthFrom2, nextRow1, whiteTextPaint);
        nextRow1 += 40;
        canvas.drawText("Far dist: " + formatDistance(farFocDist2, metricUnitsVal, 3) + " " + metricUnits, bodyWidthFrom2, nextRow1, whiteTextPaint);
        nextRow1 += 40;
        canvas.drawText("DOF: " +  formatDistance(farFocDist2-nearFocDist2, metricUnitsVal, 3) + " " + metricUnits, bodyWidthFrom2, nextRow1, whiteTextPaint);

        // Camera 2's FOV and focal labels start at its body's right edge, mirroring camera 1's,
        // which end 10 px left of its body.
        canvas.drawText("FOV " + angleOfView2 + "\u00B0", bodyWidthFrom2 + cameraBodyBmp.getWidth(), bodyHeightFrom + 10, whiteTextPaint);
        canvas.drawText("F " + focalDistance2 + "mm", bodyWidthFrom2 + cameraBodyBmp.getWidth(), bodyHeightFrom + 60, whiteTextPaint);

        canvas.drawText(sensorName2, 0, nameLength2, bodyWidthFrom2, bodyHeightFrom + cameraBodyBmp.getHeight() + 35, whiteTextPaint);
        canvas.drawText("Sensor: " + sensorWidth2 + " x " + sensorHeight2 + " mm", bodyWidthFrom2, bodyHeightFrom + cameraBodyBmp.getHeight() + 75, whiteTextPaint);

        cropStr = cropFactor2 != 1 ? " / " + cropFactor2 + " crop" : "";
        canvas.drawText("Lens: " + lensFocusFrom2 + " - " + lensFocusTo2 +  " mm" + cropStr, bodyWidthFrom2, bodyHeightFrom + cameraBodyBmp.getHeight() + 115, whiteTextPaint);

    }


    // clamps the focal distance into each lens range and redraws
    private void setFocalDistance(int focalDistance) {

        // One requested value drives both lenses, clamped separately: with ranges 11–300 and
        // 18–200, 150 gives 150 and 150, 250 gives 250 and 200, 12 gives 12 and 18.
        if(this.lensFocusFrom <= focalDistance && lensFocusTo >= focalDistance) {
            this.focalDistance = focalDistance;
        } else if(this.lensFocusFrom > focalDistance) {
            this.focalDistance = lensFocusFrom;
        } else if(this.lensFocusTo < focalDistance) {
            this.focalDistance = lensFocusTo;
        }

        if(this.lensFocusFrom2 <= focalDistance && lensFocusTo2 >= focalDistance) {
            this.focalDistance2 = focalDistance;
        } else if(this.lensFocusFrom2 > focalDistance) {
            this.focalDistance2 = lensFocusFrom2;
        } else if(this.lensFocusTo2 < focalDistance) {
            this.focalDistance2 = lensFocusTo2;
        }

        // redrawCanvas is called only from here, so callers use setFocalDistance to repaint even
        // when the focal length has not changed.
        redrawCanvas();

    }

    private void loadPref(Intent data) {
        // Reads camera 1's settings from CameraLensParamsActivity's result; onActivityResult has
        // already checked data for null. Lens limits arrive as doubles and the cast truncates, so
        // 17.9 becomes 17, while onCreate rounds.
        sensorWidth = data.getExtras().getDouble("sensorWidth", 10);
        sensorHeight = data.getExtras().getDouble("sensorHeight", 10);
        lensFocusFrom = (int) data.getExtras().getDouble("lensFocusFrom", 18);
        lensFocusTo = (int) data.getExtras().getDouble("lensFocusTo", 100);
        cropFactor = data.getExtras().getDouble("cropFactor", 1);
        sensorName = data.getExtras().getString("sensorName", "");

        // calculateAngleVals resets focusDistance to the shortest focal length of either lens, so
        // changing a camera returns the zoom to its wide end before the redraw.
        calculateAngleVals();
        setFocalDistance(focusDistance);
    }

    private void loadPref2(Intent data) {
        // Same keys as loadPref, without the 2 suffix used by the starting intent; only the target
        // fields differ.
        sensorWidth2 = data.getExtras().getDouble("sensorWidth", 10);
        sensorHeight2 = data.getExtras().getDouble("sensorHeight", 10);
        lensFocusFrom2 = (int) data.getExtras().getDouble("lensFocusFrom", 18);
        lensFocusTo2 = (int) data.getExtras().getDouble("lensFocusTo", 100);
        cropFactor2 = data.getExtras().getDouble("cropFactor", 1);
        sensorName2 = data.getExtras().getString("sensorName", "");

        calculateAngleVals();
        setFocalDistance(focusDistance);
    }


    private void updateFstop() {
        // ------- update fstop value
        fstopVal = Math.pow(Math.sqrt(2), fstopValIndex);
        Log.d("APERTURE", "F-stop val:" + fstopVal);
    }




    private void calculateAngleVals() {
        // ----- calculate camera lens angles
        stepSize = 1;
        // The shared range is the union of both lens ranges, and focusDistance and both focal
        // lengths are reset to their wide ends; a saved focus must be applied after this call, as
        // onRestoreInstanceState does.
        minFocusDistance = lensFocusFrom;
        if (minFocusDistance > lensFocusFrom2) minFocusDistance = lensFocusFrom2;
        maxFocusDistance = lensFocusTo;
        if (maxFocusDistance < lensFocusTo2) maxFocusDistance = lensFocusTo2;
        focusDistance = minFocusDistance;

        focalDistance = lensFocusFrom;
        focalDistance2 = lensFocusFrom2;

        // Diagonal by Pythagoras: 36 x 24 gives sqrt(1872), about 43.27 mm, for the diagonal
        // angle.
        double sensorDiagonal = Math.sqrt(Math.pow(sensorWidth, 2) + Math.pow(sensorHeight, 2));
        double sensorDiagonal2 = Math.sqrt(Math.pow(sensorWidth2, 2) + Math.pow(sensorHeight2, 2));

        // 1st lens, shortest focal length
        double angleDegWidth0 = OpticsMath.angleOfViewDegrees(sensorWidth, lensFocusFrom) / cropFactor;
        double angleDegHeight0 = OpticsMath.angleOfViewDegrees(sensorHeight, lensFocusFrom) / cropFactor;
        double angleDegDiagonal0 = OpticsMath.angleOfViewDegrees(sensorDiagonal, lensFocusFrom) / cropFactor;

        // 1st lens, longest focal length
        double angleDegWidth1 = OpticsMath.angleOfViewDegrees(sensorWidth, lensFocusTo) / cropFactor;
        double angleDegHeight1 = OpticsMath.angleOfViewDegrees(sensorHeight, lensFocusTo) / cropFactor;
        double angleDegDiagonal1 = OpticsMath.angleOfViewDegrees(sensorDiagonal, lensFocusTo) / cropFactor;

        // 2nd lens
        double angleWidth = OpticsMath.angleOfViewDegrees(sensorWidth2, lensFocusFrom2) / cropFactor2;
        double angleHeight = OpticsMath.angleOfViewDegrees(sensorHeight2, lensFocusFrom2) / cropFactor2;
        double angleDiagonal = OpticsMath.angleOfViewDegrees(sensorDiagonal2, lensFocusFrom2) / cropFactor2;

        double angleWidth1 = OpticsMath.angleOfViewDegrees(sensorWidth2, lensFocusTo2) / cropFactor2;
        double angleHeight1 = OpticsMath.angleOfViewDegrees(sensorHeight2, lensFocusTo2) / cropFactor2;
        double angleDiagonal1 = OpticsMath.angleOfViewDegrees(sensorDiagonal2, lensFocusTo2) / cropFactor2;

        // site info MIN max
        angleOfViewStr0 = "Horizontal " + formatMetric( angleDegWidth0, 1.0, 2 ) + "\u00B0 - " + formatMetric( angleDegWidth1, 1.0, 2 ) + "\u00B0";
        // The shortest focal length gives the widest angle, so each string reads maximum then
        // minimum, matching the "Angle MAX - MIN" header.
        angleOfViewStr1 = "Vertical " + formatMetric( angleDegHeight0, 1.0, 2 ) + "\u00B0 - " + formatMetric( angleDegHeight1, 1.0, 2 ) + "\u00B0";
        angleOfViewStr2 = "Diagonal " + formatMetric( angleDegDiagonal0, 1.0, 2 ) + "\u00B0 - " + formatMetric( angleDegDiagonal1, 1.0, 2 ) + "\u00B0";

        // Label placed last because this block is left-aligned outward from the second body.
        angleOfViewStr0L = formatMetric(angleWidth, 1.0, 2) + "\u00B0 - " + formatMetric(angleWidth1, 1.0, 2) + "\u00B0 Horizontal";
        angleOfViewStr1L = formatMetric(angleHeight, 1.0, 2) + "\u00B0 - " + formatMetric(angleHeight1, 1.0, 2) + "\u00B0 Vertical";
        angleOfViewStr2L = formatMetric(angleDiagonal, 1.0, 2) + "\u00B0 - " + formatMetric(angleDiagonal1, 1.0, 2) + "\u00B0 Diagonal";

    }


    // --------- o n   L o n g   P r e s s
    private void handleLongPress() {

        // touchPoint is null after a cancel or pointer-up, so a long press still pending then does
        // nothing.
        if (touchPoint != null) {
            int[] viewCoords = new int[2];
            // Subtracts the overlay's on-screen position from the stored event position to get
            // overlay coordinates.
            overlaySurface.getLocationOnScreen(viewCoords);

            int touchX = (int) touchPoint.x  - viewCoords[0];
            int touchY = (int) touchPoint.y  - viewCoords[1];

            int touchShiftX = 50;

            // Hit box per body with a 50 px margin on every side; for camera 1 the right margin is
            // added in the test below, not in touchCamera0ToX.
            int touchCamera0FromX = this.bodyWidthFrom - touchShiftX;
            int touchCamera0ToX = this.bodyWidthFrom + cameraBodyBmp.getWidth();
            int touchCamera1FromX = this.bodyWidthFrom2 - touchShiftX;
            int touchCamera1ToX = this.bodyWidthFrom2 + cameraBodyBmp.getWidth() + touchShiftX;
            int touchCameraFromY = this.bodyHeightFrom - touchShiftX;
            int touchCameraToY = this.bodyHeightFrom + cameraBodyBmp.getHeight() + touchShiftX;

            if(touchCamera0FromX < touchX && touchX < touchCamera0ToX + touchShiftX &&
                    touchCameraFromY < touchY && touchY < touchCameraToY ) {
                // Request code 2 routes the result to loadPref, code 3 to loadPref2.
                startLensParamsFromActivity("1. Camera/lens params", 2, "CameraLens1");
            }

            if(touchCamera1FromX < touchX && touchX < touchCamera1ToX &&
                    touchCameraFromY < touchY && touchY < touchCameraToY ) {
                startLensParamsFromActivity("2. Camera/lens params", 3, "CameraLens2");
            }

        }
    }

    /**
     * Runs on every touch-down, before any drag, so touching one of these targets opens its input
     * activity at once.
     */
    private void handleTouchTarget() {

        if (touchPoint != null) {

            int[] viewCoords = new int[2];
            overlaySurface.getLocationOnScreen(viewCoords);

            int touchX = (int) touchPoint.x  - viewCoords[0];
            int touchY = (int) touchPoint.y  - viewCoords[1];

            // The three boxes share x, widened 20 px each side, and each is focusBitmap's height
            // tall at 0, 180 and 380 below focusY, matching where drawDiagram draws the icons.
            int touchRectLeftShift = 20;
            int rectMinX = this.focusX - touchRectLeftShift;
            int rectMaxX = this.focusX + focusBitmap.getWidth() + touchRectLeftShift;
            int rectMinY0 = this.focusY;
            int rectMaxY0 = this.focusY + focusBitmap.getHeight();
            int rectMinY1 = this.focusY + 180;
            int rectMaxY1 = this.focusY + 180 + focusBitmap.getHeight();
            int rectMinY2 = this.focusY + 380;
            int rectMaxY2 = this.focusY + 380 + focusBitmap.getHeight();

            if (touchX >= rectMinX && touchX <= rectMaxX && touchY >= rectMinY0 && touchY <= rectMaxY0) {
                startInputFromActivity("Focus distance", 4, 0, this.focusDistance);
            }
            if (touchX >= rectMinX && touchX <= rectMaxX && touchY >= rectMinY2 && touchY <= rectMaxY2) {
                startInputFromActivity("DOF distance", 5, this.DOF_dist, 0);
            }
            if (touchX >= rectMinX && touchX <= rectMaxX && touchY >= rectMinY1 && touchY <= rectMaxY1) {
                startInputFNumberFromActivity("Select aperture", 6, this.fstopValIndex);
            }
            // The top-right 100 x 100 px area opens the help screen without expecting a result.
            if (touchX >= screenWidth - 100 && touchY <= 100) {
                Intent intent = new Intent(getBaseContext(), FirstTimeActivity.class);
                startActivity(intent);
            }
        }

    }



    // ----- Updates image bitmap -------- //
    private void redrawCanvas( ){

        // lockCanvas returns null while the surface does not exist, as before surfaceCreated; the
        // frame is then skipped and surfaceCreated draws later.
        Canvas canvas = overlaySurface.getHolder().lockCanvas();
        if(canvas == null){
            Log.e(logTag, "Cannot draw onto the canvas as it's null");
        } else {
            drawBackground(canvas);
            // Posts the finished frame; each successful lock must be paired with this call.
            overlaySurface.getHolder().unlockCanvasAndPost(canvas);
        }
    }





    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name and returns 0 when it is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    // =========- o n A c t i v i t y R e s u l t -=========
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        long typedFocalLength = 0;

        // Request codes: 2 and 3 camera settings, 4 focal length, 5 object distance, 6 aperture;
        // each needs RESULT_OK and non-null data.
        if (requestCode == 2) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                loadPref(data);
            }
        } else if (requestCode == 3) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                loadPref2(data);
            }
        } else {
            if (requestCode == 4) {
                if(resultCode != Activity.RESULT_OK || data == null) {
                    return;
                }
                // The typed focal length is clamped to the union range: with 11–300, 500 becomes
                // 300 and 0 becomes 11; setFocalDistance then clamps it per lens.
                typedFocalLength = data.getExtras().getInt("numberInt", 1);
                if(typedFocalLength < minFocusDistance) {
                    typedFocalLength = minFocusDistance;
                }
                if(typedFocalLength > maxFocusDistance) {
                    typedFocalLength = maxFocusDistance;
                }
                this.focusDistance = (int) typedFocalLength;
            } else {
                if (requestCode == 5) {
                    if(resultCode != Activity.RESULT_OK || data == null) {
                        return;
                    }
                    double typedDofDistance = data.getExtras().getDouble("numberDouble", 1);
                    if(typedDofDistance < 0) {
                        typedDofDistance = 0;
                    }
                    this.DOF_dist = typedDofDistance;
                } else {
                    // Any other request code, or a failed aperture result, returns here without
                    // redrawing.
                    if(requestCode != 6 || resultCode != Activity.RESULT_OK || data == null) {
                        return;
                    }
                    this.fstopValIndex = data.getExtras().getInt("apertureId", 1);
                }
                // Runs for request codes 5 and 6.
                updateFstop();
            }

            // Redraws for codes 4, 5 and 6; codes 2 and 3 redraw through loadPref and loadPref2.
            setFocalDistance(this.focusDistance);
        }

    }




    // ------------- o n C r e a t e -------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.compare_activity);

        Log.d(logTag, "onCreate");

        // ----------- get passed data in -----------
        Bundle b = getIntent().getExtras();

        // set default values
        sensorWidth = b.getDouble("sensorWidth", 36);
        // The starting intent must carry an extras bundle; each missing key falls back to the
        // default given. Camera 2 reads keys with a 2 suffix.
        sensorHeight = b.getDouble("sensorHeight", 24);

        // Lens limits are rounded here, so 17.6 becomes 18.
        lensFocusFrom = (int) Math.round(b.getDouble("lensFocusFrom", 18));
        lensFocusTo = (int) Math.round(b.getDouble("lensFocusTo", 400));
        cropFactor = b.getDouble("cropFactor", 1);
        sensorName = b.getString("sensorName", "");

        sensorWidth2 = b.getDouble("sensorWidth2", 10);
        sensorHeight2 = b.getDouble("sensorHeight2", 10);

        lensFocusFrom2 = (int) Math.round(b.getDouble("lensFocusFrom2", 11));
        lensFocusTo2 = (int) Math.round(b.getDouble("lensFocusTo2", 85));
        cropFactor2 = b.getDouble("cropFactor2", 1);
        sensorName2 = b.getString("sensorName2", "");



        // ----- calculate camera lens angles
        calculateAngleVals();

        focusDistance = minFocusDistance;

        // metricUnitsVal stays 1 unless metricUnits is "ft" at this point; it multiplies every
        // formatted distance.
        if(metricUnits.equals("ft")) {
            this.metricUnitsVal = this.metersToFeet;
        }

        // The label count sets the aperture drag step width and the upper clamp for fstopValIndex.
        fStopLabels = getResources().getStringArray(R.array.fStops);
        fstopLabelsLength = fStopLabels.length;
        updateFstop();


        // ------------- screen size
        Rect rectangle = new Rect();
        // The visible display frame leaves out system bars.
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        screenWidth = rectangle.width();
        screenHeight = rectangle.height();
        getStatusBarHeight();

        // sp to px: 12 sp at a scaledDensity of 3 gives 36 px.
        fontSize_Pixels_1 = font1Size * this.getResources().getDisplayMetrics().scaledDensity;
        fontSize_Pixels_2 = font2Size * this.getResources().getDisplayMetrics().scaledDensity;

        // ----- b i t m a p s ------------
        decodeOptions = new BitmapFactory.Options();
        // ARGB_8888 keeps a full alpha channel for the bitmaps drawn on the translucent overlay.
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        cameraBodyBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.camerabody2, decodeOptions);
        focusBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.focuss, decodeOptions);
        treeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.tree, decodeOptions);

        // The icon column sits left of centre by a third of the icon width; in landscape its top
        // is fixed at 50 px instead of a fifth of the height.
        this.focusX = (screenWidth / 2) - (focusBitmap.getWidth() / 3);
        this.focusY = screenHeight / 5;
        if(screenHeight < screenWidth) this.focusY = 50;

        // ------------- paints
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);

        redPaint = new Paint();
        redPaint.setColor(Color.rgb(255, 0, 0));
        redPaint.setStrokeWidth(7);

        darkFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkFillPaint.setColor(Color.rgb(30,30,30));

        linePaint = new Paint();
        linePaint.setColor(Color.rgb(100, 100, 255));
        linePaint.setStrokeWidth(5);

        darkTextPaint = new Paint();
        darkTextPaint.setColor(Color.rgb(0, 0, 0));
        darkTextPaint.setTextSize(fontSize_Pixels_2);

        whiteTextPaint = new Paint();
        whiteTextPaint.setColor(Color.rgb(255, 255, 255));
        whiteTextPaint.setTextSize(fontSize_Pixels_2);

        darkTextLargePaint = new Paint();
        darkTextLargePaint.setColor(Color.rgb(0, 0, 0));
        darkTextLargePaint.setTextSize(64);
        darkTextLargePaint.setTextAlign(Paint.Align.RIGHT);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.rgb(0, 0, 0));
        strokePaint.setStrokeWidth(3);

        bigTextPaint = new Paint();
        bigTextPaint.setColor(Color.rgb(255, 255, 255));
        bigTextPaint.setTextSize(100);
        bigTextPaint.setFakeBoldText(true);
        bigTextPaint.setTextAlign(Paint.Align.RIGHT);


        // Surface callbacks come back to this activity; TRANSLUCENT keeps cleared pixels
        // transparent, and media-overlay Z order puts the surface above other surface views in the
        // window.
        overlaySurface = findViewById(R.id.overlay);
        overlaySurface.getHolder().addCallback(this);
        overlaySurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        overlaySurface.setZOrderMediaOverlay(true);

    }



    // ------------- S A V E   S T A T E -------------
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(logTag, "onSaveInstanceState");

        // Save UI state changes to the savedInstanceState.

        savedInstanceState.putDouble("sensorWidth", sensorWidth);
        // Saves the camera settings and the three shared values; focalDistance and focalDistance2
        // are left out and rebuilt by setFocalDistance on restore.
        savedInstanceState.putDouble("sensorHeight", sensorHeight);

        savedInstanceState.putDouble("sensorWidth2", sensorWidth2);
        savedInstanceState.putDouble("sensorHeight2", sensorHeight2);

        savedInstanceState.putDouble("cropFactor", cropFactor);
        savedInstanceState.putDouble("cropFactor2", cropFactor2);

        savedInstanceState.putInt("lensFocusFrom", lensFocusFrom);
        savedInstanceState.putInt("lensFocusTo", lensFocusTo);

        savedInstanceState.putInt("lensFocusFrom2", lensFocusFrom2);
        savedInstanceState.putInt("lensFocusTo2", lensFocusTo2);

        savedInstanceState.putString("sensorName", sensorName);
        savedInstanceState.putString("sensorName2", sensorName2);

        // Key names differ from the field names (lensFocusDist, dofDist, apertureId);
        // onRestoreInstanceState must use the same strings.
        savedInstanceState.putInt("lensFocusDist", this.focusDistance);

        savedInstanceState.putDouble("dofDist", this.DOF_dist);

        savedInstanceState.putInt("apertureId", this.fstopValIndex);


    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        Log.d(logTag, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            // Runs after onCreate, so these values replace those from the intent; current fields
            // serve as defaults for missing keys.
            sensorWidth = savedInstanceState.getDouble("sensorWidth", sensorWidth);
            sensorHeight = savedInstanceState.getDouble("sensorHeight", sensorHeight);

            sensorWidth2 = savedInstanceState.getDouble("sensorWidth2", sensorWidth2);
            sensorHeight2 = savedInstanceState.getDouble("sensorHeight2", sensorHeight2);

            cropFactor = savedInstanceState.getDouble("cropFactor", cropFactor);
            cropFactor2 = savedInstanceState.getDouble("cropFactor2", cropFactor2);

            lensFocusFrom = savedInstanceState.getInt("lensFocusFrom", lensFocusFrom);
            lensFocusTo = savedInstanceState.getInt("lensFocusTo", lensFocusTo);

            lensFocusFrom2 = savedInstanceState.getInt("lensFocusFrom2", lensFocusFrom2);
            lensFocusTo2 = savedInstanceState.getInt("lensFocusTo2", lensFocusTo2);

            sensorName = savedInstanceState.getString("sensorName", sensorName);
            sensorName2 = savedInstanceState.getString("sensorName2", sensorName2);

            // Must run before the focal length is read back, because it resets focusDistance to
            // the widest setting.
            calculateAngleVals();

            this.focusDistance = savedInstanceState.getInt("lensFocusDist", this.focusDistance);

            this.DOF_dist = savedInstanceState.getDouble("dofDist", this.DOF_dist);

            this.fstopValIndex = savedInstanceState.getInt("apertureId", this.fstopValIndex);
            updateFstop();

            // Draws only if the surface already exists; otherwise redrawCanvas logs and
            // surfaceCreated draws later.
            setFocalDistance(this.focusDistance);

        }

    }



    // ==================== touch handling ====================

    int fstopValIndexTmp = 0, focusDistanceTmp = 10;
    /**
     * Snapshots taken on ACTION_DOWN; drags add their offset to these, not to the live values.
     * metricUnitsVal is the distance multiplier, 1 for metres.
     */
    double DOF_distTmp = 1, metricUnitsVal = 1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int pointerIndex = event.getActionIndex();
        int maskedAction = event.getActionMasked();
        switch (maskedAction) {

            case MotionEvent.ACTION_DOWN: {
                // A new point on each touch-down; moves measure against it until a lift,
                // pointer-up or cancel clears it.
                this.touchPoint = new PointF();
                this.touchPoint.x = event.getX(pointerIndex);
                this.touchPoint.y = event.getY(pointerIndex);

                // These snapshots let focal length, DOF and aperture drags work as absolute
                // offsets from the value at touch-down.
                fstopValIndexTmp = this.fstopValIndex;
                focusDistanceTmp = this.focusDistance;
                DOF_distTmp = this.DOF_dist;

                // Fires after the system long-press timeout unless a move past 10 px or a lift
                // removes it first.
                pressHandler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                Log.d(logTag, "LONGPRESS Timeout:" + ViewConfiguration.getLongPressTimeout() + " X:" + this.touchPoint.x + " Y:" + this.touchPoint.y);

                handleTouchTarget();
                break;
            }

            // A second finger going down is handled as a move, still using pointer 0's position.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Moves after a lift or cancel, without a new touch-down, are ignored.
                if (touchPoint == null) {
                    break;
                }
                // Start y minus current y, so yDiff is positive when the finger moves up and
                // upward drags increase the value. The first finger keeps index 0 while a drag
                // lasts; a second finger's position is not measured against it.
                int yDiff = (int) (this.touchPoint.y - event.getY(0));
                int xDiff = (int) (event.getX(0) - this.touchPoint.x);

                // The side is fixed by where the touch started, not where the finger is now.
                boolean touchZone = this.touchPoint.x < (screenWidth/2); // left side of the screen

                // Under 10 px on both axes counts as a still finger: nothing changes and the long
                // press stays pending.
                if(Math.abs(yDiff) > 10 || Math.abs(xDiff) > 10) { // on touch move
                    pressHandler.removeCallbacks(mLongPressed);

                    // The larger axis wins: mostly vertical drags change focal length or object
                    // distance, mostly horizontal ones change aperture.
                    if (Math.abs(yDiff) > Math.abs(xDiff)) {

                        if(touchZone) {
                            // vertical move on the left side changes focus distance
                            int yDiffSteps = yDiff / Math.max(1, screenHeight / maxFocusDistance);
                            if(Math.abs(yDiffSteps) < 1) {
                                return true;
                            }
                            int newFocusDistance = focusDistanceTmp + yDiffSteps;
                            // Clamped to the union range; setFocalDistance then clamps per lens.
                            if(newFocusDistance >= maxFocusDistance) {
                                newFocusDistance = maxFocusDistance;
                            } else if(newFocusDistance <= minFocusDistance) {
                                newFocusDistance = minFocusDistance;
                            }
                            focusDistance = newFocusDistance;

                        } else {
                            // vertical move on the right side changes DOF distance
                            int yDiffSteps = yDiff / (screenHeight / 100);
                            if(Math.abs(yDiffSteps) < 1) {
                                return true;
                            }
                            double yDiffConstTmp = DOF_distTmp + yDiffSteps / 4.0;
                            // A negative result becomes 0.25 m before rounding to two decimals; an
                            // unchanged value then returns before the redraw.
                            double yDiffDOF = roundMetric(yDiffConstTmp < 0 ? 0.25 : yDiffConstTmp, 1, 2);

                            if(yDiffDOF == DOF_dist) {
                                return true;
                            }
                            this.DOF_dist = yDiffDOF;
                        }


                    } else {

                        // horizontal move changes aperture
                        // Each stop is one label's share of the screen width, e.g. 1080 / 10 = 108
                        // px. The offset is applied to the index saved on ACTION_DOWN, so dragging
                        // back returns to the starting aperture.
                        int xDiffSteps = xDiff / (screenWidth / this.fstopLabelsLength);

                        if (Math.abs(xDiffSteps) < 1) {
                            return true;
                        }
                        int tmpApertureIndex = fstopValIndexTmp + xDiffSteps;

                        // Clamped to 0 .. label count − 1; an unchanged index returns early
                        // without a redraw.
                        if (tmpApertureIndex >= fstopLabelsLength) {
                            tmpApertureIndex = fstopLabelsLength - 1;
                        }
                        if (tmpApertureIndex < 0) tmpApertureIndex = 0;
                        if (tmpApertureIndex == this.fstopValIndex) {
                            return true;
                        }

                        this.fstopValIndex = tmpApertureIndex;
                        updateFstop();
                    }

                    // Redraws after any of the three changes, re-clamping focusDistance into both
                    // lenses on the way.
                    setFocalDistance(this.focusDistance);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // On lift the aperture and DOF snapshots take the current values and the pending
                // long press is dropped.
                this.touchPoint = null;
                fstopValIndexTmp = this.fstopValIndex;
                DOF_distTmp = this.DOF_dist;
                pressHandler.removeCallbacks(mLongPressed);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Only clears the point, so lifting a second finger also ends the drag; a long
                // press still pending then finds touchPoint null and does nothing.
                this.touchPoint = null;
                break;
            }

            default:
        }
        return true;
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder ) {
        // The first draw happens here, once the surface can be locked; setFocalDistance also
        // re-clamps both focal lengths.
        setFocalDistance(this.focusDistance);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
