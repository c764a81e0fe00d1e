package com.syvofen.pos

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread

@Config(qualifiers = "w360dp-h640dp") // a common phone; the default 470dp screen leaves the product list no height
class CashierTest : ScreenTest() {
    /**
     * Stock 10 and a 2.000 margin; the cart and checkout totals below are built from its 5.000
     * price.
     */
    private val kopi = Product(barcode = "899001", name = "Kopi Susu", buyPrice = 3000.0, sellPrice = 5000.0, stock = 10)
    /**
     * No buy price is given; only its 4.000 price and stock of 7 enter the totals below.
     */
    private val teh = Product(barcode = "899002", name = "Teh Manis", sellPrice = 4000.0, stock = 7)

    /** The branch's products as the server lists them (get_products). */
    private fun onServer(storeId: Int): Map<String, Product> {
        // Stays null until the callback runs; a failed fetch sets an empty list, so the wait still
        // ends.
        var got: List<Product>? = null
        NetworkClient.fetchProductsFromServer(server.url(), server.token(), storeId, object : NetworkClient.SyncProductsCallback {
            override fun onResult(success: Boolean, products: List<Product>?, message: String?) { got = products ?: emptyList() }
        })
        idleUntil("the server's products") { got != null }
        return got!!.associateBy { it.name }
    }

    /**
     * Advances the main looper by 300 ms after a tap or an edit, so a sheet that opens or
     * refreshes has done so before it is read.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** The text [id] of every row, as the user scrolls through the list. */
    private fun rows(rv: RecyclerView, id: Int): List<String> =
        (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { row(rv, it)?.let { v -> text(v, id) } }.also { rv.scrollToPosition(0) }

    /**
     * Scrolls the position into view first, since findViewHolderForAdapterPosition returns only
     * rows that are laid out; a null result means the row was still not bound.
     */
    private fun row(rv: RecyclerView, position: Int): View? {
        rv.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // a frame: the list lays out its rows
        return rv.findViewHolderForAdapterPosition(position)?.itemView
    }

    /**
     * Finds the row whose nameId text equals name and fails the test when no row has it. rows
     * scrolls back to the top, and then the positional row scrolls to the match.
     */
    private fun row(rv: RecyclerView, nameId: Int, name: String): View =
        row(rv, rows(rv, nameId).indexOf(name).also { assertTrue("no row $name", it >= 0) })!!

    /**
     * Product names in list order, read row by row.
     */
    private fun listed(a: Activity): List<String> = rows(a.findViewById(R.id.rvProducts), R.id.productName)

    private fun product(a: Activity, name: String) = row(a.findViewById(R.id.rvProducts), R.id.productName, name)

    private fun cartLine(a: Activity, name: String) = row(a.findViewById(R.id.rvCart), R.id.cartItemName, name)

    /** Taps a list row; rows answer after their press animation. */
    private fun tap(row: View) {
        // The click must be handled, and the frame that follows lets the row's response run.
        assertTrue(row.performClick())
        frame()
    }

    /**
     * The latest dialog must be showing; its decor view lets the id-based helpers find views
     * inside it.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }.window!!.decorView

    /**
     * Reads the AlertDialog's own title view through the appcompat id.
     */
    private fun title(d: AlertDialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun cashier(): MainActivity {
        // kasir1 lands in the register directly; the wait ensures the branch's products are listed
        // before a test taps a row.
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
        // The picker lists all branches first, then Dago and then Buah Batu, so branch 1 is Dago
        // and branch 2 is Buah Batu.
        assertEquals(listOf("Semua Cabang Toko", "Cabang Dago", "Cabang Buah Batu"), (0 until picker.listView.count).map { picker.listView.adapter.getItem(it).toString() })
        // Both the position and the id are the branch index; the list refills afterwards, so
        // callers wait for the expected products.
        picker.listView.performItemClick(null, branch, branch.toLong())
        return a
    }

    private fun addToCart(a: Activity, name: String, qty: Int) {
        // Opens the quantity sheet from the row's add button; the frame lets it show before the
        // quantity is typed.
        click(product(a, name), R.id.btnAddToCart)
        frame()
        type(dialog(), R.id.tvQtyValue, qty.toString())
        click(dialog(), R.id.btnConfirmAddToCart)
    }

    /** Pays the cart; returns the receipt. */
    private fun pay(a: Activity, method: Int, cash: String? = null, customer: String? = null): View {
        click(a, R.id.btnCheckout)
        val d = dialog()
        // The method's radio button is clicked before any amount is typed.
        d.findViewById<RadioButton>(method).performClick()
        cash?.let { type(d, R.id.etCashAmount, it) }
        customer?.let { type(d, R.id.etCustomerName, it) }
        click(d, R.id.btnConfirmPayment)
        // When the payment succeeds, the latest dialog is the receipt. When it is refused, as with
        // a kasbon that has no name, it is still the payment dialog.
        return dialog()
    }

    @Test
    fun productsOfTheBranchAreListedSearchedRefreshedAndOwnersPickTheBranch() {
        // Dago (10) gets only Kopi, while Buah Batu (11) gets Teh and Roti, so the list shows
        // which branch was picked.
        seed(10, kopi)
        seed(11, teh, Product(barcode = "899003", name = "Roti Bakar", sellPrice = 12000.0, stock = 3))
        val a = ownerCashier(2)
        idleUntil("Buah Batu's products") { listed(a) == listOf("Roti Bakar", "Teh Manis") }
        assertEquals("Kasir: owner | Cabang Buah Batu ▼", text(a, R.id.tvHeaderCashierBranch))

        // Search narrows the list to matching names; clearing the field restores the full list
        // before the refresh.
        type(a, R.id.etSearchProduct, "teh")
        assertEquals(listOf("Teh Manis"), listed(a))
        type(a, R.id.etSearchProduct, "")

        // Added on the server only; it appears after the pull-to-refresh, listed in name order
        // with the others.
        seed(11, Product(barcode = "899004", name = "Air Mineral", sellPrice = 3000.0, stock = 20))
        pull(a.findViewById(R.id.swipeRefreshMain))
        idleUntil("the refreshed list") { listed(a) == listOf("Air Mineral", "Roti Bakar", "Teh Manis") }
        assertEquals("Data produk berhasil diperbarui!", lastToast())
    }

    @Test
    fun aScannedBarcodeOpensItsProductAndAnUnknownCodeIsReported() {
        seed(10, kopi, teh)
        val a = cashier()
        // The scan button starts CustomScannerActivity for a result. Feeding back a known barcode
        // opens that product's add-to-cart sheet.
        click(a, R.id.btnScan)
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals(CustomScannerActivity::class.java.name, scan.intent.component?.className)
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "899002"))
        assertEquals("Teh Manis", text(dialog(), R.id.tvSheetProductName))
        // Dismissed so the sheet does not count as the showing dialog after the next scan.
        ShadowDialog.getLatestDialog().dismiss()

        click(a, R.id.btnScan)
        // An unknown code shows only a toast.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "123"))
        assertEquals("Produk dengan barcode 123 tidak ditemukan", lastToast())
    }

