/*
 * Plays one audio uri at a time with ExoPlayer, loading it through the given OkHttp client and
 * reporting progress and errors to listeners. play builds a media source, replaces any current
 * player under the object's lock, prepares the new one and starts a 50 ms timer. That timer turns
 * the position into a fraction of the duration for the progress listener on the main thread. The
 * event listener records that duration once the player is ready, and at the end reports completion
 * and releases the player. The companion builds an HTTP client whose responses are rewritten to
 * stay cached for a year.
 */
package com.draralin.model.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import timber.log.Timber
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.draralin.api.HttpClients
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * [AudioPlayer] implementation using ExoPlayer.
 */
class ExoAudioPlayer(private val context: Context, private val okHttpClient: OkHttpClient) : AudioPlayer {
    /**
     * Volatile because these fields are also read on the progress timer's thread and in player
     * callbacks, not only on the caller's thread.
     */
    @Volatile
    private var player: ExoPlayer? = null
    /**
     * Duration in milliseconds, set when the player reports READY; the timer divides the position
     * by it, so position 15000 in a 30000 ms track reports 0.5.
     */
    private var progressScale = 0f
    @Volatile
    private var progressListener: AudioPlayer.ProgressListener? = null
    @Volatile
    private var errorListener: AudioPlayer.ErrorListener? = null
    @Volatile
    private var progressSubscription: Disposable? = null
    @Volatile
    private var currentUri: Uri? = null

    private val userAgent = Util.getUserAgent(context, "ExoPlayer")
    /**
     * The same meter serves every instance through the companion and feeds both the track
     * selection and the data sources.
     */
    private val bandwidthMeter = sharedBandwidthMeter
    private val trackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
    private val extractorFactory = DefaultExtractorsFactory()
    /**
     * Runs during construction, so it needs bandwidthMeter and userAgent declared above it; Kotlin
     * initializes properties in declaration order.
     */
    private val dataSourceFactory = createDataSourceFactory()
    private val loadControl = DefaultLoadControl()
    /**
     * Created without a Looper, so it binds to the constructing thread; it is handed to each media
     * source with a null event listener.
     */
    private val handler = Handler()

