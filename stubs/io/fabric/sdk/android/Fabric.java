// Stand-in for Fabric (not served): keeps the kits it is started with so that they can be looked up.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Fabric {
    private static final Map<Class<? extends Kit>, Kit> KITS = new ConcurrentHashMap<>();
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "with " + kit.getClass().getName());
            KITS.put(kit.getClass(), kit);
        }
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        // Before with(), gives null; Fabric throws IllegalStateException instead.
        return type.cast(KITS.get(type));
    }
}
