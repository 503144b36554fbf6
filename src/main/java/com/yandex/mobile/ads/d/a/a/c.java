/*
 * Picks a b_2 implementation from ad markup: the static a(String) returns d if the pattern is
 * found anywhere in the text, and a_2 otherwise. a() lazily builds one shared c.
 */
package com.yandex.mobile.ads.d.a.a;

import java.util.regex.Pattern;

public final class c {
    private static final Object c;
    // markup that loads mraid.js through a script tag
    private static final Pattern a = Pattern.compile("(<script)(.*)(src=\"mraid\\.js\")(.*)(<\\/script>)");
    private static volatile c b;

    static {
        c = new Object();
    }

    public static c a() {
        // The volatile b and the second null check under the lock ensure that only one c is
        // created, even when several threads reach this point at once.
        if (b == null) {
            synchronized (c) {
                if (b == null) {
                    b = new c();
                }
            }
        }
        return b;
    }

    private c() {
    }

    public static b_2 a(String data) {
        return a.matcher(data).find() ? new d() : new a_2();
    }
}