    @Test
    fun theCartTakesQuantityCappedAtStockAndADiscountPersistsAndIsEdited() {
        // Kopi has stock 5, so the typed 9 is capped at 5. The 500 per-unit discount gives 5 ×
        // (5.000 − 500) = 22.500, and 2 Teh at 4.000 bring the cart to 30.500.
        seed(10, kopi.copy(stock = 5), teh)
        val a = cashier()
        click(product(a, "Kopi Susu"), R.id.btnAddToCart)
        frame()
        val sheet = dialog()
        type(sheet, R.id.tvQtyValue, "9")
        frame()
        assertEquals("Maksimal stok: 5", lastToast())
        assertEquals("5", text(sheet, R.id.tvQtyValue))
        type(sheet, R.id.etNego, "500")
        assertEquals("Rp 22.500", text(sheet, R.id.tvTotalValue))
        click(sheet, R.id.btnConfirmAddToCart)
        addToCart(a, "Teh Manis", 2)
        assertEquals("Rp 30.500", text(a, R.id.tvCartTotal))
        // All 5 cups are in the cart, so the product row shows none left.
        assertEquals("Stok: Habis", text(product(a, "Kopi Susu"), R.id.productStock))

        val again = open(MainActivity::class.java) // the cart is kept in the database
        val line = cartLine(again, "Kopi Susu")
        // The line shows the discounted unit price, the total discount 5 × 500 = 2.500 and the
        // quantity.
        assertEquals(listOf("Rp 4.500", "Diskon: -Rp 2.500", "5"), listOf(text(line, R.id.cartItemPrice), text(line, R.id.cartItemDiscount), text(line, R.id.cartItemQty)))
        click(line, R.id.btnPlusCart)
        // Plus is refused once the line reaches the stock of 5.
        assertEquals("Stok tidak mencukupi (Maks: 5)", lastToast())
        // Four cups at 4.500 plus the two Teh give 18.000 + 8.000 = 26.000.
        click(cartLine(again, "Kopi Susu"), R.id.btnMinusCart)
        assertEquals("Rp 26.000", text(again, R.id.tvCartTotal))
        click(cartLine(again, "Teh Manis"), R.id.btnDeleteCart)
        assertEquals(listOf("Kopi Susu"), rows(again.findViewById(R.id.rvCart), R.id.cartItemName))

        // Tapping a cart line reopens the sheet in edit mode. Clearing the discount and setting
        // the quantity to 2 gives 2 × 5.000 = 10.000.
        tap(cartLine(again, "Kopi Susu"))
        assertEquals("Simpan Perubahan", text(dialog(), R.id.btnConfirmAddToCart))
        type(dialog(), R.id.etNego, "")
        type(dialog(), R.id.tvQtyValue, "2")
        click(dialog(), R.id.btnConfirmAddToCart)
        assertEquals("Rp 10.000", text(again, R.id.tvCartTotal))
    }

