// Stand-in for a Yandex Mobile Ads internal (not served): the API-level implementation type that b_2 picks.
package com.yandex.mobile.ads.a;

public interface a_2 {
}
