/*
 * Robolectric tests of the owner's admin panel, with its operators and branches tabs, and of the
 * super admin dashboard. They run against the test server and drive views, dialogs and toasts.
 * Rows are read from the RecyclerView children that are actually laid out, which is why the class
 * asks for a tall screen. Every load and save answers asynchronously, so tests wait with idleUntil
 * on row counts, dialog texts or the number of toasts shown. The save and delete helpers count
 * toasts before acting, so an earlier toast is never taken for the new answer. Several tests stop
 * the server to check how connection failures are reported.
 */
package com.syvofen.pos

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h1200dp") // a tall screen, so every row of the lists is laid out
class AdminTest : ScreenTest() {

    private fun openAdminPanel(): AdminPanelActivity {
        // Signs in as the owner and opens the admin panel from the home's menu; the returned panel
        // is the activity that home started.
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        click(home, R.id.menuAdmin)
        return follow(home, AdminPanelActivity::class.java)
    }

    /** The rows of the admin panel's tab now shown. */
    private fun rows(panel: AdminPanelActivity): List<View> {
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, and the current tab's
        // page is the view holder at currentItem.
        val pager = panel.findViewById<ViewPager2>(R.id.viewPagerAdmin)
        // Returns no rows while that page is not yet bound, so callers inside idleUntil simply
        // check again.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView
            ?: return emptyList()
        val list = page.findViewById<RecyclerView>(R.id.rvPage)
        // Only rows laid out as children are returned; a row off-screen would be missing.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Each row becomes its shown texts in view order, which is the form the assertions compare.
     */
    private fun rowTexts(panel: AdminPanelActivity) = rows(panel).map { shownTexts(it) }

    /**
     * Takes the first row showing `title` among its texts and throws NoSuchElementException if
     * none does.
     */
    private fun row(panel: AdminPanelActivity, title: String) = rows(panel).first { title in shownTexts(it) }

    /**
     * Selecting the tab switches the pager, and rows() then reads the new page.
     */
    private fun showTab(panel: AdminPanelActivity, index: Int) =
        panel.findViewById<TabLayout>(R.id.tabLayoutAdmin).getTabAt(index)!!.select()

    /**
     * Returns the texts of the latest dialog's window, or an empty list when no dialog has been
     * shown.
     */
    private fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.let { shownTexts(it.window!!.decorView) } ?: emptyList()

    /** Taps a check box or switch (they toggle without a click listener). */
    private fun tap(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
    }

    private fun press(dialog: Dialog, which: Int) {
        // The date picker is a platform android.app.AlertDialog, while the app's forms use the
        // AppCompat one; the two have separate getButton methods, hence the branch.
        val button = if (dialog is AlertDialog) dialog.getButton(which) else (dialog as android.app.AlertDialog).getButton(which)
        button.performClick()
        // Runs the button's posted work before returning, so callers see its result.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Picks a date in the date picker that tapping [field] opens. */
    private fun pickDate(root: View, field: Int, year: Int, month: Int, day: Int) {
        click(root, field)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Takes a calendar month and converts it to DatePicker's zero-based one: pickDate(form,
        // field, 2000, 1, 15) sets January, and the field then shows "2000-01-15".
        picker.updateDate(year, month - 1, day)
        press(picker, DialogInterface.BUTTON_POSITIVE)
    }

    private fun toastAfterSave(root: View, button: Int, what: String): String {
        // Counting toasts before the click means the wait ends only on a toast raised by this
        // save, and the returned text is that answer.
        val before = ShadowToast.shownToastCount()
        click(root, button)
        idleUntil(what) { ShadowToast.shownToastCount() > before }
        return lastToast()!!
    }

    /** Confirms the delete dialog; returns the toast that answers. */
    private fun confirmDelete(): String {
        // Checks that the confirm dialog is the delete question before pressing its positive
        // button.
        assertTrue("Apakah Anda yakin ingin menghapus data ini?" in dialogTexts())
        val before = ShadowToast.shownToastCount()
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE)
        idleUntil("the delete") { ShadowToast.shownToastCount() > before }
        return lastToast()!!
    }

    private fun ownerRows(dash: SuperlayyDashboardActivity): List<View> {
        // The super admin's owners list, again limited to the rows laid out as children.
        val list = dash.findViewById<RecyclerView>(R.id.rvOwnerList)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun ownerRowTexts(dash: SuperlayyDashboardActivity) = ownerRows(dash).map { shownTexts(it) }

    private fun openSuperlayy(): SuperlayyDashboardActivity {
        val dash = signIn("superlayy", "superlayy123", SuperlayyDashboardActivity::class.java)
        // Waits for at least one owner row, so tests can index ownerRows(dash)[0] at once.
        idleUntil("the owners list") { ownerRows(dash).isNotEmpty() }
        return dash
    }

    @Test
    fun adminPanelTabsListTheOwnersOperatorsAndBranches() {
        val panel = openAdminPanel()
        idleUntil("the operators") { rowTexts(panel).size == 2 }
        // Each row shows the name's first two letters in capitals, the name, the role, a branch or
        // full-access line, and the phone; "owner" gives "OW".
        assertEquals(listOf("OW", "owner", "OWNER", "👑 Hak Akses Penuh (Owner)", "📞 081200000002"), rowTexts(panel)[0])
        assertEquals(listOf("KA", "kasir1", "OPERATOR", "🏪 Cabang: Cabang Dago", "📞 081200000003"), rowTexts(panel)[1])
        showTab(panel, 1)
        // Waits until the rows shown are branch rows, whose first text starts "Cabang ke-", rather
        // than the operator rows still showing from the first tab.
        idleUntil("the branches") { rowTexts(panel).firstOrNull()?.firstOrNull()?.startsWith("Cabang ke-") == true }
        // Branches are numbered in list order, and the first is labelled as the main one.
        assertEquals(
            listOf(
                listOf("Cabang ke-1: Cabang Dago", "PUSAT / UTAMA", "📍 Jl. Ir. H. Juanda 100, Bandung", "📞 0221000010"),
                listOf("Cabang ke-2: Cabang Buah Batu", "CABANG AKTIF", "📍 Jl. Buah Batu 55, Bandung", "📞 0221000011")
            ),
            rowTexts(panel)
        )
    }

    @Test
    fun ownerAddsEditsAndDeletesOperatorsWithinTheFreeLimit() {
        val panel = openAdminPanel()
        idleUntil("the operators") { rowTexts(panel).size == 2 }
        click(panel, R.id.fabAddAdmin)
        var form = dialogView()
        assertEquals("Tambah Operator", text(form, R.id.tvDialogAdminTitle))
        assertEquals("OPERATOR", text(form, R.id.etAdminRole))
        type(form, R.id.etAdminName, "kasir2")
        type(form, R.id.etAdminPhone, "081299990002")
        pickDate(form, R.id.etAdminDob, 2000, 1, 15)
        type(form, R.id.etAdminNik, "3201011501000002")
        // An email without "@" is refused before the password is checked. "pendek" has six
        // characters, so the password rule fires next.
        type(form, R.id.etAdminEmail, "kasir2-at-mail")
        type(form, R.id.etAdminAddress, "Jl. Dago 2")
        tap(form, R.id.cbAdminVerified)
        // Position 1 is the second branch, which the new row then shows.
        form.findViewById<Spinner>(R.id.spinnerStoreId).setSelection(1)
        type(form, R.id.etAdminPassword, "pendek")
        click(form, R.id.btnAdminSave)
        assertEquals("Format email tidak valid (contoh: nama@email.com)", lastToast())
        type(form, R.id.etAdminEmail, "kasir2@syvofen.test")
        click(form, R.id.btnAdminSave)
        assertEquals("Password wajib minimal 8 karakter", lastToast())
        type(form, R.id.etAdminPassword, "kasir2pass")
        assertEquals("Operator berhasil ditambahkan.", toastAfterSave(form, R.id.btnAdminSave, "the operator to be added"))
        // The new operator's row appears as the third one.
        idleUntil("the new operator's row") { rowTexts(panel).size == 3 }
        assertEquals(listOf("KA", "kasir2", "OPERATOR", "🏪 Cabang: Cabang Buah Batu", "📞 081299990002"), rowTexts(panel)[2])

        // what was stored comes back in the edit form
        click(row(panel, "kasir2"), R.id.btnAdminItemEdit)
        form = dialogView()
        assertEquals("Edit Operator", text(form, R.id.tvDialogAdminTitle))
        assertEquals("2000-01-15", text(form, R.id.etAdminDob))
        assertEquals("3201011501000002", text(form, R.id.etAdminNik))
        assertEquals("kasir2@syvofen.test", text(form, R.id.etAdminEmail))
        assertEquals("Jl. Dago 2", text(form, R.id.etAdminAddress))
        assertTrue(form.findViewById<CheckBox>(R.id.cbAdminVerified).isChecked)
        assertEquals(1, form.findViewById<Spinner>(R.id.spinnerStoreId).selectedItemPosition)
        // moved to Cabang Dago, with kasir1 there: two operators in one branch
        form.findViewById<Spinner>(R.id.spinnerStoreId).setSelection(0)
        type(form, R.id.etAdminPhone, "081288880002")
        assertEquals("Data user berhasil diperbarui.", toastAfterSave(form, R.id.btnAdminSave, "the operator to be saved"))
        idleUntil("the edited row") { "🏪 Cabang: Cabang Dago" in shownTexts(row(panel, "kasir2")) }
        assertTrue("📞 081288880002" in shownTexts(row(panel, "kasir2")))

        // a third operator in Cabang Dago on the free tier: the paywall
        click(panel, R.id.fabAddAdmin)
        form = dialogView()
        type(form, R.id.etAdminName, "kasir3")
        type(form, R.id.etAdminPassword, "kasir3pass")
        click(form, R.id.btnAdminSave)
        assertTrue(dialogTexts().any { it.startsWith("Maaf, fitur Tambah Operator (Batas kuota standar: 2 operator/toko) hanya tersedia") })

        click(row(panel, "kasir2"), R.id.btnAdminItemEdit)
        // Deleting from the edit form asks for confirmation first; the operator's row then goes
        // and the count is back to two.
        click(dialogView(), R.id.btnAdminDelete)
        assertEquals("User berhasil dihapus.", confirmDelete())
        idleUntil("the row to go") { rowTexts(panel).size == 2 }
        assertTrue(rows(panel).none { "kasir2" in shownTexts(it) })
    }

    @Test
    fun ownerAddsEditsAndDeletesBranchesUpToTheFreeBranchLimit() {
        val panel = openAdminPanel()
        showTab(panel, 1)
        idleUntil("the branches") { rowTexts(panel).size == 2 && rowTexts(panel)[0][0].startsWith("Cabang ke-") }
        click(panel, R.id.fabAddAdmin)
        var form = dialogView()
        assertEquals("Tambah Cabang Toko", text(form, R.id.tvDialogAdminTitle))
        type(form, R.id.etAdminName, "Cabang Cimahi")
        type(form, R.id.etAdminInfo, "Jl. Cimahi 3")
        assertEquals("Cabang berhasil ditambahkan.", toastAfterSave(form, R.id.btnAdminSave, "the branch to be added"))
        idleUntil("the new branch") { rowTexts(panel).size == 3 }
        // A new branch gets the next number and the "CABANG AKTIF" label, and its row has no phone
        // line.
        assertEquals(listOf("Cabang ke-3: Cabang Cimahi", "CABANG AKTIF", "📍 Jl. Cimahi 3"), rowTexts(panel)[2])

        // the owner's quota is 3 branches: the stand-in answers LIMIT_CABANG_PENUH
        click(panel, R.id.fabAddAdmin)
        form = dialogView()
        type(form, R.id.etAdminName, "Cabang Lembang")
        click(form, R.id.btnAdminSave)
        // Waits for the paywall dialog by its title. The branch count stays at 3 below, so the
        // refused branch was never added.
        idleUntil("the branch-limit paywall") { "Limit Cabang Penuh 🔒" in dialogTexts() }
        assertTrue(dialogTexts().any { it.startsWith("Anda telah mencapai limit maksimal 3 cabang gratis.") })
        assertEquals(3, rowTexts(panel).size)

        click(row(panel, "Cabang ke-3: Cabang Cimahi"), R.id.btnAdminItemEdit)
        form = dialogView()
        assertEquals("Edit Cabang Toko", text(form, R.id.tvDialogAdminTitle))
        assertEquals("Jl. Cimahi 3", text(form, R.id.etAdminInfo))
        type(form, R.id.etAdminName, "Cabang Cimahi Raya")
        type(form, R.id.etAdminInfo, "Jl. Cimahi 33")
        assertEquals("Cabang berhasil diperbarui.", toastAfterSave(form, R.id.btnAdminSave, "the branch to be saved"))
        // The edit keeps the branch's number and changes only its name and address.
        idleUntil("the renamed branch") { rowTexts(panel)[2][0] == "Cabang ke-3: Cabang Cimahi Raya" }
        assertEquals("📍 Jl. Cimahi 33", rowTexts(panel)[2][2])

        click(row(panel, "Cabang ke-3: Cabang Cimahi Raya"), R.id.btnAdminItemEdit)
        click(dialogView(), R.id.btnAdminDelete)
        assertEquals("Cabang berhasil dihapus.", confirmDelete())
        idleUntil("the row to go") { rowTexts(panel).size == 2 }
    }

    @Test
    fun superAdminDashboardShowsPlatformTotalsAndOwnersAndRefreshes() {
        val dash = openSuperlayy()
        // The totals count one owner, two stores and no premium owners.
        assertEquals("1", text(dash, R.id.tvTotalOwners))
        assertEquals("2", text(dash, R.id.tvTotalStores))
        assertEquals("0", text(dash, R.id.tvTotalPremium))
        assertEquals(listOf(listOf("owner@syvofen.test", "FREE", "🏪 Toko Sejahtera", "Status: Non-Premium", "Ubah")), ownerRowTexts(dash))

        // Registers a second owner directly through the API, outside the dashboard.
        assertTrue(request("register_owner", body = """{"username":"budi","email":"budi@syvofen.test","brand_name":"Warung Budi","password":"budi12345"}""")
            .inputStream.bufferedReader().readText().contains("success"))
        // Setting the spinner on first lets the test check at the end that the reload turns it off
        // again.
        dash.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshOwner).isRefreshing = true
        pull(dash, R.id.swipeRefreshOwner)
        idleUntil("the refreshed list") { ownerRows(dash).size == 2 }
        assertEquals("2", text(dash, R.id.tvTotalOwners))
        assertTrue(listOf("budi@syvofen.test", "FREE", "🏪 Warung Budi", "Status: Non-Premium", "Ubah") in ownerRowTexts(dash))
        assertFalse(dash.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshOwner).isRefreshing)
    }

