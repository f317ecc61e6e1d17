/*
 * Entry screen that reads a match id and a scorer PIN, then opens either the viewing or the
 * streaming screen. Both buttons pass the trimmed id as the "matchId" extra; only the streaming
 * path checks the PIN first.
 */
package com.brilevia.cricketlive

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_main)
        val matchId = findViewById<EditText>(R.id.matchId)
        val pin = findViewById<EditText>(R.id.scorerPin)

        findViewById<Button>(R.id.btnWatch).setOnClickListener {
            startActivity(Intent(this, ViewerActivity::class.java)
                .putExtra("matchId", id(matchId)))
        }
        findViewById<Button>(R.id.btnStream).setOnClickListener {
            // On a mismatch, an inline error appears and the handler returns, so no activity
            // starts.
            if (pin.text.toString() != BuildConfigPin.PIN) {
                pin.error = "Wrong scorer PIN"; return@setOnClickListener
            }
            startActivity(Intent(this, StreamerActivity::class.java)
                .putExtra("matchId", id(matchId)))
        }
    }
    /**
     * A blank or whitespace-only field falls back to the shared default id, so both screens still
     * get a value.
     */
    private fun id(e: EditText) =
        e.text.toString().trim().ifEmpty { "club-match" }
}
