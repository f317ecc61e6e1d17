package com.brilevia.cricketlive

// The scorer PIN.
object BuildConfigPin {
    /**
     * The scorer must enter this to open the streaming screen.
     */
    const val PIN = "1234"
}
