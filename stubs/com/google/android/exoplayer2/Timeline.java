// Stand-in for ExoPlayer's Timeline (not served): a listener argument type.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
