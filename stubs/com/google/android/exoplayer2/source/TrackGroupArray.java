// Stand-in for ExoPlayer's TrackGroupArray (not served): a listener argument type.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