    @Test
    fun checkoutByCashQrisTransferAndKasbonLowersStockUploadsAndCountsToday() {
        seed(10, kopi, teh)
        val players = mutableListOf<MediaPlayer>()
        // Every source gets a default MediaInfo so the shadow players can play, and each created
        // player is collected so the test can check that one plays after payment.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val a = cashier()
        // Checkout with an empty cart is refused with a toast.
        click(a, R.id.btnCheckout)
        assertEquals("Keranjang masih kosong!", lastToast())

        // Three cups make 15.000: a cash amount of 10.000 is refused, and 20.000 shows a change of
        // 5.000 on both the dialog and the receipt.
        addToCart(a, "Kopi Susu", 3)
        click(a, R.id.btnCheckout)
        val payment = dialog()
        type(payment, R.id.etCashAmount, "10000")
        click(payment, R.id.btnConfirmPayment)
        assertEquals("Uang yang diterima kurang dari total belanja!", lastToast())
        type(payment, R.id.etCashAmount, "20000")
        assertEquals("Kembalian: Rp 5.000", text(payment, R.id.tvChange))
        click(payment, R.id.btnConfirmPayment)
        assertTrue(text(dialog(), R.id.tvReceiptChange).endsWith("Kembali: Rp 5.000"))
        assertTrue(players.any { it.isPlaying })
        // The upload runs asynchronously; its success toast marks the sale as stored on the
        // server.
        idleUntil("the sale to upload") { lastToast() == "Transaksi otomatis tersinkron ke cloud!" }

        // One Teh each by QRIS and by transfer; the receipt labels them QRIS and TF.
        for ((method, label) in listOf(R.id.rbQris to "QRIS", R.id.rbTransfer to "TF")) {
            addToCart(a, "Teh Manis", 1)
            assertEquals("Bayar: $label", text(pay(a, method), R.id.tvReceiptPayment))
        }
        // A kasbon is refused without a customer name; the payment dialog stays open, so the name
        // is typed and the payment confirmed again.
        addToCart(a, "Teh Manis", 2)
        pay(a, R.id.rbKasbon)
        assertEquals("Nama pelanggan wajib diisi untuk Kasbon!", lastToast())
        type(dialog(), R.id.etCustomerName, "Bu Ani")
        click(dialog(), R.id.btnConfirmPayment)
        assertEquals("Bayar: Kasbon (Bu Ani)", text(dialog(), R.id.tvReceiptPayment))

        // Stock: Kopi 10 − 3 = 7, Teh 7 − 1 − 1 − 2 = 3. Today's sales: 15.000 + 4.000 + 4.000 +
        // 8.000 = 31.000 over four transactions.
        assertEquals("Stok: 7", text(product(a, "Kopi Susu"), R.id.productStock))
        assertEquals("Stok: 3", text(product(a, "Teh Manis"), R.id.productStock))
        assertEquals(listOf("Rp 31.000", "4 transaksi"), listOf(text(a, R.id.tvTodaySales), text(a, R.id.tvTodayCount)))
        // Each sale, the kasbon included, has lowered the server's stock to the same numbers.
        idleUntil("every sale on the server") { onServer(10).let { it["Kopi Susu"]!!.stock == 7 && it["Teh Manis"]!!.stock == 3 } }
    }