    @Test
    fun superAdminEditsAnOwnerAndTheListShowsTheStoredChange() {
        val dash = openSuperlayy()
        click(ownerRows(dash)[0], R.id.btnOwnerEdit)
        val form = dialogView()
        assertEquals("Toko Sejahtera", text(form, R.id.tvEditOwnerTitle))
        // The form starts with the owner's store quota of 3, the same limit the branch paywall
        // reports.
        assertEquals("3", text(form, R.id.etEditOwnerStoreQuota))
        type(form, R.id.etEditOwnerPassword, "rahasia987")
        tap(form, R.id.switchEditOwnerSuspended)
        type(form, R.id.etEditOwnerStoreQuota, "5")
        tap(form, R.id.switchEditOwnerPremium)
        click(form, R.id.btnEditOwnerSave)
        // Premium switched on without an expiry date is refused locally, before any request is
        // made.
        assertEquals("Tanggal expired wajib diisi saat premium aktif!", lastToast())
        pickDate(form, R.id.etEditOwnerExpiredDate, 2030, 6, 30)
        assertEquals("2030-06-30", text(form, R.id.etEditOwnerExpiredDate))
        assertEquals("✅ Berhasil diperbarui!", toastAfterSave(form, R.id.btnEditOwnerSave, "the owner to be saved"))
        // A suspended owner's row shows "(Suspended)" after the email.
        idleUntil("the stored change") { ownerRowTexts(dash)[0][0] == "owner@syvofen.test (Suspended)" }
        // the stand-in grants no premium
        assertEquals(listOf("owner@syvofen.test (Suspended)", "FREE", "🏪 Toko Sejahtera", "Status: Non-Premium", "Ubah"), ownerRowTexts(dash)[0])
        click(ownerRows(dash)[0], R.id.btnOwnerEdit)
        val again = dialogView()
        assertEquals("5", text(again, R.id.etEditOwnerStoreQuota))
        assertTrue(again.findViewById<SwitchMaterial>(R.id.switchEditOwnerSuspended).isChecked)
        // Each value shown on reopening comes back from the server, not from the earlier form.
        assertFalse(again.findViewById<SwitchMaterial>(R.id.switchEditOwnerPremium).isChecked)

        // the new password is the owner's now, and the suspension holds at login
        click(dash, R.id.btnLogout)
        val login = follow(dash, LoginActivity::class.java)
        // The login form gets the server's URL and token before the owner signs in.
        type(login, R.id.etLoginServerUrl, server.url())
        type(login, R.id.etLoginApiToken, server.token())
        type(login, R.id.etLoginUsername, "owner")
        type(login, R.id.etLoginPassword, "rahasia987")
        click(login, R.id.btnLoginSubmit)
        idleUntil("the login to be refused") { lastToast() == "Akun ditangguhkan. Hubungi admin." }
    }

