package com.syvofen.pos

import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The full branch ranking and the assistant chat. */
class BranchBattleAiTest : ScreenTest() {

    /** Noon of the last day of last month. */
    private val lastMonth = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
        Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.DAY_OF_MONTH, -1) }.time) + " 12:00:00"

    /** A sale checked out on a branch's cashier device and uploaded, as the cashier screen does. */
    private fun sale(store: Int, method: String, createdAt: String?, vararg lines: Pair<Product, Int>, upload: Boolean = false) {
        // Cash received is fixed at 1,000,000, so every sale here is fully paid whatever its
        // total. The cashier is the user_id the session stored, or 0 when there is none. Sales
        // with a null createdAt are counted as today's in the answers asserted below.
        val tx = DatabaseHelper(app).checkout(lines.map { CartItem(it.first, it.second) }, method, 1_000_000.0, store, prefs.getInt("user_id", 0), createdAt = createdAt)!!
        // Only uploaded sales reach the server's ranking; the assistant tests leave this false and
        // their answers still include the sales.
        if (upload) uploadSale(tx)
    }

    private fun ownerHome(): OwnerMainActivity {
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        // The flag is written after signIn returns, so it is in place before any menu on this home
        // is opened.
        prefs.edit().putBoolean("is_premium", true).apply()
        return home
    }

    /**
     * Opens the ranking from the owner's drawer; the list fills only after the server answers, so
     * callers wait with idleUntil before reading rows.
     */
    private fun ranking(): BranchBattleActivity {
        val home = ownerHome()
        click(home, R.id.menuBranchBattle)
        return follow(home, BranchBattleActivity::class.java)
    }

    /**
     * No store and no stock are set; only the price pair matters here, giving 10.000 − 6.000 =
     * 4.000 profit per cup.
     */
    private val kopi = Product(id = 1, barcode = "KOPI", name = "Kopi Susu", buyPrice = 6000.0, sellPrice = 10000.0)

    @Test
    fun branchRankingListsTheOwnersBranchesInTheServersOrderWithTheirFiguresAndRefreshReloads() {
        // Store 10 (Dago) sells 2 cups last month and 3 today; store 11 (Buah Batu) sells 5 and
        // then 2 today. Buah Batu: 7 cups, Rp 70.000, profit 7 × 4.000 = 28.000, average 70.000 /
        // 2 = 35.000. Dago's growth is 30.000 against 20.000, which is +50%.
        sale(10, "CASH", lastMonth, kopi to 2, upload = true)
        sale(10, "CASH", null, kopi to 3, upload = true)
        sale(11, "QRIS", null, kopi to 5, upload = true)
        sale(11, "CASH", null, kopi to 2, upload = true)
        val a = ranking()
        // Waits on the row count rather than on any text, since the list fills only after the
        // server replies.
        idleUntil("the ranking") { rows(a, R.id.llBranchBattleList).size == 2 }
        assertEquals(listOf(
            "#1 | Cabang Buah Batu | Jl. Buah Batu 55, Bandung | A | Sangat Baik | Omzet: Rp 70.000 | Laba: Rp 28.000 | Transaksi: 2 | " +
                "Barang terjual: 7 pcs | Rata-rata belanja: Rp 35.000 | Pertumbuhan: +100.0% | 💪 Kekuatan: Omzet naik 100.0% dari periode sebelumnya | " +
                "⚠️ Kelemahan: - | 💡 Peringkat 1 dari 2: 2 transaksi, 7 barang terjual.",
            "#2 | Cabang Dago | Jl. Ir. H. Juanda 100, Bandung | C | Cukup | Omzet: Rp 30.000 | Laba: Rp 12.000 | Transaksi: 1 | " +
                "Barang terjual: 3 pcs | Rata-rata belanja: Rp 30.000 | Pertumbuhan: +50.0% | 💪 Kekuatan: Omzet naik 50.0% dari periode sebelumnya | " +
                "⚠️ Kelemahan: - | 💡 Peringkat 2 dari 2: 1 transaksi, 3 barang terjual."), rows(a, R.id.llBranchBattleList))

        // Ten more cups lift Dago to 13 × 10.000 = Rp 130.000, with profit 52.000 and average
        // 65.000. Its growth is (130.000 − 20.000) / 20.000 = +550%, so it overtakes Buah Batu,
        // whose grade drops from A to B with unchanged figures.
        sale(10, "CASH", null, kopi to 10, upload = true)
        pull(a, R.id.swipeRefreshBranchBattle)
        // The wait keys on Dago reaching the top, because the row count is already 2 before the
        // reload lands.
        idleUntil("the new ranking") { rows(a, R.id.llBranchBattleList).firstOrNull()?.contains("Cabang Dago") == true }
        assertEquals(listOf(
            "#1 | Cabang Dago | Jl. Ir. H. Juanda 100, Bandung | A | Sangat Baik | Omzet: Rp 130.000 | Laba: Rp 52.000 | Transaksi: 2 | " +
                "Barang terjual: 13 pcs | Rata-rata belanja: Rp 65.000 | Pertumbuhan: +550.0% | 💪 Kekuatan: Omzet naik 550.0% dari periode sebelumnya | " +
                "⚠️ Kelemahan: - | 💡 Peringkat 1 dari 2: 2 transaksi, 13 barang terjual.",
            "#2 | Cabang Buah Batu | Jl. Buah Batu 55, Bandung | B | Baik | Omzet: Rp 70.000 | Laba: Rp 28.000 | Transaksi: 2 | " +
                "Barang terjual: 7 pcs | Rata-rata belanja: Rp 35.000 | Pertumbuhan: +100.0% | 💪 Kekuatan: Omzet naik 100.0% dari periode sebelumnya | " +
                "⚠️ Kelemahan: - | 💡 Peringkat 2 dari 2: 2 transaksi, 7 barang terjual."), rows(a, R.id.llBranchBattleList))
    }

    @Test
    fun withoutBranchesOrWithoutTheServerTheRankingSaysSo() {
        // Both of the owner's branches are removed on the server, so the ranking receives an empty
        // list rather than an error.
        api("delete_store", "id=10")
        api("delete_store", "id=11")
        val a = ranking()
        idleUntil("the message") { text(a, R.id.tvBranchBattleMessage).isNotEmpty() }
        assertEquals("Belum ada data peringkat cabang.", text(a, R.id.tvBranchBattleMessage))
        assertEquals(0, a.findViewById<ViewGroup>(R.id.llBranchBattleList).childCount)

        // With the server gone, a pull-to-refresh replaces the empty-data message with the
        // sync-failure text.
        server.stop()
        pull(a, R.id.swipeRefreshBranchBattle)
        idleUntil("the failure") { text(a, R.id.tvBranchBattleMessage).startsWith("⚠️ Gagal sinkronisasi ke server: ") }
    }

    // ---- the assistant ----

    /**
     * The cash register of Cabang Dago, whose catalogue is on the server (an owner picks the branch in its header);
     * returns the screen and the local products by name.
     */
    private fun dagoRegister(user: String, pass: String): Pair<MainActivity, Map<String, Product>> {
        // Set from the callback; the wait checks only for non-null, which proves the upload
        // finished, not that it succeeded.
        var ok: Boolean? = null
        // All four products go to store 10 on the server. Their stocks (20, 4, 3, 50) are the
        // starting points of the stock answers below.
        NetworkClient.uploadProductsToServer(server.url(), server.token(), listOf(
            Product(barcode = "KOPI", name = "Kopi Susu", buyPrice = 6000.0, sellPrice = 10000.0, stock = 20),
            Product(barcode = "TEH", name = "Teh Manis", buyPrice = 2000.0, sellPrice = 5000.0, stock = 4),
            Product(barcode = "ROTI", name = "Roti Bakar", buyPrice = 8000.0, sellPrice = 12000.0, stock = 3),
            Product(barcode = "GULA", name = "Gula Aren", buyPrice = 9000.0, sellPrice = 15000.0, stock = 50)), 10,
            object : NetworkClient.SyncActionCallback { override fun onResult(success: Boolean, message: String?) { ok = success } })
        idleUntil("the catalogue to upload") { ok != null }
        // An owner reaches the register through the home drawer and picks position 1 of the branch
        // picker, which lists all branches first and then Cabang Dago. An operator signs straight
        // into the register.
        val a = if (user == "owner") {
            val home = ownerHome()
            click(home, R.id.menuCashier)
            follow(home, MainActivity::class.java).also {
                click(it, R.id.tvHeaderCashierBranch)
                idleUntil("the branch picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
                (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            }
        } else signIn(user, pass, MainActivity::class.java)
        // Written after the register is open and before the assistant is reached from it.
        prefs.edit().putBoolean("is_premium", true).apply()
        // Four products under store 10 in the local database means the catalogue download has
        // arrived.
        idleUntil("the catalogue to download") { DatabaseHelper(app).getProductsByStore(10).size == 4 }
        // Keyed by name, so tests can build sale lines with the local ids the download assigned.
        return a to DatabaseHelper(app).getProductsByStore(10).associateBy { it.name }
    }

    /**
     * The assistant opens from the menuAi item of the given screen, so from must be a screen that
     * has it.
     */
    private fun assistant(from: Activity): AiChatActivity {
        click(from, R.id.menuAi)
        return follow(from, AiChatActivity::class.java)
    }

    /**
     * Indonesian long date, matching the date line of the closing summary.
     */
    private val today = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID")).format(Calendar.getInstance().time)

    private fun messages(a: AiChatActivity) = rows(a, R.id.llAiChatMessages)

    /** Types a question, sends it and returns the answer shown under it. */
    private fun ask(a: AiChatActivity, question: String): String {
        // Row count before sending; the question and its answer must add exactly two rows.
        val before = messages(a).size
        type(a, R.id.etAiChatInput, question)
        click(a, R.id.btnAiChatSend)
        idleUntil("the answer to \"$question\"") { messages(a).size == before + 2 }
        // The row at the old count is the echoed question, so the last row is the answer.
        assertEquals(question, messages(a)[before])
        return messages(a).last()
    }

    @Test
    fun assistantAnswersTheOwnerFromTheLocalSalesAndStock() {
        val (home, p) = dagoRegister("owner", "owner12345")
        // Today: 3 Kopi + 2 Teh in cash is 30.000 + 10.000 = 40.000, and 2 Kopi by QRIS is 20.000,
        // giving 2 receipts and Rp 60.000. Profit is 5 × 4.000 + 2 × 3.000 = 26.000. The 9 Gula
        // Aren dated last month stay out of both today's and this month's figures.
        sale(10, "CASH", null, p.getValue("Kopi Susu") to 3, p.getValue("Teh Manis") to 2)
        sale(10, "QRIS", null, p.getValue("Kopi Susu") to 2)
        sale(10, "CASH", lastMonth, p.getValue("Gula Aren") to 9)
        val a = assistant(home)

        assertEquals("📊 Ringkasan Pendapatan & Kasir\n$today\n\n💵 Omzet Kasir: Rp 60.000\n🧾 Total Transaksi: 2 setruk\n" +
            "💸 Diskon Diberikan: Rp 0\n\n💳 Pembayaran Tunai: Rp 40.000\n📱 Pembayaran QRIS/Transfer: Rp 20.000\n📓 Nyangkut di Kasbon: Rp 0\n\n" +
            "💰 Laba Bersih: Rp 26.000\n\n📦 Rincian Produk Terjual:\n • Kopi Susu (5 pcs)\n • Teh Manis (2 pcs)\n\n" +
            "✨ Terima kasih, silakan tutup toko dan selamat beristirahat!", ask(a, "tutup kasir hari ini"))
        // The 20 uploaded minus the 5 sold today.
        assertEquals("Stok Kopi Susu 15", ask(a, "stok kopi"))
        // Teh Manis has 4 − 2 = 2 and Roti Bakar has 3; Kopi (15) and Gula Aren (41) lie outside
        // the 1–3 range.
        assertEquals("⚠️ Produk dengan stok rendah (1–3 pcs):\n\n- Teh Manis → sisa 2 pcs\n- Roti Bakar → sisa 3 pcs\n\nTotal: 2 produk perlu diperhatikan.",
            ask(a, "stok rendah"))
        val month = SimpleDateFormat("MMMM yyyy", Locale("id", "ID")).format(Calendar.getInstance().time)
        assertEquals("🏆 Barang paling laris bulan $month:\n\n🥇 Kopi Susu — 5 pcs\n🥈 Teh Manis — 2 pcs\n", ask(a, "barang terlaris bulan ini"))
        sale(11, "CASH", null, p.getValue("Gula Aren") to 1)  // Cabang Buah Batu's sale stays out of Dago's profit
        // Cost of goods sold is 5 × 6.000 + 2 × 2.000 = 34.000, leaving the same 26.000 as today's
        // summary.
        assertEquals("💰 Laporan laba bersih bulan $month:\n\n- Omzet: Rp 60.000\n- Modal terjual: Rp 34.000\n- Laba bersih: Rp 26.000",
            ask(a, "keuntungan bulan ini"))

        // A blank question is not sent: the five questions answered so far leave 10 rows, and
        // nothing is added.
        type(a, R.id.etAiChatInput, "   ")
        click(a, R.id.btnAiChatSend)
        assertEquals(10, messages(a).size)
    }

    @Test
    fun assistantComparesTheLastSevenDaysWithTheSevenBefore() {
        val (home, p) = dagoRegister("owner", "owner12345")
        // The sale dated daysAgo(9) falls in the seven days before the last seven. Kopi goes from
        // 4 to 6, (6 − 4) / 4 = +50%; Teh goes from 5 to 1, (1 − 5) / 5 = −80%.
        sale(10, "CASH", daysAgo(9), p.getValue("Kopi Susu") to 4, p.getValue("Teh Manis") to 5)
        sale(10, "CASH", null, p.getValue("Kopi Susu") to 6, p.getValue("Teh Manis") to 1)
        assertEquals("📊 Analisis Tren Penjualan Produk (7 Hari Terakhir vs 7 Hari Sebelumnya):\n\n📈 Penjualan Produk Meningkat:\n" +
            "- Kopi Susu: meningkat 50% (4 ➔ 6 pcs)\n\n📉 Penjualan Produk Menurun:\n- Teh Manis: turun 80% (5 ➔ 1 pcs)\n\n" +
            "💡 Saran: Tingkatkan stok untuk produk yang penjualannya meningkat, dan berikan promosi/diskon untuk produk yang penjualannya menurun.",
            ask(assistant(home), "produk apa yang penjualannya meningkat?"))
    }

    @Test
    fun openingTheAssistantPullsTheServersRestockLogsIntoTheRestockHistory() {
        // A restock for store 10 by user 3, logged on the server before the register exists on
        // this device.
        NetworkClient.logActivity(server.url(), server.token(), 3, "restock", "Restock Kopi Susu (tambah 12 pcs, dari 3 ke 15)", 10)
        // Waits until the server's audit log holds the entry, so the later pull has something to
        // fetch.
        idleUntil("the restock log on the server") { api("get_audit_logs", "request_role=superlayy&request_user_id=1").getJSONArray("data").length() > 0 }
        val (home, _) = dagoRegister("owner", "owner12345")
        val a = assistant(home)
        // Opening the assistant is what brings the log into the local restock history, so the wait
        // watches the local database.
        idleUntil("the restock log to arrive") { DatabaseHelper(app).getRestockFiltered("hari_ini").isNotEmpty() }
        val answer = ask(a, "riwayat restock hari ini")
        // The text after "pada " depends on when the entry was made, so only the start and end are
        // checked.
        assertTrue(answer, answer.startsWith("🔄 Riwayat Restock Toko Anda (hari ini):\n\n📦 Kopi Susu → Penyesuaian stok ditambah 12 pcs pada "))
        assertTrue(answer, answer.endsWith("\n\nTotal: 1 aktivitas tercatat. 📋"))
    }

    @Test
    fun operatorGetsHerOwnBranchsFiguresButNoProfit() {
        // kasir1 signs straight into the register. The summary keeps the branch figures (1 ×
        // 10.000) but replaces the profit line with a notice.
        val (home, p) = dagoRegister("kasir1", "kasir12345")
        sale(10, "CASH", null, p.getValue("Kopi Susu") to 1)
        val a = assistant(home)
        assertEquals("📊 Ringkasan Pendapatan & Kasir\n$today\n\n💵 Omzet Kasir: Rp 10.000\n🧾 Total Transaksi: 1 setruk\n" +
            "💸 Diskon Diberikan: Rp 0\n\n💳 Pembayaran Tunai: Rp 10.000\n📱 Pembayaran QRIS/Transfer: Rp 0\n📓 Nyangkut di Kasbon: Rp 0\n\n" +
            "🔒 Laba Bersih hanya dapat dilihat oleh Owner.\n\n📦 Rincian Produk Terjual:\n • Kopi Susu (1 pcs)\n\n" +
            "✨ Terima kasih, silakan tutup toko dan selamat beristirahat!", ask(a, "tutup kasir hari ini"))
        assertEquals("🔒 Maaf Kak kasir1, sebagai Operator Anda hanya memiliki akses untuk 3 hal:\n\n" +
            "1. 📦 Cek Stok Barang (cth: \"stok nama barang\", \"stok rendah\")\n" +
            "2. 💰 Ringkasan Pendapatan (cth: \"ringkasan pendapatan hari ini\", \"transaksi hari ini\")\n" +
            "3. 🔄 Riwayat Restock Toko Sendiri (cth: \"riwayat restock hari ini\", \"riwayat restock\")\n\n" +
            "Untuk analisa laba/profit, ranking kasir, dan laporan bisnis lainnya, silakan hubungi Owner toko. 😊", ask(a, "keuntungan hari ini"))
        // A local restock row for store 10, so the test can show that the refused reset leaves it
        // in place.
        DatabaseHelper(app).logRestock(p.getValue("Kopi Susu").id, "Kopi Susu", 20, 30, storeId = 10)
        assertEquals("🔒 Maaf, riwayat restock hanya bisa dihapus oleh Owner toko.", ask(a, "reset restock"))
        // The row is still there after the refused reset.
        assertEquals(1, DatabaseHelper(app).getRestockLast7Days(10).size)
    }

    @Test
    fun anUnknownQuestionGoesToTheServersAssistantAndWithoutItGetsTheLocalApology() {
        val (home, _) = dagoRegister("owner", "owner12345")
        val a = assistant(home)
        // With the server up, the unknown question gets the server's answer built from its own
        // data: no sales yet, and Teh Manis (4) and Roti Bakar (3) listed as low stock.
        assertEquals("Hari ini: omzet Rp 0 dari 0 transaksi. Bulan ini: omzet Rp 0, laba Rp 0 dari 0 transaksi.\n" +
            "Belum ada produk terjual bulan ini.\nStok menipis, perlu restock: Teh Manis (4), Roti Bakar (3).", ask(a, "siapa presiden indonesia"))
        // The same question with the server stopped falls back to the local apology.
        server.stop()
        assertEquals("Maaf, saya belum bisa menjawab pertanyaan itu. 😊\n\nKetik \"bantuan\" untuk melihat daftar pertanyaan yang bisa saya jawab.",
            ask(a, "siapa presiden indonesia"))
    }
}
