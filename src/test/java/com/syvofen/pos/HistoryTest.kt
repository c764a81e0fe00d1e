/*
 * Robolectric tests that drive the sales history screen and the sale detail screen through their
 * real views, the local database and the app's server calls. Each test builds its sales in one of
 * three ways: straight into the database with checkout, through the cashier screen's dialogs, or
 * pushed to the server with uploadSale. It then opens the history from the home screen's menu and
 * reads the rows of each tab's list as joined text. A detail screen is opened from a tapped row
 * with request code 100, and its result is handed back to the history by hand. The main looper is
 * idled after each click so that posted work and callbacks finish before anything is asserted.
 */
package com.syvofen.pos

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.util.UUID

/**
 * The fixed screen size decides how many rows are laid out at once, and helpers such as row() only
 * find rows that are currently attached, so tests that read rows depend on this size.
 */
@Config(qualifiers = "w360dp-h760dp")
class HistoryTest : ScreenTest() {
    /**
     * A new DatabaseHelper is created on every access, so each read goes to the stored data rather
     * than to a cached instance.
     */
    private val db get() = DatabaseHelper(app)

    /** kasir1 of Cabang Dago signed in, with the branch's products downloaded. */
    private fun cashier(): MainActivity {
        // Kopi Susu starts at 1000 in stock and Teh Manis at 50; later stock assertions such as
        // 995 and 998 count down from these numbers.
        seed(10, Product(barcode = "899001", name = "Kopi Susu", sellPrice = 5000.0, buyPrice = 3000.0, stock = 1000),
            Product(barcode = "899002", name = "Teh Manis", sellPrice = 4000.0, buyPrice = 2000.0, stock = 50))
        val main = signIn("kasir1", "kasir12345", MainActivity::class.java)
        // Signing in only starts the product download, so the wait holds until both seeded
        // products are stored locally before any sale refers to them.
        idleUntil("the branch's products") { db.getAllProducts().size == 2 }
        return main
    }

    /**
     * Throws NoSuchElementException if no stored product has that exact name.
     */
    private fun product(name: String) = db.getAllProducts().first { it.name == name }

    /** A sale stored the way the cashier screen stores it (not yet uploaded). */
    private fun sale(at: String, vararg lines: Pair<String, Int>, method: String = "CASH", customer: String? = null) =
        db.checkout(lines.map { CartItem(product(it.first), it.second) }, method, 0.0, 10, 3, createdAt = at, customerName = customer)!!

    /**
     * The history is opened from whichever home activity is passed, cashier or owner, and the
     * started HistoryActivity is followed.
     */
    private fun history(home: Activity): HistoryActivity {
        click(home, R.id.menuHistory)
        return follow(home, HistoryActivity::class.java)
    }

    private fun list(h: HistoryActivity, tab: Int): RecyclerView {
        // Child 0 of a ViewPager2 is its internal RecyclerView, and each page's view holder sits
        // at the adapter position equal to its tab index.
        val pages = h.findViewById<ViewPager2>(R.id.viewPagerHistory).getChildAt(0) as RecyclerView
        // The !! throws if that tab's page has not been bound yet, which is why tab() selects and
        // idles before a second tab is read.
        return pages.findViewHolderForAdapterPosition(tab)!!.itemView.findViewById(R.id.recyclerViewPage)
    }

    /** The rows on screen, each as its shown texts joined by " | ". */
    private fun rows(h: HistoryActivity, tab: Int = 0): List<String> {
        val rv = list(h, tab)
        // When the list is hidden, for example while the empty state shows, no rows count even if
        // stale children remain.
        if (rv.visibility != View.VISIBLE) return emptyList()
        // Children without an adapter position are being removed and are dropped; the rest are
        // sorted by position because child order need not follow adapter order. Only attached rows
        // are read, so rows past the screen are missing.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .sortedBy { rv.getChildAdapterPosition(it) }.map { shownTexts(it).joinToString(" | ") }
    }

    private fun tab(h: HistoryActivity, index: Int) {
        // Selecting the tab, rather than swiping, lets the pager bind that page; idle() then lets
        // the layout finish.
        h.findViewById<TabLayout>(R.id.tabLayoutHistory).getTabAt(index)!!.select()
        idle()
    }

