package com.lorrelor.cash

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The start command (see README): runs the stub server and the launcher activity under
 * Robolectric, then prints what the home screen shows. -Dphonecash.email and -Dphonecash.password
 * sign in first.
 */
class StartApp : AppTest() {
    @Test
    fun run() {
        println("Stub server: ${server.baseUrl}")
        launch()
        System.getProperty("phonecash.email")?.let { signIn(it, System.getProperty("phonecash.password").orEmpty()) }
        activity.openHome()
        settle(1500)
        println("Screen: ${activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.javaClass?.simpleName}")
        fun dump(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { dump(view.getChildAt(it)) }
        }
        dump(activity.window.decorView)
    }
}
