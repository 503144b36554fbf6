// Stand-in for a Yandex Mobile Ads internal (not served): an ad web controller.
package com.yandex.mobile.ads.d.a;

public interface c {
    void a(String url);

    void a(com.yandex.mobile.ads.d.b_2 listener);

    void a();
}
