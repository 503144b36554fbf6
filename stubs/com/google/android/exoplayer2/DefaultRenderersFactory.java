// Stand-in for ExoPlayer's DefaultRenderersFactory (not served): carries the context the player plays in.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context.getApplicationContext();
    }
}
