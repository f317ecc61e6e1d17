/*
 * Tests the scorer's screen end to end under Robolectric. Each test opens StreamerActivity as a
 * user would, through MainActivity with the PIN, then answers its dialogs and presses its buttons.
 * Results are read back from what the screen publishes, through ScoreRepository.loadOnce, and from
 * its preferences. Callbacks arrive as posts on the main looper, so every action is followed by
 * idle(). The streaming tests use a local ServerSocket as the RTMP end and poll with waitFor.
 */
package com.brilevia.cricketlive

import android.Manifest
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.firebase.database.FirebaseDatabase
import com.pedro.library.view.OpenGlView
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3 to 8 and 10: the scorer's screen, opened from MainActivity with the PIN. */
@RunWith(RobolectricTestRunner::class)
class StreamerActivityTest {
    /**
     * Set by open; every helper that reads views or preferences needs open to have run first.
     */
    private lateinit var screen: StreamerActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(matchId: String) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.matchId).setText(matchId)
        main.findViewById<EditText>(R.id.scorerPin).setText(BuildConfigPin.PIN)
        main.findViewById<Button>(R.id.btnStream).performClick()
        // The intent that MainActivity started carries the matchId, so the screen is built from it
        // and not from a hand-made intent.
        screen = Robolectric.buildActivity(StreamerActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        // Runs posted work, so any dialog the screen opens at start is showing when open returns.
        idle()
    }

    private fun click(id: Int) { screen.findViewById<Button>(id).performClick(); idle() }
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    /**
     * This is always the newest dialog. After a press that opens another dialog, call dialog()
     * again instead of reusing an old reference.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }
    private fun AlertDialog.field(id: Int) = findViewById<EditText>(id)!!

    /** Answers the runs picker, returning the runs that it offered. */
    private fun pick(runs: String): List<String> {
        // The runs picker is an AlertDialog list. Its adapter items are read as strings, so the
        // test can both check the choices and click one by its label.
        val list = dialog().listView
        val offered = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        list.performItemClick(null, offered.indexOf(runs), 0); idle()
        return offered
    }

    private fun answerName(title: String, name: String) {
        val d = dialog()
        assertEquals(title, d.title())
        (d.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(name)
        d.press(BUTTON_POSITIVE)
    }

    private fun published(matchId: String): MatchState {
        var state: MatchState? = null
        // loadOnce answers through a main-looper post, so idle() must run before state is read.
        // The !! fails the test if nothing was ever published for matchId.
        ScoreRepository(matchId).loadOnce { state = it }
        idle()
        return state!!
    }

    /**
     * Checks done every 20 ms of real time and moves the main looper's clock on by step ms each
     * turn. This lets work on a background thread and delayed posts (step > 0) both finish. The
     * test fails after 30 seconds.
     */
    private fun waitFor(what: String, step: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun appStartsAsWccAppWithPersistence() {
        // The application class must be WccApp, with database persistence turned on.
        assertTrue(RuntimeEnvironment.getApplication() is WccApp)
        assertTrue(FirebaseDatabase.getInstance().isPersistenceEnabled)
    }

    @Test
    fun savedMatchIsResumedWithLiveOff() {
        // Publishing before open makes the screen find a saved match and offer to resume it. live
        // = true checks that resuming turns live off.
        ScoreRepository("resumed").publish(MatchState(battingTeam = "LIONS", runs = 45, wickets = 2,
            legalBalls = 27, target = 150, striker = Batter("Ali"), live = true))
        open("resumed")
        assertEquals("Resume match?", dialog().title())
        // 27 balls show as 4.3 overs, and 150 − 45 = 105 are needed off 120 − 27 = 93 balls. The
        // bowler keeps its default name.
        assertEquals("LIONS 45/2 (4.3 ov) v TEAM B\nNeed 105 off 93 balls\n\nStriker: Ali\nBowler: Bowler",
            dialog().message())
        dialog().press(BUTTON_POSITIVE)
        val m = published("resumed")
        assertEquals(45, m.runs)
        assertFalse(m.live)
    }

    @Test
    fun newMatchIsConfirmedAndBackAsksAgain() {
        ScoreRepository("replaced").publish(MatchState(runs = 7))
        open("replaced")
        // Declining to resume asks to confirm a new match. Declining that returns to the resume
        // prompt with the saved runs untouched. Confirming replaces them with a fresh score and
        // moves on to setup.
        dialog().press(BUTTON_NEGATIVE)
        assertEquals("Start a new match? The saved score will be replaced.", dialog().message())
        dialog().press(BUTTON_NEGATIVE)
        assertEquals("Resume match?", dialog().title())
        assertEquals(7, published("replaced").runs)
        dialog().press(BUTTON_NEGATIVE)
        dialog().press(BUTTON_POSITIVE)
        assertEquals(0, published("replaced").runs)
        assertEquals("Match & stream setup", dialog().title())
    }

    @Test
    fun setupKeepsTheUrlsAndPublishesTheMatch() {
        open("setup")
        // A default match is published before setup is even answered.
        assertEquals("TEAM A", published("setup").battingTeam)
        var d = dialog()
        assertEquals("Match & stream setup", d.title())
        d.field(R.id.rtmpUrl).setText(" RTMP://Host/app/key")
        d.field(R.id.hlsUrl).setText(" http://127.0.0.1:8080/live/index.m3u8 ")
        d.field(R.id.teamBat).setText("Lions")
        d.field(R.id.teamBowl).setText("Tigers")
        d.field(R.id.overs).setText("ten")
        d.field(R.id.striker).setText("Ali")
        d.field(R.id.nonStriker).setText("Ben")
        d.field(R.id.bowler).setText("Cy")
        d.press(BUTTON_POSITIVE)
        val prefs = screen.getPreferences(0)
        // Surrounding spaces are trimmed and the scheme is lowercased, but the rest of the URL is
        // kept as typed.
        assertEquals("rtmp://Host/app/key", prefs.getString("rtmp", null))
        assertEquals("http://127.0.0.1:8080/live/index.m3u8", prefs.getString("hls", null))
        val m = published("setup")
        assertEquals(listOf("http://127.0.0.1:8080/live/index.m3u8", "Lions", "Tigers", "Ali", "Ben", "Cy"),
            listOf(m.streamUrl, m.battingTeam, m.bowlingTeam, m.striker.name, m.nonStriker.name, m.bowler.name))
        // An overs value that is not a number falls back to 20.
        assertEquals(20, m.totalOvers)
        val bar = (screen.findViewById<ImageView>(R.id.scorePreview).drawable as BitmapDrawable).bitmap
        assertEquals(1280 to 96, bar.width to bar.height)

        click(R.id.btnSetup)
        d = dialog()
        // Setup reopens with the saved URL filled in.
        assertEquals("rtmp://Host/app/key", d.field(R.id.rtmpUrl).text.toString())
        d.field(R.id.rtmpUrl).setText("host/app/key")
        d.field(R.id.overs).setText("12")
        d.press(BUTTON_POSITIVE)
        assertEquals("rtmp://host/app/key", prefs.getString("rtmp", null))
        assertEquals(12, published("setup").totalOvers)
    }

    @Test
    fun ballsAndExtrasArePublishedAndAskForNames() {
        open("scored")
        click(R.id.b4); click(R.id.b1)
        click(R.id.bWd); assertEquals(listOf("0", "1", "2", "3", "4", "6"), pick("1"))
        click(R.id.bB); assertEquals(listOf("1", "2", "3", "4"), pick("2"))
        click(R.id.bNb); pick("4")
        click(R.id.bLb); pick("1")
        click(R.id.bW)
        answerName("New batter", "Dev")
        click(R.id.b0)
        // The dot is the sixth legal ball, so it ends the over and the next prompt asks for a
        // bowler.
        answerName("Next bowler", "Eli")
        val m = published("scored")
        // Runs: 4 + 1 + 2 (wide, 1 run) + 2 byes + 5 (no-ball, 4 runs) + 1 leg bye = 15. Extras: 2
        // + 2 + 1 + 1 = 6. Legal balls: the 4, 1, byes, leg bye, wicket and dot make 6.
        assertEquals(listOf(15, 1, 6, 6), listOf(m.runs, m.wickets, m.extras, m.legalBalls))
        assertEquals("Eli", m.bowler.name)
        // Dev came in on strike after the wicket, and the over ending on the dot sends him to the
        // non-striker's end.
        assertEquals("Dev", m.nonStriker.name)
    }

    @Test
    fun swapUndoAndEndOfInnings() {
        open("innings")
        click(R.id.b1)
        assertEquals("Batter 2", published("innings").striker.name)
        click(R.id.btnSwap)
        assertEquals("Batter 1", published("innings").striker.name)
        click(R.id.btnUndo)
        assertEquals(0, published("innings").runs)
        click(R.id.btnUndo)
        click(R.id.b4)
        click(R.id.btnInnings)
        assertEquals("End innings and start chase?", dialog().message())
        dialog().press(BUTTON_POSITIVE)
        val m = published("innings")
        assertEquals(listOf("TEAM B", "TEAM A"), listOf(m.battingTeam, m.bowlingTeam))
        // The 4 was the first innings' only score, so the target is 5, and the chase gets the
        // default 120 balls.
        assertEquals(5, m.target)
        assertEquals("Need 5 off 120 balls", m.equation())
    }

    @Test
    fun goLiveAndStop() {
        open("live")
        click(R.id.btnLive)
        // With no RTMP URL set, going live is refused with a toast and setup reopens.
        assertEquals("RTMP URL must look like rtmp://server/app/key – check Setup", ShadowToast.getTextOfLatestToast())
        assertEquals("Match & stream setup", dialog().title())
        // Port 0 lets the system pick a free port. accept is never called, so the connect is
        // completed from the listen backlog.
        ServerSocket(0).use { server ->
            dialog().field(R.id.rtmpUrl).setText("127.0.0.1:${server.localPort}/live/key")
            dialog().press(BUTTON_POSITIVE)
            click(R.id.btnLive)
            assertEquals("STOP", text(R.id.btnLive))
            waitFor("live") { text(R.id.status).startsWith("● LIVE") && published("live").live }
            // The first bitrate report must read 2500 kbps, labelled HD.
            waitFor("bitrate") { text(R.id.status) == "● LIVE  2500 kbps  HD" }
            screen.onNewBitrate(950_000)
            // 950 000 bits per second shows as 950 kbps and drops the label to SD.
            assertEquals("● LIVE  950 kbps  SD", text(R.id.status))
            click(R.id.btnLive)
            assertEquals("GO LIVE", text(R.id.btnLive))
            assertFalse(published("live").live)

            // The app goes to the background: the camera's surface goes, and the stream with it.
            click(R.id.btnLive)
            waitFor("live again") { published("live").live }
            val holder = shadowOf(screen.findViewById<OpenGlView>(R.id.cameraView)).fakeSurfaceHolder
            // Calling surfaceDestroyed on every registered callback imitates the camera surface
            // going away.
            holder.callbacks.forEach { it.surfaceDestroyed(holder) }
            idle()
            assertEquals("GO LIVE", text(R.id.btnLive))
            assertFalse(published("live").live)
        }
    }

    @Test
    fun droppedConnectionIsRetriedThenFailsOffline() {
        // The socket is opened before the screen, so the first connection is taken from its
        // backlog.
        val server = ServerSocket(0)
        open("dropped")
        dialog().field(R.id.rtmpUrl).setText("rtmp://127.0.0.1:${server.localPort}/live/key")
        dialog().press(BUTTON_POSITIVE)
        click(R.id.btnLive)
        waitFor("live") { published("dropped").live }
        // The server drops the stream and then refuses each new attempt.
        server.accept().close(); server.close()
        waitFor("a retry") { text(R.id.status) == "Reconnecting…" }
        // step = 3000 moves the looper clock 3 seconds per poll, so delayed retries come due
        // quickly. Once the retries are used up, the status shows the failure and the button
        // resets.
        waitFor("the failure", step = 3000) { text(R.id.status).startsWith("Failed: ") && text(R.id.btnLive) == "GO LIVE" }
        assertFalse(published("dropped").live)
    }

    @Test
    fun cameraPreviewStampsTheScoreBarOnceGranted() {
        val app = RuntimeEnvironment.getApplication()
        open("camera")
        val asked = shadowOf(screen).lastRequestedPermission
        // The screen asks for camera and microphone together when it starts.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("Camera and microphone are needed to stream", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The codes 0 are PERMISSION_GRANTED. After the grant the screen must recreate itself, so
        // the old instance is destroyed and the new one is found among the resumed activities.
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(0, 0))
        idle()
        assertTrue(screen.isDestroyed)
        val recreated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .filterIsInstance<StreamerActivity>().single()
        val view = recreated.findViewById<OpenGlView>(R.id.cameraView)
        // After a 1280 by 720 surface change, the overlay filter must hold the score bar image at
        // 1280 by 96.
        shadowOf(view).fakeSurfaceHolder.emitSurfaceChanged(0, 1280, 720)
        val image = view.filter!!.image!!
        assertEquals(1280 to 96, image.width to image.height)
    }
}
