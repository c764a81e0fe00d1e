/*
 * Exercises the owner's screens under Robolectric against a test server reached through api and
 * NetworkClient: the owner home's sales figures, branch ranking and transfer bell, the premium
 * dashboard, the audit log, the CSV report, and the role checks that send other users to the
 * cashier screen. Each test seeds data first. Local sales go through DatabaseHelper.checkout and
 * start out unsent, while products, transfers and log entries are written directly on the server.
 * The test then opens a screen and waits with idleUntil for background loads before asserting on
 * the text shown. Store 10 appears as Cabang Dago and store 11 as Cabang Buah Batu.
 */
package com.syvofen.pos

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Owner home, dashboard, audit log and report screens. */
class OwnerTest : ScreenTest() {
    /**
     * Sells at 10.000 against a cost of 6.000, so each unit adds 4.000 of net profit to the
     * figures asserted below.
     */
    private val kopi = Product(id = 1, barcode = "KOPI", name = "Kopi Susu", buyPrice = 6000.0, sellPrice = 10000.0)

    /** A sale saved on this device the way the cashier screen saves it (not yet uploaded). */
    private fun sell(store: Int, createdAt: String, vararg lines: Pair<Product, Int>): Transaction =
        DatabaseHelper(app).checkout(lines.map { CartItem(it.first, it.second) }, "Tunai", 1_000_000.0, store, 2, createdAt = createdAt)!!

