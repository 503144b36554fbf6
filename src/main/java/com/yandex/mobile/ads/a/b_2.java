package com.yandex.mobile.ads.a;

import android.os.Build;

public final class b_2 {
    // API 14 and newer get the current implementation, older ones the fallback
    public static a_2 a() {
        // Both branches return an a_2 from a static factory.
        return Build.VERSION.SDK_INT >= 14 ? c.a() : e.a();
    }
}
