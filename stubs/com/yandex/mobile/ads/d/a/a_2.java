// Stand-in for a Yandex Mobile Ads internal (not served): the plain (non-MRAID) controller; loads the URL into the ad view.
package com.yandex.mobile.ads.d.a;

import com.yandex.mobile.ads.u;
import com.yandex.mobile.ads.z;

public class a_2 implements c {
    private final z adView;

    public a_2(z adView) {
        this.adView = adView;
    }

    @Override
    public void a(String url) {
        ((u) adView).b(url);
    }

    @Override
    public void a(com.yandex.mobile.ads.d.b_2 listener) {
    }

    @Override
    public void a() {
        adView.e();
    }
}
