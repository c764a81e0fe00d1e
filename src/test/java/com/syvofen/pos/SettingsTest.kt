/*
 * Drives the settings and sync screens under Robolectric as a signed-in owner or operator, and
 * checks each outcome through toasts, views, shared preferences, the local database and what the
 * server reports back. Each test signs in with login, opens an activity, types and clicks through
 * its views, then waits with idleUntil for background work to post its result. The sync tests
 * create sales directly with DatabaseHelper.checkout so that unsynced rows exist to upload. The
 * server is queried with api, user and the local get helper. pickImage and PNG answer the image
 * pickers the screen opens.
 */
package com.syvofen.pos

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class SettingsTest : ScreenTest() {

    @Test
    fun ownerSavesProfileAndBrandLocallyAndOnTheStandIn() {
        login("owner", "owner12345")
        val settings = open(SettingsActivity::class.java)
        click(settings, R.id.llProfileHeaderClickable)
        type(settings, R.id.etBrandName, "Toko Makmur")
        type(settings, R.id.etPassword, "owner99999")
        click(settings, R.id.btnSaveSettings)
        // A new password typed without the old one is refused locally, so the second save below is
        // the first one that reaches the server.
        assertEquals("Masukkan password lama untuk mengubah password", lastToast())

        type(settings, R.id.etOldPassword, "owner12345")
        click(settings, R.id.btnSaveSettings)
        // One save produces two toasts, one for the server update and one for the local save; the
        // wait also requires the activity to have finished.
        idleUntil("the profile and brand to reach the stand-in") { ShadowToast.showedToast("Profil berhasil diperbarui") && settings.isFinishing }
        assertTrue(ShadowToast.showedToast("Profil berhasil disimpan ⭐"))
        assertEquals("Toko Makmur", prefs.getString("brand_name", null))

        // Clearing prefs and signing in again with the new password proves the password change
        // reached the server, and that brand_name is restored by the login rather than kept
        // locally.
        prefs.edit().clear().commit()
        login("owner", "owner99999")
        assertEquals("Toko Makmur", prefs.getString("brand_name", null))
    }

    @Test
    fun operatorBiodataIsRefusedWhenTheEmailIsInvalidAndLocksOnceTheStandInSaysVerified() {
        // Makes operator 3 start unverified so the biodata fields are editable; the replace
        // changes nothing unless the seed text matches exactly.
        useSeed { it.replace("\"phone\": \"081200000003\", \"is_verified\": 1", "\"phone\": \"081200000003\", \"is_verified\": 0") }
        login("kasir1", "kasir12345")
        val settings = open(SettingsActivity::class.java)
        // The NIK field becomes enabled only after the screen has loaded the user, so typing waits
        // for that.
        idleUntil { settings.findViewById<EditText>(R.id.etSettingsNik).isEnabled }
        type(settings, R.id.etSettingsEmail, "kasir1-at-syvofen")
        click(settings, R.id.btnSaveSettings)
        // A malformed email is refused before saving, and the screen stays open.
        assertEquals("Format email tidak valid. Masukkan email yang benar (contoh: nama@email.com)", lastToast())
        assertFalse(settings.isFinishing)

        type(settings, R.id.etSettingsEmail, "kasir.satu@syvofen.test")
        type(settings, R.id.etSettingsNik, "3201010101010003")
        click(settings, R.id.btnSaveSettings)
        // The screen finishes right after the tap, before the server answers, so the server's
        // confirmation is awaited separately.
        assertTrue(settings.isFinishing)
        idleUntil("the profile to reach the stand-in") { lastToast() == "Profil berhasil diperbarui" }
        val kasir = user(3)
        assertEquals("kasir.satu@syvofen.test", kasir.getString("email"))
        assertEquals("3201010101010003", kasir.getString("nik"))

        // Owner 2 marks user 3 verified through edit_user and keeps the email and NIK just saved;
        // a freshly opened screen must then lock both fields and show the verified banner.
        api("edit_user", body = JSONObject().put("owner_id", 2).put("id", 3).put("username", "kasir1").put("is_verified", 1)
            .put("email", kasir.getString("email")).put("nik", kasir.getString("nik")).toString())
        val again = open(SettingsActivity::class.java)
        idleUntil("the biodata to lock") { !again.findViewById<EditText>(R.id.etSettingsNik).isEnabled }
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.llVerifiedBanner).visibility)
        assertFalse(again.findViewById<EditText>(R.id.etSettingsEmail).isEnabled)
    }

    @Test
    fun receiptLogoAndProfilePhotoArePickedSavedShownAndUploaded() {
        login("owner", "owner12345")
        val settings = open(SettingsActivity::class.java)

        pickImage(settings, R.id.btnSelectCustomLogo, "content://media/external/images/media/41")
        idleUntil("the logo upload") { lastToast() == "Logo berhasil diunggah." }
        // The picked logo is copied into filesDir, its path is stored in prefs and shown in the
        // preview, and the server then serves the logo for owner 2.
        val logo = File(settings.filesDir, "custom_logo.png")
        assertTrue(logo.length() > 0)
        assertEquals(logo.absolutePath, prefs.getString("custom_receipt_logo_path", null))
        assertNotNull((settings.findViewById<ImageView>(R.id.ivCustomLogoPreview).drawable as BitmapDrawable).bitmap)
        assertEquals(200, get("get_logo&owner_id=2"))

        // The same flow for the profile photo, which is stored as profile_pic.png and served for
        // user 2.
        pickImage(settings, R.id.btnChangeProfilePic, "content://media/external/images/media/42")
        idleUntil("the profile photo upload") { lastToast() == "Foto profil berhasil diunggah." }
        assertEquals(File(settings.filesDir, "profile_pic.png").absolutePath, prefs.getString("profile_image_path", null))
        assertNotNull(settings.findViewById<ImageView>(R.id.ivSettingsProfilePic).drawable)
        assertEquals(200, get("get_profile&user_id=2"))
    }

    @Test
    fun pairedBluetoothPrinterIsListedSavedWithPaperSizeAndTestPrinted() {
        login("kasir1", "kasir12345")
        val adapter = bluetoothOn()
        val printer = adapter.getRemoteDevice("66:02:BD:06:18:7B")
        shadowOf(printer).setName("RPP02N")
        val earbuds = adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(earbuds).setName("Galaxy Buds")
        // Two devices are bonded, but the spinner below must list only the printer, as "name
        // (address)".
        shadowOf(adapter).setBondedDevices(setOf(earbuds, printer))

        val settings = open(SettingsActivity::class.java)
        click(settings, R.id.llPrinterHeaderClickable)
        val spinner = settings.findViewById<Spinner>(R.id.spinnerBluetoothPrinter)
        assertEquals(listOf("RPP02N (66:02:BD:06:18:7B)"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })

        settings.findViewById<RadioGroup>(R.id.rgPaperSize).check(R.id.rb80mm)
        click(settings, R.id.btnSavePrinter)
        // The saved printer shows in the toast and the header subtitle together with the chosen
        // paper size.
        assertEquals("✅ Printer disimpan: RPP02N (80mm)", lastToast())
        assertEquals("Tersimpan: RPP02N (80mm)", text(settings, R.id.tvPrinterHeaderSubtitle))

        // The socket is created before the test print so its output stream sink can be read
        // afterwards.
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        click(settings, R.id.btnTestPrint)
        idleUntil("the test print") { lastToast() == "✅ Test print berhasil!" }
        val sink = shadowOf(socket).outputStreamSink
        val printed = ByteArray(sink.available()).also { sink.read(it) }
        // The printed bytes must start with 0x1B, 0x40 before any text.
        assertEquals(listOf<Byte>(0x1B, 0x40), printed.take(2))
        // ISO-8859-1 maps each byte to one character, so the text can be searched byte for byte;
        // an 80mm paper is reported as 48 columns.
        val text = String(printed, Charsets.ISO_8859_1)
        assertTrue(text, text.contains("=== TEST PRINT ===") && text.contains("Kertas : 80mm (48 kolom)"))
    }

    @Test
    fun freshSyncIsRefusedWhileSalesAreUnsyncedAndOnceSyncedWipesAndRedownloads() {
        login("kasir1", "kasir12345")
        val db = DatabaseHelper(app)
        val kopi = Product(barcode = "899100", name = "Kopi Susu", sellPrice = 15000.0, stock = 20, isSynced = 0, storeId = 10)
        // One unsynced sale of two Kopi Susu, plus a second product created with default fields;
        // after the fresh sync only Kopi Susu may remain.
        val sale = db.checkout(listOf(CartItem(kopi.copy(id = db.addProduct(kopi)), 2)), "Tunai", 30000.0, storeId = 10, cashierUserId = 3)!!
        db.addProduct(Product(barcode = "LOCAL-ONLY", name = "Barang Lokal", storeId = 10))

        val settings = open(SettingsActivity::class.java)
        click(settings, R.id.btnFreshSync)
        val refusal = ShadowDialog.getLatestDialog() as AlertDialog
        // The fresh sync is refused while the sale is unsynced, and the dialog counts the pending
        // sales.
        assertTrue(shownTexts(refusal.window!!.decorView).any { it.contains("• 1 transaksi belum ter-upload") })
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the dialog button so the SyncActivity start exists before follow
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        val sync = follow(settings, SyncActivity::class.java)
        // A full sync on SyncActivity uploads the pending sale, which lets the next fresh sync
        // proceed.
        click(sync, R.id.btnSyncAll)
        idleUntil("the full sync") { text(sync, R.id.tvConsoleLog).contains("SINKRONISASI SELESAI") }

        click(settings, R.id.btnFreshSync)
        val confirm = ShadowDialog.getLatestDialog()
        // After confirming, local data is wiped and downloaded again: the product list, the single
        // invoice coming back from the server with nothing left unsynced, and a real last-sync
        // time.
        click(confirm.window!!.decorView, R.id.btnConfirmSyncDialog)
        idleUntil("the fresh sync") { lastToast() == "Sinkronisasi berhasil! Semua data lokal dan server telah selaras." }
        assertEquals(listOf("Kopi Susu"), DatabaseHelper(app).getAllProducts().map { it.name })
        val downloaded = DatabaseHelper(app).getAllTransactions()
        assertEquals(listOf(sale.invoiceNumber), downloaded.map { it.invoiceNumber })
        assertTrue(DatabaseHelper(app).getUnsyncedTransactions().isEmpty())
        assertTrue(text(settings, R.id.tvLastSyncInfo).startsWith("Terakhir sinkron: ") && !text(settings, R.id.tvLastSyncInfo).endsWith("Belum pernah"))
    }

    @Test
    fun syncScreenSavesConfigUploadsPendingSalesDownloadsWithALimitAndLogsTheFullSync() {
        login("kasir1", "kasir12345")
        val db = DatabaseHelper(app)
        val teh = Product(barcode = "899200", name = "Teh Manis", sellPrice = 5000.0, stock = 50, isSynced = 0, storeId = 10)
        val item = listOf(CartItem(teh.copy(id = db.addProduct(teh)), 1))
        db.checkout(item, "Tunai", 5000.0, storeId = 10, cashierUserId = 3)
        db.checkout(item, "QRIS", 5000.0, storeId = 10, cashierUserId = 3)

        val sync = open(SyncActivity::class.java)
        // An empty URL is refused before anything is saved.
        type(sync, R.id.etServerUrl, "")
        click(sync, R.id.btnSaveConfig)
        assertEquals("URL dan Token tidak boleh kosong!", lastToast())
        type(sync, R.id.etServerUrl, server.url())
        type(sync, R.id.etSyncToken, server.token())
        click(sync, R.id.btnSaveConfig)
        assertEquals("Konfigurasi disimpan.", lastToast())
        // The saved URL gets a trailing slash appended.
        assertEquals(server.url() + "/", prefs.getString("server_url", null))
        // Both checkouts count as unsynced until the upload.
        assertEquals("2 transaksi", text(sync, R.id.tvStatUnsyncedTx))

        click(sync, R.id.btnUploadTxOnly)
        idleUntil("the upload") { text(sync, R.id.tvStatUnsyncedTx) == "0 transaksi" }
        assertTrue(text(sync, R.id.tvConsoleLog).contains("Status transaksi lokal diperbarui menjadi 'Tersinkron'."))

        // With limit 1, exactly one transaction is downloaded even though two were uploaded.
        type(sync, R.id.etSyncLimit, "1")
        click(sync, R.id.btnDownloadTx)
        idleUntil("the download") { text(sync, R.id.tvConsoleLog).contains("Berhasil mengunduh 1 transaksi dari server hosting.") }

        click(sync, R.id.btnSyncAll)
        idleUntil("the full sync") { text(sync, R.id.tvConsoleLog).contains("SINKRONISASI SELESAI") }
        // Only the log after the full-sync marker is checked, so lines from the earlier single
        // steps cannot match.
        val log = text(sync, R.id.tvConsoleLog).substringAfter("MEMULAI SINKRONISASI PENUH")
        var at = 0
        for (step in listOf("Produk offline berhasil terunggah.", "Semua transaksi lokal telah tersinkronisasi. Bersih!",
                "Memulai penarikan riwayat transaksi (Limit: 1)", "Berhasil mengunduh 1 barang cabang dari server.",
                "Memulai penarikan logo struk dari server...", "SINKRONISASI SELESAI")) {
            // Each search starts at the previous match, which enforces order: if the steps are
            // found at 40, 120 and so on, a step logged before its predecessor gives -1 and fails.
            at = log.indexOf(step, at)
            assertTrue("$step not next in:\n$log", at >= 0)
        }
        // last_sync_time is written by this successful full sync; the failing sync test expects it
        // to stay null.
        assertNotNull(prefs.getString("last_sync_time", null))
    }

    @Test
    fun aWrongOldPasswordIsRefusedByTheStandInAndTheOldPasswordStillSignsIn() {
        login("owner", "owner12345")
        val settings = open(SettingsActivity::class.java)
        type(settings, R.id.etOldPassword, "salah12345")
        type(settings, R.id.etPassword, "owner99999")
        click(settings, R.id.btnSaveSettings)
        // The server refuses the wrong old password, yet the screen still finishes after its local
        // save.
        idleUntil("the stand-in's answers") { ShadowToast.showedToast("Gagal update ke server: Password lama salah.") && settings.isFinishing }

        prefs.edit().clear().commit()
        login("owner", "owner12345")
        // Signing in again with the unchanged password still gives owner id 2.
        assertEquals(2, prefs.getInt("user_id", 0))
    }

    @Test
    fun printerSetupRefusesWithoutAPairedPrinterASavedOneOrBluetooth() {
        login("kasir1", "kasir12345")
        val adapter = bluetoothOn()
        val settings = open(SettingsActivity::class.java)
        click(settings, R.id.llPrinterHeaderClickable)
        // With Bluetooth on but nothing bonded, the status says so and both saving and test
        // printing are refused.
        assertEquals("● Tidak ada printer paired", text(settings, R.id.tvPrinterStatus))
        click(settings, R.id.btnSavePrinter)
        assertEquals("Tidak ada printer yang dipilih!", lastToast())
        click(settings, R.id.btnTestPrint)
        assertEquals("Pilih dan simpan printer terlebih dahulu!", lastToast())

        val printer = adapter.getRemoteDevice("66:02:BD:06:18:7B")
        shadowOf(printer).setName("Thermal 58")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // Bonded devices are read again only on refresh, and saving without choosing a size stores
        // 58mm.
        click(settings, R.id.btnRefreshPrinters)
        click(settings, R.id.btnSavePrinter)
        assertEquals("58mm", prefs.getString("printer_paper_size", null))
        shadowOf(adapter).setEnabled(false)
        click(settings, R.id.btnTestPrint)
        // With Bluetooth off, the test print is refused before printing.
        assertEquals("Bluetooth tidak aktif! Aktifkan terlebih dahulu.", lastToast())
    }

    @Test
    fun fullSyncKeepsGoingPastFailingStepsAndKeepsTheSaleUnsynced() {
        login("kasir1", "kasir12345")
        val db = DatabaseHelper(app)
        val roti = Product(barcode = "899300", name = "Roti", sellPrice = 8000.0, stock = 5, storeId = 10)
        db.checkout(listOf(CartItem(roti.copy(id = db.addProduct(roti)), 1)), "Tunai", 8000.0, storeId = 10, cashierUserId = 3)
        val sync = open(SyncActivity::class.java)
        // Replacing the token makes the server calls fail; the full sync must still run every
        // step, log three errors, end with an error summary, keep the sale unsynced and write no
        // sync time.
        type(sync, R.id.etSyncToken, "token-lama")
        click(sync, R.id.btnSaveConfig)
        click(sync, R.id.btnSyncAll)
        idleUntil("the full sync") { text(sync, R.id.tvConsoleLog).contains("SINKRONISASI SELESAI") }
        val log = text(sync, R.id.tvConsoleLog)
        assertTrue(log, log.contains("ERROR Kirim Transaksi") && log.contains("ERROR Tarik Transaksi") && log.contains("ERROR Tarik Barang Cabang"))
        assertTrue(log, log.contains("SINKRONISASI SELESAI DENGAN ERROR") && !log.contains("SUKSES"))
        assertNull(prefs.getString("last_sync_time", null))
        assertEquals("1 transaksi", text(sync, R.id.tvStatUnsyncedTx))
        assertEquals(1, db.getUnsyncedTransactions().size)
    }

    /** Taps [button], then answers the image picker it opened with [uri] as the host's picker would. */
    private fun pickImage(activity: Activity, button: Int, uri: String) {
        // The bytes are registered for the URI before the tap, so when the activity reads the
        // returned URI it gets PNG.
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse(uri), PNG.inputStream())
        click(activity, button)
        // Only an ACTION_GET_CONTENT request is accepted, and the result comes back as RESULT_OK
        // with the URI as the intent's data.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    }

    /**
     * Returns only the HTTP status of a GET to api.php for the given action query; the tests
     * compare it with 200 after an upload.
     */
    private fun get(query: String): Int =
        (URL("${server.url()}/api/api.php?action=$query").openConnection() as HttpURLConnection).responseCode

    companion object {
        /**
         * The image bytes used by pickImage here and by SupportScreensTest's upload_profile call.
         */
        val PNG: ByteArray = java.util.Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==")
    }
}
