package com.lorrelor.cash

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorrelor.cash.stub.PhoneCashStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the app from its launcher activity against a fresh stub server for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: PhoneCashStubServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    companion object {
        init {
            // Android's HttpURLConnection sends PATCH (the profile update uses it); the JVM's,
            // which runs under Robolectric, refuses it unless its list of methods names it.
            val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            val names = methods.get(null) as Array<String>
            names[names.indexOf("TRACE")] = "PATCH"
        }
    }

    @Before
    fun startServer() {
        server = PhoneCashStubServer().start()
        System.setProperty(AppConfig.SERVER_PROPERTY, server.baseUrl)
        // A device runs one Application per process, Robolectric one per test; these libraries keep
        // the first one's: the view-model factory its Application, FileProvider its cache roots.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    @After
    fun stopServer() {
        System.clearProperty(AppConfig.SERVER_PROPERTY)
        server.stop()
    }

    fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return activity
    }

    /** Lets the background requests finish and their callbacks run on the main thread. */
    fun settle(millis: Long = 400) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) tick()
    }

    /** Ten milliseconds pass on the main thread's clock as on the wall clock. */
    fun tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }

    fun <T : Any> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            tick()
            probe()?.let { return it }
        }
        throw AssertionError("timed out waiting for $what")
    }

    inline fun <reified F : Fragment> screen(): F = waitFor(F::class.java.simpleName) {
        settle(50)
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? F
    }

    /** Starts a request through `start`, goes home before it returns, and checks the host's loading bar goes off. */
    fun leaveWhileLoading(start: () -> Unit) {
        start()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(View.VISIBLE, view<View>(R.id.hostLoading).visibility)
        activity.openHome()
        activity.supportFragmentManager.executePendingTransactions()
        settle()
        assertEquals(View.GONE, view<View>(R.id.hostLoading).visibility)
    }

    fun <V : View> view(id: Int): V = activity.findViewById(id)
    /** The view and every view under it, for screens that build their rows in code. */
    fun all(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    fun click(id: Int) = view<View>(id).performClick().also { settle() }
    fun type(id: Int, text: String) = view<TextView>(id).setText(text)
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog(): AlertDialog = waitFor("a dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }

    fun signIn(email: String = "demo@phonecash.test", password: String = "password123") {
        activity.openAccount()
        screen<AccountFragment>()
        type(R.id.loginIdentifierInput, email)
        type(R.id.loginPasswordInput, password)
        click(R.id.btnLoginSubmit)
        waitFor("sign-in") { activity.currentCustomer }
        settle()
    }
}
