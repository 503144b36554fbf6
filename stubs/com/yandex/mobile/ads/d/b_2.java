// Stand-in for a Yandex Mobile Ads internal (not served): the listener told when an ad page has loaded.
package com.yandex.mobile.ads.d;

import android.webkit.WebView;

public interface b_2 {
    void a(WebView view);
}
