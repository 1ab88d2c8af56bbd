// Stand-in for Google Mobile Ads' interstitial: no ad is ever loaded, so show() is never reached.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false; the library's is true once an ad loads.
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
    }
}
