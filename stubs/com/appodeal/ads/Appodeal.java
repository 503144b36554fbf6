// Stand-in for Appodeal (not served): no interstitial is ever loaded, so the callbacks are never called.
package com.appodeal.ads;

import android.util.Log;

public class Appodeal {
    public static final int INTERSTITIAL = 3;

    private Appodeal() {
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        Log.d("Appodeal", "setInterstitialCallbacks " + callbacks);
    }

    public static boolean isLoaded(int adTypes) {
        // Always false here, unlike Appodeal, which answers whether an ad is loaded.
        return false;
    }
}
