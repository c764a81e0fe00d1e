package com.syvofen.pos

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvofen.pos.standin.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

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

    /** The login form, pointed at the stand-in. */
    fun loginForm(): LoginActivity = open(LoginActivity::class.java).also {
        type(it, R.id.etLoginServerUrl, server.url())
        type(it, R.id.etLoginApiToken, server.token())
    }

    /** Submits the login form as a user would, against the stand-in; returns it once the login closes it. */
    fun submitLogin(username: String, password: String): LoginActivity {
        val login = loginForm()
        type(login, R.id.etLoginUsername, username)
        type(login, R.id.etLoginPassword, password)
        click(login, R.id.btnLoginSubmit)
        idleUntil("the login to finish") { login.isFinishing }
        return login
    }

    /** Signs in on the login form as a user would, against the stand-in; returns the home screen. */
    fun <T : Activity> signIn(username: String, password: String, home: Class<T>): T = follow(submitLogin(username, password), home)

    /** Signs in and drops the home screen the login starts, for a test that opens its screens itself. */
    fun login(username: String, password: String) {
        shadowOf(submitLogin(username, password)).nextStartedActivity
    }

    /** Restarts the stand-in on a copy of its seed changed by [edit]. */
    fun useSeed(edit: (String) -> String) {
        server.stop()
        val original = File("stubs/server/seed.json").readText()
        val seed = File.createTempFile("seed", ".json").apply { deleteOnExit() }
        seed.writeText(edit(original).also { assertFalse(it == original) })
        server = StandInServer.start(0, seed.toPath())
    }

    /** One request to the stand-in, as another device of the same owner would send it (a POST of [body] when given). */
    fun request(action: String, query: String = "", body: String? = null): HttpURLConnection {
        val c = URL("${server.url()}/api/api.php?action=$action&token=${server.token()}&$query").openConnection() as HttpURLConnection
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c
    }

    /** The stand-in's answer to [request], a refusal included. */
    fun api(action: String, query: String = "", body: String? = null): JSONObject {
        val c = request(action, query, body)
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** The owner's user [id] as the stand-in lists it. */
    fun user(id: Int): JSONObject {
        val users = api("get_users", body = JSONObject().put("owner_id", 2).toString()).getJSONArray("data")
        return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getInt("id") == id }
    }

    /** Puts products on the stand-in the way the app uploads them (sync_products). */
    fun seed(storeId: Int, vararg products: Product) {
        var ok: Boolean? = null
        NetworkClient.uploadProductsToServer(server.url(), server.token(), products.toList(), storeId, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { ok = success }
        })
        idleUntil("the products to upload") { ok != null }
        assertTrue(ok!!)
    }

    /** Uploads a sale to the stand-in the way the app does. */
    fun uploadSale(tx: Transaction) {
        var ok: Boolean? = null
        NetworkClient.uploadTransactionsToServer(server.url(), server.token(), listOf(tx), object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { ok = success }
        })
        idleUntil("the sale to upload") { ok != null }
        assertTrue(ok!!)
    }

    /** Noon [n] days before today (or before day [dayOfMonth] of this month), as the app writes times. */
    fun daysAgo(n: Int, dayOfMonth: Int? = null): String {
        val c = Calendar.getInstance()
        if (dayOfMonth != null) c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        c.add(Calendar.DAY_OF_MONTH, -n)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time) + " 12:00:00"
    }

    /** Bluetooth on, with the permissions the app asks for granted. */
    fun bluetoothOn(): BluetoothAdapter {
        shadowOf(app as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        return BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
    }

    /** A printer named [name], the only device paired with the phone; Bluetooth on. */
    fun pairedPrinter(name: String, address: String = "66:02:BD:06:18:7B"): BluetoothDevice {
        val adapter = bluetoothOn()
        return adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(adapter).setBondedDevices(setOf(it))
        }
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

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()

    /** Every text shown under [root], in order. */
    fun shownTexts(root: View): List<String> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val own = if (root is TextView && root.text.isNotBlank()) listOf(root.text.toString()) else emptyList()
        return own + if (root is ViewGroup) (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) } else emptyList()
    }

    fun shownTexts(activity: Activity): List<String> = shownTexts(activity.window.decorView)

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** Every view of [type] under [root], in order. */
    fun <T : View> views(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
            if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), type) } else emptyList()

    /** Taps the shown text [text] under [root]. */
    fun clickText(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text && v.visibility == View.VISIBLE) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val v = find(root) ?: throw AssertionError("no \"$text\" in ${shownTexts(root)}")
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Each row of [list] as its shown texts joined by " | "; a RecyclerView is laid out tall enough for every row. */
    fun rows(list: ViewGroup): List<String> {
        if (list is RecyclerView) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, 1080, list.measuredHeight)
        }
        return (0 until list.childCount).map { shownTexts(list.getChildAt(it)).joinToString(" | ") }
    }

    fun rows(activity: Activity, id: Int) = rows(activity.findViewById<ViewGroup>(id))

    /** What a pull on the list does: the layout's refresh listener runs. */
    fun pull(activity: Activity, id: Int) {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(activity.findViewById(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Drags [list] down as a finger would. The host never runs the spinner's settle animation
     * (the drawing time stays put), so its end, which calls the refresh listener, is done here.
     */
    fun pull(list: SwipeRefreshLayout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // the list is back at its top
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 100f, 0))
        for (y in 150..1500 step 50) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 300f, y.toFloat(), 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 300f, 1500f, 0))
        assertTrue(list.isRefreshing)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(list) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
