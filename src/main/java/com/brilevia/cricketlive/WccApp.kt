package com.brilevia.cricketlive

import android.app.Application
import com.google.firebase.database.FirebaseDatabase

/** Application entry point — enables Firebase Realtime Database offline cache. */
class WccApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must be called before any other database use, hence at app start.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
    }
}
