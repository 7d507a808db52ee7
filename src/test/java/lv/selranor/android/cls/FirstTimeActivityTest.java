/*
 * Checks the three-page tutorial screen. Next and Back move a ViewPager, a row of dot TextViews
 * lights the current page in white, Back is hidden on the first page, and Next reads "Finish" on
 * the last page, where it closes the activity. Frame callbacks are paused before each test and
 * resumed after it, and idle advances the main looper by a fixed 100 ms, so page scrolls and fades
 * run for a bounded time. The second test visits each page and checks its heading, its icon's
 * horizontal bias and its picture.
 */
package lv.selranor.android.cls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import lv.selranor.android.cls.cameralenssimulator.R;

@RunWith(RobolectricTestRunner.class)
public class FirstTimeActivityTest {

    @Before
    public void pauseFrames() {
        // SlideAdapter restarts its fade when it ends, so frames only run when time is advanced.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void resumeFrames() {
        ShadowChoreographer.setPaused(false);
    }

    private static void idle() {
        // Advancing the clock, rather than only running due tasks, lets the page scroll and the
        // frames posted for it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the index of the only white dot, or −1 when none is white; a second white dot fails
     * the test straight away.
     */
    private static int highlightedDot(FirstTimeActivity activity) {
        LinearLayout dots = activity.findViewById(R.id.DotsLayout);
        int white = activity.getResources().getColor(R.color.colorWhite);
        int found = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (((TextView) dots.getChildAt(i)).getCurrentTextColor() == white) {
                assertEquals("one dot is lit", -1, found);
                found = i;
            }
        }
        return found;
    }

    @Test
    public void nextRunsThroughThePagesBackReturnsAndFinishCloses() {
        FirstTimeActivity activity = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.ViewPager);
        Button back = activity.findViewById(R.id.buttonPrev);
        Button next = activity.findViewById(R.id.buttonNext);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, highlightedDot(activity));
        assertEquals(View.INVISIBLE, back.getVisibility());

        // Each click is followed by idle, so the pager has settled on the new page before its
        // index and the dots are read.
        next.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, highlightedDot(activity));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Next", next.getText().toString());

        next.performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, highlightedDot(activity));
        assertEquals("Finish", next.getText().toString());

        back.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        idle();
        // No idle is needed after the last Finish click, because isFinishing is already true once
        // the click has been handled.
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachPageShowsItsTextAndPlacesItsIconByItsOffset() {
        FirstTimeActivity activity = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.ViewPager);
        String[] titles = {"Focal distance", "Aperture", "DOF"};
        float[] biases = {0f, 0.5f, 1f};
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            idle();
            // The pager keeps neighbouring pages as children in no fixed order, so the current
            // page is found by its heading. If no heading matches, slide stays null and the lookup
            // below throws.
            View slide = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView heading = pager.getChildAt(i).findViewById(R.id.slide_heading);
                if (heading.getText().toString().equals(titles[page])) slide = pager.getChildAt(i);
            }
            ImageView icon = slide.findViewById(R.id.slide_image);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) icon.getLayoutParams();
            // Biases of 0, 0.5 and 1 place the icon at the left, the centre and the right of its
            // page.
            assertEquals(biases[page], params.horizontalBias, 0.001f);
            assertTrue(((ImageView) slide.findViewById(R.id.imageView3)).getDrawable() != null);
        }
    }
}
