/*
 * Mutable record of one batter's runs, balls, fours, sixes and dismissal.
 */
package com.brilevia.cricketlive

data class Batter(var name: String = "", var runs: Int = 0, var balls: Int = 0,
                  var fours: Int = 0, var sixes: Int = 0, var out: Boolean = false)
