// Stand-in for a Yandex Mobile Ads internal (not served): the implementation for API 14 and newer.
package com.yandex.mobile.ads.a;

public final class c implements a_2 {
    private c() {
    }

    public static a_2 a() {
        return new c();
    }
}
