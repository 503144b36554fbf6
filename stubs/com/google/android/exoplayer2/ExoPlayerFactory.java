// Stand-in for ExoPlayer's ExoPlayerFactory (not served): makes a SimpleExoPlayer playing through MediaPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // The track selector and load control are ignored here.
        return new SimpleExoPlayer(renderersFactory.context);
    }
}
