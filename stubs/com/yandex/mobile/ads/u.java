// Stand-in for a Yandex Mobile Ads internal (not served): the ad WebView that loads a URL.
package com.yandex.mobile.ads;

import android.content.Context;

public class u extends z {
    public u(Context context) {
        super(context);
    }

    public void b(String url) {
        loadUrl(url);
    }
}
