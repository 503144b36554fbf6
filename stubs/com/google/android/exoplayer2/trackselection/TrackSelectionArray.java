// Stand-in for ExoPlayer's TrackSelectionArray (not served): a listener argument type.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
