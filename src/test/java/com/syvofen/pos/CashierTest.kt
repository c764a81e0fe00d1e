package com.syvofen.pos

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(qualifiers = "w360dp-h760dp")
class CashierTest : ScreenTest() {

    /** Puts products on the stand-in the way the app uploads them (sync_products). */
    private fun seed(storeId: Int, vararg products: Product) {
        var ok: Boolean? = null
        NetworkClient.uploadProductsToServer(server.url(), server.token(), products.toList(), storeId, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { ok = success }
        })
        idleUntil("the products to upload") { ok != null }
        assertTrue(ok!!)
    }

    private fun rows(a: MainActivity, rvId: Int = R.id.rvProducts): List<View> {
        val rv = a.findViewById<RecyclerView>(rvId)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .sortedBy { rv.getChildAdapterPosition(it) }
    }

    private fun listed(a: MainActivity): List<String> = rows(a).map { it.findViewById<TextView>(R.id.productName).text.toString() }

    private fun cashier(): MainActivity {
        val a = signIn("kasir1", "kasir12345", MainActivity::class.java)
        idleUntil("the branch's products") { listed(a).isNotEmpty() }
        return a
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
        try { idleUntil("x", 5000) { false } } catch (e: AssertionError) { println("DBG " + listed(a) + " toast=" + lastToast() + " " + a.currentStoreId) }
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
