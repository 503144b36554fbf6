// Stand-in for ExoPlayer's MediaSource (not served): the media a player is prepared with.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /** The file or URL to play. */
    Uri getUri();
}
