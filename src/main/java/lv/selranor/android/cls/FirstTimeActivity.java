/*
 * Shows a three-page intro in a ViewPager backed by SlideAdapter, with a row of dot indicators and
 * Back/Next buttons. Only the page-change listener records currentPage, redraws the dots and sets
 * the buttons' visibility and labels. The buttons just ask the pager to move, so their state
 * follows from that callback. Next on the last page finishes the activity.
 */
package lv.selranor.android.cls;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import lv.selranor.android.cls.cameralenssimulator.R;

public class FirstTimeActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private SlideAdapter pagerAdapter;
    private Button prevButton,nextButton;
    private TextView[] dots;
    /**
     * Mirrors the pager's current item and is updated only in onPageSelected. Both buttons read it
     * to choose the target page.
     */
    private int currentPage=0;

    /**
     * All dots are rebuilt on each call. The fixed count of 3 also decides which page counts as
     * the last one, so page must be 0–2.
     */
    public void updateDots(int page) {
        dots = new TextView[3];
        dotsLayout.removeAllViews();

        for (int i=0;i<dots.length;i++) {
            dots[i]= new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.colorTransparentWhite));
            dotsLayout.addView(dots[i]);
        }

        // The current page's dot turns solid white while the others stay translucent.
        if (dots.length>0) dots[page].setTextColor(getResources().getColor(R.color.colorWhite));
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_time_activity);

        viewPager = findViewById(R.id.ViewPager);
        dotsLayout = findViewById(R.id.DotsLayout);

        pagerAdapter = new SlideAdapter(this.getApplicationContext());
        viewPager.setAdapter(pagerAdapter);

        // The listener is not called for the starting page, so page 0's dots are drawn here and
        // Back is hidden below.
        updateDots(0);

        viewPager.addOnPageChangeListener(pageChangeListener);

        prevButton=findViewById(R.id.buttonPrev);
        prevButton.setVisibility(View.INVISIBLE);

        nextButton=findViewById(R.id.buttonNext);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dots.length - 1 is 2, so Next on the third page closes the activity instead of
                // moving.
                if (currentPage==dots.length-1) {
                    finish();
                } else viewPager.setCurrentItem(currentPage+1);

            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentPage>0) {
                    viewPager.setCurrentItem(currentPage-1);
                }
            }
        });


    }

    /**
     * The field initializer runs when the activity is constructed, before onCreate. Its callbacks
     * touch the buttons only on page changes, and by then onCreate has assigned them.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new  ViewPager.OnPageChangeListener () {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            currentPage=position;

            if (currentPage==0) {
                prevButton.setEnabled(false);
                nextButton.setEnabled(true);

                prevButton.setVisibility(View.INVISIBLE);

                nextButton.setText("Next");
                prevButton.setText("");
            } else
            if (currentPage==(dots.length-1)) {
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);

                prevButton.setVisibility(View.VISIBLE);

                nextButton.setText("Finish");
                prevButton.setText("Back");
            }
            else {
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);

                prevButton.setVisibility(View.VISIBLE);

                nextButton.setText("Next");
                prevButton.setText("Back");
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

}
