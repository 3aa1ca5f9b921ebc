/*
 * Builds ExoPlayer instances that share one setup: decoder fallback, tuned buffering, movie-type
 * media audio attributes and network loading through one lazily built OkHttpClient.
 * createDataSourceFactory wraps that client in a DefaultDataSource.Factory, which sends http(s)
 * URIs through OkHttp and handles local schemes such as file or content itself. create plugs that
 * factory into the media source factory. Every created player starts at full volume with
 * playWhenReady set, so it plays as soon as it is given a media item and prepared.
 */
package tv.galdalio.player.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Shared ExoPlayer configuration.
 */
object GaldalioExoPlayer {

    /**
     * One client for the whole object, so every player and data source shares its pool of up to 10
     * idle connections, each kept alive for 5 minutes.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(10, 5, TimeUnit.MINUTES))
            .retryOnConnectionFailure(true)
            .build()
    }

    fun createDataSourceFactory(context: Context): DataSource.Factory =
        DefaultDataSource.Factory(
            context.applicationContext,
            OkHttpDataSource.Factory(okHttpClient),
        )

    /**
     * @param handleAudioFocus Whether the player requests audio focus; when true it
     *   also pauses when audio becomes noisy.
     */
    fun create(context: Context, handleAudioFocus: Boolean = true): ExoPlayer {
        // Only the application context reaches the builders, so the player does not keep a
        // caller's Activity reachable.
        val ctx = context.applicationContext

        val renderersFactory = DefaultRenderersFactory(ctx)
            .setEnableDecoderFallback(true)

        // Buffers between 10 and 30 seconds ahead; playback starts once 1 s is loaded, or 2 s
        // after a rebuffer. It keeps 5 s behind the playhead, and since time does not override
        // size, the byte target can stop loading before 30 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(10_000, 30_000, 1_000, 2_000)
            .setBackBuffer(5_000, true)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()

        val mediaSourceFactory = DefaultMediaSourceFactory(ctx)
            .setDataSourceFactory(createDataSourceFactory(ctx))

        val builder = ExoPlayer.Builder(ctx, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                handleAudioFocus, // true = request focus, false = leave focus to others
            )
        if (handleAudioFocus) {
            builder.setHandleAudioBecomingNoisy(true)
        }

        return builder
            .build()
            .apply {
                volume = 1f
                playWhenReady = true
            }
    }
}
