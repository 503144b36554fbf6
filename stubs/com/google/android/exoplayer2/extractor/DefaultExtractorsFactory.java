// Stand-in for ExoPlayer's DefaultExtractorsFactory (not served): MediaPlayer parses the media itself.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
