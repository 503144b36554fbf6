// Stand-in for a Yandex Mobile Ads internal (not served): the fallback implementation for older APIs.
package com.yandex.mobile.ads.a;

public final class e implements a_2 {
    private e() {
    }

    public static a_2 a() {
        return new e();
    }
}
