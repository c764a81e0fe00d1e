package com.syvofen.pos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.syvofen.pos.standin.StandInServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Base of the screen tests: the stand-in server per test, and what a user does on a screen. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    lateinit var server: StandInServer
    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        server = StandInServer.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper until [done] holds, as the app's background work posts its results. */
    fun idleUntil(what: String = "the screen to update", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Opens the screen that [from] started last. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        if (next.component?.className != type.name) throw AssertionError("started ${next.component?.className}, not ${type.name}")
        return open(type, next)
    }

    /** Signs in on the login form as a user would, against the stand-in; returns the home screen. */
    fun <T : Activity> signIn(username: String, password: String, home: Class<T>): T {
        val login = open(LoginActivity::class.java)
        type(login, R.id.etLoginServerUrl, server.url())
        type(login, R.id.etLoginApiToken, server.token())
        type(login, R.id.etLoginUsername, username)
        type(login, R.id.etLoginPassword, password)
        click(login, R.id.btnLoginSubmit)
        idleUntil("the login to finish") { login.isFinishing }
        return follow(login, home)
    }

    fun type(activity: Activity, id: Int, text: String) = type(activity.window.decorView, id, text)

    fun type(root: View, id: Int, text: String) {
        root.findViewById<EditText>(id).setText(text)
    }

    fun click(activity: Activity, id: Int) = click(activity.window.decorView, id)

    fun click(root: View, id: Int) {
        val view = root.findViewById<View>(id) ?: throw AssertionError("no view ${app.resources.getResourceEntryName(id)}")
        if (!view.performClick()) throw AssertionError("${app.resources.getResourceEntryName(id)} did nothing")
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** Every text shown under [root], in order. */
    fun shownTexts(root: View): List<String> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val own = if (root is TextView && root.text.isNotBlank()) listOf(root.text.toString()) else emptyList()
        return own + if (root is ViewGroup) (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) } else emptyList()
    }

    fun shownTexts(activity: Activity): List<String> = shownTexts(activity.window.decorView)

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
