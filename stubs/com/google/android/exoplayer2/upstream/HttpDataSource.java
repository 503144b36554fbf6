// Stand-in for ExoPlayer's HttpDataSource (not served): MediaPlayer reads http media itself.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
