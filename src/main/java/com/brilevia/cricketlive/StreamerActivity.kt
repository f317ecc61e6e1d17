/*
 * Runs a cricket scoring console next to a live RTMP camera stream, with the current score drawn
 * as a bitmap strip over the video. Each score button goes to the Scorer. refresh() then renders
 * the state through ScoreBarRenderer into the on-screen preview and the stream overlay, and passes
 * it to repo.publish once `ready` is set. On open, offerResume loads any saved match and sets
 * `ready`, so the default state is never published over it. The camera preview follows the
 * OpenGlView surface callbacks, toggleLive starts and stops streaming, and the ConnectChecker
 * callbacks arrive on library threads and reach the views only through runOnUiThread.
 */
package com.brilevia.cricketlive

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.SurfaceHolder
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.utils.gl.TranslateTo
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.util.BitrateAdapter
import com.pedro.library.view.OpenGlView

class StreamerActivity : AppCompatActivity(), ConnectChecker, SurfaceHolder.Callback {

    private lateinit var repo: ScoreRepository
    private lateinit var scorer: Scorer
    private lateinit var preview: ImageView
    private lateinit var status: TextView
    private lateinit var camera: RtmpCamera2
    /**
     * A single filter instance is used for the whole activity; later updates swap its image
     * instead of building a new filter.
     */
    private val overlay = ImageObjectFilterRender()
    /**
     * 2.5 Mbps is both the starting bitrate passed to prepareVideo and the ceiling the adapter may
     * raise the bitrate to.
     */
    private val maxBitrate = 2_500_000
    /**
     * The listener reads `camera` when it fires, so it needs the lateinit assignment in onCreate
     * to have happened; it is only driven from onNewBitrate while streaming.
     */
    private val bitrateAdapter = BitrateAdapter(object : BitrateAdapter.Listener {
        override fun onBitrateAdapted(bitrate: Int) {
            camera.setVideoBitrateOnFly(bitrate)
        }
    }).apply { setMaxBitrate(maxBitrate) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_streamer)
        // The match id is required: the `!!` throws if the activity is started without the
        // "matchId" extra.
        val id = intent.getStringExtra("matchId")!!
        repo = ScoreRepository(id)
        scorer = Scorer(MatchState())
        // The logo is set on the shared renderer before the first refresh draws a bar.
        ScoreBarRenderer.logo = BitmapFactory.decodeResource(resources, R.drawable.club_logo)

        preview = findViewById(R.id.scorePreview)
        status = findViewById(R.id.status)
        val cameraView = findViewById<OpenGlView>(R.id.cameraView)
        camera = RtmpCamera2(cameraView, this)
        // Registering the callback is what later starts the preview in surfaceChanged.
        cameraView.holder.addCallback(this)

