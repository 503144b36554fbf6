// Stand-in for ExoPlayer's DefaultLoadControl (not served): MediaPlayer does its own buffering.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
