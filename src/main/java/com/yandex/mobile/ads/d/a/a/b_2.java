/*
 * A contract picked by c.a(String) and implemented by a_2 and d; each overload builds one object
 * from an ad view and a listener.
 */
package com.yandex.mobile.ads.d.a.a;

import com.yandex.mobile.ads.z;

public interface b_2 {
    com.yandex.mobile.ads.d.a.c a(z adWebView, com.yandex.mobile.ads.d.b_2 listener);

    com.yandex.mobile.ads.d.a.d a(z adWebView, com.yandex.mobile.ads.d.b_2 listener, com.yandex.mobile.ads.d.c environment);
}