        // Request code 1 is not checked; onRequestPermissionsResult only rechecks the permissions.
        if (!hasPermissions()) ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), 1
        )

        findViewById<Button>(R.id.btnSetup).setOnClickListener { showSetup() }
        findViewById<Button>(R.id.btnLive).setOnClickListener { toggleLive(it as Button) }
        findViewById<Button>(R.id.btnSwap).setOnClickListener { scorer.swapStrike(); refresh() }
        // undo reports whether anything was undone, and only then is the bar redrawn and
        // published.
        findViewById<Button>(R.id.btnUndo).setOnClickListener { if (scorer.undo()) refresh() }
        findViewById<Button>(R.id.btnInnings).setOnClickListener {
            confirm("End innings and start chase?") { scorer.startSecondInnings(); refresh() }
        }

        mapOf(
            R.id.b0 to Ball.DOT, R.id.b1 to Ball.ONE, R.id.b2 to Ball.TWO,
            R.id.b3 to Ball.THREE, R.id.b4 to Ball.FOUR, R.id.b6 to Ball.SIX
        ).forEach { (btnId, ball) ->
            findViewById<Button>(btnId).setOnClickListener { score(ball) }
        }
        findViewById<Button>(R.id.bW).setOnClickListener { score(Ball.WICKET) }
        findViewById<Button>(R.id.bWd).setOnClickListener { askExtraRuns(Ball.WIDE) }
        findViewById<Button>(R.id.bNb).setOnClickListener { askExtraRuns(Ball.NO_BALL) }
        findViewById<Button>(R.id.bB).setOnClickListener { askExtraRuns(Ball.BYE) }
        findViewById<Button>(R.id.bLb).setOnClickListener { askExtraRuns(Ball.LEG_BYE) }

        // This first refresh runs with `ready` false, so it fills the preview without publishing
        // the blank state.
        refresh()
        offerResume()
    }

    /** On open: if a saved match exists, ask whether to resume it or start fresh. */
    private fun offerResume() {
        // Dialogs and views must be touched on the UI thread, so the load callback hands its work
        // to runOnUiThread.
        repo.loadOnce { s ->
            runOnUiThread {
                // Any progress counts as a saved match. For example, a state with no balls but a
                // target of 150 after an innings change is still offered for resume.
                val hasScore = s != null && (s.legalBalls > 0 || s.runs > 0 || s.wickets > 0 ||
                        s.target > 0 || s.thisOver.isNotEmpty())
                // With nothing worth resuming, publishing is allowed, the current blank state is
                // pushed and setup opens.
                if (!hasScore) { ready = true; refresh(); showSetup(); return@runOnUiThread }
                // `s` is non-null here because hasScore is false for null. Resume puts the loaded
                // state into the scorer with `live` cleared, since no stream is running yet.
                // "Back" runs offerResume again, which reloads.
                AlertDialog.Builder(this)
                    .setTitle("Resume match?")
                    .setMessage(
                        "${s!!.battingTeam} ${s.runs}/${s.wickets} (${s.oversText()} ov) v ${s.bowlingTeam}" +
                        "${s.equation()?.let { "\n$it" } ?: ""}\n\n" +
                        "Striker: ${s.striker.name}\nBowler: ${s.bowler.name}"
                    )
                    .setCancelable(false)
                    .setPositiveButton("Resume") { _, _ -> scorer.state = s; s.live = false; ready = true; refresh() }
                    .setNegativeButton("New match") { _, _ ->
                        AlertDialog.Builder(this)
                            .setMessage("Start a new match? The saved score will be replaced.")
                            .setCancelable(false)
                            .setPositiveButton("Yes, new match") { _, _ -> ready = true; refresh(); showSetup() }
                            .setNegativeButton("Back") { _, _ -> offerResume() }
                            .show()
                    }
                    .show()
            }
        }
    }

    /**
     * Only askExtraRuns passes `runs`; the plain run and wicket buttons use the default of 0.
     */
    private fun score(ball: Ball, runs: Int = 0) {
        val r = scorer.record(ball, runs)
        refresh()
        // A wicket on the over's last ball opens both dialogs, with the bowler prompt shown last.
        if (r.wicket) askName("New batter") { scorer.newBatter(it); refresh() }
        if (r.overComplete) askName("Next bowler") { scorer.newBowler(it); refresh() }
    }

    private fun askExtraRuns(ball: Ball) {
        // Byes and leg byes offer 1–4 runs. Wides and no-balls offer 0–4 or 6. Tapping "4" on a
        // wide calls score(WIDE, 4).
        val opts = if (ball == Ball.BYE || ball == Ball.LEG_BYE)
            arrayOf("1", "2", "3", "4") else arrayOf("0", "1", "2", "3", "4", "6")
        AlertDialog.Builder(this)
            .setTitle("${ball.name.replace('_', ' ')} – runs taken?")
            .setItems(opts) { _, i -> score(ball, opts[i].toInt()) }
            .show()
    }

    /**
     * Holds the latest bar so applyOverlay can stamp it again once the preview or stream starts.
     */
    private var lastBar: android.graphics.Bitmap? = null
    private var ready = false // don't publish until the saved match has been checked

    /**
     * Runs after every state change. It renders once and uses that bitmap for the preview, the
     * overlay and, when `ready`, the published state.
     */
    private fun refresh() {
        val bmp = ScoreBarRenderer.render(scorer.state)
        preview.setImageBitmap(bmp)
        lastBar = bmp
        applyOverlay()
        if (ready) repo.publish(scorer.state)
    }

    /** Stamp the score bar onto the outgoing video stream. */
    private fun applyOverlay() {
        // Nothing happens before a bar exists or while the preview is off; surfaceChanged calls
        // refresh again after starting the preview.
        val bmp = lastBar ?: return
        if (!camera.isOnPreview) return
        val glInterface = camera.glInterface
        // The filter is attached only when none is set, so repeated refreshes do not stack it.
        if (glInterface.filtersCount() == 0) glInterface.setFilter(overlay)
        // The overlay gets its own ARGB_8888 copy, not the bitmap the ImageView is showing.
        overlay.setImage(bmp.copy(android.graphics.Bitmap.Config.ARGB_8888, false))
        overlay.setScale(100f, 13f) // % of frame: full width, bottom strip
        overlay.setPosition(TranslateTo.BOTTOM)
    }

    private fun toggleLive(btn: Button) {
        // Stopping clears `live`, resets the label and publishes through refresh.
        if (camera.isStreaming) {
            camera.stopStream()
            scorer.state.live = false
            btn.text = "GO LIVE"
            refresh()
            return
        }
        // The saved URL is cleaned again here, in case it was stored some other way.
        val url = cleanRtmpUrl(
            getPreferences(MODE_PRIVATE).getString("rtmp", "") ?: ""
        )
        if (!url.matches(Regex("""^rtmps?://[^/\s]+/.+"""))) {
            toast("RTMP URL must look like rtmp://server/app/key – check Setup")
            showSetup(); return
        }
        // Video is not prepared if audio preparation fails, and both failures give the same 720p
        // message.
        if (!camera.prepareAudio() ||
            !camera.prepareVideo(1280, 720, 30, maxBitrate, 2, 0)
        ) { toast("This device can't encode 720p"); return }
        // retry a dropped connection up to 10 times
        camera.streamClient.setReTries(10)
        // `live` is not set here; onConnectionSuccess sets it once the connection is up.
        camera.startStream(url)
        btn.text = "STOP"
        applyOverlay()
    }

    private fun showSetup() {
        val v = layoutInflater.inflate(R.layout.dialog_setup, null)
        // Activity-private preferences hold the "rtmp" and "hls" URLs between launches.
        val prefs = getPreferences(MODE_PRIVATE)
        val s = scorer.state
        fun field(id: Int) = v.findViewById<EditText>(id)
        field(R.id.rtmpUrl).setText(prefs.getString("rtmp", ""))
        field(R.id.hlsUrl).setText(prefs.getString("hls", ""))
        field(R.id.teamBat).setText(s.battingTeam)
        field(R.id.teamBowl).setText(s.bowlingTeam)
        field(R.id.overs).setText(s.totalOvers.toString())
        field(R.id.striker).setText(s.striker.name)
        field(R.id.nonStriker).setText(s.nonStriker.name)
        field(R.id.bowler).setText(s.bowler.name)

        // Save writes the URLs to preferences and copies the form into the scorer's current state
        // object in place, then redraws and publishes it.
        AlertDialog.Builder(this)
            .setTitle("Match & stream setup").setView(v)
            .setPositiveButton("Save") { _, _ ->
                prefs.edit()
                    .putString("rtmp", cleanRtmpUrl(field(R.id.rtmpUrl).text.toString()))
                    .putString("hls", field(R.id.hlsUrl).text.toString().trim())
                    .apply()
                s.streamUrl = field(R.id.hlsUrl).text.toString().trim()
                s.battingTeam = field(R.id.teamBat).text.toString()
                s.bowlingTeam = field(R.id.teamBowl).text.toString()
                // Blank or non-numeric overs fall back to 20, so "abc" gives 20.
                s.totalOvers = field(R.id.overs).text.toString().toIntOrNull() ?: 20
                s.striker.name = field(R.id.striker).text.toString()
                s.nonStriker.name = field(R.id.nonStriker).text.toString()
                s.bowler.name = field(R.id.bowler).text.toString()
                refresh()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // normalises a typed RTMP URL: stray spaces, misspelt scheme, scheme case, missing scheme
    private fun cleanRtmpUrl(raw: String): String {
        // Every space is removed, not only the leading and trailing ones.
        var u = raw.trim().replace(" ", "")
        u = u.replace(Regex("""^(?i)(rmtp|rtpm|rtm|rtmp):?//?"""), "rtmp://")
        u = u.replace(Regex("""^(?i)rtmps?://"""), u.substringBefore("://").lowercase() + "://")
        if (u.isNotEmpty() && !u.contains("://")) u = "rtmp://$u"
        return u
    }

    /**
     * The dialog cannot be dismissed without OK. A blank entry uses the title itself as the name,
     * so the batter is named "New batter".
     */
    private fun askName(title: String, onOk: (String) -> Unit) {
        val input = EditText(this)
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                onOk(input.text.toString().ifBlank { title })
            }.show()
    }

    private fun confirm(msg: String, onYes: () -> Unit) =
        AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton("Yes") { _, _ -> onYes() }
            .setNegativeButton("No", null).show()

    /**
     * Both helpers post to the UI thread, so the ConnectChecker callbacks can call them from
     * library threads.
     */
    private fun toast(m: String) = runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }
    private fun setStatus(m: String) = runOnUiThread { status.text = m }

    override fun surfaceCreated(h: SurfaceHolder) {}
    /**
     * Without camera permission the preview never starts, but after a grant, recreate runs these
     * callbacks again. The filter is set again on every surface change.
     */
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) return
        if (!camera.isOnPreview) camera.startPreview(CameraHelper.Facing.BACK, 1280, 720)
        camera.glInterface.setFilter(overlay)
        refresh()
    }
    override fun surfaceDestroyed(h: SurfaceHolder) {
        // The stream is stopped before the preview because both depend on this surface.
        // While streaming, toggleLive stops the stream and publishes the match with live off.
        if (camera.isStreaming) toggleLive(findViewById(R.id.btnLive))
        camera.stopPreview()
    }

    /**
     * Both the camera and microphone permissions must be granted.
     */
    private fun hasPermissions() = arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    ).all {
        ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // recreate rebuilds the activity, so onCreate, the resume check and the surface callbacks
        // run again with the permissions granted.
        if (hasPermissions()) recreate() else toast("Camera and microphone are needed to stream")
    }

    // ConnectChecker – runs on library threads
    override fun onConnectionStarted(url: String) { setStatus("Connecting…") }
    /**
     * `live` is set on the UI thread before refresh, so the published state shows the match as
     * live.
     */
    override fun onConnectionSuccess() {
        setStatus("● LIVE")
        runOnUiThread { scorer.state.live = true
            camera.glInterface.setFilter(overlay); refresh() } // (re)stamp overlay on fresh stream
    }
    /**
     * The adapter gets the measured bitrate and the congestion flag. The label uses its own
     * thresholds: 1,200,000 shows "1200 kbps SD".
     */
    override fun onNewBitrate(bitrate: Long) {
        bitrateAdapter.adaptBitrate(bitrate, camera.streamClient.hasCongestion())
        val quality = when {
            bitrate > 1_800_000 -> "HD"
            bitrate > 900_000 -> "SD"
            else -> "LOW – weak signal"
        }
        setStatus("● LIVE  ${bitrate / 1000} kbps  $quality")
    }
    override fun onDisconnect() { setStatus("Offline") }
    override fun onAuthError() { setStatus("Stream key rejected") }
    override fun onAuthSuccess() {}
    /**
     * A reconnect is attempted after 3000 ms with the failure reason; when reTry returns false,
     * the status shows the failure and the stream is stopped.
     */
    override fun onConnectionFailed(reason: String) {
        // try to reconnect before giving up
        if (camera.streamClient.reTry(3000, reason, null)) {
            setStatus("Reconnecting…")
        } else {
            setStatus("Failed: $reason")
            // toggleLive stops a running stream and publishes the match with live off.
            runOnUiThread { if (camera.isStreaming) toggleLive(findViewById(R.id.btnLive)) }
        }
    }
}