    private val trackSelector = DefaultTrackSelector(trackSelectionFactory)
    private val renderersFactory = DefaultRenderersFactory(context)
    private val eventListener = object : Player.EventListener {
        override fun onLoadingChanged(isLoading: Boolean) {
            Timber.d("ExoPlayer onLoadingChanged - isLoading:%s", isLoading)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
            Timber.d("ExoPlayer onPlaybackParametersChanged - playbackParameters:%s", playbackParameters)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
            Timber.d("ExoPlayer onPlayerStateChanged - playWhenReady:%s playbackState:%s", playWhenReady, state)
            when (state) {
                // Takes the duration as the progress scale, or 0 if the player has already been
                // released.
                Player.STATE_READY -> progressScale = player?.let { it.duration.toFloat() } ?: 0f
                // Completion is reported before the release; the release leaves currentUri set, so
                // uri still returns the finished track while position reads -1.
                Player.STATE_ENDED -> {
                    progressListener?.onCompletion()
                    synchronized(this@ExoAudioPlayer) {
                        releasePlayer()
                    }
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // Unwraps the exception that matches the error type so the log shows the underlying
            // cause; other types keep the error itself.
            val exception = when (error.type) {
                ExoPlaybackException.TYPE_RENDERER -> error.rendererException
                ExoPlaybackException.TYPE_SOURCE -> error.sourceException
                ExoPlaybackException.TYPE_UNEXPECTED -> error.unexpectedException
                else -> error
            }
            // Only a source error caused by an IOException counts as a network error, logged at
            // debug level; every other error is logged as an error and reported as unknown.
            if (error.type == ExoPlaybackException.TYPE_SOURCE && exception.cause is IOException) {
                Timber.d(exception, "Network error - url:%s", uri)
                errorListener?.onError(AudioPlayer.ErrorType.NETWORK_ERROR)
            } else {
                Timber.e(exception, "Exo playback error - url:%s", uri)
                errorListener?.onError(AudioPlayer.ErrorType.UNKNOWN_ERROR)
            }
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
            Timber.d("ExoPlayer onTracksChanged - trackGroups:%s - trackSelections:%s", trackGroups, trackSelections)
        }

        override fun onSeekProcessed() {}

        override fun onPositionDiscontinuity(value: Int) {}

        override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}
    }

    override val uri: Uri?
        get() {
            return currentUri
        }

    /**
     * Keeps the progress listener set earlier but replaces the error listener with the given one,
     * which may be null.
     */
    override fun play(fileUri: Uri, errorListener: AudioPlayer.ErrorListener?) {
        this.errorListener = errorListener
        val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(extractorFactory).createMediaSource(fileUri, handler, null)
        // Cleared so the previous track's duration is not reused; READY sets it again for the new
        // player.
        progressScale = 0f
        // Cold until subscribed inside the lock below; each 50 ms tick yields position over
        // duration, or 0 when there is no player, delivered on the main thread.
        val progressUpdates = Observable.interval(50L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .map { _ -> player?.let { it.currentPosition / progressScale } ?: 0f }
                .subscribeOn(Schedulers.trampoline())
                .observeOn(AndroidSchedulers.mainThread())
        // Under the lock, dropping the old player and timer and starting the new ones happen as
        // one step relative to release and the end-of-track release.
        synchronized(this) {
            releasePlayer()
            currentUri = fileUri
            player = createPlayer().apply {
                prepare(mediaSource)
                addListener(eventListener)
                playWhenReady = true
            }
            // progressListener is read at every tick, so a listener set later applies without
            // restarting; stream errors are only logged.
            progressSubscription = progressUpdates.subscribe({ progressListener?.onProgress(it) }, Timber::e)
        }
    }

    /**
     * Callers hold the lock; disposing the subscription also stops the timer, which would
     * otherwise keep ticking and report 0.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
        progressSubscription?.dispose()
        progressSubscription = null
    }

    /**
     * pause and resume only toggle playWhenReady and keep the player and timer.
     */
    override fun pause() {
        player?.playWhenReady = false
    }

    override fun resume() {
        player?.playWhenReady = true
    }

    override fun stop() {
        player?.stop()
    }

    /**
     * Clears the listeners and uri as well as the player, so later callbacks find no listener.
     */
    override fun release() {
        synchronized(this) {
            progressListener = null
            currentUri = null
            errorListener = null
            releasePlayer()
        }
    }

    override val isPlaying: Boolean
        get() {
            // Reports the intent to play, not the playback state, and is false once the player is
            // gone.
            return player?.playWhenReady ?: false
        }

    override val isPaused: Boolean
        get() {
            // With no player, both comparisons involve null, so the result is false; a player at
            // position 0 also counts as not paused.
            return player?.playWhenReady == false && player?.currentPosition != 0L
        }

    override val position: Long
        get() {
            // -1 when no player exists, whether never started, finished or released.
            return player?.currentPosition ?: -1L
        }

    override fun setProgressListener(progressChangeListener: AudioPlayer.ProgressListener) {
        synchronized(this) {
            this.progressListener = progressChangeListener
        }
    }

    private fun createDataSourceFactory(): DataSource.Factory {
        return DefaultDataSourceFactory(context, bandwidthMeter, createHttpDataSourceFactory())
    }

    private fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        return OkHttpDataSourceFactory(okHttpClient, userAgent, bandwidthMeter)
    }

    private fun createPlayer(): ExoPlayer {
        return ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl)
    }

    companion object {
        private val sharedBandwidthMeter = DefaultBandwidthMeter()

        /**
         * Builds the client meant for the constructor, with an on-disk cache of 50 MiB in the app
         * cache directory.
         */
        fun createHttpClient(context: Context): OkHttpClient {
            val cacheDir = context.cacheDir
            val cache = Cache(cacheDir, 50 * 1024 * 1024L)
            return HttpClients.newBuilder()
                    .addNetworkInterceptor { chain: Interceptor.Chain ->
                        val response: Response = chain.proceed(chain.request())
                        val cacheControl = CacheControl.Builder()
                                .maxAge(365, TimeUnit.DAYS)
                                .maxStale(365, TimeUnit.DAYS)
                                .build()
                        response.newBuilder()
                                .header("Cache-Control", cacheControl.toString())
                                .removeHeader("Pragma")
                                .build()
                    }
               .cache(cache)
               .writeTimeout(30, TimeUnit.SECONDS)
               .readTimeout(60, TimeUnit.SECONDS)
               .connectTimeout(5, TimeUnit.SECONDS)
               .build()
        }
    }
}
