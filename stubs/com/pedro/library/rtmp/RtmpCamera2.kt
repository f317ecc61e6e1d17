// Stand-in for RootEncoder's RtmpCamera2 (not served here). Camera, encoder and GL renderer are a
// device and a renderer, so no picture or sound is made; the stream is a TCP connection to the URL's
// host and port (1935 when none), opened on its own thread and reported to the ConnectChecker.
package com.pedro.library.rtmp

import android.os.Handler
import android.os.Looper
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.view.OpenGlView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import kotlin.concurrent.thread

class RtmpCamera2(val glInterface: OpenGlView, private val checker: ConnectChecker) {
    @Volatile var isOnPreview = false
        private set
    @Volatile var isStreaming = false
        private set
    val streamClient = StreamClient()
    @Volatile private var bitrate = 0
    @Volatile private var url = ""
    @Volatile private var connection: Socket? = null

    fun startPreview(facing: CameraHelper.Facing, width: Int, height: Int) { isOnPreview = true }
    fun stopPreview() { isOnPreview = false }
    /**
     * This always returns true here, with no microphone prepared; RootEncoder's returns false when
     * audio cannot be set up.
     */
    fun prepareAudio() = true

    /**
     * Only the bitrate is kept; RootEncoder's sets up the video encoder with the other arguments.
     */
    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, iFrameInterval: Int, rotation: Int): Boolean {
        this.bitrate = bitrate
        return true
    }

    fun setVideoBitrateOnFly(bitrate: Int) { this.bitrate = bitrate }

    fun startStream(url: String) {
        this.url = url
        isStreaming = true
        checker.onConnectionStarted(url)
        connect()
    }

    /** Closes the connection, if one is open, and tells onDisconnect. */
    fun stopStream() {
        isStreaming = false
        val socket = connection ?: return
        connection = null
        socket.close()
        checker.onDisconnect()
    }

    private fun connect() = thread(isDaemon = true) {
        val socket = Socket()
        try {
            val uri = URI(url)
            socket.connect(InetSocketAddress(uri.host, if (uri.port < 0) 1935 else uri.port), 5000)
            socket.soTimeout = 1000
        } catch (e: Exception) {
            socket.close()
            if (isStreaming) checker.onConnectionFailed(e.message ?: e.toString())
            return@thread
        }
        if (!isStreaming) { socket.close(); return@thread }
        connection = socket
        checker.onConnectionSuccess()
        // About once a second while the connection holds, the video bitrate in force.
        while (connection === socket) {
            try {
                if (socket.getInputStream().read() < 0) break
            } catch (e: SocketTimeoutException) {
                if (connection === socket) checker.onNewBitrate(bitrate.toLong())
            } catch (e: IOException) {
                break
            }
        }
        if (connection === socket) {
            connection = null
            socket.close()
            checker.onConnectionFailed("Connection closed by server")
        }
    }

    inner class StreamClient {
        @Volatile private var retries = 0

        fun setReTries(reTries: Int) { retries = reTries }

        /** A new attempt after [delay] ms while retries remain; false once they are used up. */
        fun reTry(delay: Long, reason: String, backupUrl: String?): Boolean {
            if (retries <= 0) return false
            retries--
            backupUrl?.let { url = it }
            Handler(Looper.getMainLooper()).postDelayed({ if (isStreaming) connect() }, delay)
            return true
        }

        /**
         * This is always false here; RootEncoder's reports congestion from its send queue.
         */
        fun hasCongestion() = false
    }
}
