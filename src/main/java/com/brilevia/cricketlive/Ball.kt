/*
 * Enumerates delivery outcomes: scoring shots, dot, four extras and a wicket.
 */
package com.brilevia.cricketlive

enum class Ball { DOT, ONE, TWO, THREE, FOUR, SIX, WIDE, NO_BALL, BYE, LEG_BYE, WICKET }
