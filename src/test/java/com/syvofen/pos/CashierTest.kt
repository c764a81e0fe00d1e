package com.syvofen.pos

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread

@Config(qualifiers = "w360dp-h1400dp") // tall enough for every row of these small lists
class CashierTest : ScreenTest() {
    private val kopi = Product(barcode = "899001", name = "Kopi Susu", buyPrice = 3000.0, sellPrice = 5000.0, stock = 10)
    private val teh = Product(barcode = "899002", name = "Teh Manis", sellPrice = 4000.0, stock = 7)

    /** Puts products on the stand-in the way the app uploads them (sync_products). */
    private fun seed(storeId: Int, vararg products: Product) {
        var ok: Boolean? = null
        NetworkClient.uploadProductsToServer(server.url(), server.token(), products.toList(), storeId, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { ok = success }
        })
        idleUntil("the products to upload") { ok != null }
        assertTrue(ok!!)
    }

    /** The branch's products as the server lists them (get_products). */
    private fun onServer(storeId: Int): Map<String, Product> {
        var got: List<Product>? = null
        NetworkClient.fetchProductsFromServer(server.url(), server.token(), storeId, object : NetworkClient.SyncProductsCallback {
            override fun onResult(success: Boolean, products: List<Product>?, message: String?) { got = products ?: emptyList() }
        })
        idleUntil("the server's products") { got != null }
        return got!!.associateBy { it.name }
    }

    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun rows(rv: RecyclerView): List<View> {
        rv.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // a frame: the list lays out its rows
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .sortedBy { rv.getChildAdapterPosition(it) }
    }

    private fun listed(a: Activity): List<String> = rows(a.findViewById(R.id.rvProducts)).map { it.findViewById<TextView>(R.id.productName).text.toString() }

    private fun product(a: Activity, name: String) = rows(a.findViewById(R.id.rvProducts)).first { it.findViewById<TextView>(R.id.productName).text == name }

    private fun cartLine(a: Activity, name: String) = rows(a.findViewById(R.id.rvCart)).first { it.findViewById<TextView>(R.id.cartItemName).text == name }

    private fun shown(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun dialog(): View = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }.window!!.decorView

    private fun cashier(): MainActivity {
        val a = signIn("kasir1", "kasir12345", MainActivity::class.java)
        idleUntil("the branch's products") { listed(a).isNotEmpty() }
        return a
    }

    /** The owner opens the cashier from the drawer and picks a branch (0 = all branches). */
    private fun ownerCashier(branch: Int): MainActivity {
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        click(home, R.id.menuCashier)
        val a = follow(home, MainActivity::class.java)
        click(a, R.id.tvHeaderCashierBranch)
        idleUntil("the branch picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        picker.listView.performItemClick(null, branch, branch.toLong())
        return a
    }

    private fun addToCart(a: Activity, name: String, qty: Int) {
        click(product(a, name), R.id.btnAddToCart)
        frame()
        type(dialog(), R.id.tvQtyValue, qty.toString())
        click(dialog(), R.id.btnConfirmAddToCart)
    }

    /** Pays the cart; returns the receipt. */
    private fun pay(a: Activity, method: Int, cash: String? = null, customer: String? = null): View {
        click(a, R.id.btnCheckout)
        val d = dialog()
        click(d, method)
        cash?.let { type(d, R.id.etCashAmount, it) }
        customer?.let { type(d, R.id.etCustomerName, it) }
        click(d, R.id.btnConfirmPayment)
        return dialog()
    }

    @Test
    fun productsOfTheBranchAreListedSearchedRefreshedAndOwnersPickTheBranch() {
        seed(10, Product(barcode = "899001", name = "Kopi Susu", sellPrice = 5000.0, stock = 10))
        seed(11, Product(barcode = "899002", name = "Teh Manis", sellPrice = 4000.0, stock = 7), Product(barcode = "899003", name = "Roti Bakar", sellPrice = 12000.0, stock = 3))
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        click(home, R.id.menuCashier)
        val a = follow(home, MainActivity::class.java)

        click(a, R.id.tvHeaderCashierBranch)
        idleUntil("the branch picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(listOf("Semua Cabang Toko", "Cabang Dago", "Cabang Buah Batu"), (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() })
        picker.listView.performItemClick(null, 2, 2)
        idleUntil("Buah Batu's products") { listed(a) == listOf("Roti Bakar", "Teh Manis") }
        assertTrue(text(a, R.id.tvHeaderCashierBranch).contains("Cabang Buah Batu"))

        type(a, R.id.etSearchProduct, "teh")
        assertEquals(listOf("Teh Manis"), listed(a))
        type(a, R.id.etSearchProduct, "")

        seed(11, Product(barcode = "899004", name = "Air Mineral", sellPrice = 3000.0, stock = 20))
        pull(a.findViewById(R.id.swipeRefreshMain))
        idleUntil("the refreshed list") { listed(a) == listOf("Air Mineral", "Roti Bakar", "Teh Manis") }
        assertEquals("Data produk berhasil diperbarui!", lastToast())
    }

    /** Drags the list down as a finger would. */
    private fun pull(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500f, 100f, 0))
        for (y in 150..1500 step 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 500f, y.toFloat(), 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 500f, 1500f, 0))
        // Robolectric never ends the spinner's view animation, whose end calls the refresh listener: end it as a frame would.
        val end = SwipeRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }
        (end.get(v) as Animation.AnimationListener).onAnimationEnd(null)
    }
}
