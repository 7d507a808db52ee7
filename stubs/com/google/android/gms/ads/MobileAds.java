// Stand-in for the Google Mobile Ads entry point, which is not served here. It reaches no ad
// server and reports the initialisation complete at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back before returning, unlike the real asynchronous SDK.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
