// Stand-in for a Yandex Mobile Ads internal (not served): the MRAID controller; loads the URL into the ad view.
package com.yandex.mobile.ads.d.a.b;

import com.yandex.mobile.ads.z;

public class a_2 extends com.yandex.mobile.ads.d.a.a_2 {
    public a_2(z adView, com.yandex.mobile.ads.d.b_2 listener) {
        super(adView);
    }
}