    @Test
    @Config(shadows = [HostPdfDocument::class])
    fun theReceiptPrintsToTheSavedBluetoothPrinterAndSharesAsPdf() {
        seed(10, kopi)
        // The device returned by pairedPrinter; saving it in settings gives the receipt's print
        // button a target.
        val printer = pairedPrinter("RPP02 Printer", "00:11:22:33:44:55")
        val a = cashier()
        click(a, R.id.menuSettings)
        val settings = follow(a, SettingsActivity::class.java)
        // The printer section is opened and the printer saved before any sale is made.
        click(settings, R.id.llPrinterHeaderClickable)
        click(settings, R.id.btnSavePrinter)

        addToCart(a, "Kopi Susu", 2)
        val receipt = pay(a, R.id.rbCash, cash = "10000")
        // Kept so it can be found in the printed bytes.
        val invoice = text(receipt, R.id.tvReceiptInvoice)
        // The host's printer: the shadow socket every RFCOMM connection to it gets.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        var bytes: ByteArray? = null
        // readBytes blocks until the stream ends, so it runs on its own thread while the main
        // thread drives the print; join waits at most 5 seconds.
        val reader = thread { bytes = sink.readBytes() }
        click(receipt, R.id.btnPrintReceipt)
        idleUntil("the print to finish") { lastToast() == "Struk berhasil dicetak" }
        reader.join(5000)
        // ISO-8859-1 maps each byte to one char, so the text checks below see the bytes unchanged.
        val printed = String(bytes!!, Charsets.ISO_8859_1)
        assertTrue(printed.startsWith("\u001B@"))
        // The invoice, the item name, the total label and the 10.000 amount must all appear in the
        // printed text.
        assertTrue(listOf(invoice, "Kopi Susu", "TOTAL", "10.000").all { printed.contains(it) })

        click(receipt, R.id.btnShareReceipt)
        // Sharing starts a chooser whose EXTRA_INTENT holds the actual share intent.
        val chooser = shadowOf(a).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", share.type)
        val pdf = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The PDF is served through the app's FileProvider authority, and its first four bytes
        // must be the PDF header.
        assertEquals("com.syvofen.pos.fileprovider", pdf.authority)
        assertEquals("%PDF", String(app.contentResolver.openInputStream(pdf)!!.readBytes().copyOf(4)))
    }

