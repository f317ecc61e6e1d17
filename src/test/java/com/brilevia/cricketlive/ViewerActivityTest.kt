/*
 * Tests ViewerActivity under Robolectric against a local HTTP server. Each test opens the viewer
 * through MainActivity's Watch button, publishes MatchState values for its match id, and checks
 * which player shows and what it loads. Every request to the server is counted, so retries show as
 * a rising count. Playback runs on ExoPlayer's threads while the retry delays run on the main
 * looper's clock, so waitFor polls in real time and moves that clock on by step ms, for up to 20
 * seconds.
 */
package com.brilevia.cricketlive

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Job 9: the viewer follows the match that the scorer publishes and plays its stream. */
@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest {
    // Answers every request with a body that is no playlist, so each attempt to play fails.
    private val requests = AtomicInteger()
    /**
     * Port 0 picks a free port. Each test instance gets its own server, which stopServer stops
     * afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            // The 4 is the exact length of the body "none".
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.use { it.write("none".toByteArray()) }
        }
        // A tenth of a second of silence as WAV, a direct stream that soon ends.
        createContext("/clip.wav") { exchange ->
            val clip = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
                .putInt(36 + 1600).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000)
                .putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(1600).array()
            // The header is 44 bytes and the RIFF size is 36 plus the data. 8000 samples a second
            // of 16-bit mono is 16000 bytes a second, so the 1600 data bytes last 0.1 seconds.
            exchange.sendResponseHeaders(200, clip.size.toLong())
            exchange.responseBody.use { it.write(clip) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Paths under /live match no other context, so the root handler answers them with the body
     * that is no playlist.
     */
    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/live/$name.m3u8"
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun watch(matchId: String): ActivityController<ViewerActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.matchId).setText(matchId)
        main.findViewById<Button>(R.id.btnWatch).performClick()
        return Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun publish(matchId: String, streamUrl: String, live: Boolean = false) {
        ScoreRepository(matchId).publish(MatchState(streamUrl = streamUrl, live = live))
        // idle lets the viewer receive the published update before the test checks it.
        idle()
    }

    private fun waitFor(what: String, step: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20); idle(step)
        }
    }

    /**
     * Finds the first descendant of the given type, depth first. It is used to reach the WebView
     * inside the YouTube view.
     */
    private fun <T : View> ViewGroup.find(type: Class<T>): T? = (0 until childCount).map { getChildAt(it) }
        .firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else (it as? ViewGroup)?.find(type) }

    @Test
    fun directStreamPlaysInExoPlayerAndIsRetried() {
        val controller = watch("direct")
        val viewer = controller.get()
        val playerView = viewer.findViewById<PlayerView>(R.id.playerView)
        publish("direct", url("a"))
        // A direct URL shows the ExoPlayer view and hides the YouTube one.
        assertEquals(View.VISIBLE, playerView.visibility)
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.youtubeView).visibility)
        val exo = playerView.player as ExoPlayer
        val item = exo.currentMediaItem!!
        assertEquals(url("a"), item.localConfiguration!!.uri.toString())
        // Preparing the item fetches the playlist once, so the count reaches exactly one.
        waitFor("the stream to be prepared") { requests.get() == 1 }

        // Retries wait on the main looper's clock; playback errors need it to move too.
        val error = playerView.findViewById<TextView>(androidx.media3.ui.R.id.exo_error_message)
        // The bad body becomes a playback error, shown as a waiting message, and no retry has been
        // requested yet.
        waitFor("the playback error", step = 10) { error.text == "Waiting for the live stream…" }
        assertEquals(1, requests.get())
        // Moving the looper clock on 3 seconds lets the retry come due.
        idle(3000)
        waitFor("a retry after the error") { requests.get() == 2 }
        waitFor("the retry to fail", step = 10) { exo.playbackState == Player.STATE_IDLE }

        publish("direct", url("a"), live = true)
        // Going live with the same URL keeps the same MediaItem instance, yet another attempt
        // follows after 2 seconds.
        assertSame(item, exo.currentMediaItem)
        assertEquals(2, requests.get())
        idle(2000)
        waitFor("a retry as the match goes live") { requests.get() == 3 }

        publish("direct", url("b"))
        // A new URL reuses the same player and only swaps the media item.
        assertSame(exo, playerView.player)
        assertEquals(url("b"), exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        controller.pause().stop().destroy()
        // Destroying the activity releases the player.
        assertTrue(exo.isReleased)
    }

    @Test
    fun directStreamThatEndsIsPlayedAgain() {
        val viewer = watch("ended").get()
        publish("ended", "http://127.0.0.1:${server.address.port}/clip.wav")
        val exo = viewer.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
        val ended = AtomicInteger()
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ended.incrementAndGet() }
        })
        // The short WAV reaches STATE_ENDED on its own. The viewer must start it again, so a
        // second end follows after 3 seconds of looper time.
        waitFor("the clip to end", step = 10) { ended.get() == 1 }
        idle(3000)
        waitFor("the clip to end again", step = 10) { ended.get() == 2 }
    }

    @Test
    fun youtubeStreamPlaysInTheYouTubePlayerAndLeavingStopsAll() {
        val controller = watch("youtube")
        val viewer = controller.get()
        val playerView = viewer.findViewById<PlayerView>(R.id.playerView)
        val ytView = viewer.findViewById<ViewGroup>(R.id.youtubeView)
        publish("youtube", "")
        // An empty stream URL creates no player.
        assertNull(playerView.player)
        publish("youtube", url("a"))
        val exo = playerView.player as ExoPlayer
        publish("youtube", "https://www.youtube.com/watch?list=x&v=abcDEF12345")
        // Switching to a YouTube URL releases the ExoPlayer and swaps which view is visible.
        assertTrue(exo.isReleased)
        assertEquals(View.GONE, playerView.visibility)
        assertEquals(View.VISIBLE, ytView.visibility)

        // The network comes up, and the player's page reports that it is ready, as its script would.
        val network = viewer.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).networkCallbacks.forEach { it.onAvailable(network.activeNetwork!!) }
        idle()
        val web = shadowOf(ytView.find(WebView::class.java)!!)
        (web.getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).run {
            sendYouTubeIFrameAPIReady(); sendReady()
        }
        idle()
        // The id taken from the URL is loaded, even when v is not the first query parameter.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("loadVideo('abcDEF12345'"))
        publish("youtube", url("b"))
        assertEquals(View.GONE, ytView.visibility)
        // Back on a direct URL, the YouTube video is paused and hidden, not torn down.
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.contains("pauseVideo()"))
        val exoB = playerView.player

        controller.pause().stop().destroy()
        assertTrue(web.wasDestroyCalled())
        publish("youtube", url("c"))
        // After destroy, a later publish must not reach the viewer, so its player stays as it was.
        assertSame(exoB, playerView.player)
    }

    @Test
    fun youtubeIdsComeFromEachUrlForm() {
        for (url in listOf("https://www.youtube.com/watch?v=abcDEF12345", "https://youtu.be/abcDEF12345?t=3",
            "https://youtube.com/live/abcDEF12345", "https://www.youtube.com/embed/abcDEF12345",
            "https://m.youtube.com/shorts/abcDEF12345", "https://www.youtube.com/watch?list=x&v=abcDEF12345")) {
            // Every accepted form must give the same 11-character id.
            assertEquals(url, "abcDEF12345", ViewerActivity.youtubeId(url))
        }
        for (url in listOf("", "http://127.0.0.1:8080/live/index.m3u8", "https://youtu.be/abc123",
            "https://www.youtube.com/channel/abcDEF12345", "https://vimeo.com/watch?v=abcDEF12345")) {
            // An empty URL, a playlist URL, a short id, a channel path and a non-YouTube host must
            // all give null.
            assertNull(url, ViewerActivity.youtubeId(url))
        }
    }
}
