// Stand-in for the Google Mobile Ads initialisation status, which is not served here.
package com.google.android.gms.ads.initialization;

/**
 * The real interface has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
