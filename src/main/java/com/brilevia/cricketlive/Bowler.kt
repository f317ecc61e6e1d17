/*
 * Mutable record of one bowler's balls, runs and wickets.
 */
package com.brilevia.cricketlive

data class Bowler(var name: String = "", var balls: Int = 0, var runs: Int = 0, var wickets: Int = 0)
