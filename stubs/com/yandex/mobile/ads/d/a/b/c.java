// Stand-in for a Yandex Mobile Ads internal (not served): the MRAID view wrapper.
package com.yandex.mobile.ads.d.a.b;

import com.yandex.mobile.ads.z;

public class c implements com.yandex.mobile.ads.d.a.d {
    public c(z adView, com.yandex.mobile.ads.d.b_2 listener, com.yandex.mobile.ads.d.c environment) {
    }

    public void a(com.yandex.mobile.ads.d.b_2 listener) {
    }
}
