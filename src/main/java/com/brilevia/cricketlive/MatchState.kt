/*
 * Holds the live scoreboard and stream details in one mutable object. Overs, run rate, bowler
 * figures and the chase line are computed on demand from the stored counters.
 */
package com.brilevia.cricketlive

data class MatchState(
    // ── score ──
    var battingTeam: String = "TEAM A",
    var bowlingTeam: String = "TEAM B",
    var totalOvers: Int = 20,
    var runs: Int = 0,
    var wickets: Int = 0,
    var legalBalls: Int = 0,
    var extras: Int = 0,
    var target: Int = 0,            // 0 = no chase
    var striker: Batter = Batter("Batter 1"),
    var nonStriker: Batter = Batter("Batter 2"),
    var bowler: Bowler = Bowler("Bowler"),
    var thisOver: MutableList<String> = mutableListOf(),
    var lastEvent: String = "",
    // ── stream ──
    var streamUrl: String = "",
    var live: Boolean = false
) {
    /**
     * The count is split into complete overs and balls into the current one, e.g. 14 legal balls
     * gives "2.2".
     */
    fun oversText() = "${legalBalls / 6}.${legalBalls % 6}"
    fun runRate(): String {
        if (legalBalls == 0) return "0.00"
        // Runs per six legal balls, e.g. 45 runs off 27 balls gives "10.00"; this uses the default
        // locale.
        return String.format("%.2f", runs * 6.0 / legalBalls)
    }
    fun bowlerFigures() =
        "${bowler.balls / 6}.${bowler.balls % 6}-${bowler.runs}-${bowler.wickets}"
    // Chase equation; null when there is no target
    fun equation(): String? {
        if (target <= 0) return null
        // Example: target 150 and 120 runs after 100 of 120 balls gives "Need 30 off 20 balls".
        val need = target - runs
        val ballsLeft = totalOvers * 6 - legalBalls
        // Once runs reach the target, this reports a win whatever balls remain.
        return if (need <= 0) "$battingTeam WON" else "Need $need off $ballsLeft balls"
    }
}