    @Test
    fun globalBroadcastShowsOnOwnersHomeUntilAcknowledgedOrStopped() {
        val dash = openSuperlayy()
        click(dash, R.id.btnBroadcast)
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue("Kirim Pengumuman Global" in dialogTexts())
        // The broadcast dialog has a single text field, which holds the message.
        views(dialogView(), EditText::class.java).single().setText("Server maintenance jam 22.00")
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        idleUntil("the broadcast to be sent") { lastToast() == "✅ Pengumuman berhasil dikirim!" }

        prefs.edit().clear().commit() // the owner's phone
        signIn("owner", "owner12345", OwnerMainActivity::class.java)
        // The owner's home fetches the active broadcast and shows it in a dialog.
        idleUntil("the announcement") { "📢 Pengumuman" in dialogTexts() }
        assertTrue("Server maintenance jam 22.00" in dialogTexts())
        clickText(dialogView(), "Tutup & Mengerti")
        // "Tutup & Mengerti" closes the announcement.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNoAnnouncement() // acknowledged

        click(dash, R.id.btnBroadcast)
        dialog = ShadowDialog.getLatestDialog()
        // The neutral button stops the running broadcast.
        press(dialog, DialogInterface.BUTTON_NEUTRAL)
        idleUntil("the broadcast to stop") { lastToast() == "✅ Pengumuman berhasil dihentikan!" }
        prefs.edit().remove("last_broadcast_id").commit() // a phone that never saw it
        assertNoAnnouncement()
    }

