package com.syvofen.pos

import android.app.Activity
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The full branch ranking and the assistant chat (issue 9). */
class BranchBattleAiTest : ScreenTest() {

    private fun daysAgo(n: Int): String {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -n) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time) + " 12:00:00"
    }

    private fun api(action: String, query: String = ""): JSONObject {
        val c = URL("${server.url()}/api/api.php?action=$action&token=${server.token()}&$query").openConnection() as HttpURLConnection
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** A sale checked out on a branch's cashier device and uploaded, as the cashier screen does. */
    private fun sale(store: Int, method: String, createdAt: String?, vararg lines: Pair<Product, Int>, upload: Boolean = false): Transaction {
        val tx = DatabaseHelper(app).checkout(lines.map { CartItem(it.first, it.second) }, method, 1_000_000.0, store, 3, createdAt = createdAt)!!
        if (upload) {
            var sent: Boolean? = null
            NetworkClient.uploadTransactionsToServer(server.url(), server.token(), listOf(tx), object : NetworkClient.SyncActionCallback {
                override fun onResult(success: Boolean, message: String?) { sent = success }
            })
            idleUntil("the sale to upload") { sent != null }
            assertTrue(sent!!)
        }
        return tx
    }

    private fun pull(activity: Activity, id: Int) {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(activity.findViewById(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun rows(activity: Activity, id: Int): List<String> {
        val list = activity.findViewById<ViewGroup>(id)
        return (0 until list.childCount).map { shownTexts(list.getChildAt(it)).joinToString(" | ") }
    }

    private fun ownerHome(): OwnerMainActivity {
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        prefs.edit().putBoolean("is_premium", true).apply()
        return home
    }

    private fun ranking(): BranchBattleActivity {
        val home = ownerHome()
        click(home, R.id.menuBranchBattle)
        return follow(home, BranchBattleActivity::class.java)
    }

    private val kopi = Product(id = 1, barcode = "KOPI", name = "Kopi Susu", buyPrice = 6000.0, sellPrice = 10000.0)

    @Test
    fun branchRankingListsTheOwnersBranchesInTheServersOrderWithTheirFiguresAndRefreshReloads() {
        val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.DAY_OF_MONTH, -1) }
        sale(10, "CASH", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lastMonth.time) + " 12:00:00", kopi to 2, upload = true)
        sale(10, "CASH", null, kopi to 3, upload = true)
        sale(11, "QRIS", null, kopi to 5, upload = true)
        sale(11, "CASH", null, kopi to 2, upload = true)
        val a = ranking()
        idleUntil("the ranking") { rows(a, R.id.llBranchBattleList).size == 2 }
        assertEquals(listOf("", ""), rows(a, R.id.llBranchBattleList))

        sale(10, "CASH", null, kopi to 10, upload = true)
        pull(a, R.id.swipeRefreshBranchBattle)
        idleUntil("the new ranking") { rows(a, R.id.llBranchBattleList).firstOrNull()?.contains("Cabang Dago") == true }
        assertEquals(listOf("", ""), rows(a, R.id.llBranchBattleList))
    }

    @Test
    fun withoutBranchesTheRankingSaysSo() {
        api("delete_store", "id=10")
        api("delete_store", "id=11")
        val a = ranking()
        idleUntil("the message") { text(a, R.id.tvBranchBattleMessage).isNotEmpty() }
        assertEquals("Belum ada data peringkat cabang.", text(a, R.id.tvBranchBattleMessage))
        assertEquals(0, a.findViewById<ViewGroup>(R.id.llBranchBattleList).childCount)
    }

    // ---- the assistant ----

    /** The branch's catalogue on the server, downloaded by the app after sign-in; returns the local products by name. */
    private fun catalogue(user: String, pass: String, home: Class<out Activity>): Pair<Activity, Map<String, Product>> {
        var ok: Boolean? = null
        NetworkClient.uploadProductsToServer(server.url(), server.token(), listOf(
            Product(barcode = "KOPI", name = "Kopi Susu", buyPrice = 6000.0, sellPrice = 10000.0, stock = 20),
            Product(barcode = "TEH", name = "Teh Manis", buyPrice = 2000.0, sellPrice = 5000.0, stock = 4),
            Product(barcode = "ROTI", name = "Roti Bakar", buyPrice = 8000.0, sellPrice = 12000.0, stock = 3),
            Product(barcode = "GULA", name = "Gula Aren", buyPrice = 9000.0, sellPrice = 15000.0, stock = 50)), 10,
            object : NetworkClient.SyncActionCallback { override fun onResult(success: Boolean, message: String?) { ok = success } })
        idleUntil("the catalogue to upload") { ok != null }
        val a = signIn(user, pass, home)
        prefs.edit().putBoolean("is_premium", true).apply()
        idleUntil("the catalogue to download") { DatabaseHelper(app).getAllProducts().size == 4 }
        return a to DatabaseHelper(app).getAllProducts().associateBy { it.name }
    }

    private fun assistant(from: Activity): AiChatActivity {
        click(from, R.id.menuAi)
        return follow(from, AiChatActivity::class.java)
    }

    private fun messages(a: AiChatActivity) = rows(a, R.id.llAiChatMessages)

    /** Types a question, sends it and returns the answer shown under it. */
    private fun ask(a: AiChatActivity, question: String): String {
        val before = messages(a).size
        type(a, R.id.etAiChatInput, question)
        click(a, R.id.btnAiChatSend)
        idleUntil("the answer to \"$question\"") { messages(a).size == before + 2 }
        assertEquals(question, messages(a)[before])
        return messages(a).last()
    }

    @Test
    fun assistantAnswersTheOwnerFromTheLocalSalesAndStock() {
        val (home, p) = catalogue("owner", "owner12345", OwnerMainActivity::class.java)
        sale(10, "CASH", null, p.getValue("Kopi Susu") to 3, p.getValue("Teh Manis") to 2)
        sale(10, "QRIS", null, p.getValue("Kopi Susu") to 2)
        val a = assistant(home)

        assertEquals("", ask(a, "tutup kasir hari ini"))
        assertEquals("Stok Kopi Susu 15", ask(a, "stok kopi"))
        assertEquals("", ask(a, "stok rendah"))
        assertEquals("", ask(a, "barang terlaris bulan ini"))
        assertEquals("", ask(a, "keuntungan hari ini"))

        type(a, R.id.etAiChatInput, "   ")
        click(a, R.id.btnAiChatSend)
        assertEquals(10, messages(a).size)
    }

    @Test
    fun assistantComparesTheLastSevenDaysWithTheSevenBefore() {
        val (home, p) = catalogue("owner", "owner12345", OwnerMainActivity::class.java)
        sale(10, "CASH", daysAgo(9), p.getValue("Kopi Susu") to 4, p.getValue("Teh Manis") to 5)
        sale(10, "CASH", null, p.getValue("Kopi Susu") to 6, p.getValue("Teh Manis") to 1)
        assertEquals("", ask(assistant(home), "produk apa yang penjualannya meningkat?"))
    }

    @Test
    fun openingTheAssistantPullsTheServersRestockLogsIntoTheRestockHistory() {
        NetworkClient.logActivity(server.url(), server.token(), 3, "restock", "Restock Kopi Susu (tambah 12 pcs, dari 3 ke 15)", 10)
        idleUntil("the restock log on the server") { api("get_audit_logs", "request_role=superlayy&request_user_id=1").getJSONArray("data").length() > 0 }
        val (home, _) = catalogue("owner", "owner12345", OwnerMainActivity::class.java)
        val a = assistant(home)
        idleUntil("the restock log to arrive") { DatabaseHelper(app).getRestockFiltered("hari_ini").isNotEmpty() }
        assertEquals("", ask(a, "riwayat restock hari ini"))
    }

    @Test
    fun operatorGetsHerOwnBranchsFiguresButNoProfit() {
        val (home, p) = catalogue("kasir1", "kasir12345", MainActivity::class.java)
        sale(10, "CASH", null, p.getValue("Kopi Susu") to 1)
        val a = assistant(home)
        assertEquals("", ask(a, "tutup kasir hari ini"))
        assertEquals("", ask(a, "keuntungan hari ini"))
    }

    @Test
    fun anUnknownQuestionGoesToTheServersAssistantAndWithoutItGetsTheLocalApology() {
        val (home, _) = catalogue("owner", "owner12345", OwnerMainActivity::class.java)
        val a = assistant(home)
        assertEquals("", ask(a, "siapa presiden indonesia"))
        server.stop()
        assertEquals("", ask(a, "siapa presiden indonesia"))
    }
}
