package com.syvofen.pos

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ProductsTest : ScreenTest() {

    /** One request to the stand-in, as another device of the same owner would send it. */
    private fun api(action: String, query: String = "", body: String? = null): JSONObject {
        val c = URL("${server.url()}/api/api.php?action=$action&token=${server.token()}&$query").openConnection() as HttpURLConnection
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    private fun serverProducts(store: Int): List<JSONObject> =
        api("get_products", "owner_id=2&store_id=$store").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun seed(store: Int, vararg rows: Triple<String, Double, Int>) {
        val arr = JSONArray()
        rows.forEach { (name, buy, stock) -> arr.put(JSONObject().put("name", name).put("buy_price", buy).put("sell_price", buy * 2).put("stock", stock)) }
        api("sync_products", "store_id=$store", arr.toString())
    }

    private fun rows(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { shownTexts(list.getChildAt(it)).joinToString(" | ") }
    }

    private fun rows(activity: Activity, id: Int) = rows(activity.findViewById<RecyclerView>(id))

    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun clickText(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val v = find(root) ?: throw AssertionError("no \"$text\" in ${shownTexts(root)}")
        v.performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** What a pull on the list does: the layout's refresh listener runs. */
    private fun pull(activity: Activity, id: Int) {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(activity.findViewById(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun ownerProducts(): ProductActivity {
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        click(home, R.id.menuManage)
        return follow(home, ProductActivity::class.java)
    }

    @Test
    fun productListShowsBranchStatsSearchRefreshAndSwitchesBranch() {
        seed(10, Triple("Kopi Susu", 5000.0, 10), Triple("Teh Manis", 2000.0, 5))
        seed(11, Triple("Roti Bakar", 6000.0, 3))
        val screen = ownerProducts()
        idleUntil("all branches' products") { rows(screen, R.id.recyclerViewManageProducts).size == 3 }

        click(screen, R.id.llHeaderProductBranch)
        idleUntil("the branch dialog") { ShadowDialog.getLatestDialog()?.isShowing == true && "Cabang Dago" in shownTexts(dialogView()) }
        clickText(dialogView(), "Cabang Dago")
        idleUntil("Cabang Dago's products") { rows(screen, R.id.recyclerViewManageProducts).size == 2 }
        assertEquals("Cabang Dago ▼", text(screen, R.id.tvHeaderProductBranch))
        assertEquals("2", text(screen, R.id.tvTotalItems))
        assertEquals("15", text(screen, R.id.tvTotalStock))
        assertEquals("Rp 60.000", text(screen, R.id.tvTotalPrice))

        type(screen, R.id.etManageSearch, "kopi")
        val found = rows(screen, R.id.recyclerViewManageProducts)
        assertEquals(1, found.size)
        assertTrue(found[0], found[0].contains("Kopi Susu") && found[0].contains("Stok: 10"))
        type(screen, R.id.etManageSearch, "")

        seed(10, Triple("Gula Aren", 1000.0, 4))
        pull(screen, R.id.swipeRefreshManageProducts)
        idleUntil("the refreshed list") { rows(screen, R.id.recyclerViewManageProducts).size == 3 }
        assertEquals("Sinkronisasi produk berhasil!", lastToast())
        assertEquals("19", text(screen, R.id.tvTotalStock))
    }
}
