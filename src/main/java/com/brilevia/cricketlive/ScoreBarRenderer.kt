/*
 * Paints one score strip from a MatchState into a fresh 1280x96 ARGB bitmap on every render call.
 * A single shared Paint carries color, size, typeface, shader and alignment from step to step, so
 * render clears the shader and puts text alignment back to LEFT after each section that changes
 * them. Layout runs left to right: the optional logo and team names on black, runs and overs on a
 * gold block, batters, the bowler and the current over's balls, then the chase equation or run
 * rate and the last event right-aligned.
 */
package com.brilevia.cricketlive

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

/** Draws the 1280x96 lower-third score bar. */
object ScoreBarRenderer {
    private const val W = 1280
    private const val H = 96

    /**
     * Shared by all drawing. fill sets its color before each draw, and text also sets its size and
     * typeface.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

    // Accent colors
    private const val GOLD = 0xFFE8C766.toInt()
    private const val DEEP_GOLD = 0xFFB8962E.toInt()

    fun render(s: MatchState): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Base dark strip, full-width gold accent below
        fill(c, 0f, 0f, W.toFloat(), H.toFloat(), 0xEB0A0A0A.toInt())
        fill(c, 0f, 0f, 300f, H.toFloat(), Color.BLACK)
        // Diagonal gold gradient over the score block from x 300 to 470. It is cleared right after
        // so that later fills draw solid colors.
        paint.shader = LinearGradient(300f, 0f, 470f, H.toFloat(), GOLD, DEEP_GOLD, Shader.TileMode.CLAMP)
        c.drawRect(300f, 0f, 470f, H.toFloat(), paint)
        paint.shader = null
        fill(c, 0f, H - 4f, W.toFloat(), H.toFloat(), DEEP_GOLD)

        // --- logo ---
        logo?.let { c.drawBitmap(it, null, RectF(6f, 6f, 90f, 90f), paint) }

        // --- team block ---
        text(c, s.battingTeam.take(10).uppercase(), 98f, 40f, 26f, GOLD, true)
        text(c, "v ${s.bowlingTeam.take(10).uppercase()}", 98f, 76f, 20f, 0xFFBDBDBD.toInt(), false)

        // --- score ---
        text(c, "${s.runs}-${s.wickets}", 314f, 50f, 44f, Color.BLACK, true)
        text(c, "${s.oversText()} ov", 314f, 84f, 22f, Color.BLACK, true)

        // --- batters ---
        val st = s.striker
        val ns = s.nonStriker
        text(c, "▶ ${st.name.take(14)}", 490f, 40f, 24f, Color.WHITE, true)
        text(c, "${st.runs} (${st.balls})", 720f, 40f, 24f, Color.WHITE, true)
        text(c, "   ${ns.name.take(14)}", 490f, 78f, 24f, 0xFFB0BEC5.toInt(), false)
        text(c, "${ns.runs} (${ns.balls})", 720f, 78f, 24f, 0xFFB0BEC5.toInt(), false)

        // --- bowler + this over ---
        text(c, "${s.bowler.name.take(14)}  ${s.bowlerFigures()}", 850f, 40f, 24f, Color.WHITE, true)
        var ox = 850f
        // Shows at most the last 8 balls, each a radius-17 circle spaced 40px apart, so the eighth
        // starts at x 1130 and ends at 1164.
        s.thisOver.takeLast(8).forEach { ball ->
            val col = when {
                ball == "W" -> 0xFFD32F2F.toInt()
                ball == "4" || ball == "6" -> DEEP_GOLD
                ball.contains("Wd") || ball.contains("Nb") -> 0xFFF57C00.toInt()
                else -> 0xFF455A64.toInt()
            }
            paint.color = col
            c.drawCircle(ox + 17f, 70f, 17f, paint)
            paint.textAlign = Paint.Align.CENTER
            // Labels are cut to four characters, and those longer than two, such as 3Wd or Nb+2,
            // drop to 12px to fit inside the circle.
            text(c, ball.take(4), ox + 17f, 77f,
                if (ball.length > 2) 12f else 18f, Color.WHITE, true)
            paint.textAlign = Paint.Align.LEFT
            ox += 40f
        }

        // --- run-rate / target on the right ---
        val target = s.equation() ?: "CRR ${s.runRate()}"
        // Right alignment anchors both lines at x 1266, 14px in from the right edge.
        paint.textAlign = Paint.Align.RIGHT
        text(c, target, 1266f, 40f, 20f, GOLD, true)
        if (s.lastEvent.isNotEmpty())
            text(c, s.lastEvent, 1266f, 80f, 30f, GOLD, true)
        paint.textAlign = Paint.Align.LEFT

        return bmp
    }

    /** Optional logo drawn at the left end of the bar. */
    var logo: Bitmap? = null

    private fun fill(c: Canvas, l: Float, t: Float, r: Float, b: Float, col: Int) {
        paint.color = col
        c.drawRect(l, t, r, b, paint)
    }

    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float, col: Int, bold: Boolean) {
        paint.color = col
        paint.textSize = size
        paint.typeface = if (bold) ScoreBarRenderer.bold else Typeface.SANS_SERIF
        c.drawText(s, x, y, paint)
    }
}
