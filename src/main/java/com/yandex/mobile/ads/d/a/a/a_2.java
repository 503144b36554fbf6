/*
 * Implements b_2 for markup in which c.a(String) finds no mraid.js script tag. Each method builds
 * a new object from the adView alone, registers the listener on it through a(listener), and
 * returns it.
 */
package com.yandex.mobile.ads.d.a.a;

import com.yandex.mobile.ads.z;

final class a_2 implements b_2 {
    a_2() {
    }

    @Override
    public final com.yandex.mobile.ads.d.a.d a(z adView, com.yandex.mobile.ads.d.b_2 listener, com.yandex.mobile.ads.d.c environment) {
        com.yandex.mobile.ads.d.a.b_2 view = new com.yandex.mobile.ads.d.a.b_2(adView);
        view.a(listener);
        return view;
    }

    @Override
    public final com.yandex.mobile.ads.d.a.c a(z adView, com.yandex.mobile.ads.d.b_2 listener) {
        com.yandex.mobile.ads.d.a.c controller = new com.yandex.mobile.ads.d.a.a_2(adView);
        controller.a(listener);
        return controller;
    }
}