    @Test
    fun anIncomingTransferShowsTheBellAndReceivingItAddsTheStock() {
        // Buah Batu (11) has 10 Teh and Dago (10) has 2. The cashier session is opened and closed
        // before the transfer is sent, so the register opened later meets the transfer when it
        // starts.
        seed(11, teh.copy(stock = 10))
        seed(10, teh.copy(stock = 2))
        cashier().finish()
        var sent: Boolean? = null // the owner sends 3 from Buah Batu as StockTransferActivity does
        // The server's id of Teh Manis in store 11 is passed for both product arguments; 3 pcs go
        // from store 11 to store 10.
        val id = onServer(11)["Teh Manis"]!!.id.toInt()
        NetworkClient.transferStock(server.url(), server.token(), 11, 10, id, id, 3, 2, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { sent = success }
        })
        idleUntil("the transfer to be sent") { sent == true }
        val a = open(MainActivity::class.java)
        val bell = a.findViewById<View>(R.id.btnNotifications)
        // The bell appears once the register has found the pending transfer.
        idleUntil("the bell") { bell.visibility == View.VISIBLE }
        click(a, R.id.btnNotifications)
        val list = dialog()
        val rv = list.findViewById<RecyclerView>(R.id.rvDialogTransfers)
        idleUntil("the transfers") { (rv.adapter?.itemCount ?: 0) > 0 }
        val row = row(rv, 0)!!
        assertEquals(listOf("Teh Manis", "Dari: Cabang Buah Batu", "3 pcs"), listOf(R.id.tvProductName, R.id.tvSourceStore, R.id.tvQty).map { text(row, it) })
        // Accepting asks for confirmation in an AlertDialog titled Terima Barang.
        click(row, R.id.btnTerima)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Terima Barang", title(confirm))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After acceptance the list shows its empty view and the bell hides; Dago's Teh goes from
        // 2 to 2 + 3 = 5.
        idleUntil("the list to empty") { list.findViewById<View>(R.id.tvDialogEmpty).visibility == View.VISIBLE && bell.visibility == View.GONE }
        assertEquals("Stok: 5", text(product(a, "Teh Manis"), R.id.productStock))
    }

    @Test
    fun theOwnersQuickEditChangesStockAndPriceAndLogsARestock() {
        seed(10, kopi)
        val a = ownerCashier(1)
        idleUntil("Dago's products") { listed(a) == listOf("Kopi Susu") }
        // Tapping the product row as the owner opens the quick edit, which starts at the current
        // stock of 10.
        tap(product(a, "Kopi Susu"))
        val edit = dialog()
        assertEquals("10", text(edit, R.id.etQuickEditStock))
        // Two plus taps raise 10 to 12; the typed price is shown grouped as 6.000.
        click(edit, R.id.btnPlusStock)
        click(edit, R.id.btnPlusStock)
        type(edit, R.id.etQuickEditPrice, "6000")
        assertEquals("6.000", text(edit, R.id.etQuickEditPrice))
        click(edit, R.id.btnQuickEditSave)
        // Saving updates the product both locally and on the server; the toast marks both as done.
        idleUntil("the edit to sync") { lastToast() == "Berhasil update & sinkron!" }
        val row = product(a, "Kopi Susu")
        assertEquals(listOf("Rp 6.000", "Stok: 12"), listOf(text(row, R.id.productPrice), text(row, R.id.productStock)))
        // The server holds the same stock and price, and its id is used to find the local stock
        // log.
        val id = onServer(10)["Kopi Susu"]!!.let { assertEquals(12, it.stock); assertEquals(6000.0, it.sellPrice, 0.0); it.id }
        // Exactly one log comes from the quick edit, and it holds the stock before and after.
        val log = DatabaseHelper(app).getProductStockLogs(id, "Kopi Susu", 10).single { it.source == "kasir_quick_edit" }
        assertEquals(listOf(10, 12), listOf(log.stockBefore, log.stockAfter))
    }

    @Test
    fun onStartOfflineProductsAndSalesGoUpThenProductsAndSalesComeDown() {
        seed(10, kopi)
        // One sign-in first so the session and the product list exist locally; the steps below
        // then run with no register open.
        val first = cashier()
        first.finish()
        val db = DatabaseHelper(app)
        // isSynced = 0 marks a product created only on this device.
        db.addProduct(Product(barcode = "LOKAL1", name = "Gula Aren", sellPrice = 8000.0, stock = 4, isSynced = 0, storeId = 10))
        // A local sale of 2 cups by user 3, recorded but never uploaded.
        db.checkout(listOf(CartItem(db.getProductByBarcode("899001")!!, 2)), "CASH", 10000.0, 10, 3)
        val today = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        var up: Boolean? = null // a sale made on another device of the branch
        // A sale uploaded straight to the server for store 10, standing for another device of the
        // branch, dated now so it counts as today's.
        NetworkClient.uploadTransactionsToServer(server.url(), server.token(), listOf(Transaction(invoiceNumber = "INV-LAIN-1", totalAmount = 4000.0, cashReceived = 4000.0,
            changeReturned = 0.0, paymentMethod = "QRIS", createdAt = today, storeId = 10, cashierUserId = 3)), object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { up = success }
        })
        idleUntil("the other device's sale") { up != null }

        // Opening the register uploads the pending product and sale and brings the server's data
        // down; the wait needs both today's count of 2 and the new product.
        val a = open(MainActivity::class.java)
        idleUntil("the sync to finish") { text(a, R.id.tvTodayCount) == "2 transaksi" && "Gula Aren" in listed(a) }
        assertTrue(ShadowToast.showedToast("Otomatis menyinkronkan 1 produk offline!"))
        assertTrue(ShadowToast.showedToast("Otomatis menyinkronkan 1 transaksi tertunda ke cloud!"))
        // 10.000 from the local sale plus 4.000 from the other device.
        assertEquals("Rp 14.000", text(a, R.id.tvTodaySales))
        // Server stock: Kopi 10 − 2 = 8, and Gula Aren's 4 as uploaded.
        assertEquals(listOf(8, 4), onServer(10).let { listOf(it["Kopi Susu"]!!.stock, it["Gula Aren"]!!.stock) })
        // The local sale is now marked as synced.
        assertTrue(db.getUnsyncedTransactions().isEmpty())
    }

    @Test
    fun editingAKasbonSaleChecksOutUnderTheSameInvoice() {
        seed(10, kopi)
        val a = cashier()
        addToCart(a, "Kopi Susu", 2)
        // A kasbon of 2 cups leaves stock at 8; its invoice is read from the receipt.
        val invoice = text(pay(a, R.id.rbKasbon, customer = "Bu Ani"), R.id.tvReceiptInvoice)
        val db = DatabaseHelper(app)
        // The detail screen receives the stored transaction as its transaction extra.
        val detail = open(TransactionDetailActivity::class.java, Intent(app, TransactionDetailActivity::class.java).putExtra("transaction", db.getTransactionByInvoice(invoice)))
        // Editing opens the register with the sale's lines back in the cart.
        click(detail, R.id.btnEditKasbon)
        val edit = follow(detail, MainActivity::class.java)
        // Waits for the pending-transaction sync toast before checking the restored stock.
        idleUntil("the returned stock to reach the server") { ShadowToast.showedToast("Otomatis menyinkronkan 1 transaksi tertunda ke cloud!") }
        assertEquals("Mengedit transaksi $invoice", text(edit, R.id.tvEditingInvoice))
        assertEquals("Stok: 8", text(product(edit, "Kopi Susu"), R.id.productStock)) // 10 back in stock, 2 in the cart again
        // The line rises to 3, and paying as kasbon again reuses the same invoice number.
        click(cartLine(edit, "Kopi Susu"), R.id.btnPlusCart)
        assertEquals(invoice, text(pay(edit, R.id.rbKasbon, customer = "Bu Ani"), R.id.tvReceiptInvoice))
        // The editing banner hides once the edited sale is paid.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.llEditingBanner).visibility)
        // The invoice still names a single transaction, now with 3 cups, and no second sale
        // exists; stock ends at 10 − 3 = 7.
        assertEquals(listOf(3), db.getAllTransactions().filter { it.invoiceNumber == invoice }.map { it.items.single().quantity })
        assertEquals(1, db.getAllTransactions().size)
        assertEquals(7, db.getProductByBarcode("899001")!!.stock)
    }

    @Test
    fun theCheckoutStageOfTheTutorialWalksThroughTheScreenAndHandsOverToTheOwnerHome() {
        seed(10, kopi)
        // An owner session is set up first; the tutorial hands over to OwnerMainActivity.
        signIn("owner", "owner12345", OwnerMainActivity::class.java)
        val a = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("EXTRA_START_TUTORIAL_STAGE", "CHECKOUT"))
        // 500 ms lets the first step's dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val titles = mutableListOf<String>()
        // Each step is an AlertDialog; its positive button and an idle bring up the next one,
        // three steps in all.
        repeat(3) {
            val step = ShadowDialog.getLatestDialog() as AlertDialog
            titles.add(title(step))
            step.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("Pilih Barang", "Scan Barcode", "Bayar"), titles)
        // After the last step the register starts the owner's home at the AI_REPORT stage and
        // finishes itself.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(OwnerMainActivity::class.java.name, next.component?.className)
        assertEquals("AI_REPORT", next.getStringExtra("EXTRA_START_TUTORIAL_STAGE"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aNegotiatedPriceReplacesPriceAndDiscountAndAnEditedLineIsCappedAtStock() {
        seed(10, kopi)
        val a = ownerCashier(1)
        idleUntil("Dago's products") { listed(a) == listOf("Kopi Susu") }
        click(product(a, "Kopi Susu"), R.id.btnAddToCart)
        frame()
        val sheet = dialog()
        // 2 cups with a 500 discount: unit price 4.500, total 9.000.
        type(sheet, R.id.tvQtyValue, "2")
        type(sheet, R.id.etNego, "500")
        assertEquals(listOf("Rp 4.500", "Rp 9.000"), listOf(text(sheet, R.id.tvHargaValue), text(sheet, R.id.tvTotalValue)))
        // The owner's negotiated price replaces both the price and the discount, so 2 × 4.000 =
        // 8.000; the field shows the value grouped.
        type(sheet, R.id.etOwnerNego, "4000")
        assertEquals(listOf("4.000", "Rp 4.000", "Rp 8.000"), listOf(R.id.etOwnerNego, R.id.tvHargaValue, R.id.tvTotalValue).map { text(sheet, it) })
        click(sheet, R.id.btnConfirmAddToCart)
        assertEquals("Rp 8.000", text(a, R.id.tvCartTotal))

        tap(cartLine(a, "Kopi Susu"))
        // Clearing the negotiated price brings back the discounted 4.500, and asking for 12 is
        // capped at the stock of 10: 10 × 4.500 = 45.000.
        type(dialog(), R.id.etOwnerNego, "")
        type(dialog(), R.id.tvQtyValue, "12")
        frame()
        assertEquals("Maksimal stok: 10", lastToast())
        assertEquals(listOf("10", "Rp 45.000"), listOf(R.id.tvQtyValue, R.id.tvTotalValue).map { text(dialog(), it) })
        click(dialog(), R.id.btnConfirmAddToCart)
        assertEquals("Rp 45.000", text(a, R.id.tvCartTotal))
        // All 10 cups are in the cart, so the line shows none remaining.
        assertEquals("Sisa: 0", text(cartLine(a, "Kopi Susu"), R.id.cartItemStock))
    }

    @Test
    fun checkoutStoresEachLineAtItsActivePriceLowersItsStockAndRefusesAnEmptyCart() {
        // Checkout is called on the database directly, with products added locally to store 10.
        val db = DatabaseHelper(app)
        db.addProduct(kopi.copy(storeId = 10))
        db.addProduct(teh.copy(storeId = 10))
        val (k, t) = listOf("899001", "899002").map { db.getProductByBarcode(it)!! }
        // An empty cart yields null and records nothing.
        assertNull(db.checkout(emptyList(), "CASH", 0.0, 10, 3))
        // Kopi 3 × (5.000 − 500) = 13.500 plus Teh 1 at the negotiated 3.500 gives a total of
        // 17.000. Change is 20.000 − 17.000 = 3.000 and the discount is 3 × 500 = 1.500; the
        // negotiated price adds nothing to the discount.
        val sale = db.checkout(listOf(CartItem(k, 3, manualDiscount = 500.0), CartItem(t, 1, negoPrice = 3500.0)), "CASH", 20000.0, 10, 3)!!
        assertEquals(listOf(17000.0, 3000.0, 1500.0), listOf(sale.totalAmount, sale.changeReturned, sale.discount))
        assertEquals(listOf(4500.0, 3500.0), sale.items.map { it.price })
        // The kasbon sale is stored as unpaid (0) while the cash sale is paid (1).
        val kasbon = db.checkout(listOf(CartItem(t, 2)), "Kasbon", 0.0, 10, 3, customerName = "Bu Ani")!!
        assertEquals(listOf(0, 1), listOf(kasbon.isKasbonPaid, sale.isKasbonPaid))
        // Stock: Kopi 10 − 3 = 7, Teh 7 − 1 − 2 = 4.
        assertEquals(listOf(7, 4), listOf(k, t).map { db.getProductById(it.id)!!.stock })
        // Both sales are still waiting for upload, since nothing here sends them.
        assertEquals(setOf(sale.invoiceNumber, kasbon.invoiceNumber), db.getUnsyncedTransactions().map { it.invoiceNumber }.toSet())
    }

    @Test
    fun aSaleMadeWhileTheServerIsDownIsKeptAndCountedButNotMarkedSynced() {
        seed(10, kopi)
        val a = cashier()
        // The server stops after the register has loaded its products, so only the upload fails.
        server.stop()
        addToCart(a, "Kopi Susu", 2)
        assertEquals("Bayar: QRIS", text(pay(a, R.id.rbQris), R.id.tvReceiptPayment))
        // Idling runs the checkout's work, the sleep gives the refused connection time to report
        // from its background thread, and the final idle delivers that result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(500) // the refused upload reports back
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowToast.showedToast("Transaksi otomatis tersinkron ke cloud!"))
        // The sale still counts locally: stock is 10 − 2 = 8, and today shows one sale of 10.000.
        assertEquals("Stok: 8", text(product(a, "Kopi Susu"), R.id.productStock))
        assertEquals(listOf("Rp 10.000", "1 transaksi"), listOf(text(a, R.id.tvTodaySales), text(a, R.id.tvTodayCount)))
        // The sale stays in the unsynced list.
        assertEquals(1, DatabaseHelper(app).getUnsyncedTransactions().size)
        server = com.syvofen.pos.standin.StandInServer.start() // for the test's own clean-up
    }
}
