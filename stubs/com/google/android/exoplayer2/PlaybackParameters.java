// Stand-in for ExoPlayer's PlaybackParameters (not served): a listener argument type.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
