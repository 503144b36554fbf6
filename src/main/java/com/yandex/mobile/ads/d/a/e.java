/*
 * Loads a URL into an ad web view through a WebViewClient it owns. The constructor stores the view
 * and registers the listener, weakly held, on the new client. a(String) installs that client
 * before loading, so the listener is told when the page finishes.
 */
package com.yandex.mobile.ads.d.a;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yandex.mobile.ads.u;
import com.yandex.mobile.ads.z;

import java.lang.ref.WeakReference;

public final class e implements c {
    private final z a;
    private final a_2 b;

    static final class a_2 extends WebViewClient {
        /**
         * Null until a(listener) runs; e's constructor sets it before a(String) can install the
         * client, so when used through e, onPageFinished has a reference to read.
         */
        private WeakReference<com.yandex.mobile.ads.d.b_2> a;

        a_2() {
        }

        final void a(com.yandex.mobile.ads.d.b_2 listener) {
            this.a = new WeakReference(listener);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            com.yandex.mobile.ads.d.b_2 listener = (com.yandex.mobile.ads.d.b_2) this.a.get();
            // The listener may have been garbage-collected since it was registered; in that case
            // the finished page is not reported.
            if (listener != null) {
                listener.a(view);
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true makes the WebView skip every navigation request, so links followed
            // inside the ad are not loaded in this view.
            return true;
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // error details are collected but not reported
            Object[] details = {errorCode, description};
        }
    }

    public e(z adView, com.yandex.mobile.ads.d.b_2 listener) {
        this.a = adView;
        this.b = new a_2();
        a(listener);
    }

    @Override
    public final void a(String url) {
        this.a.setWebViewClient(this.b);
        ((u) this.a).b(url);
    }

    @Override
    public final void a(com.yandex.mobile.ads.d.b_2 listener) {
        this.b.a(listener);
    }

    @Override
    public final void a() {
        this.a.e();
    }
}
