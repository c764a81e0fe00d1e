package com.syvofen.pos

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h760dp")
class HistoryTest : ScreenTest() {
    private val db get() = DatabaseHelper(app)

    /** Puts products on the stand-in the way the app uploads them (sync_products). */
    private fun seed(storeId: Int, vararg products: Product) {
        var ok: Boolean? = null
        NetworkClient.uploadProductsToServer(server.url(), server.token(), products.toList(), storeId, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { ok = success }
        })
        idleUntil("the products to upload") { ok != null }
        assertTrue(ok!!)
    }

    /** kasir1 of Cabang Dago signed in, with the branch's products downloaded. */
    private fun cashier(): MainActivity {
        seed(10, Product(barcode = "899001", name = "Kopi Susu", sellPrice = 5000.0, buyPrice = 3000.0, stock = 1000),
            Product(barcode = "899002", name = "Teh Manis", sellPrice = 4000.0, buyPrice = 2000.0, stock = 50))
        val main = signIn("kasir1", "kasir12345", MainActivity::class.java)
        idleUntil("the branch's products") { db.getAllProducts().size == 2 }
        return main
    }

    private fun product(name: String) = db.getAllProducts().first { it.name == name }

    /** A sale stored the way the cashier screen stores it (not yet uploaded). */
    private fun sale(at: String, vararg lines: Pair<String, Int>, method: String = "CASH", customer: String? = null, store: Int = 10, cashier: Int = 3) =
        db.checkout(lines.map { CartItem(product(it.first), it.second) }, method, 0.0, store, cashier, createdAt = at, customerName = customer)!!

    private fun history(home: android.app.Activity): HistoryActivity {
        click(home, R.id.menuHistory)
        return follow(home, HistoryActivity::class.java)
    }

    private fun list(h: HistoryActivity, tab: Int): RecyclerView {
        val pages = h.findViewById<ViewPager2>(R.id.viewPagerHistory).getChildAt(0) as RecyclerView
        return pages.findViewHolderForAdapterPosition(tab)!!.itemView.findViewById(R.id.recyclerViewPage)
    }

    /** The rows on screen, each as its shown texts joined by " | ". */
    private fun rows(h: HistoryActivity, tab: Int = 0): List<String> {
        val rv = list(h, tab)
        if (rv.visibility != View.VISIBLE) return emptyList()
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .sortedBy { rv.getChildAdapterPosition(it) }.map { shownTexts(it).joinToString(" | ") }
    }

    private fun tab(h: HistoryActivity, index: Int) {
        h.findViewById<TabLayout>(R.id.tabLayoutHistory).getTabAt(index)!!.select()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun salesAreGroupedByDayWithDailyTotalsPagedAndUnpaidKasbonListedInItsTab() {
        val main = cashier()
        repeat(253) { sale("2025-06-02 10:%02d:%02d".format(it / 60, it % 60), "Kopi Susu" to 1) }
        val first = sale("2025-06-03 09:00:00", "Kopi Susu" to 2)
        val qris = sale("2025-06-03 11:00:00", "Teh Manis" to 1, method = "QRIS")
        val kasbon = sale("2025-06-03 12:00:00", "Teh Manis" to 3, method = "Kasbon", customer = "Bu Ani")

        val h = history(main)
        val shown = rows(h)
        assertEquals("Selasa, 3 Juni 2025 • Rp 14.000", shown[0])
        assertTrue(shown[1], shown[1].startsWith(qris.invoiceNumber) && shown[1].contains("Jam: 11:00:00") && shown[1].contains("QRIS") && shown[1].contains("Rp 4.000"))
        assertTrue(shown[2], shown[2].startsWith(first.invoiceNumber) && shown[2].contains("Rp 10.000") && shown[2].contains("Belum Sync"))
        assertTrue(shown[3], shown[3].startsWith("Senin, 2 Juni 2025 • Rp 1.235.000"))

        // The first page holds 250 sales (the Kasbon among them); scrolling to its end reads the next.
        val rv = list(h, 0)
        idleUntil("the second page") { rv.scrollBy(0, 5000); rv.adapter!!.itemCount == 2 + 255 - 1 }
        rv.scrollToPosition(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(rows(h)[3], rows(h)[3].startsWith("Senin, 2 Juni 2025 • Rp 1.265.000"))

        tab(h, 1)
        val debts = rows(h, 1)
        assertEquals(2, debts.size)
        assertEquals("Selasa, 3 Juni 2025 • Rp 12.000", debts[0])
        assertTrue(debts[1], debts[1].startsWith(kasbon.invoiceNumber) && debts[1].contains("Kasbon (Bu Ani)") && debts[1].contains("Belum Lunas"))
    }
}
