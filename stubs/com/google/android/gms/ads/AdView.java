// Stand-in for the Google Mobile Ads banner view, which is not served here. It fetches no ad:
// loadAd shows a plain placeholder banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the text at once and requests nothing.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
