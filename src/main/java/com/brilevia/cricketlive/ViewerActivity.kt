package com.brilevia.cricketlive

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Plays the live stream attached to a match, either through the YouTube player
 * or through ExoPlayer. ExoPlayer streams are retried on errors, when they end,
 * and when the match goes live.
 */
class ViewerActivity : AppCompatActivity() {

    private lateinit var repo: ScoreRepository
    private lateinit var playerView: PlayerView
    private var exo: ExoPlayer? = null
    private var currentUrl = ""
    private val handler = Handler(Looper.getMainLooper())
    private var wasLive = false

    private lateinit var ytView: YouTubePlayerView
    private var yt: YouTubePlayer? = null
    private var pendingYtId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewer)
        playerView = findViewById(R.id.playerView)
        ytView = findViewById(R.id.youtubeView)
        lifecycle.addObserver(ytView)
        ytView.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                yt = youTubePlayer
                // If play() picked a YouTube video before the player finished initialising, that
                // video is loaded now.
                pendingYtId?.let { youTubePlayer.loadVideo(it, 0f) }
            }
        })

        // A matchId extra is required; starting without one throws.
        val matchId = intent.getStringExtra("matchId")!!
        repo = ScoreRepository(matchId)
        repo.observe { m ->
            when {
                // A brand-new stream URL appeared — start playing it.
                m.streamUrl.isNotBlank() && m.streamUrl != currentUrl -> {
                    currentUrl = m.streamUrl
                    play(currentUrl)
                }
                // The match just went live and the current stream isn't YouTube:
                // retry the ExoPlayer stream shortly.
                m.live && !wasLive && youtubeId(currentUrl) == null -> {
                    handler.removeCallbacks(retry)
                    handler.postDelayed(retry, 2000)
                }
            }
            // Updated after the check so the live transition compares against the previous update.
            wasLive = m.live
        }
    }

    private fun play(url: String) {
        val ytId = youtubeId(url)
        if (ytId != null) {
            // YouTube source — release ExoPlayer, use the YouTube player.
            exo?.release(); exo = null
            playerView.visibility = android.view.View.GONE
            ytView.visibility = android.view.View.VISIBLE
            // Remembered so onReady can load it if the player isn't ready yet.
            pendingYtId = ytId
            yt?.loadVideo(ytId, 0f)
            return
        }
        // Direct media source — ExoPlayer with auto-retry; the hidden YouTube player is paused.
        pendingYtId = null; yt?.pause()
        ytView.visibility = android.view.View.GONE
        playerView.visibility = android.view.View.VISIBLE
        // One ExoPlayer is reused across URL changes, so its listener is attached only once.
        val player = exo ?: ExoPlayer.Builder(this).build().also {
            exo = it
            playerView.player = it
            it.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    playerView.setCustomErrorMessage("Waiting for the live stream…")
                    // Removing first keeps at most one retry pending; each further error schedules
                    // another retry 3 s later.
                    handler.removeCallbacks(retry)
                    handler.postDelayed(retry, 3000)
                }
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) playerView.setCustomErrorMessage(null)
                    if (state == Player.STATE_ENDED) {
                        handler.removeCallbacks(retry)
                        handler.postDelayed(retry, 3000)
                    }
                }
            })
        }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
    }

    private val retry = Runnable {
        // Re-prepares the current media item, from its start once it has ended; does nothing after
        // switching to YouTube, since exo is then null.
        exo?.let { if (it.playbackState == Player.STATE_ENDED) it.seekToDefaultPosition(); it.prepare(); it.play() }
    }

    override fun onDestroy() {
        // Pending retries are cancelled before the players are released.
        handler.removeCallbacksAndMessages(null)
        repo.stop()
        exo?.release()
        ytView.release()
        super.onDestroy()
    }

    companion object {
        private val YT = Regex(
            "(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:.*&)?v=|live/|embed/|shorts/))([A-Za-z0-9_-]{11})"
        )

        /**
         * For "youtube.com/watch?list=x&v=abcDEF12345" this yields "abcDEF12345"; URLs without an
         * 11-character ID give null and play through ExoPlayer.
         */
        fun youtubeId(url: String): String? = YT.find(url)?.groupValues?.get(1)
    }
}
