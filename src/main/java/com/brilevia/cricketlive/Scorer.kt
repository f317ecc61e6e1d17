/*
 * Applies each recorded delivery to a mutable MatchState, updating totals, batter and bowler
 * figures, the over's display list, strike and over completion. Every mutating call first pushes a
 * snapshot onto a history of at most 60 entries, so undo can bring back the whole prior state. The
 * Result returned by record tells callers when an over ended or a wicket fell.
 */
package com.brilevia.cricketlive

/** Pure scoring logic: applies ball events to [MatchState]. No UI/IO here. */
class Scorer(var state: MatchState) {

    data class Result(val overComplete: Boolean, val wicket: Boolean)

    // ---- undo: bounded snapshot stack ----
    private val history = ArrayDeque<MatchState>()

    private fun snapshot() {
        /**
         * Striker, non-striker, bowler and the over list are copied separately because record
         * changes them in place. Without these copies the snapshot would share them with the live
         * state.
         */
        history.addLast(state.copy(
            striker = state.striker.copy(),
            nonStriker = state.nonStriker.copy(),
            bowler = state.bowler.copy(),
            thisOver = state.thisOver.toMutableList()
        ))
        if (history.size > 60) history.removeFirst()   // keep the last 60 snapshots only
    }

    fun undo(): Boolean {
        val prev = history.removeLastOrNull() ?: return false
        state = prev
        return true
    }

    /**
     * extraRuns counts the runs beyond the automatic one for wides and no-balls, and is the whole
     * amount for byes and leg byes.
     */
    fun record(ball: Ball, extraRuns: Int = 0): Result {
        snapshot()
        var completeOver = false
        var wicketFell = false
        var batRuns = 0
        var legal = true
        var display = ""

        when (ball) {
            Ball.DOT, Ball.ONE, Ball.TWO, Ball.THREE, Ball.FOUR, Ball.SIX -> {
                // Relies on DOT through SIX being the first six Ball constants, in that order.
                batRuns = listOf(0, 1, 2, 3, 4, 6)[ball.ordinal]
                display = if (batRuns == 0) "•" else "$batRuns"
                state.runs += batRuns; state.bowler.runs += batRuns
                if (batRuns == 4) state.striker.fours++
                if (batRuns == 6) state.striker.sixes++
            }
            Ball.WIDE -> {
                legal = false
                // For example, a wide with extraRuns 2 adds 3 to runs, extras and the bowler and
                // shows 3Wd. Strike does not change because 2 is even.
                val total = 1 + extraRuns
                state.runs += total; state.extras += total; state.bowler.runs += total
                display = if (extraRuns > 0) "${total}Wd" else "Wd"
            }
            Ball.NO_BALL -> {
                legal = false
                state.runs += 1 + extraRuns; state.extras += 1; state.bowler.runs += 1 + extraRuns
                batRuns = extraRuns; state.striker.runs += batRuns
                state.striker.balls++   // batter faced it
                display = if (extraRuns > 0) "Nb+$extraRuns" else "Nb"
            }
            Ball.BYE, Ball.LEG_BYE -> {
                state.runs += extraRuns; state.extras += extraRuns
                display = "${extraRuns}${if (ball == Ball.BYE) "B" else "LB"}"
            }
            Ball.WICKET -> {
                state.wickets += 1; state.bowler.wickets += 1
                state.striker.out = true
                display = "W"; wicketFell = true
            }
        }

        // Adds batRuns to the striker only for constants ordered at or before SIX.
        if (ball.ordinal <= Ball.SIX.ordinal) state.striker.runs += batRuns

        if (legal) {
            state.legalBalls += 1
            state.bowler.balls += 1
            state.striker.balls += 1
        }

        state.thisOver.add(display)
        state.lastEvent = when (ball) {
            Ball.FOUR -> "FOUR"; Ball.SIX -> "SIX"; Ball.WICKET -> "WICKET"; else -> ""
        }

        // Strike rotation: odd runs swap
        val runsForSwap = when (ball) {
            Ball.WIDE, Ball.NO_BALL, Ball.BYE, Ball.LEG_BYE -> extraRuns
            Ball.WICKET -> 0
            else -> batRuns
        }
        if (runsForSwap % 2 == 1) swapStrike()

        // Example: at 11 legal balls a ONE makes 12. The odd run swaps strike, and the end of the
        // over swaps it back, so the same batter is on strike for the new over.
        if (legal && state.legalBalls % 6 == 0) {
            completeOver = true
            swapStrike()
            state.thisOver = mutableListOf()
        }
        return Result(completeOver, wicketFell)
    }

    fun swapStrike() {
        val tmp = state.striker
        state.striker = state.nonStriker
        state.nonStriker = tmp
    }

    fun newBatter(name: String) { snapshot(); state.striker = Batter(name) }
    fun newBowler(name: String) { snapshot(); state.bowler = Bowler(name) }

    /** Reset innings 1 -> 2 with target = innings-1 total + 1. */
    fun startSecondInnings() {
        snapshot()
        val old = state
        // The target is first-innings runs plus one, so 150 sets 151. Fields not passed here take
        // MatchState's defaults.
        state = MatchState(
            battingTeam = old.bowlingTeam,
            bowlingTeam = old.battingTeam,
            totalOvers = old.totalOvers,
            target = old.runs + 1,
            streamUrl = old.streamUrl,
            live = old.live
        )
    }
}
