/*
 * Starts the app as the launcher would and prints its first screen instead of asserting anything.
 * start looks up the one launcher activity in the package manager and builds it through create,
 * start and resume with that same intent. It then passes the window's root view to show, which
 * walks the visible view tree depth first.
 */
package com.brilevia.cricketlive

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start, as Android does it, under Robolectric: resolves the launcher intent from the
 * manifest, starts that activity and prints what its screen shows. Not a test; run it with
 * `mvn -q test -Dtest=LaunchMain` (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchMain {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one activity answers MAIN and LAUNCHER in this package,
        // so a second launcher entry stops the run.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch.setClassName(app, info.name)).setup().get()
        println("${app.javaClass.simpleName} started ${type.simpleName}; its screen shows:")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        // An empty text falls back to the hint in brackets, or to [] when there is no hint.
        if (v is TextView) println("  ${v.javaClass.simpleName}: ${v.text.ifEmpty { "[${v.hint ?: ""}]" }}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
