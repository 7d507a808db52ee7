/*
 * Runs the compare flow end to end under Robolectric. The main menu's Compare button starts the
 * parameters screen for camera 1 and then for camera 2, each answer is passed back through
 * receiveResult, and the final intent starts CompareActivity. Tests then act on that screen with
 * taps, swipes and the number and aperture input screens, and read its fields (focusDistance,
 * focalDistance, DOF_dist, fstopValIndex) directly. render draws a frame onto the shadowed overlay
 * surface and returns the texts it painted. The static helpers are shared with the other test
 * classes, and the Config line installs DrawableSurfaceView so that the surface can hand out a
 * canvas.
 */
package lv.selranor.android.cls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.List;

import lv.selranor.android.cls.cameralenssimulator.R;

/** The compare flow (J3, J5, J6, J7) from the main menu, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.DrawableSurfaceView.class)
public class CompareFlowTest {

    /**
     * setup runs create, start, post-create, resume and visible in that order, so the activity is
     * resumed and its views are attached before the caller touches them.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Only tasks already due run; delayed tasks such as a long-press callback stay queued until
     * the clock is advanced.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills a params screen as a user would and presses OK; returns its result. */
    static Intent enterParams(Intent intent, int sensorPreset, String from, String to) {
        // The preset is selected and the looper drained before the focal range is typed, so the
        // preset's sizes are in place when OK is pressed.
        CameraLensParamsActivity params = start(CameraLensParamsActivity.class, intent);
        ((Spinner) params.findViewById(R.id.sensorType)).setSelection(sensorPreset);
        idle();
        ((EditText) params.findViewById(R.id.lensFocusFrom)).setText(from);
        ((EditText) params.findViewById(R.id.lensFocusTo)).setText(to);
        params.findViewById(R.id.cameraLensOkbtn).performClick();
        // Checking for RESULT_OK here makes a screen that refuses its input fail the test at this
        // point rather than later in the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
        return shadowOf(params).getResultIntent();
    }

    /** Main menu, Compare, camera 1 full frame 18-55 mm, camera 2 APS-C 1.5x 70-200 mm. */
    static CompareActivity openCompare() {
        // Request code 2 is camera 1's parameters screen and 3 is camera 2's; camera 2's screen is
        // started only after camera 1's result has been received.
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.compareBtn).performClick();
        IntentForResult first = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, first.requestCode);
        assertEquals("1. Camera/lens params", first.intent.getStringExtra("caption"));
        shadowOf(main).receiveResult(first.intent, Activity.RESULT_OK, enterParams(first.intent, 1, "18", "55"));

        IntentForResult second = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, second.requestCode);
        assertEquals("CameraLens2", second.intent.getStringExtra("prefSection"));
        shadowOf(main).receiveResult(second.intent, Activity.RESULT_OK, enterParams(second.intent, 3, "70", "200"));

        // After both results, camera 2's values arrive with a "2" suffix: preset 3 gives a sensor
        // width of 23.6.
        Intent compare = shadowOf(main).getNextStartedActivity();
        assertEquals(CompareActivity.class.getName(), compare.getComponent().getClassName());
        assertEquals(23.6, compare.getDoubleExtra("sensorWidth2", 0), 1e-9);
        assertEquals(200, compare.getDoubleExtra("lensFocusTo2", 0), 1e-9);
        assertEquals("Full frame", compare.getStringExtra("sensorName"));
        return start(CompareActivity.class, compare);
    }

    /** The overlay's surface comes up and the screen draws on it; returns the texts drawn. */
    static List<String> render(CompareActivity compare) {
        // The returned list is the shadow's live list. The next lockCanvas clears it, so it holds
        // only the latest frame's texts.
        return HostShadows.DrawableSurfaceView.create(compare.overlaySurface);
    }

    /** Sends a touch at surface coordinates, as the window delivers it. */
    static void touch(CompareActivity compare, int action, float x, float y) {
        // Positions such as focusX and bodyWidthFrom are in the overlay surface's own coordinates.
        // The surface's on-screen offset is added so the event carries window coordinates, the way
        // the window delivers them to onTouchEvent.
        int[] at = new int[2];
        compare.overlaySurface.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        compare.onTouchEvent(MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0));
    }

    static void tap(CompareActivity compare, float x, float y) {
        touch(compare, MotionEvent.ACTION_DOWN, x, y);
        touch(compare, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The move is a single jump to the end point, so a drag's full distance arrives in one event.
     */
    static void swipe(CompareActivity compare, float x, float y, float dx, float dy) {
        touch(compare, MotionEvent.ACTION_DOWN, x, y);
        touch(compare, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(compare, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Answers the next started input screen with the text typed into it. */
    static void answerNumber(CompareActivity compare, String typed) {
        // get rather than peek takes the request off the queue, so the next call finds the next
        // request. The input screen is built from compare's own intent, so it starts from the
        // value compare passed, and receiveResult returns the answer to compare's result handler.
        IntentForResult input = shadowOf(compare).getNextStartedActivityForResult();
        NumberInputActivity number = start(NumberInputActivity.class, input.intent);
        ((EditText) number.findViewById(R.id.decimalNumberEdt)).setText(typed);
        number.findViewById(R.id.numInputBtn).performClick();
        shadowOf(compare).receiveResult(input.intent, Activity.RESULT_OK, shadowOf(number).getResultIntent());
    }

    @Test
    public void bothCamerasAreComputedAndDrawnForTheSharedApertureAndDistance() {
        CompareActivity compare = openCompare();
        // Full frame 36 x 24 mm at 18 and 55 mm gives 2·atan(18/18) = 90° and 2·atan(18/55) =
        // 36.24° across, and 2·atan(12/18) = 67.38° vertically. The 43.27 mm diagonal gives
        // 2·atan(21.63/18) = 100.48°.
        assertEquals("Horizontal 90.0° - 36.24°", compare.angleOfViewStr0);
        assertEquals("Vertical 67.38° - 24.62°", compare.angleOfViewStr1);
        assertEquals("Diagonal 100.48° - 42.94°", compare.angleOfViewStr2);
        // Camera 2's 23.6 mm width gives 2·atan(11.8/70) = 19.14° at 70 mm and 2·atan(11.8/200) =
        // 6.75° at 200 mm.
        assertEquals("19.14° - 6.75° Horizontal", compare.angleOfViewStr0L);
        // Each camera starts at the short end of its own lens.
        assertEquals(18, compare.focalDistance);
        assertEquals(70, compare.focalDistance2);
        // fstopVal is 2 raised to half the stop index: index 5 gives about 5.657, which is drawn
        // as f/5.6.
        assertEquals(Math.pow(2, 2.5), compare.fstopVal, 1e-9);

        List<String> texts = render(compare);
        // Camera 1 at 18 mm and camera 2 at 70 mm, both at f/5.6 focused at 1 m.
        assertTrue(texts.toString(), texts.contains("Hyperfocal dist: 2.0 m"));
        assertTrue(texts.contains("Near dist: 0.669 m"));
        assertTrue(texts.contains("Far dist: 1.978 m"));
        assertTrue(texts.contains("DOF: 1.309 m"));
        assertTrue(texts.contains("Hyperfocal dist: 46.0 m"));
        assertTrue(texts.contains("Near dist: 0.98 m"));
        assertTrue(texts.contains("Far dist: 1.021 m"));
        assertTrue(texts.contains("DOF: 0.041 m"));
        assertTrue(texts.contains("FOV 90.0°"));
        assertTrue(texts.contains("FOV 19.14°"));
        assertTrue(texts.contains("f/5.6"));
    }

    @Test
    public void focalLengthInputIsClampedIntoEachLens() {
        CompareActivity compare = openCompare();
        // Just below the focus point is the focal-length control, which asks for a number with
        // request code 4.
        tap(compare, compare.focusX + 5, compare.focusY + 5);
        IntentForResult input = shadowOf(compare).peekNextStartedActivityForResult();
        assertEquals(4, input.requestCode);
        // The shared focal length of 60 is clamped separately for each lens: to 55, camera 1's
        // top, and to 70, camera 2's bottom.
        answerNumber(compare, "60");
        assertEquals(55, compare.focalDistance);
        assertEquals(70, compare.focalDistance2);

        tap(compare, compare.focusX + 5, compare.focusY + 5);
        // peek leaves the request queued for answerNumber. The input shows 60, not 55 or 70, so
        // the unclamped shared value is what was kept.
        NumberInputActivity shown = start(NumberInputActivity.class, shadowOf(compare).peekNextStartedActivityForResult().intent);
        assertEquals("60", ((EditText) shown.findViewById(R.id.decimalNumberEdt)).getText().toString());
        // 500 is limited to 200, the longest focal length of either lens, so camera 2 reaches 200
        // while camera 1 stays at 55.
        answerNumber(compare, "500");
        assertEquals(200, compare.focusDistance);
        assertEquals(55, compare.focalDistance);
        assertEquals(200, compare.focalDistance2);
        tap(compare, compare.focusX + 5, compare.focusY + 5);
        answerNumber(compare, "");
        // 1 for empty input, clamped to the shortest lens.
        assertEquals(18, compare.focusDistance);
    }

    @Test
    public void treeSetsTheObjectDistanceAndNegativeBecomesZero() {
        CompareActivity compare = openCompare();
        // 385 px below the focus point is the tree, which asks for the object distance with
        // request code 5, two decimal places, and the current 1.0 m.
        tap(compare, compare.focusX + 5, compare.focusY + 385);
        IntentForResult input = shadowOf(compare).peekNextStartedActivityForResult();
        assertEquals(5, input.requestCode);
        assertEquals(2, input.intent.getIntExtra("precision", 0));
        NumberInputActivity shown = start(NumberInputActivity.class, input.intent);
        assertEquals("1.0", ((EditText) shown.findViewById(R.id.decimalNumberEdt)).getText().toString());
        answerNumber(compare, "2.5");
        assertEquals(2.5, compare.DOF_dist, 1e-9);
        assertTrue(render(compare).contains("DOF, object dist: 2.5 m"));

        tap(compare, compare.focusX + 5, compare.focusY + 385);
        // A negative distance is stored as 0.
        answerNumber(compare, "-3");
        assertEquals(0, compare.DOF_dist, 1e-9);
    }

    @Test
    public void apertureIconOpensTheStopListAtTheCurrentStop() {
        CompareActivity compare = openCompare();
        // 185 px below the focus point is the aperture icon, with request code 6. Its list holds
        // 10 stops and opens at the current index 5.
        tap(compare, compare.focusX + 5, compare.focusY + 185);
        IntentForResult input = shadowOf(compare).getNextStartedActivityForResult();
        assertEquals(6, input.requestCode);
        ApertureInputActivity aperture = start(ApertureInputActivity.class, input.intent);
        Spinner stops = aperture.findViewById(R.id.difAperature);
        assertEquals(5, stops.getSelectedItemPosition());
        assertEquals(10, stops.getCount());
        // Index 7 gives 2^3.5, about 11.31, which is drawn as f/11.
        stops.setSelection(7);
        idle();
        aperture.findViewById(R.id.aperInputBtn).performClick();
        shadowOf(compare).receiveResult(input.intent, Activity.RESULT_OK, shadowOf(aperture).getResultIntent());
        assertEquals(7, compare.fstopValIndex);
        assertEquals(Math.pow(2, 3.5), compare.fstopVal, 1e-9);
        assertTrue(render(compare).contains("f/11"));
    }

    @Test
    public void swipesChangeFocalLengthDistanceAndApertureWithinBounds() {
        CompareActivity compare = openCompare();
        // Vertical drags on the left quarter change the focal length and on the right quarter the
        // object distance; dragging up increases either.
        int left = compare.screenWidth / 4, right = compare.screenWidth * 3 / 4, middle = compare.screenHeight / 2;
        swipe(compare, left, middle, 0, -40);
        // A 40 px upward drag raises the shared focal length above 18, and camera 1 follows it up
        // to its 55 mm top.
        assertTrue(compare.focusDistance > 18);
        assertEquals(Math.min(compare.focusDistance, 55), compare.focalDistance);
        // Oversized drags stop at the bounds: 18 and 200 mm for the focal length, and 0.25 m for
        // the object distance.
        swipe(compare, left, middle, 0, 4000);
        assertEquals(18, compare.focusDistance);
        swipe(compare, left, middle, 0, -4000);
        assertEquals(200, compare.focusDistance);

        swipe(compare, right, middle, 0, -40);
        assertTrue(compare.DOF_dist > 1);
        swipe(compare, right, middle, 0, 4000);
        assertEquals(0.25, compare.DOF_dist, 1e-9);

        // Horizontal drags change the aperture by one stop per screenWidth/10 px: 2·(width/10) + 1
        // px gives +2, from 5 to 7. This works on either side, and a −4000 px drag stops at index
        // 0, where 2^0 = 1.
        swipe(compare, left, middle, compare.screenWidth / 10 * 2 + 1, 0);
        assertEquals(7, compare.fstopValIndex);
        swipe(compare, right, middle, -4000, 0);
        assertEquals(0, compare.fstopValIndex);
        assertEquals(1, compare.fstopVal, 1e-9);
    }

    @Test
    public void aSlowFocalDragCountsFromTouchDownAndLongLensesDoNotBreakIt() {
        CompareActivity compare = openCompare();
        // step is the pixels per millimetre of focal change. The two moves reach 20 and then 21
        // steps from the touch-down point, and the result is 21 mm, so the change is measured from
        // where the finger went down rather than summed per move.
        int left = compare.screenWidth / 4, middle = compare.screenHeight / 2, step = compare.screenHeight / 200;
        touch(compare, MotionEvent.ACTION_DOWN, left, middle);
        touch(compare, MotionEvent.ACTION_MOVE, left, middle - 20 * step);
        touch(compare, MotionEvent.ACTION_MOVE, left, middle - 21 * step);
        touch(compare, MotionEvent.ACTION_UP, left, middle - 21 * step);
        assertEquals(18 + 21, compare.focusDistance);

        // A 600 mm lens spans more millimetres than the screen has pixels: a pixel is a step.
        Intent longLens = new Intent(compare.getIntent()).putExtra("lensFocusTo2", 600.0);
        // The compare intent is copied with camera 2's long end raised to 600 mm.
        CompareActivity tele = start(CompareActivity.class, longLens);
        assertTrue(tele.screenHeight < 600);
        swipe(tele, left, middle, 0, -30);
        // On a screen shorter than 600 px, a 30 px drag moves the focal length by exactly 30 mm,
        // one millimetre per pixel.
        assertEquals(18 + 30, tele.focusDistance);
    }

    @Test
    public void longPressOnABodyReopensItsParamsAndReplacesThatCamera() {
        CompareActivity compare = openCompare();
        // A frame is drawn first, so the touches below land on the camera bodies as they are laid
        // out on the overlay.
        render(compare);
        touch(compare, MotionEvent.ACTION_DOWN, compare.bodyWidthFrom2 + 10, compare.bodyHeightFrom + 10);
        // The clock is moved past the long-press timeout while the finger is still down, so the
        // delayed long-press callback runs before the touch ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        touch(compare, MotionEvent.ACTION_UP, compare.bodyWidthFrom2 + 10, compare.bodyHeightFrom + 10);
        IntentForResult params = shadowOf(compare).getNextStartedActivityForResult();
        assertEquals(3, params.requestCode);
        assertEquals("CameraLens2", params.intent.getStringExtra("prefSection"));

        // The screen reopens as camera 2 was left.
        CameraLensParamsActivity reopened = start(CameraLensParamsActivity.class, params.intent);
        // The reopened screen comes from CameraLens2's stored settings: preset 3 and a from-field
        // of 70.
        assertEquals(3, ((Spinner) reopened.findViewById(R.id.sensorType)).getSelectedItemPosition());
        assertEquals("70", ((EditText) reopened.findViewById(R.id.lensFocusFrom)).getText().toString());

        // The new answer (preset 5 at 17.3 mm, 12–40 mm) replaces only camera 2. Camera 1 keeps
        // its 36 mm sensor, and camera 2's focal length resets to its new short end of 12.
        shadowOf(compare).receiveResult(params.intent, Activity.RESULT_OK, enterParams(params.intent, 5, "12", "40"));
        assertEquals(17.3, compare.sensorWidth2, 1e-9);
        assertEquals(12, compare.lensFocusFrom2);
        assertEquals(40, compare.lensFocusTo2);
        assertEquals(36, compare.sensorWidth, 1e-9);
        assertEquals(12, compare.focalDistance2);

        // A long press on camera 1's body asks for its parameters with request code 2. The request
        // is already started before any UP event.
        touch(compare, MotionEvent.ACTION_DOWN, compare.bodyWidthFrom + 10, compare.bodyHeightFrom + 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        assertEquals(2, shadowOf(compare).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void helpBoxOpensTheTutorial() {
        CompareActivity compare = openCompare();
        // Activities started earlier in the flow are cleared, so the next started activity can
        // only come from this tap.
        shadowOf(compare).clearNextStartedActivities();
        // The top-right corner opens the tutorial.
        tap(compare, compare.screenWidth - 10, 10);
        Intent help = shadowOf(compare).getNextStartedActivity();
        assertEquals(FirstTimeActivity.class.getName(), help.getComponent().getClassName());
        // A tap at the bottom centre starts nothing.
        tap(compare, compare.screenWidth / 2f, compare.screenHeight - 5);
        assertNull(shadowOf(compare).getNextStartedActivity());
    }

    @Test
    public void rotationKeepsEveryValue() {
        // A second compare screen is built from the first one's intent, through a controller that
        // recreate can use.
        ActivityController<CompareActivity> controller = Robolectric.buildActivity(CompareActivity.class, openCompare().getIntent()).setup();
        CompareActivity compare = controller.get();
        tap(compare, compare.focusX + 5, compare.focusY + 5);
        answerNumber(compare, "30");
        tap(compare, compare.focusX + 5, compare.focusY + 385);
        answerNumber(compare, "3.5");
        // Dragging width/10 + 1 px to the right raises the aperture one stop, to index 6, where
        // 2^3 = 8.
        swipe(compare, compare.screenWidth / 4, compare.screenHeight / 2, compare.screenWidth / 10 + 1, 0);

        // recreate destroys this activity and builds a new instance through the saved state, so
        // every value asserted below has to survive that round trip.
        CompareActivity rotated = controller.recreate().get();
        assertTrue(rotated != compare);
        assertEquals(30, rotated.focusDistance);
        assertEquals(30, rotated.focalDistance);
        assertEquals(70, rotated.focalDistance2);
        assertEquals(3.5, rotated.DOF_dist, 1e-9);
        assertEquals(6, rotated.fstopValIndex);
        assertEquals(8, rotated.fstopVal, 1e-9);
        assertEquals("APS-C 1.5x", rotated.sensorName2);
    }
}
