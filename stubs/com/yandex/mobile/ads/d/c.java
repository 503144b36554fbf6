// Stand-in for a Yandex Mobile Ads internal (not served): the ad environment handed to the MRAID view.
package com.yandex.mobile.ads.d;

public interface c {
}