    /**
     * Runs every task queued on the paused main looper, including posted adapter updates and
     * network callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun row(h: HistoryActivity, invoice: String, tab: Int = 0): View {
        val rv = list(h, tab)
        // Matches only attached children by their invoice text, so the sale has to be on screen;
        // rows without an invoice view, such as day headers, give null and never match.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.tvHistoryInvoice)?.text?.toString() == invoice }
    }

    /**
     * The latest dialog has to be showing, which catches a step that closed it or never opened it.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun press(button: Int) {
        (dialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun pickDate(year: Int, month: Int, day: Int) {
        val picker = dialog() as DatePickerDialog
        // DatePickerDialog takes months counted from zero, so callers pass calendar months and
        // June is sent as 5.
        picker.updateDate(year, month - 1, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A sale made on another device of the owner, reaching the stand-in through the app's upload. */
    private fun uploaded(invoice: String, at: String, store: Int, name: String, qty: Int, price: Double, buy: Double, method: String = "CASH") {
        // The cash received equals the total and the change is zero, so the server holds a fully
        // paid sale, for example 2 × 4000 = 8000 for INV-HP2-0001.
        val tx = Transaction(invoiceNumber = invoice, totalAmount = qty * price, cashReceived = qty * price, changeReturned = 0.0, paymentMethod = method,
            createdAt = at, storeId = store, cashierUserId = 3,
            items = listOf(TransactionItem(productBarcode = null, productName = name, quantity = qty, price = price, subtotal = qty * price, buyPrice = buy)))
        uploadSale(tx)
    }

