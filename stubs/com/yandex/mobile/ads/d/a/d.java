// Stand-in for a Yandex Mobile Ads internal (not served): an ad web view wrapper.
package com.yandex.mobile.ads.d.a;

public interface d {
}
