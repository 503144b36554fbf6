// Stand-in for ExoPlayer's DefaultTrackSelector (not served): MediaPlayer picks the audio track itself.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    /**
     * The factory is ignored.
     */
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