    /** Puts a product with stock into a branch's catalogue on the stand-in; returns its server id. */
    private fun stock(store: Int, name: String, qty: Int, barcode: String = ""): Int {
        // Buy and sell prices are fixed at 6000 and 10000; only name, barcode, stock and branch
        // change between calls.
        api("sync_products", "store_id=$store", JSONArray().put(JSONObject().put("name", name).put("barcode", barcode).put("buy_price", 6000).put("sell_price", 10000).put("stock", qty)).toString())
        // The id is found by matching the name among the branch's products; first throws
        // NoSuchElementException when no product matches.
        val data = api("get_products", "owner_id=2&store_id=$store").getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }.first { it.getString("name") == name }.getInt("id")
    }

    /** A transfer request from Cabang Dago, sent as the stock transfer screen sends it. */
    private fun transfer(productId: Int, toStore: Int, qty: Int) {
        // The callback sets the flag only when the request succeeds, so a refused request leaves
        // the wait below unmet.
        var sent = false
        NetworkClient.transferStock(server.url(), server.token(), 10, toStore, productId, 0, qty, 2, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { sent = success }
        })
        idleUntil("the transfer request") { sent }
    }

    /**
     * Signs in with the owner account and expects the owner home to be the screen that opens.
     */
    private fun ownerHome(): OwnerMainActivity = signIn("owner", "owner12345", OwnerMainActivity::class.java)

    /**
     * Checks that unsent local sales are uploaded on refresh, that month and day figures show
     * their change, and that the month comparison dialog shows the same numbers.
     */
    @Test
    fun ownerHomeUploadsLocalSalesFirstAndShowsMonthAndTodayFiguresWithTheirChange() {
        val home = ownerHome()
        sell(10, daysAgo(0), kopi to 10)                 // today: 100.000, cost 60.000
        sell(10, daysAgo(1, dayOfMonth = 1), kopi to 8)  // the day before this month: 80.000, cost 48.000
        // The empty unsynced list asserted below shows that pulling to refresh sent both local
        // sales up.
        pull(home, R.id.swipeRefreshOwner)
        idleUntil("this month's figures") { text(home, R.id.tvOwnerMonthRevenue) == "Rp 100.000" }

        // Month change: (100.000 − 80.000) / 80.000 = +25.0%.
        assertEquals("↑ 25.0% vs bulan lalu", text(home, R.id.tvOwnerMonthPct))
        // Net profit is revenue minus cost. This month gives 100.000 − 60.000 = 40.000 and last
        // month gives 80.000 − 48.000 = 32.000, so the change is the same +25.0%.
        assertEquals("Rp 40.000", text(home, R.id.tvOwnerMonthNetProfit))
        assertEquals("↑ 25.0% vs bulan lalu", text(home, R.id.tvOwnerMonthNetProfitPct))
        idleUntil("today's figures") { text(home, R.id.tvOwnerTodayRevenue) == "Rp 100.000" }
        assertEquals("Rp 40.000", text(home, R.id.tvOwnerTodayNetProfit))
        // This compares today with yesterday, not with last month.
        assertEquals("↑ 100.0% vs kemarin", text(home, R.id.tvOwnerTodayPct))
        assertTrue(DatabaseHelper(app).getUnsyncedTransactions().isEmpty())
        idleUntil("the refresh time") { text(home, R.id.tvOwnerLastRefreshed).startsWith("🔄 Terakhir diperbarui: ") }

        // Tapping the month revenue opens the comparison dialog. The difference is 100.000 −
        // 80.000 = +20.000, and the cost line (modal) is this month's 10 × 6.000 = 60.000.
        click(home, R.id.tvOwnerMonthRevenue)
        val dialog = dialogView()
        assertEquals("Perbandingan Penjualan Bulan Ini", text(dialog, R.id.tvCompTitle))
        assertEquals("Rp 100.000", text(dialog, R.id.tvCompCurrentVal))
        assertEquals("Rp 80.000", text(dialog, R.id.tvCompPreviousVal))
        assertEquals("+Rp 20.000", text(dialog, R.id.tvCompDiffVal))
        assertEquals("↑ +25.0% Naik", text(dialog, R.id.tvCompPctBadge))
        assertEquals("Rp 60.000", text(dialog, R.id.tvCompModal))
    }

    /**
     * Branch 10 sells six products at 2.000 (cost 1.000), and branch 11 sells 30 Kopi Susu. The
     * top five therefore mixes branches and leaves out the two smallest sellers, Kopi (6) and Mie
     * (5).
     */
    @Test
    fun ownerHomeShowsTopFiveProductsTopBranchesAndPerBranchCards() {
        val home = ownerHome()
        val names = listOf("Teh", "Roti", "Susu", "Gula", "Kopi", "Mie")
        // Quantity 10 − i gives 10, 9, 8, 7, 6 and 5 units, 45 in all.
        names.forEachIndexed { i, n -> sell(10, daysAgo(0), Product(id = 10L + i, barcode = n, name = n, buyPrice = 1000.0, sellPrice = 2000.0) to 10 - i) }
        sell(11, daysAgo(0), kopi to 30)
        pull(home, R.id.swipeRefreshOwner)
        idleUntil("the top products") { rows(home, R.id.llOwnerTopProducts).size == 5 && rows(home, R.id.llOwnerTopProducts)[0].contains("Kopi Susu") }
        assertEquals(listOf("1. Kopi Susu (30 terjual)", "2. Teh (10 terjual)", "3. Roti (9 terjual)", "4. Susu (8 terjual)", "5. Gula (7 terjual)"),
            rows(home, R.id.llOwnerTopProducts))

        // Cabang Buah Batu has 30 × 10.000 = 300.000 revenue and 30 × 4.000 = 120.000 profit.
        // Cabang Dago has 45 × 2.000 = 90.000 and 45 × 1.000 = 45.000.
        val ranking = listOf("1 | Cabang Buah Batu | Omzet: Rp 300.000 | Laba: Rp 120.000 | A", "2 | Cabang Dago | Omzet: Rp 90.000 | Laba: Rp 45.000 | C")
        idleUntil("the branch ranking") { rows(home, R.id.llOwnerBranchBattlePreview) == ranking }

        val cards = home.findViewById<LinearLayout>(R.id.llOwnerPerStoreContainer)
        assertEquals(View.VISIBLE, cards.visibility)
        // Finds the per-branch card by its title. Its month change reads +100.0% because this data
        // has no Cabang Dago sales last month.
        val dago = (0 until cards.childCount).map { cards.getChildAt(it) }.first { text(it, R.id.tvStoreNameTitle) == "Cabang Dago" }
        assertEquals("Rp 90.000", text(dago, R.id.tvStoreTodayRevenue))
        assertEquals("Rp 45.000", text(dago, R.id.tvStoreTodayNetProfit))
        assertEquals("Rp 90.000", text(dago, R.id.tvStoreMonthRevenue))
        assertEquals("↑ 100.0% vs bulan lalu", text(dago, R.id.tvStoreMonthPct))
        dago.findViewById<View>(R.id.tvStoreMonthRevenue).performClick()
        assertEquals("Rp 90.000", text(dialogView(), R.id.tvCompCurrentVal))
    }

    /**
     * Both transfer requests from branch 10 to branch 11 exist on the server before the owner home
     * opens, so its first load already finds them pending.
     */
    @Test
    fun ownersBellListsPendingTransfersAndApproveOrRejectChangesTheirStatus() {
        val kopiId = stock(10, "Kopi Bubuk", 50)
        val gulaId = stock(10, "Gula Aren", 20)
        transfer(kopiId, 11, 5)
        transfer(gulaId, 11, 3)
        val home = ownerHome()
        val bell = home.findViewById<android.widget.ImageButton>(R.id.btnNotificationsOwner)
        // The wait ends once the bell has a colour filter, which is the sign of pending transfers
        // this test relies on.
        idleUntil("the bell to turn red") { bell.colorFilter != null }

        click(home, R.id.btnNotificationsOwner)
        val dialog = dialogView()
        val list = dialog.findViewById<RecyclerView>(R.id.rvDialogTransfers)
        idleUntil("the transfers") { rows(list).size == 2 }
        // The request sent second (Gula Aren) is the first row, so index 1 is the Kopi Bubuk
        // request.
        assertTrue(rows(list)[0], rows(list)[0].contains("Permohonan") && rows(list)[0].contains("Cabang Dago ➔ Cabang Buah Batu") && rows(list)[0].contains("• Gula Aren : 3 pcs"))

        // Approving moves 5 Kopi Bubuk into branch 11; the server stock check at the end confirms
        // it.
        list.getChildAt(1).findViewById<View>(R.id.btnApprove).performClick()
        idleUntil("the approval") { rows(list).size == 2 && rows(list)[1].contains("Disetujui") }
        assertEquals("Barang diterima: Kopi Bubuk 5 pcs.", lastToast())
        // Rejecting hides that row's action buttons, and the Gula Aren stock in branch 10 stays at
        // 20.
        list.getChildAt(0).findViewById<View>(R.id.btnReject).performClick()
        idleUntil("the rejection") { rows(list).size == 2 && rows(list)[0].contains("Ditolak / Batal") }
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.llTransferActions).visibility)

        // Reads one product's stock, by name, from the server's list for one branch.
        val stockAt = { store: Int, name: String -> api("get_products", "owner_id=2&store_id=$store").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("name") == name }.getInt("stock") }
        assertEquals(5, stockAt(11, "Kopi Bubuk"))
        assertEquals(20, stockAt(10, "Gula Aren"))
    }

    /**
     * Blanks the refresh label before tapping the chip, then waits until it is filled again. This
     * way the figures read afterwards belong to the chip just tapped and not to the previous
     * period.
     */
    private fun DashboardActivity.chip(id: Int) {
        findViewById<TextView>(R.id.tvDashLastRefreshed).text = ""
        click(this, id)
        idleUntil("the figures for ${resources.getResourceEntryName(id)}") { text(this, R.id.tvDashLastRefreshed).isNotEmpty() }
    }

    /**
     * The first tap without premium must show the paywall and start nothing. After that, the test
     * checks each period chip, a custom date range, the chart, the product lists, the server's
     * forecast and the branch filter.
     */
    @Test
    fun premiumDashboardShowsEachPeriodWithChartProductsRecommendationsAndBranchFilter() {
        val home = ownerHome()
        click(home, R.id.menuDashboard)
        assertTrue(shownTexts(dialogView()).any { it.contains("fitur Dashboard & Analitik Rapor hanya tersedia untuk pengguna Premium") })
        assertNull(shadowOf(home).nextStartedActivity)

        // Gives branch 10 a server product with barcode KOPI and stock 100; the forecast row
        // checked later names this product.
        stock(10, "Kopi Susu", 100, "KOPI")
        // Today branch 10 sells 10 × 10.000 = 100.000 and branch 11 sells 10 × 3.000 = 30.000,
        // 130.000 in all. Yesterday adds 5 × 10.000 = 50.000 and June 2021 adds 7 × 10.000 =
        // 70.000, for 250.000 overall.
        sell(10, daysAgo(0), kopi to 10)
        sell(11, daysAgo(0), kopi.copy(id = 2, barcode = "TEH", name = "Teh Manis", buyPrice = 1000.0, sellPrice = 3000.0) to 10)
        sell(10, daysAgo(1), kopi to 5)
        sell(10, "2021-06-01 09:00:00", kopi to 7)
        // commit writes the flag synchronously, so it is stored before the second tap.
        prefs.edit().putBoolean("is_premium", true).commit()
        click(home, R.id.menuDashboard)
        val dash = follow(home, DashboardActivity::class.java)
        idleUntil("this month's figures") { text(dash, R.id.tvDashLastRefreshed).startsWith("🔄 ") }

        val today = Calendar.getInstance()
        // Yesterday's 50.000 counts toward a period only when yesterday falls inside it: the week
        // unless today is Monday, the month unless today is the 1st, and the year unless today is
        // 1 January.
        val yesterdayCounts = { inPeriod: Boolean -> if (inPeriod) 50_000 else 0 }
        val expect = mapOf(
            R.id.chipDashToday to 130_000,
            R.id.chipDashYesterday to 50_000,
            R.id.chipDashWeek to 130_000 + yesterdayCounts(today.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY),
            R.id.chipDashMonth to 130_000 + yesterdayCounts(today.get(Calendar.DAY_OF_MONTH) != 1),
            R.id.chipDashYTD to 130_000 + yesterdayCounts(today.get(Calendar.DAY_OF_YEAR) != 1),
            R.id.chipDashMax to 250_000)
        // Each chip is checked in turn. The expected value is formatted with dots for thousands,
        // so 130000 becomes "Rp 130.000".
        for ((chip, revenue) in expect) {
            dash.chip(chip)
            assertEquals(dash.resources.getResourceEntryName(chip), "Rp " + "%,d".format(revenue).replace(',', '.'), text(dash, R.id.tvDashRevenue))
        }
        // The all-time range starts at the oldest sale, in June 2021.
        assertTrue(text(dash, R.id.tvDashboardPeriodTitle), text(dash, R.id.tvDashboardPeriodTitle).startsWith("Jun 2021 - "))

        click(dash, R.id.chipDashSelect)
        // Two date pickers open one after the other, first for the start date and then the end
        // date. DatePicker months count from 0, so 5 means June.
        for ((y, m, d) in listOf(Triple(2021, 5, 1), Triple(2021, 5, 30))) {
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(y, m, d)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        idleUntil("the custom range") { text(dash, R.id.tvDashRevenue) == "Rp 70.000" }
        // Only the June sale is in range: 1 transaction, 70.000 revenue and 7 × (10.000 − 6.000) =
        // 28.000 net.
        assertEquals("1", text(dash, R.id.tvDashTxCount))
        assertEquals("Rp 28.000", text(dash, R.id.tvDashNet))
        assertEquals("Omzet 1 Jun 2021 - 30 Jun 2021", text(dash, R.id.tvDashRevenueTitle))
        val chart = dash.findViewById<LineChart>(R.id.lineChart).data!!
        assertEquals(listOf("Omset", "Laba Bersih"), chart.dataSets.map { it.label })
        // There is one chart point per day from 1 to 30 June, so 30 entries, and the first one
        // holds the only sale.
        assertEquals(30, chart.dataSets[0].entries.size)
        assertEquals(70_000f, chart.dataSets[0].entries[0].y)
        assertEquals(28_000f, chart.dataSets[1].entries[0].y)
        val labels = dash.findViewById<LineChart>(R.id.lineChart).xAxis.valueFormatter
        // The x axis maps an entry index to a date: 0 gives 2021-06-01 and 29 gives 2021-06-30.
        assertEquals("2021-06-01", labels.getFormattedValue(0f))
        assertEquals("2021-06-30", labels.getFormattedValue(29f))

        // For today both products sold 10. The profit ranking puts Kopi Susu's 10 × 4.000 = 40.000
        // ahead of Teh Manis's 10 × 2.000 = 20.000.
        dash.chip(R.id.chipDashToday)
        assertEquals(listOf("Kopi Susu | Terjual: 10", "Teh Manis | Terjual: 10"), rows(dash, R.id.llTopProducts))
        assertEquals(listOf("🥇 #1 Kopi Susu | Keuntungan Laba: Rp 40.000 • Terjual: 10 pcs", "🥈 #2 Teh Manis | Keuntungan Laba: Rp 20.000 • Terjual: 10 pcs"),
            rows(dash, R.id.llLowStock))
        idleUntil("the server's forecast") { rows(dash, R.id.llAiForecast) == listOf("Segera restock Kopi Susu: stok habis dalam ±7 hari.") }

        click(dash, R.id.llHeaderDashboardBranch)
        idleUntil("the branch list") { ShadowDialog.getLatestDialog()?.let { shownTexts(dialogView()).contains("Cabang Buah Batu") } == true }
        assertEquals(listOf("Pilih Cabang", "Semua Cabang Toko", "Cabang Dago", "Cabang Buah Batu"), shownTexts(dialogView()))
        clickText(dialogView(), "Cabang Buah Batu")
        // On its own, branch 11 sold only the 30.000 of Teh Manis today.
        idleUntil("the branch's figures") { text(dash, R.id.tvDashRevenue) == "Rp 30.000" }
        assertEquals("Cabang Buah Batu ▼", text(dash, R.id.tvHeaderDashboardBranch))
        assertEquals(listOf("Teh Manis | Terjual: 10"), rows(dash, R.id.llTopProducts))
    }

    /**
     * The server count of 256 is 200 product edits + 50 checkouts + 5 cashier logins, plus one
     * more login entry. The login filter's count of 6, against the 5 posted here, shows that extra
     * entry.
     */
    @Test
    fun auditLogPagesAndFiltersByCategorySearchAndBranch() {
        ownerHome()
        // User 2 appears in rows as owner and user 3 as kasir1; the last argument is the branch
        // the entry belongs to.
        repeat(200) { NetworkClient.logActivity(server.url(), server.token(), 2, "update_product", "Ubah harga Kopi #$it", 10) }
        repeat(50) { NetworkClient.logActivity(server.url(), server.token(), 3, "checkout", "Transaksi INV-$it", 11) }
        repeat(5) { NetworkClient.logActivity(server.url(), server.token(), 3, "login", "Kasir login", 10) }
        idleUntil("the log entries to arrive") { api("get_audit_logs", "request_role=owner&request_user_id=2&limit=1000").getJSONArray("data").length() == 256 }

        val audit = open(AuditActivity::class.java)
        val list = audit.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds 250 entries, and scrolling to the last of them loads the remaining
        // 6.
        idleUntil("the first page") { list.adapter?.itemCount == 250 }
        list.scrollToPosition(249)
        idleUntil("the next page") { list.adapter?.itemCount == 256 }

        // Category chips filter the loaded entries at once with no wait: 6 login entries and 200
        // product entries.
        click(audit, R.id.chipAuditLogin)
        assertEquals(6, list.adapter!!.itemCount)
        assertTrue(rows(list).all { it.contains("[login]") })
        click(audit, R.id.chipAuditProduct)
        assertEquals(200, list.adapter!!.itemCount)
        // "Kopi #199" matches one entry, whereas "Kopi #19" would also match #190 to #198.
        type(audit, R.id.etSearchAudit, "Kopi #199")
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(rows(list).single(), rows(list).single().endsWith("owner  [update_product] | Ubah harga Kopi #199"))
        type(audit, R.id.etSearchAudit, "tidak ada")
        assertEquals("Tidak ada log aktivitas yang cocok dengan \"tidak ada\".", text(audit, R.id.tvEmptyState))
        // Clears both the search and the category so that only the branch limits the list below.
        click(audit, R.id.btnClearSearchAudit)
        click(audit, R.id.chipAuditAll)

        click(audit, R.id.llHeaderAuditBranch)
        clickText(dialogView(), "Cabang Buah Batu")
        // Branch 11 holds exactly the 50 checkout entries logged by kasir1.
        idleUntil("the branch's entries") { list.adapter?.itemCount == 50 }
        assertEquals("Cabang Buah Batu ▼", text(audit, R.id.tvHeaderAuditBranch))
        assertTrue(rows(list).all { it.contains("kasir1  [checkout]") })
    }

    /**
     * Two local sales are made and the second is cancelled, so the CSV must hold only the first.
     * After that the operator role must be turned away from the report screen.
     */
    @Test
    fun reportExportsNonCancelledLocalSalesToCsvAndSendsNonOwnersToTheCashierScreen() {
        ownerHome()
        // 2 × 10.000 = 20.000 paid with 1.000.000 leaves 980.000 change, the values the CSV row
        // lists.
        val kept = sell(10, "2025-03-01 10:00:00", kopi to 2)
        val cancelled = sell(10, "2025-03-02 11:00:00", kopi to 1)
        DatabaseHelper(app).cancelTransaction(cancelled.id, "Salah input")
        val report = open(ReportActivity::class.java)
        click(report, R.id.btnExportCsv)
        // The exported file's name is taken from the success toast, after its fixed prefix.
        val name = lastToast()!!.substringAfter("Berhasil! File tersimpan di Downloads/")
        val csv = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).readLines()
        assertEquals(listOf("ID,No Struk,Tanggal,Total Belanja,Pembayaran,Kembalian,Status,Metode Bayar",
            "${kept.id},${kept.invoiceNumber},2025-03-01 10:00:00,20000.0,1000000.0,980000.0,Completed,Tunai"), csv)

        // Changing only the saved role, without signing in again, is enough for the report screen
        // to refuse.
        prefs.edit().putString("role", "operator").commit()
        val denied = open(ReportActivity::class.java)
        assertTrue(denied.isFinishing)
        assertEquals("Hanya Owner yang bisa mengakses Laporan", lastToast())
        assertEquals(MainActivity::class.java.name, shadowOf(denied).nextStartedActivity.component!!.className)
    }

    /**
     * With no server forecast, the dashboard compares each product's last 7 days with the 7 days
     * before. Teh Manis sold 6 two days ago against 4 ten days ago, which is +50%. Roti Bakar sold
     * 7 against 10, which is −30%.
     */
    @Test
    fun dashboardFallsBackToTheLocalSevenDayComparisonWhenTheServerHasNoForecast() {
        // Signed in without opening the owner home, whose product download at start would replace
        // the local products made here whenever it lands.
        login("owner", "owner12345")
        val db = DatabaseHelper(app)
        // addProduct returns the new local id, which becomes the id of the product sold below.
        val teh = kopi.copy(id = db.addProduct(kopi.copy(id = 0, barcode = "TEH", name = "Teh Manis", stock = 50)))
        val roti = kopi.copy(id = db.addProduct(kopi.copy(id = 0, barcode = "ROTI", name = "Roti Bakar", stock = 50)))
        sell(10, daysAgo(2), teh to 6)
        sell(10, daysAgo(10), teh to 4)
        sell(10, daysAgo(3), roti to 7)
        sell(10, daysAgo(9), roti to 10)
        prefs.edit().putBoolean("is_premium", true).commit()
        val dash = open(DashboardActivity::class.java)
        idleUntil("the recommendations") { rows(dash, R.id.llAiForecast).size == 2 }
        assertEquals(listOf("📈 Penjualan Teh Manis meningkat 50% minggu ini | Dari 4 pcs menjadi 6 pcs (7 hari terakhir)",
            "📉 Penjualan Roti Bakar turun 30% minggu ini | Dari 10 pcs menjadi 7 pcs (7 hari terakhir)"), rows(dash, R.id.llAiForecast))
    }

    /**
     * After one successful refresh the server is stopped and another sale is made. The failed
     * refresh must keep the figures already shown and leave the new sale unsent.
     */
    @Test
    fun ownerHomeKeepsUnsentSalesAndItsLastFiguresWhenTheServerCannotBeReached() {
        val home = ownerHome()
        sell(10, daysAgo(0), kopi to 3)
        pull(home, R.id.swipeRefreshOwner)
        idleUntil("today's figures") { text(home, R.id.tvOwnerTodayRevenue) == "Rp 30.000" }
        server.stop()
        sell(10, daysAgo(0), kopi to 1)
        pull(home, R.id.swipeRefreshOwner)
        // A failed refresh gives no signal to wait for, so the test idles for two seconds of
        // wall-clock time.
        val end = System.currentTimeMillis() + 2000
        idleUntil("the failed refresh") { System.currentTimeMillis() > end }
        assertEquals("Rp 30.000", text(home, R.id.tvOwnerTodayRevenue))
        assertEquals("Rp 30.000", text(home, R.id.tvOwnerMonthRevenue))
        // Only the sale made after the server stopped is still unsent.
        assertEquals(1, DatabaseHelper(app).getUnsyncedTransactions().size)
        // A new server is started and stored in server again after the stop above.
        server = com.syvofen.pos.standin.StandInServer.start()
    }

    /**
     * A third branch, Cabang Cimahi, receives the second transfer. With branch 11 saved as the
     * picked branch, the bell lists only the transfer to Cabang Buah Batu.
     */
    @Test
    fun ownersBellListsOnlyTheTransfersOfTheBranchPickedOnTheOtherScreens() {
        api("add_store", "", JSONObject().put("owner_id", 2).put("store_name", "Cabang Cimahi").toString())
        val stores = api("get_stores", "owner_id=2").getJSONArray("data")
        val cimahi = (0 until stores.length()).map { stores.getJSONObject(it) }.first { it.getString("store_name") == "Cabang Cimahi" }.getInt("id")
        val kopiId = stock(10, "Kopi Bubuk", 50)
        transfer(kopiId, 11, 5)
        transfer(kopiId, cimahi, 4)
        val home = ownerHome()
        // Written with commit after the home has opened and before the bell is tapped.
        prefs.edit().putInt("selected_store_id", 11).putString("selected_store_name", "Cabang Buah Batu").commit() // as the branch pickers save it
        click(home, R.id.btnNotificationsOwner)
        val list = dialogView().findViewById<RecyclerView>(R.id.rvDialogTransfers)
        idleUntil("the transfers") { rows(list).isNotEmpty() }
        assertEquals(1, rows(list).size)
        assertTrue(rows(list)[0], rows(list)[0].contains("Cabang Dago ➔ Cabang Buah Batu"))
    }

    /**
     * Opening any owner-only screen in a cashier session must finish that screen and start the
     * cashier screen.
     */
    @Test
    fun ownerOnlyScreensSendOtherRolesToTheCashierScreen() {
        signIn("kasir1", "kasir12345", MainActivity::class.java)
        for (screen in listOf(OwnerMainActivity::class.java, DashboardActivity::class.java, AuditActivity::class.java)) {
            val s = open(screen)
            assertTrue(screen.simpleName, s.isFinishing)
            assertEquals(MainActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        }
        // Only checks that a refusal message was shown; its text is not checked.
        assertNotNull(lastToast())
    }
}
