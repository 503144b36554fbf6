// Stand-in for a Yandex Mobile Ads internal (not served): the ad WebView that the first commit's controller drives.
package com.yandex.mobile.ads;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class z extends WebView {
    public z(Context context) {
        super(context);
    }

    public void e() {
        Log.d("YandexAds", "ad view e()");
    }
}