    private fun assertNoAnnouncement() {
        // Only dialogs shown after this count are checked, so announcements from earlier steps are
        // ignored.
        val shown = ShadowDialog.getShownDialogs().size
        open(OwnerMainActivity::class.java)
        Thread.sleep(1500) // the home asks for the broadcast in the background
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().drop(shown).none { "📢 Pengumuman" in shownTexts(it.window!!.decorView) })
    }

    @Test
    fun topTenOwnersByOrdersAndLogoutReturnsToLogin() {
        // Three sales for store 10 are uploaded straight through NetworkClient, so the top-owners
        // list has orders to count.
        val sales = (1..3).map {
            Transaction(invoiceNumber = "INV-TOP-$it", totalAmount = 10000.0, cashReceived = 10000.0, changeReturned = 0.0,
                paymentMethod = "Tunai", createdAt = "2026-01-0$it 10:00:00", storeId = 10, cashierUserId = 3)
        }
        // Stays null until the callback answers; a failed upload sets it to false, and the wait
        // below never passes.
        var uploaded: Boolean? = null
        NetworkClient.uploadTransactionsToServer(server.url(), server.token(), sales, object : NetworkClient.SyncActionCallback {
            override fun onResult(success: Boolean, message: String?) { uploaded = success }
        })
        idleUntil("the sales to be stored") { uploaded == true }

        val dash = openSuperlayy()
        click(dash, R.id.btnTopOwners)
        idleUntil("the top owners") { "🏆 Top 10 Owner" in dialogTexts() }
        // The three uploads are counted under the owner "Toko Sejahtera".
        assertTrue("1. Toko Sejahtera - 3 Transaksi" in dialogTexts())
        ShadowDialog.getLatestDialog().dismiss()

        click(dash, R.id.btnLogout)
        // Logout finishes the dashboard, removes the saved role and opens the login form.
        assertTrue(dash.isFinishing)
        assertNull(prefs.getString("role", null))
        val login = follow(dash, LoginActivity::class.java)
        assertTrue(login.findViewById<View>(R.id.btnLoginSubmit).isShown)
    }

    @Test
    fun adminPanelTurnsAwayOperators() {
        signIn("kasir1", "kasir12345", MainActivity::class.java)
        // An operator session opening the panel directly is refused with a toast, and the panel
        // finishes and returns to MainActivity.
        val panel = open(AdminPanelActivity::class.java)
        assertEquals("Hanya Owner/Superlayy yang dapat mengakses halaman ini", lastToast())
        assertTrue(panel.isFinishing)
        follow(panel, MainActivity::class.java)
    }

    @Test
    fun operatorFormRulesAndTheServersRefusal() {
        val panel = openAdminPanel()
        idleUntil("the operators") { rowTexts(panel).size == 2 }
        click(panel, R.id.fabAddAdmin)
        val form = dialogView()
        click(form, R.id.btnAdminSave)
        // The form is checked in order: an empty name first, then a missing password for a new
        // operator.
        assertEquals("Nama/Username tidak boleh kosong", lastToast())
        type(form, R.id.etAdminName, "kasir1")
        click(form, R.id.btnAdminSave)
        assertEquals("Password wajib diisi untuk operator baru", lastToast())
        type(form, R.id.etAdminPassword, "kasir1baru")
        // A username already taken is refused by the server, and the form stays open.
        assertEquals("Username sudah dipakai.", toastAfterSave(form, R.id.btnAdminSave, "the server's answer"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        // the owner's own row: no delete; an operator's new password needs 8 characters too
        click(row(panel, "owner"), R.id.btnAdminItemEdit)
        assertEquals("Edit Profil Owner", text(dialogView(), R.id.tvDialogAdminTitle))
        assertEquals(View.GONE, dialogView().findViewById<View>(R.id.btnAdminDelete).visibility)
        ShadowDialog.getLatestDialog().dismiss()
        click(row(panel, "kasir1"), R.id.btnAdminItemEdit)
        // An operator's password may be left empty on edit, but a new one must have at least 8
        // characters; "pendek" has six.
        type(dialogView(), R.id.etAdminPassword, "pendek")
        click(dialogView(), R.id.btnAdminSave)
        assertEquals("Password baru wajib minimal 8 karakter", lastToast())
    }

    @Test
    fun premiumOwnerPassesTheOperatorLimitAndOperatorsNeedABranch() {
        val panel = openAdminPanel()
        idleUntil("the operators") { rowTexts(panel).size == 2 }
        // With is_premium saved, two more operators can join Cabang Dago, three in all, past the
        // free quota of two per store.
        prefs.edit().putBoolean("is_premium", true).commit()
        for (name in listOf("kasir2", "kasir3")) {
            click(panel, R.id.fabAddAdmin)
            type(dialogView(), R.id.etAdminName, name)
            type(dialogView(), R.id.etAdminPassword, "${name}pass")
            assertEquals("Operator berhasil ditambahkan.", toastAfterSave(dialogView(), R.id.btnAdminSave, "$name to be added"))
            idleUntil("$name's row") { rows(panel).any { name in shownTexts(it) } }
        }
        assertEquals(3, rowTexts(panel).count { "🏪 Cabang: Cabang Dago" in it })

        showTab(panel, 1)
        idleUntil("the branches") { rowTexts(panel).size == 2 && rowTexts(panel)[0][0].startsWith("Cabang ke-") }
        repeat(2) {
            click(rows(panel)[0], R.id.btnAdminItemEdit)
            click(dialogView(), R.id.btnAdminDelete)
            assertEquals("Cabang berhasil dihapus.", confirmDelete())
            // After pass `it` the count is 1 - it: one branch left after the first delete, none
            // after the second.
            idleUntil("the row to go") { rowTexts(panel).size == 1 - it }
        }
        showTab(panel, 0)
        // Back on the operators tab: the owner first, then the three operators.
        idleUntil("the operators") { rowTexts(panel).size == 4 && rowTexts(panel)[0][0] == "OW" }
        click(panel, R.id.fabAddAdmin)
        type(dialogView(), R.id.etAdminName, "kasir4")
        type(dialogView(), R.id.etAdminPassword, "kasir4pass")
        click(dialogView(), R.id.btnAdminSave)
        // With no branch left, adding an operator is refused locally.
        assertEquals("Silakan buat cabang toko terlebih dahulu sebelum menambah operator!", lastToast())
    }

    @Test
    fun superAdminEditRulesEmptyTopListAndAnUnreachableServer() {
        val dash = openSuperlayy()
        click(dash, R.id.btnTopOwners)
        // With no transactions on the server, the top-owners button answers with a toast instead
        // of a dialog.
        idleUntil("the top owners answer") { lastToast() == "Data transaksi belum ada." }

        click(ownerRows(dash)[0], R.id.btnOwnerEdit)
        val form = dialogView()
        type(form, R.id.etEditOwnerPassword, "pendek")
        click(form, R.id.btnEditOwnerSave)
        // "pendek" has six characters and is refused; clearing the field below lets the save go
        // ahead.
        assertEquals("Password minimal 8 karakter!", lastToast())
        type(form, R.id.etEditOwnerPassword, "")
        // With the server stopped, the save fails with a connection toast and the form stays open.
        server.stop()
        assertEquals("❌ Gagal terhubung ke server", toastAfterSave(form, R.id.btnEditOwnerSave, "the failed save"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun adminPanelReportsAnUnreachableServer() {
        val panel = openAdminPanel()
        idleUntil("the operators") { rowTexts(panel).size == 2 }
        click(panel, R.id.fabAddAdmin)
        type(dialogView(), R.id.etAdminName, "kasir2")
        type(dialogView(), R.id.etAdminPassword, "kasir2pass")
        // Stopping the server after filling the form makes the save fail and keeps the form open.
        // Loading the branch tab then reports a load error.
        server.stop()
        assertEquals("Gagal koneksi ke server.", toastAfterSave(dialogView(), R.id.btnAdminSave, "the failed save"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        showTab(panel, 1)
        idleUntil("the load error") { lastToast()!!.startsWith("Gagal mengambil data: ") }
    }
}
