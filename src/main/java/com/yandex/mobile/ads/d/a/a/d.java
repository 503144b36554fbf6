/*
 * The b_2 implementation that c.a(String) returns when markup contains the mraid.js script tag.
 * Unlike a_2, it passes the listener into the constructors, along with the environment in the
 * three-argument form, and then also registers the listener through a(listener).
 */
package com.yandex.mobile.ads.d.a.a;

import com.yandex.mobile.ads.z;

final class d implements b_2 {
    d() {
    }

    @Override
    public final com.yandex.mobile.ads.d.a.d a(z adView, com.yandex.mobile.ads.d.b_2 listener, com.yandex.mobile.ads.d.c environment) {
        com.yandex.mobile.ads.d.a.b.c view = new com.yandex.mobile.ads.d.a.b.c(adView, listener, environment);
        view.a(listener);
        return view;
    }

    @Override
    public final com.yandex.mobile.ads.d.a.c a(z adView, com.yandex.mobile.ads.d.b_2 listener) {
        com.yandex.mobile.ads.d.a.c controller = new com.yandex.mobile.ads.d.a.b.a_2(adView, listener);
        controller.a(listener);
        return controller;
    }
}
