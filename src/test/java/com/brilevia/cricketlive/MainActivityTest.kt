/*
 * Drives MainActivity's two buttons under Robolectric and checks the intent that each one starts.
 * click presses a button and takes the next started intent, or null when nothing started.
 * assertOpens then checks that intent's target class and its matchId extra.
 */
package com.brilevia.cricketlive

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: watching needs no PIN; scoring opens only with the scorer PIN. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val matchId = main.findViewById<EditText>(R.id.matchId)
    private val pin = main.findViewById<EditText>(R.id.scorerPin)

    private fun click(id: Int): Intent? {
        main.findViewById<Button>(id).performClick()
        // nextStartedActivity takes the intent off the queue, so each click sees only what that
        // click started.
        return shadowOf(main).nextStartedActivity
    }

    private fun assertOpens(screen: Class<*>, id: String, intent: Intent?) {
        assertEquals(screen.name, intent!!.component!!.className)
        assertEquals(id, intent.getStringExtra("matchId"))
    }

    @Test
    fun watchOpensTheViewerWithTheTypedIdOrClubMatch() {
        matchId.setText("  final-2026 ")
        assertOpens(ViewerActivity::class.java, "final-2026", click(R.id.btnWatch))
        // A blank id must fall back to club-match after trimming.
        matchId.setText("   ")
        assertOpens(ViewerActivity::class.java, "club-match", click(R.id.btnWatch))
    }

    @Test
    fun streamOpensTheScorerOnlyWithThePin() {
        matchId.setText("derby")
        pin.setText(" 1234")
        // A wrong PIN starts nothing, so click returns null and the field shows the error.
        assertNull(click(R.id.btnStream))
        assertEquals("Wrong scorer PIN", pin.error)
        pin.setText(BuildConfigPin.PIN)
        assertOpens(StreamerActivity::class.java, "derby", click(R.id.btnStream))
    }
}