    /** The branch's sales as the stand-in returns them to the app. */
    private fun serverSales(): List<Transaction> {
        // Stays null until the callback runs; a failed fetch stores an empty list, so the wait
        // below still ends.
        var got: List<Transaction>? = null
        NetworkClient.fetchTransactionsFromServer(server.url(), server.token(), 10, 100, 0, callback = object : NetworkClient.SyncTransactionsCallback {
            override fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?) { got = transactions.orEmpty() }
        })
        idleUntil("the stand-in's sales") { got != null }
        return got!!
    }

    /** Sells on the cashier screen as kasir1 would: add each product, pay. */
    private fun sellAtCashier(main: MainActivity, lines: List<Pair<String, Int>>, method: Int = R.id.rbCash, cash: String = "", customer: String = "") {
        val rv = main.findViewById<RecyclerView>(R.id.rvProducts)
        // Each product row must be laid out in rvProducts, and its name must match exactly, or
        // first() throws.
        for ((name, qty) in lines) {
            val productRow = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.productName).text == name }
            click(productRow, R.id.btnAddToCart)
            val sheet = dialog().window!!.decorView
            // The quantity is typed into the sheet's quantity field before it is confirmed, so one
            // confirm adds the whole count.
            type(sheet, R.id.tvQtyValue, qty.toString())
            click(sheet, R.id.btnConfirmAddToCart)
        }
        click(main, R.id.btnCheckout)
        val pay = dialog().window!!.decorView
        // The payment method is chosen by radio button id; cash and customer name are typed only
        // when given, so a Kasbon sale supplies just the customer.
        pay.findViewById<RadioGroup>(R.id.rgPaymentMethod).check(method)
        if (cash.isNotEmpty()) type(pay, R.id.etCashAmount, cash)
        if (customer.isNotEmpty()) type(pay, R.id.etCustomerName, customer)
        click(pay, R.id.btnConfirmPayment)
        // The receipt dialog is closed so that the next sale or screen starts with no dialog in
        // front.
        click(dialog().window!!.decorView, R.id.btnCloseReceipt)
    }

    /** Taps a row; returns the detail screen and the request that opened it. */
    private fun openDetail(h: HistoryActivity, invoice: String, tab: Int = 0): Pair<TransactionDetailActivity, Intent> {
        row(h, invoice, tab).performClick()
        val request = shadowOf(h).nextStartedActivityForResult
        // Request code 100 is the code the history uses for the detail screen, and closeDetail
        // relies on this request.
        assertEquals(100, request.requestCode)
        // The detail is started from the same intent, and that intent is returned so the result
        // can be routed back to the history later.
        return open(TransactionDetailActivity::class.java, request.intent) to request.intent
    }

    /** The detail screen closes and the history gets its result, as the system hands it back. */
    private fun closeDetail(h: HistoryActivity, d: Pair<TransactionDetailActivity, Intent>) {
        d.first.finish()
        // The detail's own result code, for example RESULT_OK after a change, is delivered with
        // null data, as onActivityResult would receive it, and the history is expected to reload.
        shadowOf(h).receiveResult(d.second, shadowOf(d.first).resultCode, null)
        idle()
    }

    @Test
    fun salesAreGroupedByDayWithDailyTotalsPagedAndUnpaidKasbonListedInItsTab() {
        val main = cashier()
        // 253 sales of one Kopi Susu at 5000 each fall on 2 June, with times 10:00:00 to 10:04:12
        // built from the minute and the second.
        repeat(253) { sale("2025-06-02 10:%02d:%02d".format(it / 60, it % 60), "Kopi Susu" to 1) }
        val first = sale("2025-06-03 09:00:00", "Kopi Susu" to 2)
        val qris = sale("2025-06-03 11:00:00", "Teh Manis" to 1, method = "QRIS")
        val kasbon = sale("2025-06-03 12:00:00", "Teh Manis" to 3, method = "Kasbon", customer = "Bu Ani")

        val h = history(main)
        val shown = rows(h)
        // The 3 June total is 10,000 + 4,000 = 14,000; the unpaid Kasbon of 12,000 is left out of
        // both the total and this tab.
        assertEquals("Selasa, 3 Juni 2025 • Rp 14.000", shown[0])
        assertTrue(shown[1], shown[1].startsWith(qris.invoiceNumber) && shown[1].contains("Jam: 11:00:00") && shown[1].contains("QRIS") && shown[1].contains("Rp 4.000"))
        assertTrue(shown[2], shown[2].startsWith(first.invoiceNumber) && shown[2].contains("Rp 10.000") && shown[2].contains("Belum Sync"))
        // The first page takes the newest 250 sales: the three from 3 June plus 247 from 2 June,
        // which gives 247 × 5000 = 1,235,000.
        assertTrue(shown[3], shown[3].startsWith("Senin, 2 Juni 2025 • Rp 1.235.000"))

        // The first page holds 250 sales (the Kasbon among them); scrolling to its end reads the next.
        val rv = list(h, 0)
        // Scrolling is repeated until the second page arrives: 255 sales in this tab (256 minus
        // the Kasbon) plus 2 day headers.
        idleUntil("the second page") { rv.scrollBy(0, 5000); rv.adapter!!.itemCount == 2 + 255 }
        rv.scrollToPosition(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // With both pages loaded, the 2 June header covers all 253 sales: 253 × 5000 = 1,265,000.
        assertTrue(rows(h)[3], rows(h)[3].startsWith("Senin, 2 Juni 2025 • Rp 1.265.000"))

        tab(h, 1)
        val debts = rows(h, 1)
        assertEquals(2, debts.size)
        // The debts tab totals only the unpaid Kasbon: 3 × 4000 = 12,000.
        assertEquals("Selasa, 3 Juni 2025 • Rp 12.000", debts[0])
        assertTrue(debts[1], debts[1].startsWith(kasbon.invoiceNumber) && debts[1].contains("Kasbon (Bu Ani)") && debts[1].contains("Belum Lunas"))
    }

    @Test
    fun searchMethodDateCashierAndBranchFiltersNarrowTheOwnersList() {
        // The owner's list spans both branches at first, which is why sale c, stored with branch
        // 11, shows next to branches 10's sales.
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        val kopi = Product(id = 1, barcode = "899001", name = "Kopi Susu", sellPrice = 5000.0, stock = 10)
        val teh = Product(id = 2, barcode = "899002", name = "Teh Manis", sellPrice = 4000.0, stock = 10)
        val roti = Product(id = 3, barcode = "899003", name = "Roti Bakar", sellPrice = 12000.0, stock = 10)
        // These sales are stored with different branch and user numbers, so each filter below
        // narrows the list to a different single invoice.
        val a = db.checkout(listOf(CartItem(kopi, 1)), "CASH", 5000.0, 10, 3, createdAt = "2025-06-02 10:00:00")!!
        val b = db.checkout(listOf(CartItem(teh, 1)), "QRIS", 4000.0, 10, 2, createdAt = "2025-06-03 10:00:00")!!
        val c = db.checkout(listOf(CartItem(roti, 1)), "CASH", 12000.0, 11, 2, createdAt = "2025-06-03 11:00:00")!!
        val h = history(home)
        // Day headers hold no " | " separator, so only sale rows remain, reduced to their invoice
        // text.
        fun invoices() = rows(h).filter { it.contains(" | ") }.map { it.substringBefore(" | ") }
        assertEquals(listOf(c, b, a).map { it.invoiceNumber }, invoices())

        type(h, R.id.etSearchHistory, "roti")
        assertEquals(listOf(c.invoiceNumber), invoices())
        click(h, R.id.btnClearSearchHistory)
        assertEquals(3, invoices().size)

        val method = h.findViewById<Spinner>(R.id.spinnerMethodFilter)
        assertEquals(listOf("Semua", "CASH", "QRIS", "TF", "KASBON", "Dibatalkan", "Diskon/Nego"), (0 until method.count).map { method.getItemAtPosition(it) })
        // Position 2 of the list asserted above is QRIS.
        method.setSelection(2)
        idleUntil("the QRIS sales") { invoices() == listOf(b.invoiceNumber) }
        assertEquals("Filter: QRIS | Semua Waktu", text(h, R.id.tvFilterTitle))
        method.setSelection(0)
        idleUntil("every sale") { invoices().size == 3 }

        click(h, R.id.chipDateSelect)
        pickDate(2025, 6, 2)
        idleUntil("the sales of 2 June") { invoices() == listOf(a.invoiceNumber) }
        assertEquals("2 Jun 2025", text(h, R.id.chipDateSelect))
        click(h, R.id.chipDateAll)
        idleUntil("every sale") { invoices().size == 3 }

        val cashier = h.findViewById<Spinner>(R.id.spinnerCashierFilter)
        // The cashier names come from the server, so the wait holds until the spinner lists them;
        // position 2 is kasir1, and only sale a is kept.
        idleUntil("the server's cashiers") { (0 until cashier.count).map { cashier.getItemAtPosition(it) } == listOf("Semua Pegawai", "owner", "kasir1") }
        cashier.setSelection(2)
        idleUntil("kasir1's sales") { invoices() == listOf(a.invoiceNumber) }
        cashier.setSelection(0)
        idleUntil("every sale") { invoices().size == 3 }

        click(h, R.id.llHeaderHistoryBranch)
        idleUntil("the branch picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = dialog().window!!.decorView
        // The branch picker's texts are its title followed by one entry per branch.
        assertEquals(listOf("Pilih Cabang", "Cabang Dago", "Cabang Buah Batu"), shownTexts(picker))
        views(picker, TextView::class.java).first { it.text == "Cabang Buah Batu" }.performClick()
        idle()
        assertEquals(listOf(c.invoiceNumber), invoices())
        assertEquals("Cabang Buah Batu ▼", text(h, R.id.tvHeaderHistoryBranch))
        // The chosen branch is also saved in preferences as 11, the branch number that sale c was
        // stored with.
        assertEquals(11, prefs.getInt("selected_store_id", 0))
    }

    @Test
    fun pullToRefreshUploadsUnsyncedSalesThenDownloadsTheServersAndListsBoth() {
        val main = cashier()
        val mine = sale("2025-06-04 09:00:00", "Kopi Susu" to 2)
        uploaded("INV-HP2-0001", "2025-06-04 10:00:00", 10, "Teh Manis", 2, 4000.0, 2000.0, "QRIS")
        val h = history(main)
        // Before the refresh only the local sale is listed, and it is still marked as unsynced.
        assertEquals(1, rows(h).count { it.contains("Belum Sync") })

        // The SwipeRefreshLayout is the list's direct parent, and pulling it starts the refresh.
        pull(list(h, 0).parent as SwipeRefreshLayout)
        idleUntil("the downloaded sale") {  rows(h).any { it.startsWith("INV-HP2-0001") } }
        val shown = rows(h)
        // After the refresh 4 June totals the local 2 × 5000 = 10,000 plus the downloaded 2 × 4000
        // = 8,000.
        assertEquals("Rabu, 4 Juni 2025 • Rp 18.000", shown[0])
        assertTrue(shown[1], shown[1].startsWith("INV-HP2-0001") && shown[1].contains("QRIS") && shown[1].contains("Rp 8.000"))
        // The local sale has been uploaded by the refresh, so it no longer shows as unsynced.
        assertTrue(shown[2], shown[2].startsWith(mine.invoiceNumber) && !shown[2].contains("Belum Sync"))
        // Both invoices are now on the server: the one sent during the refresh and the one
        // uploaded earlier.
        assertEquals(setOf(mine.invoiceNumber, "INV-HP2-0001"), serverSales().map { it.invoiceNumber }.toSet())
    }

    @Test
    fun scrollingPastTheDownloadedSalesAppendsTheServersOlderOnesOnce() {
        val main = cashier()
        repeat(25) { uploaded("INV-SRV-%02d".format(it), "2025-06-02 10:%02d:00".format(it), 10, "Kopi Susu", 1, 5000.0, 3000.0) }
        val h = history(main)
        val rv = list(h, 0)
        pull(rv.parent as SwipeRefreshLayout)
        // All 25 downloaded sales fall on 2 June, so the list holds one header and 25 rows.
        idleUntil("the downloaded sales") { rv.adapter!!.itemCount == 1 + 25 }
        // These three 1 June sales reach the server only after the first download, so they can
        // arrive only by scrolling past the end.
        repeat(3) { uploaded("INV-OLD-$it", "2025-06-01 10:0$it:00", 10, "Teh Manis", 1, 4000.0, 2000.0) }
        idleUntil("the server's older sales") { rv.scrollBy(0, 5000); rv.adapter!!.itemCount >= 2 + 28 }
        // Checking for exactly 30 items (2 headers, 25 + 3 sales) after waiting for at least 30
        // shows the older page was appended once, not repeated.
        assertEquals(2 + 28, rv.adapter!!.itemCount)
    }

    @Test
    fun ownerExportsTheServersReportForADateRangeOrTheLocalOneWhenTheServerFails() {
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        uploaded("INV-A", "2025-06-05 10:00:00", 10, "Kopi Susu", 2, 5000.0, 3000.0)
        uploaded("INV-B", "2025-06-20 10:00:00", 11, "Roti Bakar", 1, 12000.0, 7000.0)
        uploaded("INV-C", "2025-07-01 10:00:00", 10, "Kopi Susu", 1, 5000.0, 3000.0)
        // This 15,000 sale on 10 June is only in the local database, so it appears only in the
        // report built when the server fails.
        db.checkout(listOf(CartItem(Product(id = 1, barcode = "899001", name = "Kopi Susu", sellPrice = 5000.0, stock = 5), 3)), "CASH", 15000.0, 10, 2,
            createdAt = "2025-06-10 09:00:00")
        val h = history(home)
        // The host's storage root holds its public Downloads, as on a device; the FileProvider's roots,
        // kept statically from earlier tests' storage, are read afresh as in a new process.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

        fun export(): String {
            click(h, R.id.chipDateRangePdf)
            val form = dialog() as AlertDialog
            // The range form's first two MaterialButtons are taken as its start and end date
            // buttons.
            val (start, end) = views(form.window!!.decorView, MaterialButton::class.java)
            start.performClick()
            pickDate(2025, 6, 1)
            end.performClick()
            pickDate(2025, 6, 30)
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The wait ends when a new AlertDialog is showing; the form itself does not count.
            idleUntil("the report") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && ShadowDialog.getLatestDialog() != form }
            val done = shownTexts(dialog().window!!.decorView).joinToString("\n")
            // The file name carries the chosen range as yyyyMMdd_sd_yyyyMMdd.
            assertTrue(done, done.contains("Tersimpan di: Downloads/Laporan_Penjualan_20250601_sd_20250630.html"))
            press(DialogInterface.BUTTON_POSITIVE)
            // Confirming the saved dialog starts a chooser that wraps the view intent, read here
            // from EXTRA_INTENT.
            val chooser = shadowOf(h).nextStartedActivity
            val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("text/html", view.type)
            val uri: Uri = view.data!!
            assertEquals("com.syvofen.pos.fileprovider", uri.authority)
            // The HTML is read back through the content resolver from the FileProvider URI.
            return h.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        }

        val report = export()
        // The server's June report counts INV-A (10,000) and INV-B (12,000) from both branches, 2
        // sales and 22,000 in total, while INV-C, dated 1 July, falls outside the range.
        assertTrue(report, report.contains("Laporan Penjualan 2025-06-01 s/d 2025-06-30") && report.contains("<td>2025-06</td><td>2</td><td>22,000</td>"))
        server.stop()
        val local = export()
        // With the server stopped, the report is built from local data, which holds only the 10
        // June sale: 1 receipt of 3 × 5000 = 15,000.
        assertTrue(local, local.contains("Periode: 1 Juni 2025 s/d 30 Juni 2025") && local.contains("<p>1 Struk</p>") && local.contains("Rp 15.000"))
    }

    @Test
    fun aTappedSaleOpensItsDetailWithItemsTotalsPaymentAndCustomer() {
        val main = cashier()
        // The sale totals 2 × 5000 + 4000 = 14,000; paying 20,000 leaves 6,000 in change, both
        // checked on the detail below.
        sellAtCashier(main, listOf("Kopi Susu" to 2, "Teh Manis" to 1), cash = "20000")
        sellAtCashier(main, listOf("Teh Manis" to 3), method = R.id.rbKasbon, customer = "Bu Ani")
        val h = history(main)
        val cash = db.getAllTransactions().first { it.paymentMethod == "CASH" }
        val d = openDetail(h, cash.invoiceNumber).first
        val shown = shownTexts(d)
        assertTrue(shown.toString(), shown.containsAll(listOf("No: ${cash.invoiceNumber}", "Kasir: kasir1", "Kopi Susu\n  2 x Rp 5.000 = Rp 10.000",
            "Teh Manis\n  1 x Rp 4.000 = Rp 4.000", "Subtotal: Rp 14.000", "TOTAL: Rp 14.000", "Bayar: Rp 20.000", "Kembali: Rp 6.000", "Metode: CASH")))
        // A sale with no customer name shows no customer line.
        assertFalse(shown.any { it.startsWith("Pelanggan") })

        tab(h, 1)
        val kasbon = db.getAllTransactions().first { it.paymentMethod == "Kasbon" }
        val k = openDetail(h, kasbon.invoiceNumber, tab = 1).first
        // The Kasbon detail shows its customer and an unpaid status; its total is 3 × 4000 =
        // 12,000.
        assertTrue(shownTexts(k).containsAll(listOf("Metode: Kasbon", "Pelanggan: Bu Ani", "TOTAL: Rp 12.000", "Belum Lunas")))
    }

    @Test
    fun detailMarksKasbonPaidCancelsWhollyOrPartlyAndUploadsAndTheHistoryReloads() {
        val main = cashier()
        sellAtCashier(main, listOf("Kopi Susu" to 3), cash = "15000")
        sellAtCashier(main, listOf("Kopi Susu" to 2, "Teh Manis" to 1), cash = "14000")
        val kasbon = sale("2025-06-03 12:00:00", "Teh Manis" to 2, method = "Kasbon", customer = "Bu Ani")
        // Sorted by total and reversed, the 15,000 sale (three Kopi Susu) comes first and the
        // 14,000 sale second.
        val (whole, part) = db.getAllTransactions().filter { it.paymentMethod == "CASH" }.sortedBy { it.totalAmount }.reversed()
        // 1000 − 3 − 2 = 995 after the two cashier sales.
        assertEquals(995, product("Kopi Susu").stock)
        val h = history(main)

        // An unsynced Kasbon is uploaded, then settled.
        tab(h, 1)
        val k = openDetail(h, kasbon.invoiceNumber, tab = 1)
        click(k.first, R.id.btnUploadTx)
        idleUntil("the upload") { lastToast() == "Transaksi berhasil diunggah" }
        // After a successful upload the upload button is hidden.
        assertEquals(View.GONE, k.first.findViewById<View>(R.id.btnUploadTx).visibility)
        click(k.first, R.id.btnMarkLunas)
        press(DialogInterface.BUTTON_POSITIVE)
        idleUntil("the server's answer") { lastToast() == "Berhasil ditandai lunas di server" }
        assertTrue(text(k.first, R.id.tvDetailStatus), text(k.first, R.id.tvDetailStatus).startsWith("Kasbon Lunas ("))
        // The settlement sets RESULT_OK, which makes the history reload once closeDetail returns
        // the result.
        assertEquals(Activity.RESULT_OK, shadowOf(k.first).resultCode)
        closeDetail(h, k)
        // The paid Kasbon leaves the debts tab and appears in the main tab marked as paid, and the
        // server records the payment.
        assertTrue(rows(h, 1).isEmpty())
        tab(h, 0)
        assertTrue(rows(h).any { it.startsWith(kasbon.invoiceNumber) && it.contains("Kasbon Lunas") })
        assertEquals(1, serverSales().first { it.invoiceNumber == kasbon.invoiceNumber }.isKasbonPaid)

        val c = openDetail(h, whole.invoiceNumber)
        click(c.first, R.id.btnCancelTx)
        views(dialog().window!!.decorView, EditText::class.java).first().setText("salah input")
        press(DialogInterface.BUTTON_POSITIVE)
        idleUntil("the cancellation") { lastToast() == "Transaksi berhasil dibatalkan" }
        assertEquals("Dibatalkan (salah input)", text(c.first, R.id.tvDetailStatus))
        // Cancelling the whole sale returns its three Kopi Susu: 995 + 3 = 998.
        assertEquals(998, product("Kopi Susu").stock)
        assertEquals(Activity.RESULT_OK, shadowOf(c.first).resultCode)
        closeDetail(h, c)
        assertTrue(rows(h).any { it.startsWith(whole.invoiceNumber) && it.contains("Dibatalkan") && it.contains("Rp 0") })

        val p = openDetail(h, part.invoiceNumber)
        click(p.first, R.id.btnPartialCancel)
        val fields = views(dialog().window!!.decorView, EditText::class.java)
        // The first field takes one unit back and the last field takes the reason; the new total
        // 14,000 − 5,000 = 9,000 and the stock going from 998 to 999 show a Kopi Susu was
        // returned.
        fields[0].setText("1")
        fields.last().setText("retur")
        press(DialogInterface.BUTTON_POSITIVE)
        idleUntil("the partial cancellation") { lastToast() == "Batal sebagian berhasil" }
        assertEquals("Batal Sebagian (retur)", text(p.first, R.id.tvDetailStatus))
        assertEquals("TOTAL: Rp 9.000", text(p.first, R.id.tvDetailTotal))
        assertEquals(999, product("Kopi Susu").stock)
        closeDetail(h, p)
        assertTrue(rows(h).any { it.startsWith(part.invoiceNumber) && it.contains("Batal Sebagian") && it.contains("Rp 9.000") })
        // Reopening the sale shows the returned quantity next to the reason.
        assertTrue(shownTexts(openDetail(h, part.invoiceNumber).first).any { "(retur 1)" in it })

        val onServer = serverSales().associateBy { it.invoiceNumber }
        // The server stores a whole cancellation as "Cancelled" and a partial one as "Batal
        // Sebagian", with the reduced total.
        assertEquals("Cancelled", onServer.getValue(whole.invoiceNumber).status)
        assertEquals("Batal Sebagian", onServer.getValue(part.invoiceNumber).status)
        assertEquals(9000.0, onServer.getValue(part.invoiceNumber).totalAmount, 0.0)
    }

    @Test
    @Config(shadows = [HostPdfDocument::class])
    fun detailReprintsToTheSavedPrinterSharesThePdfAndHandsAKasbonBackToTheCashier() {
        val main = cashier()
        val printer = pairedPrinter("RPP02N")
        val settings = open(SettingsActivity::class.java)
        click(settings, R.id.llPrinterHeaderClickable)
        // Opening the printer section and saving stores the paired printer, which the detail's
        // print button requires.
        click(settings, R.id.btnSavePrinter)

        val kasbon = sale("2025-06-03 12:00:00", "Kopi Susu" to 2, "Teh Manis" to 1, method = "Kasbon", customer = "Bu Ani")
        val h = history(main)
        tab(h, 1)
        val d = openDetail(h, kasbon.invoiceNumber, tab = 1).first

        // The socket is taken before printing so that the bytes the app writes can be read from
        // its output sink afterwards.
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        click(d, R.id.btnPrintReceipt)
        idleUntil("the print") { lastToast() == "Struk berhasil dicetak" }
        val sink = shadowOf(socket).outputStreamSink
        // ISO_8859_1 maps each byte to one character, so text the printer receives can be found in
        // the string whatever control bytes surround it.
        val printed = String(ByteArray(sink.available()).also { sink.read(it) }, Charsets.ISO_8859_1)
        assertTrue(printed, printed.contains(kasbon.invoiceNumber) && printed.contains("Kopi Susu") && printed.contains("Bu Ani"))

        click(d, R.id.btnShareReceipt)
        val share = shadowOf(d).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        val pdf = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(pdf.toString(), pdf.toString().startsWith("content://com.syvofen.pos.fileprovider/") && pdf.toString().endsWith("Struk_${kasbon.invoiceNumber}.pdf"))
        // A PDF file starts with the bytes "%PDF", so checking its first four bytes shows a PDF
        // was written behind the shared URI.
        assertEquals("%PDF", String(d.contentResolver.openInputStream(pdf)!!.readBytes().take(4).toByteArray()))

        click(d, R.id.btnEditKasbon)
        // Editing sets RESULT_OK and stores the invoice number in preferences before the cashier
        // screen opens.
        assertEquals(Activity.RESULT_OK, shadowOf(d).resultCode)
        assertEquals(kasbon.invoiceNumber, prefs.getString("editing_invoice_number", null))
        val cashier = follow(d, MainActivity::class.java)
        assertEquals("Mengedit transaksi ${kasbon.invoiceNumber}", text(cashier, R.id.tvEditingInvoice))
        assertEquals(View.VISIBLE, cashier.findViewById<View>(R.id.llEditingBanner).visibility)
        // While the Kasbon is being edited, stock reads 1000 and 50 again, as before the sale, and
        // its two lines are back in the cart.
        assertEquals(listOf(1000, 50), listOf(product("Kopi Susu").stock, product("Teh Manis").stock))
        assertEquals(listOf("Kopi Susu" to 2, "Teh Manis" to 1), db.getCartItems().map { it.product.name to it.quantity })
    }

    @Test
    fun cancelledSalesCountZeroPaidKasbonShowsUnderItsPaymentDayAndTheCancelledFilterSkipsKasbon() {
        val main = cashier()
        val sold = sale("2025-06-02 09:00:00", "Kopi Susu" to 2)
        val cancelled = sale("2025-06-02 10:00:00", "Kopi Susu" to 1)
        // The cancellation reason passed here is "salah".
        db.cancelTransaction(cancelled.id, "salah")
        val paid = sale("2025-06-02 11:00:00", "Teh Manis" to 1, method = "Kasbon", customer = "Bu Ani")
        // The payment date, 5 June, differs from the sale date, 2 June, so the paid Kasbon is
        // grouped under 5 June.
        db.markKasbonAsPaid(paid.id, "2025-06-05 08:00:00")
        val unpaid = sale("2025-06-02 12:00:00", "Teh Manis" to 2, method = "Kasbon", customer = "Pak Budi")
        val dropped = sale("2025-06-02 13:00:00", "Teh Manis" to 3, method = "Kasbon", customer = "Pak Joko")
        db.cancelTransaction(dropped.id, "batal")

        val h = history(main)
        val shown = rows(h)
        assertEquals(5, shown.size)
        // The 5 June group holds only the paid Kasbon, one Teh Manis at 4000.
        assertEquals("Kamis, 5 Juni 2025 • Rp 4.000", shown[0])
        assertTrue(shown[1], shown[1].startsWith(paid.invoiceNumber) && shown[1].contains("Kasbon Lunas"))
        // 2 June counts 2 × 5000 = 10,000 from the sale that still stands; the cancelled sale
        // counts as Rp 0.
        assertEquals("Senin, 2 Juni 2025 • Rp 10.000", shown[2])
        assertTrue(shown[3], shown[3].startsWith(cancelled.invoiceNumber) && shown[3].contains("Rp 0") && shown[3].contains("Dibatalkan"))
        assertTrue(shown[4], shown[4].startsWith(sold.invoiceNumber))
        tab(h, 1)
        // Only the unpaid Kasbon is left in the debts tab once the header is dropped; the
        // cancelled Kasbon appears in neither tab.
        assertEquals(listOf(unpaid.invoiceNumber), rows(h, 1).drop(1).map { it.substringBefore(" | ") })

        tab(h, 0)
        // Position 5 is "Dibatalkan"; the filter keeps one header and the cancelled cash sale but
        // skips the cancelled Kasbon.
        h.findViewById<Spinner>(R.id.spinnerMethodFilter).setSelection(5)
        idleUntil("the cancelled sales") { rows(h).size == 2 }
        assertTrue(rows(h)[1], rows(h)[1].startsWith(cancelled.invoiceNumber))
    }

    @Test
    fun withoutTheServerTheDetailKeepsLocalChangesUnsyncedAndPrintingNeedsASavedPrinter() {
        val main = cashier()
        val cash = sale("2025-06-02 09:00:00", "Kopi Susu" to 2)
        val kasbon = sale("2025-06-02 10:00:00", "Teh Manis" to 1, method = "Kasbon", customer = "Bu Ani")
        val h = history(main)
        server.stop()

        val d = openDetail(h, cash.invoiceNumber)
        click(d.first, R.id.btnPrintReceipt)
        // Printing stops at once with this message when no printer has been saved.
        assertEquals("Printer belum dipilih. Atur di Pengaturan.", lastToast())
        click(d.first, R.id.btnUploadTx)
        idleUntil("the failed upload") { lastToast()?.startsWith("Gagal: ") == true }
        assertEquals(View.VISIBLE, d.first.findViewById<View>(R.id.btnUploadTx).visibility)
        // A failed upload leaves the upload button visible and the result unset, so the history
        // sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d.first).resultCode)
        click(d.first, R.id.btnCancelTx)
        press(DialogInterface.BUTTON_POSITIVE)
        idleUntil("the failed cancellation sync") { lastToast()?.startsWith("Batal di lokal, tapi gagal sync ke server: ") == true }
        // With no reason typed, the status shows "Dibatalkan" as the reason, followed by an
        // unsynced mark.
        assertEquals("Dibatalkan (Dibatalkan) • Belum Sync", text(d.first, R.id.tvDetailStatus))
        // The local cancellation still returns the two Kopi Susu, so the stock is 1000 again.
        assertEquals(1000, product("Kopi Susu").stock)
        closeDetail(h, d)
        assertTrue(rows(h).any { it.startsWith(cash.invoiceNumber) && it.contains("Belum Sync") && it.contains("Dibatalkan") })

        tab(h, 1)
        val k = openDetail(h, kasbon.invoiceNumber, tab = 1)
        click(k.first, R.id.btnMarkLunas)
        press(DialogInterface.BUTTON_POSITIVE)
        idleUntil("the failed settlement sync") { lastToast()?.startsWith("Lunas di lokal, tapi gagal sync: ") == true }
        assertTrue(text(k.first, R.id.tvDetailStatus).endsWith(" • Belum Sync"))
        closeDetail(h, k)
        assertTrue(rows(h, 1).isEmpty())
        // Both changed sales stay in the unsynced set, ready for a later upload.
        assertEquals(setOf(cash.invoiceNumber, kasbon.invoiceNumber), db.getUnsyncedTransactions().map { it.invoiceNumber }.toSet())
    }
}
