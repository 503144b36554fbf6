// Stand-in for ExoPlayer's SimpleExoPlayer (not served): plays a file or URL through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners hear of READY when the media is prepared and whenever playWhenReady changes while it
 * is, of ENDED when playback completes, and of errors. Callbacks come on the thread MediaPlayer
 * reports on (the preparing thread's looper, or the main looper).
 */
public class SimpleExoPlayer implements ExoPlayer {
    private static final String TAG = "ExoPlayer";
    private final Context context;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile MediaPlayer mediaPlayer;
    private volatile boolean playWhenReady;
    private volatile boolean prepared;
    private volatile boolean ended;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // Reports READY at once when preparation finishes, with no BUFFERING state first, as
        // ExoPlayer would report.
        player.setOnPreparedListener(mp -> {
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            if (playWhenReady) {
                mp.start();
            }
            notifyState(STATE_READY);
        });
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer) {
                ended = true;
                notifyState(STATE_ENDED);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                boolean io = extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
                        || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED;
                Exception cause = new Exception("MediaPlayer error what:" + what + " extra:" + extra);
                notifyError(io
                        ? new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new IOException("Source error", new IOException(cause)))
                        : new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, cause));
            }
            return true;
        });
        try {
            player.setDataSource(context, mediaSource.getUri());
            // Loading is reported as started but never as finished, unlike ExoPlayer, which later
            // calls onLoadingChanged(false).
            for (EventListener listener : listeners) {
                listener.onLoadingChanged(true);
            }
            player.prepareAsync();
        } catch (IOException e) {
            postError(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new IOException("Source error", e)));
        } catch (RuntimeException e) {
            postError(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
        }
    }

    /** Like ExoPlayer, reports a failure to prepare later, so that listeners added after prepare hear of it. */
    private void postError(final ExoPlaybackException error) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> notifyError(error));
    }

    private void notifyState(int state) {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void notifyError(ExoPlaybackException error) {
        Log.w(TAG, "playback error", error);
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        MediaPlayer player = mediaPlayer;
        if (prepared && !ended && player != null) {
            if (playWhenReady) {
                player.start();
            } else if (player.isPlaying()) {
                player.pause();
            }
            notifyState(STATE_READY);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Stops playback; the player can be prepared again. */
    @Override
    public void stop() {
        // Releases the MediaPlayer and tells listeners nothing, where ExoPlayer's stop moves to
        // the IDLE state and notifies them.
        releaseMediaPlayer();
    }

    @Override
    public void release() {
        releaseMediaPlayer();
        listeners.clear();
    }

    private void releaseMediaPlayer() {
        prepared = false;
        ended = false;
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            player.release();
        }
    }

    /** 0 while nothing is prepared. */
    @Override
    public long getDuration() {
        MediaPlayer player = mediaPlayer;
        try {
            // While nothing is prepared this gives 0, where ExoPlayer gives C.TIME_UNSET for an
            // unknown duration.
            return prepared && player != null ? player.getDuration() : 0;
        } catch (IllegalStateException released) {
            return 0;
        }
    }

    /** May be read from any thread; 0 while nothing is prepared. */
    @Override
    public long getCurrentPosition() {
        MediaPlayer player = mediaPlayer;
        try {
            return prepared && player != null ? player.getCurrentPosition() : 0;
        } catch (IllegalStateException released) {
            return 0;
        }
    }
}
