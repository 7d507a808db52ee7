/*
 * Pager adapter for a three-page help carousel on the simulator's gestures. Five parallel arrays
 * are indexed by page position, so they must stay the same length, while getCount reads titles
 * alone. Each page is inflated fresh and filled from the arrays. Its gesture icon is shifted
 * sideways by the page's offset and made to pulse by a fade that restarts itself. The page is then
 * added to the container and returned as its own key.
 */
package lv.selranor.android.cls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager.widget.PagerAdapter;

import lv.selranor.android.cls.cameralenssimulator.R;

public class SlideAdapter extends PagerAdapter {
    public String[] titles = {
            "Focal distance",
            "Aperture",
            "DOF"
    };
    public String[] descriptions = {
        "Click on icon or slide up and down in left side of screen to change focal distance",
        "Click on icon or slide left or right to increse or decrease aperture",
        "Click on icon or slide up and down in right side of screen to change distance to object for DOF calculation"
    };
    public int[] icons = {
        R.mipmap.up_down_w,
        R.mipmap.left_right_w,
        R.mipmap.up_down_w
    };
    public int[] images = {
            R.mipmap.focuss,
            R.mipmap.f56,
            R.mipmap.tree
    };
    /**
     * Horizontal bias per page: 0 pushes the icon to the left, 0.5 centres it and 1 pushes it to
     * the right, in line with the left-side, sideways and right-side gestures described.
     */
    public float[] offsets={
        0,0.5f,1
    };

    Context context;
    LayoutInflater inflater;

    public SlideAdapter(Context context)
    {
        this.context=context;
    }
    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is its own key, because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is looked up again for each page and kept in the field.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the container explicitly further
        // down.
        View view = inflater.inflate(R.layout.slide_layout, container, false);
        final ImageView slideImage = view.findViewById(R.id.slide_image);
        TextView slideHeading = view.findViewById(R.id.slide_heading);
        TextView slideDesc = view.findViewById(R.id.slide_desc);
        slideHeading.setText(titles[position]);
        slideDesc.setText(descriptions[position]);
        slideImage.setImageResource(icons[position]);
        ImageView imageView = view.findViewById(R.id.imageView3);
        imageView.setImageResource(images[position]);

        // Position the slide icon according to the page's offset.
        ConstraintSet constraintSet = new ConstraintSet();
        // Requires the root of slide_layout to be a ConstraintLayout; destroyItem relies on
        // the same cast.
        ConstraintLayout constraintLayout=(ConstraintLayout)view;
        constraintSet.clone(constraintLayout);
        constraintSet.setHorizontalBias(R.id.slide_image,offsets[position]);
        constraintSet.applyTo(constraintLayout);

        // Alpha goes from 0.3 to 1 over 5 seconds, and onAnimationEnd starts the same animation
        // again, so the icon keeps pulsing while the page exists.
        final Animation fadeAnimation = new AlphaAnimation(0.3f,1f);
        fadeAnimation.setDuration(5000);
        fadeAnimation.setStartOffset(0);
        slideImage.startAnimation(fadeAnimation);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideImage.startAnimation(fadeAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // PagerAdapter expects instantiateItem to add the page to the container itself.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page that instantiateItem added; the object is the view returned there.
        container.removeView((ConstraintLayout) object);
    }
}
