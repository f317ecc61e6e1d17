/*
 * Tests Scorer and MatchState with no Android screen. Each test gets a fresh Scorer over a default
 * MatchState, records balls, and checks the totals, batters, bowler and over log. s is a getter,
 * so it reads scorer.state anew on every use.
 */
package com.brilevia.cricketlive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that scoring (job 5, 6) rests on: Scorer.record, undo, the second innings, MatchState's figures. */
class ScorerTest {
    private val scorer = Scorer(MatchState())
    private val s get() = scorer.state

    @Test
    fun batRunsGoToStrikerAndBowlerAndOddRunsSwapStrike() {
        scorer.record(Ball.FOUR); scorer.record(Ball.SIX); scorer.record(Ball.THREE)
        assertEquals(listOf(13, 0, 3), listOf(s.runs, s.extras, s.legalBalls))
        // Of the three hits only the 3 is odd, so the batter who hit all three has ended at the
        // non-striker's end, where the test finds his figures.
        val ali = s.nonStriker
        assertEquals(listOf(13, 3, 1, 1), listOf(ali.runs, ali.balls, ali.fours, ali.sixes))
        assertEquals(listOf(13, 3), listOf(s.bowler.runs, s.bowler.balls))
        assertEquals(listOf("4", "6", "3"), s.thisOver)
        // Plain runs leave lastEvent empty; a wicket sets it, as shown below.
        assertEquals("", s.lastEvent)
        scorer.record(Ball.DOT)
        assertEquals("•", s.thisOver.last())
    }

    @Test
    fun extrasCountAsTheLawsSay() {
        scorer.record(Ball.WIDE, 1)       // 2 extras, not a ball, the batters ran one
        assertEquals(listOf(2, 2, 2, 0), listOf(s.runs, s.extras, s.bowler.runs, s.legalBalls))
        assertEquals("Batter 2", s.striker.name)
        scorer.record(Ball.NO_BALL, 4)    // 1 extra, 4 to the striker, who faced it
        // Running totals: 2 + (1 + 4) = 7 runs, 2 + 1 = 3 extras, all 7 charged to the bowler. The
        // striker gets the 4 and one ball faced, though no legal ball was bowled.
        assertEquals(listOf(7, 3, 7, 0), listOf(s.runs, s.extras, s.bowler.runs, s.legalBalls))
        assertEquals(4 to 1, s.striker.runs to s.striker.balls)
        scorer.record(Ball.BYE, 2)        // extras off a legal ball, not the bowler's
        scorer.record(Ball.LEG_BYE, 1)
        // Byes and leg byes add 2 + 1 = 3 to runs (7 to 10) and to extras (3 to 6), plus two legal
        // balls, but leave the bowler on 7.
        assertEquals(listOf(10, 6, 7, 2), listOf(s.runs, s.extras, s.bowler.runs, s.legalBalls))
        // Strike went to Batter 2 on the wide, stayed there for the even runs off the no-ball and
        // the byes, and swapped back on the single leg bye.
        assertEquals("Batter 1", s.striker.name)
        assertEquals(listOf("2Wd", "Nb+4", "2B", "1LB"), s.thisOver)
        scorer.record(Ball.WIDE); scorer.record(Ball.NO_BALL)
        // With no run count, the log shows the bare symbol.
        assertEquals(listOf("Wd", "Nb"), s.thisOver.takeLast(2))
    }

    @Test
    fun wicketAndTheEndOfTheOver() {
        val out = scorer.record(Ball.WICKET)
        assertTrue(out.wicket)
        // A wicket counts as a legal ball and goes to the bowler.
        assertEquals(listOf(1, 1, 1), listOf(s.wickets, s.bowler.wickets, s.legalBalls))
        assertTrue(s.striker.out)
        assertEquals("WICKET", s.lastEvent)
        scorer.newBatter("Dev")
        assertEquals("Dev", s.striker.name)
        // The wicket plus four dots make five legal balls, so only the sixth ends the over.
        repeat(4) { assertFalse(scorer.record(Ball.DOT).overComplete) }
        assertTrue(scorer.record(Ball.ONE).overComplete)   // a single off the last ball keeps strike
        assertEquals("Dev", s.striker.name)
        // The over log is cleared when the over ends.
        assertEquals(emptyList<String>(), s.thisOver)
        scorer.newBowler("Eli")
        // newBowler must give a Bowler equal to a fresh one with that name, so no figures carry
        // over.
        assertEquals(Bowler("Eli"), s.bowler)
    }

    @Test
    fun undoRestoresTheStateBeforeEachStep() {
        scorer.record(Ball.FOUR)
        scorer.record(Ball.WICKET); scorer.newBatter("Dev")
        // Each undo rolls back one step, newBatter included: first the batter change, then the
        // wicket, then the four. A fourth undo has nothing left and returns false.
        assertTrue(scorer.undo())
        assertEquals("Batter 1", s.striker.name)
        assertTrue(scorer.undo())
        assertEquals(listOf(4, 0, 1), listOf(s.runs, s.wickets, s.legalBalls))
        assertFalse(s.striker.out)
        assertTrue(scorer.undo())
        assertEquals(Batter("Batter 1"), s.striker)
        assertFalse(scorer.undo())
    }

    @Test
    fun secondInningsChasesTheFirstTotal() {
        s.streamUrl = "http://host/live.m3u8"; s.totalOvers = 5
        scorer.record(Ball.SIX); scorer.record(Ball.FOUR)
        scorer.startSecondInnings()
        assertEquals(listOf("TEAM B", "TEAM A"), listOf(s.battingTeam, s.bowlingTeam))
        // The first innings made 10, so the target is 11. The teams swap, while totalOvers and
        // streamUrl carry over.
        assertEquals(listOf(11, 0, 0, 5), listOf(s.target, s.runs, s.legalBalls, s.totalOvers))
        assertEquals("http://host/live.m3u8", s.streamUrl)
        // 5 overs are 30 balls.
        assertEquals("Need 11 off 30 balls", s.equation())
        scorer.record(Ball.SIX); scorer.record(Ball.SIX)
        // Two sixes make 12, past the target of 11.
        assertEquals("TEAM B WON", s.equation())
        // Three undos go back past startSecondInnings itself, restoring the first innings' 10 runs
        // and no target.
        assertTrue(scorer.undo()); assertTrue(scorer.undo()); assertTrue(scorer.undo())
        assertEquals(10 to 0, s.runs to s.target)
    }

    @Test
    fun matchFigures() {
        val m = MatchState(runs = 45, legalBalls = 27, bowler = Bowler("Cy", balls = 14, runs = 20, wickets = 2))
        // 27 balls are 4 overs and 3 balls, and 45 runs over 4.5 overs is 10.00 an over. With no
        // balls bowled the rate is 0.00.
        assertEquals("4.3", m.oversText())
        assertEquals("10.00", m.runRate())
        assertEquals("0.00", MatchState().runRate())
        // The bowler's 14 balls show as 2.2 overs, followed by runs and wickets.
        assertEquals("2.2-20-2", m.bowlerFigures())
        assertNull(m.equation())
        m.target = 150
        // 150 − 45 = 105 needed. The default totalOvers gives 120 balls, and 120 − 27 = 93 are
        // left.
        assertEquals("Need 105 off 93 balls", m.equation())
        m.runs = 150
        // Reaching the target exactly counts as a win for the batting team, TEAM A by default.
        assertEquals("TEAM A WON", m.equation())
    }
}
