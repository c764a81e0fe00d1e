/*
 * Tests product management under Robolectric against a test server. It covers the owner's product
 * list and branch filter, and adding, editing and deleting products together with their stock
 * logs, audit entries and uploads. It also covers operator quick edits behind owner authorization,
 * the product history dialog, stock transfers, branch assignment, the first-run tour and free-tier
 * limits. Most tests seed products for a branch on the server with sync_products, open a screen
 * that downloads them, and wait with idleUntil before asserting. Where it applies, a result is
 * checked three ways: in the local DatabaseHelper, in the server's product list and in its audit
 * log.
 */
package com.syvofen.pos

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class ProductsTest : ScreenTest() {

    /**
     * Lists one branch's products as the server holds them, so checks can bypass the app's local
     * copy.
     */
    private fun serverProducts(store: Int): List<JSONObject> =
        api("get_products", "owner_id=2&store_id=$store").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Seeds a branch's products on the server with the sell price at twice the buy price (buy 5000
     * gives sell 10000) and no barcode.
     */
    private fun seed(store: Int, vararg rows: Triple<String, Double, Int>) {
        val arr = JSONArray()
        rows.forEach { (name, buy, stock) -> arr.put(JSONObject().put("name", name).put("buy_price", buy).put("sell_price", buy * 2).put("stock", stock)) }
        api("sync_products", "store_id=$store", arr.toString())
    }

    /**
     * Reaches the product screen the way the owner does, through the home's manage menu.
     */
    private fun ownerProducts(): ProductActivity {
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        click(home, R.id.menuManage)
        return follow(home, ProductActivity::class.java)
    }

    /**
     * Covers the all-branches list, switching to one branch with its totals, local search, and a
     * pull to refresh that picks up a product added on the server.
     */
    @Test
    fun productListShowsBranchStatsSearchRefreshAndSwitchesBranch() {
        seed(10, Triple("Kopi Susu", 5000.0, 10), Triple("Teh Manis", 2000.0, 5))
        seed(11, Triple("Roti Bakar", 6000.0, 3))
        val screen = ownerProducts()
        // With no branch picked the list spans all branches: 2 products from branch 10 plus 1 from
        // branch 11.
        idleUntil("all branches' products") { rows(screen, R.id.recyclerViewManageProducts).size == 3 }

        click(screen, R.id.llHeaderProductBranch)
        idleUntil("the branch dialog") { ShadowDialog.getLatestDialog()?.isShowing == true && "Cabang Dago" in shownTexts(dialogView()) }
        clickText(dialogView(), "Cabang Dago")
        idleUntil("Cabang Dago's products") { rows(screen, R.id.recyclerViewManageProducts).size == 2 }
        assertEquals("Cabang Dago ▼", text(screen, R.id.tvHeaderProductBranch))
        // Totals for Cabang Dago are 2 items and 10 + 5 = 15 stock. The value at buy price is
        // 5.000 × 10 + 2.000 × 5 = 60.000.
        assertEquals("2", text(screen, R.id.tvTotalItems))
        assertEquals("15", text(screen, R.id.tvTotalStock))
        assertEquals("Rp 60.000", text(screen, R.id.tvTotalPrice))

        // The search ignores case here: "kopi" finds Kopi Susu.
        type(screen, R.id.etManageSearch, "kopi")
        val found = rows(screen, R.id.recyclerViewManageProducts)
        assertEquals(1, found.size)
        assertTrue(found[0], found[0].contains("Kopi Susu") && found[0].contains("Stok: 10"))
        // Clearing the search restores the full list before the refresh is checked.
        type(screen, R.id.etManageSearch, "")

        // A product added on the server appears only after pulling to refresh, and the stock total
        // becomes 15 + 4 = 19.
        seed(10, Triple("Gula Aren", 1000.0, 4))
        pull(screen, R.id.swipeRefreshManageProducts)
        idleUntil("the refreshed list") { rows(screen, R.id.recyclerViewManageProducts).size == 3 }
        assertEquals("Sinkronisasi produk berhasil!", lastToast())
        assertEquals("19", text(screen, R.id.tvTotalStock))
    }

    /** The owner's product screen with [branch] chosen in the header's branch dialog. */
    private fun ownerProductsOf(branch: String): ProductActivity {
        // Waits until the dialog is both showing and listing the branch before clicking its name.
        val screen = ownerProducts()
        click(screen, R.id.llHeaderProductBranch)
        idleUntil("the branch dialog") { ShadowDialog.getLatestDialog()?.isShowing == true && branch in shownTexts(dialogView()) }
        clickText(dialogView(), branch)
        return screen
    }

    /**
     * Returns the owner's audit log as raw JSON text, so tests can search it for an action name
     * such as create_product.
     */
    private fun auditLog(): String = api("get_audit_logs", "request_user_id=2&request_role=owner").getJSONArray("data").toString()

    /**
     * Walks the add form through its refusals (empty fields, sell price below cost) to a valid
     * save with a new category and a photo. The product must then be stored, logged and uploaded.
     * Finally the free tier must be blocked at 50 products.
     */
    @Test
    fun addProductWithNewCategoryIsRefusedUntilValidThenStoredLoggedUploadedAndCappedForFreeTier() {
        val screen = ownerProducts()
        click(screen, R.id.fabAddProduct)
        // Adding from the all-branches view first asks which branch the product belongs to.
        idleUntil("the branch choice") { ShadowDialog.getLatestDialog()?.isShowing == true && "Cabang Dago" in shownTexts(dialogView()) }
        clickText(dialogView(), "Cabang Dago")
        val form = follow(screen, AddEditProductActivity::class.java)
        idleUntil("the branches") { form.findViewById<Spinner>(R.id.spProdStore).selectedItem == "Cabang Dago" }

        // Saving an empty form is refused with the required-fields message.
        click(form, R.id.btnSaveProduct)
        assertEquals("Silakan isi semua bidang bertanda bintang (*)!", lastToast())

        type(form, R.id.etProdName, "Es Kopi")
        val category = form.findViewById<Spinner>(R.id.spProdCategory)
        // The last category entry opens the new-category dialog, and saving "Minuman" there makes
        // it the selected category.
        category.setSelection(category.adapter.count - 1)
        idleUntil("the new-category dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.etCategoryName) != null }
        type(dialogView(), R.id.etCategoryName, "Minuman")
        click(dialogView(), R.id.btnSaveCategory)
        assertEquals("Minuman", category.selectedItem)
        type(form, R.id.etProdBuyPrice, "8000")
        // A sell price of 5.000 below the buy price of 8.000 is refused.
        type(form, R.id.etProdSellPrice, "5000")
        type(form, R.id.etProdStock, "7")
        click(form, R.id.btnSaveProduct)
        assertEquals("Harga jual tidak boleh lebih rendah dari harga modal!", lastToast())
        type(form, R.id.etProdSellPrice, "12000")
        // The sell price field is reformatted with dots for thousands as it is typed.
        assertEquals("12.000", text(form, R.id.etProdSellPrice))

        // Premium is needed for the photo picker; on the free tier the last test shows a paywall
        // instead.
        prefs.edit().putBoolean("is_premium", true).commit()
        click(form, R.id.btnPickImage)
        val photo = Uri.parse("content://com.google.android.apps.photos.contentprovider/-1/1/photo.png")
        // An 8 × 8 PNG is served for the picked content URI, and the picker's result is handed
        // straight to the form.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivity, Activity.RESULT_OK, Intent().setData(photo))
        click(form, R.id.btnSaveProduct)
        idleUntil("the save") { form.isFinishing }

        // The product is stored locally in branch 10 with the new category, both prices and stock
        // 7. Its image URL sits under the server's uploads path and answers with HTTP 200.
        val saved = DatabaseHelper(app).getProductsByStore(10).single { it.name == "Es Kopi" }
        assertEquals(listOf("Minuman", 8000.0, 12000.0, 7), listOf(saved.category, saved.buyPrice, saved.sellPrice, saved.stock))
        assertTrue(saved.image, saved.image!!.startsWith(server.url() + "/uploads/"))
        assertEquals(200, (URL(saved.image).openConnection() as HttpURLConnection).responseCode)
        // A new product logs a stock change from 0 to 7 with the source produk_baru.
        val log = DatabaseHelper(app).getProductStockLogs(saved.id, saved.name, 10).single { it.source == "produk_baru" }
        assertEquals(listOf(0, 7), listOf(log.stockBefore, log.stockAfter))
        // The upload and the audit entry happen in the background, so both are waited for.
        idleUntil("the upload") { serverProducts(10).any { it.getString("name") == "Es Kopi" && it.getInt("stock") == 7 } && "create_product" in auditLog() }

        // Back on the free tier, 50 products are seeded in branch 11 and downloaded so that the
        // local product count reaches the limit.
        prefs.edit().putBoolean("is_premium", false).commit()
        seed(11, *Array(50) { Triple("Barang $it", 1000.0, 1) })
        pull(screen, R.id.swipeRefreshManageProducts)
        idleUntil("the 50 products") { DatabaseHelper(app).getProductCount() >= 50 }
        // Adding now still opens the form, but it shows the limit message and the premium paywall
        // and disables save.
        click(screen, R.id.fabAddProduct)
        clickText(dialogView(), "Cabang Dago")
        val capped = follow(screen, AddEditProductActivity::class.java)
        assertEquals("Batas 50 produk tercapai. Mohon upgrade Premium.", lastToast())
        assertTrue(shownTexts(dialogView()).any { "Tambah Lebih Dari 50 Produk" in it })
        assertFalse(capped.findViewById<View>(R.id.btnSaveProduct).isEnabled)
    }

    /**
     * Finds the row whose shown texts, joined, contain name, so "Roti Bakar" matches "Roti Bakar -
     * RB1". rows(list) is called first and its result is discarded before childCount is read. A
     * missing row fails with the list's rows in the message.
     */
    private fun row(activity: Activity, id: Int, name: String): View {
        val list = activity.findViewById<RecyclerView>(id)
        rows(list)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { name in shownTexts(it).joinToString() }
            ?: throw AssertionError("no row $name in ${rows(list)}")
    }

    /**
     * Edits one product and deletes another. Both changes must reach the local store, the server
     * and the audit log, and a blank name must be refused.
     */
    @Test
    fun editAndDeleteProductReachLocalStoreServerAndLog() {
        seed(10, Triple("Kopi Susu", 5000.0, 10), Triple("Teh Manis", 2000.0, 5), Triple("Roti Bakar - RB1", 8000.0, 4))
        val screen = ownerProductsOf("Cabang Dago")
        idleUntil("Cabang Dago's products") { rows(screen, R.id.recyclerViewManageProducts).size == 3 }

        // Opening a row edits that product; stock goes from 10 to 15 and the sell price to 12.000.
        row(screen, R.id.recyclerViewManageProducts, "Kopi Susu").performClick()
        val edit = follow(screen, AddEditProductActivity::class.java)
        assertEquals("Edit Detail Barang", text(edit, R.id.tvAddEditTitle))
        assertEquals("10", text(edit, R.id.etProdStock))
        type(edit, R.id.etProdStock, "15")
        type(edit, R.id.etProdSellPrice, "12000")
        click(edit, R.id.btnSaveProduct)
        idleUntil("the save") { edit.isFinishing }
        val kopi = DatabaseHelper(app).getProductsByStore(10).single { it.name == "Kopi Susu" }
        assertEquals(listOf(15, 12000.0), listOf(kopi.stock, kopi.sellPrice))
        // Editing the stock records the change with the source edit_detail.
        assertTrue(DatabaseHelper(app).getProductStockLogs(kopi.id, kopi.name, 10).any { it.source == "edit_detail" && it.stockAfter == 15 })
        idleUntil("the upload") {
            serverProducts(10).any { it.getString("name") == "Kopi Susu" && it.getInt("stock") == 15 && it.getDouble("sell_price") == 12000.0 } &&
                "update_product" in auditLog()
        }

        // Deleting asks for confirmation by name, then removes the product locally and on the
        // server and logs delete_product.
        row(screen, R.id.recyclerViewManageProducts, "Teh Manis").performClick()
        val del = follow(screen, AddEditProductActivity::class.java)
        click(del, R.id.btnDeleteProduct)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Apakah Anda yakin ingin menghapus produk 'Teh Manis'?", shadowOf(confirm).message)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the delete") { del.isFinishing }
        assertEquals("Produk telah dihapus dari cloud & HP.", lastToast())
        assertTrue(DatabaseHelper(app).getProductsByStore(10).none { it.name == "Teh Manis" })
        assertTrue(serverProducts(10).none { it.getString("name") == "Teh Manis" })
        idleUntil("the delete log") { "delete_product" in auditLog() }

        // The code suffix " - RB1" alone is no name.
        row(screen, R.id.recyclerViewManageProducts, "Roti Bakar").performClick()
        val unnamed = follow(screen, AddEditProductActivity::class.java)
        // With the name field cleared nothing is left, so the save is refused and the form stays
        // open.
        type(unnamed, R.id.etProdName, "")
        click(unnamed, R.id.btnSaveProduct)
        assertEquals("Silakan isi semua bidang bertanda bintang (*)!", lastToast())
        assertFalse(unnamed.isFinishing)
    }

    /**
     * Adds a product, waits for it on the server, then edits its stock from 20 to 35. The server
     * must hold exactly one Es Kopi with stock 35, not a second copy.
     */
    @Test
    fun productEditedRightAfterItWasAddedStaysOneProductOnTheServer() {
        val screen = ownerProductsOf("Cabang Dago")
        click(screen, R.id.fabAddProduct)
        val form = follow(screen, AddEditProductActivity::class.java)
        idleUntil("the branches") { form.findViewById<Spinner>(R.id.spProdStore).selectedItem == "Cabang Dago" }
        type(form, R.id.etProdName, "Es Kopi")
        type(form, R.id.etProdBuyPrice, "8000")
        type(form, R.id.etProdSellPrice, "12000")
        type(form, R.id.etProdStock, "20")
        click(form, R.id.btnSaveProduct)
        idleUntil("the save") { form.isFinishing }
        idleUntil("the upload") { serverProducts(10).any { it.getString("name") == "Es Kopi" } }

        // Opens the product screen again once the form has closed; the new product is found by
        // name.
        val back = open(ProductActivity::class.java)
        row(back, R.id.recyclerViewManageProducts, "Es Kopi").performClick()
        val edit = follow(back, AddEditProductActivity::class.java)
        type(edit, R.id.etProdStock, "35")
        click(edit, R.id.btnSaveProduct)
        idleUntil("the save") { edit.isFinishing }
        idleUntil("the second upload") { serverProducts(10).any { it.getString("name") == "Es Kopi" && it.getInt("stock") == 35 } }
        // Mapping every server product named Es Kopi to its stock must give exactly [35], which
        // rules out a duplicate.
        assertEquals(listOf(35), serverProducts(10).filter { it.getString("name") == "Es Kopi" }.map { it.getInt("stock") })
    }

    /**
     * The same barcode KOPI with stock 10 in branch 10 and 4 in branch 11 shows as one row with 10
     * + 4 = 14. Its value at buy price is 5.000 × 14 = 70.000.
     */
    @Test
    fun allBranchesListShowsEachProductsStockSummedOverItsBranches() {
        for ((store, stock) in listOf(10 to 10, 11 to 4))
            api("sync_products", "store_id=$store", JSONArray().put(JSONObject().put("barcode", "KOPI").put("name", "Kopi Susu")
                .put("buy_price", 5000).put("sell_price", 10000).put("stock", stock)).toString())
        val screen = ownerProducts()
        assertEquals("Semua Cabang Toko ▼", text(screen, R.id.tvHeaderProductBranch))
        idleUntil("all branches' products") { rows(screen, R.id.recyclerViewManageProducts).singleOrNull()?.contains("Stok: 14") == true }
        assertEquals("14", text(screen, R.id.tvTotalStock))
        assertEquals("Rp 70.000", text(screen, R.id.tvTotalPrice))
    }

    /**
     * A cashier's quick edit must pass owner authorization first. A wrong password is refused, and
     * the server token is accepted.
     */
    @Test
    fun operatorQuickEditsStockAndPriceAfterOwnerAuthorizationLoggedAndUploaded() {
        seed(10, Triple("Kopi Susu", 5000.0, 10))
        signIn("kasir1", "kasir12345", MainActivity::class.java)
        val screen = open(ProductActivity::class.java)
        idleUntil("the branch's products") { rows(screen, R.id.recyclerViewManageProducts).size == 1 }

        click(row(screen, R.id.recyclerViewManageProducts, "Kopi Susu"), R.id.btnQuickEditStock)
        assertTrue("Otorisasi Owner" in shownTexts(dialogView()))
        // The authorization field is found by its hint. After a wrong value the dialog is still
        // there for the next try.
        typeHint(dialogView(), "Masukkan Token/Password Owner", "salah")
        clickText(dialogView(), "Verifikasi")
        assertEquals("Password/Token Owner salah!", lastToast())
        typeHint(dialogView(), "Masukkan Token/Password Owner", server.token())
        clickText(dialogView(), "Verifikasi")
        assertEquals("Otorisasi berhasil!", lastToast())

        val dialog = dialogView()
        assertEquals("Edit Cepat: Kopi Susu", dialog.findViewById<TextView>(R.id.tvQuickEditTitle).text.toString())
        // Starting from stock 10, +1 +1 −1 gives 11.
        click(dialog, R.id.btnPlusStock)
        click(dialog, R.id.btnPlusStock)
        click(dialog, R.id.btnMinusStock)
        type(dialog, R.id.etQuickEditPrice, "11000")
        click(dialog, R.id.btnQuickEditSave)
        idleUntil("the sync") { lastToast() == "Berhasil update & sinkron!" }
        assertTrue(rows(screen, R.id.recyclerViewManageProducts).single().contains("Stok: 11"))
        val kopi = DatabaseHelper(app).getProductsByStore(10).single()
        assertEquals(listOf(11, 11000.0), listOf(kopi.stock, kopi.sellPrice))
        // The quick edit logs 10 → 11 with the source quick_edit, and the server's audit log
        // records a restock of 1.
        assertTrue(DatabaseHelper(app).getProductStockLogs(kopi.id, kopi.name, 10).any { it.source == "quick_edit" && it.stockBefore == 10 && it.stockAfter == 11 })
        assertTrue(serverProducts(10).single().let { it.getInt("stock") == 11 && it.getDouble("sell_price") == 11000.0 })
        idleUntil("the restock log") { "Restock Kopi Susu (tambah 1 pcs, dari 10 ke 11)" in auditLog() }
    }

    /**
     * Searches the view tree depth-first for an EditText with the given hint, for fields this test
     * reaches only by hint.
     */
    private fun typeHint(root: View, hint: String, text: String) {
        fun find(v: View): EditText? = if (v is EditText && v.hint?.toString() == hint) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(root) ?: throw AssertionError("no field $hint")).setText(text)
    }

    /** A sale made on another device (the branch's cashier), as it reaches the stand-in. */
    private fun sell(store: Int, invoice: String, product: JSONObject, qty: Int) {
        // The line subtotal and the sale total are both price × qty. created_at is the current
        // time so the sale falls on today, and cashier user 3 and status Selesai are fixed.
        val price = product.getDouble("sell_price")
        val item = JSONObject().put("product_id", product.getLong("id")).put("name", product.getString("name"))
            .put("quantity", qty).put("price", price).put("subtotal", price * qty)
        val now = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())
        api("upload_transactions", "", JSONArray().put(JSONObject().put("invoice_number", invoice).put("store_id", store)
            .put("cashier_user_id", 3).put("payment_method", "CASH").put("status", "Selesai").put("created_at", now)
            .put("total_amount", price * qty).put("items", JSONArray().put(item))).toString())
    }

    /**
     * A sale uploaded as if from another device must appear in the product's history with the
     * restock rows, and tapping it must open the sale.
     */
    @Test
    fun productHistoryDialogShowsSalesAndRestocksAndOpensTheSale() {
        seed(10, Triple("Kopi Susu", 5000.0, 10))
        // Sells 2 of the 10 seeded units on the server; after the app downloads the sale, the
        // branch shows stock 8.
        sell(10, "INV-0001", serverProducts(10).single(), 2)
        val screen = ownerProductsOf("Cabang Dago")
        idleUntil("the sales download") { DatabaseHelper(app).getTransactionByInvoice("INV-0001") != null }
        idleUntil("Cabang Dago's products") { rows(screen, R.id.recyclerViewManageProducts).singleOrNull()?.contains("Stok: 8") == true }
        row(screen, R.id.recyclerViewManageProducts, "Kopi Susu").performClick()
        val edit = follow(screen, AddEditProductActivity::class.java)

        click(edit, R.id.btnProductHistoryHeader)
        val history = dialogView()
        assertEquals("Stok Saat Ini: 8 pcs", history.findViewById<TextView>(R.id.tvHistoryCurrentStock).text.toString())
        val list = history.findViewById<RecyclerView>(R.id.rvProductHistory)
        idleUntil("the sales rows") { list.isShown && rows(list).isNotEmpty() }
        val sale = rows(list).single()
        // The sale row shows −2, the invoice, the payment method and 2 × 10.000 = 20.000.
        assertTrue(sale, listOf("-2", "#INV-0001", "CASH", "Rp 20.000").all { it in sale })

        // The restock tab lists the initial stock of 10.
        click(history, R.id.chipTabRestock)
        idleUntil("the restock rows") { rows(list).isNotEmpty() }
        assertTrue(rows(list).toString(), rows(list).single().let { "Stok Awal" in it && "10" in it })

        // Switching back to sales and tapping the row opens that transaction's detail screen.
        click(history, R.id.chipTabSales)
        rows(list)
        list.getChildAt(0).performClick()
        val detail = follow(edit, TransactionDetailActivity::class.java)
        assertTrue(shownTexts(detail).toString(), shownTexts(detail).any { "INV-0001" in it })
    }

    /**
     * The cashier's stock screen shows only their own branch, has no edit controls, and supports
     * search, clear and refresh.
     */
    @Test
    fun operatorStockListIsReadOnlyWithSearchAndRefresh() {
        seed(10, Triple("Kopi Susu", 5000.0, 10), Triple("Teh Manis", 2000.0, 0))
        val cashier = signIn("kasir1", "kasir12345", MainActivity::class.java)
        click(cashier, R.id.menuManage)
        val stock = follow(cashier, OperatorStockActivity::class.java)
        // The operator's header shows their own branch without the ▼ picker mark that the owner's
        // header has.
        assertEquals("Cabang Dago", text(stock, R.id.tvHeaderProductBranch))
        idleUntil("the branch's stock") { rows(stock, R.id.recyclerViewManageProducts).size == 2 }
        val shown = rows(stock, R.id.recyclerViewManageProducts)
        // A product with stock 0 is shown as Habis, and the quick edit button is hidden for the
        // operator.
        assertTrue(shown.toString(), shown[0].contains("Kopi Susu") && shown[0].contains("Stok: 10") && shown[1].contains("Habis"))
        assertFalse(row(stock, R.id.recyclerViewManageProducts, "Kopi Susu").findViewById<View>(R.id.btnQuickEditStock).isShown)

        type(stock, R.id.etManageSearch, "teh")
        assertEquals(1, rows(stock, R.id.recyclerViewManageProducts).size)
        click(stock, R.id.btnClearSearchOperator)
        assertEquals(2, rows(stock, R.id.recyclerViewManageProducts).size)

        seed(10, Triple("Gula Aren", 1000.0, 4))
        pull(stock, R.id.swipeRefreshManageProducts)
        idleUntil("the refreshed stock") { rows(stock, R.id.recyclerViewManageProducts).size == 3 }
        assertEquals("Stok berhasil diperbarui!", lastToast())
    }

    /**
     * Moves 3 of branch 11's 6 Roti Bakar to branch 10. The cashier of the receiving branch must
     * then see the transfer in notifications.
     */
    @Test
    fun stockTransferMovesStockAndTheReceivingBranchSeesIt() {
        seed(10, Triple("Kopi Susu", 5000.0, 10))
        seed(11, Triple("Roti Bakar", 6000.0, 6))
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        click(home, R.id.menuStockTransfer)
        val transfer = follow(home, StockTransferActivity::class.java)
        val source = transfer.findViewById<Spinner>(R.id.spinnerSourceBranch)
        val dest = transfer.findViewById<Spinner>(R.id.spinnerDestBranch)
        idleUntil("the branches") { source.adapter?.count == 2 }
        // Index 1 is Cabang Buah Batu, and the destination then reads Cabang Dago.
        source.setSelection(1)
        idleUntil("Cabang Buah Batu's products") { transfer.findViewById<AutoCompleteTextView>(R.id.actvSelectProduct).adapter?.count == 1 }
        assertEquals(listOf("Cabang Buah Batu", "Cabang Dago"), listOf(source.selectedItem, dest.selectedItem))

        val product = transfer.findViewById<AutoCompleteTextView>(R.id.actvSelectProduct)
        assertEquals("Roti Bakar (Stok: 6)", product.adapter.getItem(0).toString())
        click(transfer, R.id.actvSelectProduct)
        product.listSelection = 0
        product.performCompletion()
        assertEquals("6 pcs", text(transfer, R.id.tvSourceStockCount))
        // The quantity starts at 1, so +1 +1 −1 +1 gives 3.
        click(transfer, R.id.btnPlusTransferQty)
        click(transfer, R.id.btnPlusTransferQty)
        click(transfer, R.id.btnMinusTransferQty)
        click(transfer, R.id.btnPlusTransferQty)
        assertEquals("3", text(transfer, R.id.tvTransferQtyDisplay))
        click(transfer, R.id.btnSubmitTransfer)
        idleUntil("the transfer") { lastToast() == "Transfer stok berhasil dikirim!" }
        // Branch 11's stock on the server drops from 6 to 3.
        assertEquals(3, serverProducts(11).single().getInt("stock"))

        // After logging out and signing in as kasir1 of Cabang Dago, the incoming transfer appears
        // in the cashier's notifications.
        click(transfer, R.id.menuDrawerLogout)
        click(dialogView(), R.id.btnConfirmLogout)
        val cashier = signIn("kasir1", "kasir12345", MainActivity::class.java)
        idleUntil("the transfer notice") { cashier.findViewById<View>(R.id.btnNotifications).isShown }
        click(cashier, R.id.btnNotifications)
        val incoming = dialogView().findViewById<RecyclerView>(R.id.rvDialogTransfers)
        idleUntil("the incoming transfer") { rows(incoming).isNotEmpty() }
        assertTrue(rows(incoming).toString(), rows(incoming).single().let { "Roti Bakar" in it && "Dari: Cabang Buah Batu" in it && "3 pcs" in it })
    }

    /**
     * Opens branch assignment from the product screen and checks that starting the app again
     * reopens it. Saving Teh Manis into branch 10 with stock 4 must reach both the server and the
     * local store and clear the remembered screen.
     */
    @Test
    fun branchAssignmentOpensFromTheProductsScreenSavesInitialStockThroughTheServerAndIsReopenedAtStart() {
        seed(10, Triple("Kopi Susu", 5000.0, 10))
        seed(11, Triple("Teh Manis", 2000.0, 5))
        val products = ownerProductsOf("Cabang Dago")
        click(products, R.id.btnAssignStoreProducts)
        follow(products, SelectStoreProductsActivity::class.java)
        // The app closed on this screen starts on it again.
        val relaunch = open(LoginActivity::class.java)
        // Drains every activity the login screen started; the owner home and the assignment screen
        // must both be among them.
        val started = generateSequence { shadowOf(relaunch).nextStartedActivity }.toList()
        assertEquals(setOf(OwnerMainActivity::class.java.name, SelectStoreProductsActivity::class.java.name), started.map { it.component!!.className }.toSet())
        val assign = open(SelectStoreProductsActivity::class.java, started.single { it.component!!.className == SelectStoreProductsActivity::class.java.name })

        // The catalog lists both branches' products, and the ones already in Cabang Dago start
        // checked.
        idleUntil("the catalog") { rows(assign, R.id.recyclerViewSelectProducts).size == 2 }
        assertEquals("Cabang Dago", assign.findViewById<Spinner>(R.id.spinnerSelectBranch).selectedItem)
        val teh = row(assign, R.id.recyclerViewSelectProducts, "Teh Manis")
        assertFalse(teh.findViewById<CheckBox>(R.id.selectProductCheckbox).isChecked)
        assertTrue(row(assign, R.id.recyclerViewSelectProducts, "Kopi Susu").findViewById<CheckBox>(R.id.selectProductCheckbox).isChecked)
        // Checking Teh Manis and entering stock 4 adds it to branch 10 on save.
        teh.performClick()
        type(teh, R.id.etSelectProductStock, "4")
        click(assign, R.id.btnSaveAssignments)
        idleUntil("the save") { assign.isFinishing }
        assertEquals("Barang cabang beserta stok berhasil diperbarui & disinkronkan!", lastToast())
        assertEquals(mapOf("Kopi Susu" to 10, "Teh Manis" to 4), serverProducts(10).associate { it.getString("name") to it.getInt("stock") })
        assertEquals(mapOf("Kopi Susu" to 10, "Teh Manis" to 4), DatabaseHelper(app).getProductsByStore(10).associate { it.name to it.stock })
        // Saving clears the remembered screen, so the next start no longer reopens it.
        assertEquals(null, prefs.getString("last_active_screen", null))
    }

    /** Lets the screen's delayed posts (the tour waits 400 ms for layout) run. */
    private fun later() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))

    /** The tour's step on screen: its title and button, which is then pressed. */
    private fun tourStep(): Pair<String, String> {
        // Waits before reading because the tour shows each step after a delay, and waits again
        // after pressing so the next step or screen can appear.
        later()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        val label = button.text.toString()
        button.performClick()
        later()
        return title to label
    }

    /**
     * Registers and verifies a new owner through the API with the server's last OTP, then walks
     * the tour. Each step is read and its button pressed, and some buttons move to the next
     * screen.
     */
    @Test
    fun firstRunTourLeadsFromWelcomeThroughProductsAndTheFormToCheckout() {
        api("register_owner", "", JSONObject().put("username", "tokobaru").put("email", "baru@syvofen.test")
            .put("brand_name", "Toko Baru").put("password", "rahasia123").toString())
        api("verify_otp", "", JSONObject().put("email", "baru@syvofen.test").put("otp_code", server.lastOtp("baru@syvofen.test")).toString())
        val home = signIn("tokobaru", "rahasia123", OwnerMainActivity::class.java)

        assertEquals("Selamat Datang! 👋" to "Mulai Panduan", tourStep())
        val products = follow(home, ProductActivity::class.java)
        assertEquals("Tambah Barang Baru" to "Lanjut", tourStep())
        val form = follow(products, AddEditProductActivity::class.java)
        assertEquals("Tambah Barang Baru", text(form, R.id.tvAddEditTitle))
        assertEquals(listOf("Nama Barang" to "Lanjut", "Kategori Barang" to "Lanjut", "Harga Jual & Modal" to "Lanjut",
            "Stok Awal Barang" to "Lanjut", "Simpan Produk" to "Lanjut: Cara Checkout di Kasir >"), List(5) { tourStep() })
        // The last form step closes the form and opens the cashier screen.
        assertTrue(form.isFinishing)
        val cashier = follow(form, MainActivity::class.java)
        assertEquals(listOf("Pilih Barang" to "Lanjut", "Scan Barcode" to "Lanjut", "Bayar" to "Lanjut: Laporan & AI >"), List(3) { tourStep() })
        val back = follow(cashier, OwnerMainActivity::class.java)
        assertEquals(listOf("Tanya AI Asisten" to "Lanjut", "Laporan & Insight Bisnis" to "Selesai Panduan & Siap Jualan! 🎉"), List(2) { tourStep() })
        // After the final step the tour is marked done for this user.
        assertFalse(InAppTutorialHelper.shouldShowTutorial(back, prefs.getInt("user_id", 0)))
    }

    /**
     * On the free tier, picking a photo shows the paywall. A new owner with no branch is refused
     * before the add form opens.
     */
    @Test
    fun freeTierPhotoPickShowsPaywallAndAnOwnerWithoutBranchCannotAdd() {
        val screen = ownerProductsOf("Cabang Dago")
        click(screen, R.id.fabAddProduct)
        val form = follow(screen, AddEditProductActivity::class.java)
        click(form, R.id.btnPickImage)
        assertTrue(shownTexts(dialogView()).any { "fitur Upload Foto Produk hanya tersedia untuk pengguna Premium" in it })
        // No started activity means the image picker never opened.
        assertEquals(null, shadowOf(form).nextStartedActivity)

        click(form, R.id.btnBackAddEdit)
        click(screen, R.id.menuDrawerLogout)
        click(dialogView(), R.id.btnConfirmLogout)
        api("register_owner", "", JSONObject().put("username", "tokobaru").put("email", "baru@syvofen.test")
            .put("brand_name", "Toko Baru").put("password", "rahasia123").toString())
        api("verify_otp", "", JSONObject().put("email", "baru@syvofen.test").put("otp_code", server.lastOtp("baru@syvofen.test")).toString())
        val home = signIn("tokobaru", "rahasia123", OwnerMainActivity::class.java)
        click(home, R.id.menuManage)
        val empty = follow(home, ProductActivity::class.java)
        click(empty, R.id.fabAddProduct)
        idleUntil("the branch lookup") { lastToast() == "Silakan buat cabang toko fisik terlebih dahulu." }
        // Drains every started activity to check that none of them was the add form.
        assertTrue(generateSequence { shadowOf(empty).nextStartedActivity }.none { it.component?.className == AddEditProductActivity::class.java.name })
    }

    /**
     * Checks each refusal in the transfer screen: a cashier is turned away, then the owner is
     * refused for a missing product, a quantity below 1, a quantity above stock and a matching
     * source and destination.
     */
    @Test
    fun stockTransferRefusesNonOwnersSameBranchMissingProductAndQuantitiesOutsideTheStock() {
        seed(10, Triple("Kopi Susu", 5000.0, 2))
        val cashier = signIn("kasir1", "kasir12345", MainActivity::class.java)
        val refused = open(StockTransferActivity::class.java)
        assertTrue(refused.isFinishing)
        assertEquals("Transfer stok cabang khusus untuk Owner", lastToast())
        click(cashier, R.id.menuDrawerLogout)
        click(dialogView(), R.id.btnConfirmLogout)

        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        click(home, R.id.menuStockTransfer)
        val transfer = follow(home, StockTransferActivity::class.java)
        val product = transfer.findViewById<AutoCompleteTextView>(R.id.actvSelectProduct)
        idleUntil("Cabang Dago's products") { product.adapter?.count == 1 }
        click(transfer, R.id.btnSubmitTransfer)
        assertEquals("Pilih produk asal yang akan ditransfer!", lastToast())
        // Pressing + before a product is picked is refused.
        click(transfer, R.id.btnPlusTransferQty)
        assertEquals("Pilih produk terlebih dahulu!", lastToast())

        click(transfer, R.id.actvSelectProduct)
        product.listSelection = 0
        product.performCompletion()
        click(transfer, R.id.btnMinusTransferQty)
        // The quantity starts at 1, so − is refused with the minimum message.
        assertEquals("Jumlah transfer minimal 1!", lastToast())
        click(transfer, R.id.btnPlusTransferQty)
        click(transfer, R.id.btnPlusTransferQty)
        // With a stock of 2, the second + is refused and the count stays at 2.
        assertEquals("Jumlah transfer tidak boleh melebihi stok tersedia (2 pcs)!", lastToast())
        assertEquals("2", text(transfer, R.id.tvTransferQtyDisplay))
        click(transfer, R.id.btnSubmitTransfer)
        // Source and destination are both Cabang Dago here, so the submit is refused and branch 10
        // keeps its stock of 2 on the server.
        assertEquals("Cabang asal dan tujuan tidak boleh sama!", lastToast())
        assertEquals(2, serverProducts(10).single().getInt("stock"))
    }

    /**
     * An empty stock field in quick edit is refused. A delete that the server rejects still
     * removes the product locally.
     */
    @Test
    fun quickEditRefusesEmptyStockAndDeleteRefusedByTheCloudStillDeletesLocally() {
        seed(10, Triple("Kopi Susu", 5000.0, 10), Triple("Teh Manis", 2000.0, 5))
        val screen = ownerProductsOf("Cabang Dago")
        idleUntil("Cabang Dago's products") { rows(screen, R.id.recyclerViewManageProducts).size == 2 }

        click(row(screen, R.id.recyclerViewManageProducts, "Kopi Susu"), R.id.btnQuickEditStock)
        // An empty stock value is refused and the stored stock stays 10; the dialog is then
        // dismissed by hand.
        type(dialogView(), R.id.etQuickEditStock, "")
        click(dialogView(), R.id.btnQuickEditSave)
        assertEquals("Harap isi stok dan harga", lastToast())
        assertEquals(10, DatabaseHelper(app).getProductsByStore(10).single { it.name == "Kopi Susu" }.stock)
        ShadowDialog.getLatestDialog().dismiss()

        val teh = serverProducts(10).single { it.getString("name") == "Teh Manis" }.getLong("id")
        // Deleting Teh Manis on the server first makes the app's delete get a not-found answer.
        // The app reports this as a cloud warning while still removing the local copy.
        api("delete_product", "product_id=$teh&store_id=0")
        row(screen, R.id.recyclerViewManageProducts, "Teh Manis").performClick()
        val del = follow(screen, AddEditProductActivity::class.java)
        click(del, R.id.btnDeleteProduct)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the delete") { del.isFinishing }
        assertEquals("Hapus lokal berhasil. Warning cloud: Produk tidak ditemukan.", lastToast())
        assertTrue(DatabaseHelper(app).getProductsByStore(10).none { it.name == "Teh Manis" })
    }
}
