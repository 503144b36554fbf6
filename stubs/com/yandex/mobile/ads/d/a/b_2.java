// Stand-in for a Yandex Mobile Ads internal (not served): the plain (non-MRAID) view wrapper.
package com.yandex.mobile.ads.d.a;

import com.yandex.mobile.ads.z;

public class b_2 implements d {
    public b_2(z adView) {
    }

    public void a(com.yandex.mobile.ads.d.b_2 listener) {
    }
}
