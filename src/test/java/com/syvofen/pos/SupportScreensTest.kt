/*
 * Exercises the help, onboarding, customer service, update check, premium paywall and navigation
 * drawer screens under Robolectric for the seeded owner (id 2) and operator (id 3). Tests sign in,
 * open screens, click through them and read started activities, shown dialogs, toasts, prefs and
 * the server's user records. visibleRowsAndWhatTheyOpen drives every drawer row, and assertHome
 * checks how onboarding leaves. zoneWhereItIsNow fixes the local clock through the default time
 * zone, and idleForDialog waits for a matching dialog. Dialog searches rely on ShadowDialog's list
 * of shown dialogs.
 */
package com.syvofen.pos

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class SupportScreensTest : ScreenTest() {

    @Test
    fun onboardingShowsFiveSlidesAndFinishingOrSkippingMarksTheTutorialSeenAndOpensTheRolesHome() {
        // Resets owner 2's tutorial flag in the seed so onboarding is still unseen.
        useSeed { it.replace("\"has_seen_tutorial\": 1, \"store_quota\"", "\"has_seen_tutorial\": 0, \"store_quota\"") }
        login("owner", "owner12345")
        assertEquals(0, user(2).getInt("has_seen_tutorial"))
        val help = open(HelpActivity::class.java)
        click(help, R.id.btnOpenTutorialHelp)
        val tour = follow(help, OnboardingActivity::class.java)
        for (step in 1..5) {
            // Advances the main looper by a second so delayed work for each slide runs before its
            // texts are read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertTrue(shownTexts(tour).contains("LANGKAH $step DARI 5"))
            // The last of the five slides renames the button and hides the skip link.
            assertEquals(if (step < 5) "LANJUT" else "MULAI SEKARANG 🚀", text(tour, R.id.btnNextOrStart))
            assertEquals(step < 5, tour.findViewById<View>(R.id.tvSkipTutorial).isShown)
            click(tour, R.id.btnNextOrStart)
        }
        assertTrue(tour.isFinishing)
        assertHome(tour, OwnerMainActivity::class.java)
        // The local flag is keyed by user id: _2 for the owner here and _3 for the operator below.
        assertTrue(prefs.getBoolean("has_seen_tutorial_2", false))
        idleUntil("complete_tutorial on the stand-in") { user(2).getInt("has_seen_tutorial") == 1 }

        prefs.edit().clear().commit()
        login("kasir1", "kasir12345")
        val service = open(CustomerServiceActivity::class.java)
        click(service, R.id.cardOpenTutorial)
        val skipped = follow(service, OnboardingActivity::class.java)
        click(skipped, R.id.tvSkipTutorial)
        // Skipping leaves the same way as finishing, to the operator's own home.
        assertHome(skipped, MainActivity::class.java)
        assertTrue(prefs.getBoolean("has_seen_tutorial_3", false))
    }

    @Test
    fun aSkippedWelcomeDialogStaysAwayAfterLogoutAndLogin() {
        useSeed { it.replace("\"has_seen_tutorial\": 1, \"store_quota\"", "\"has_seen_tutorial\": 0, \"store_quota\"") }
        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        // Lets a second of main-looper time pass so a delayed welcome dialog has had its chance to
        // show.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(welcomeShown())
        clickText(dialogView(), "Lewati")
        // Skipping the dialog must reach the server; that flag, not local state, keeps it away
        // after logging out and back in.
        idleUntil("the server to hear of it") { user(2).getInt("has_seen_tutorial") == 1 }
        click(home, R.id.menuDrawerLogout)
        click(dialogView(), R.id.btnConfirmLogout)

        signIn("owner", "owner12345", OwnerMainActivity::class.java)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(welcomeShown())
    }

    /**
     * Counts only dialogs still showing whose visible texts include the greeting.
     */
    private fun welcomeShown() = ShadowDialog.getShownDialogs().any { it.isShowing && "Selamat Datang! 👋" in shownTexts(it.window!!.decorView) }

    @Test
    fun customerServiceContactsWhatsAppOrShowsTheNumberExpandsFaqsAndShowsSupportHours() {
        login("kasir1", "kasir12345")
        // With activity checking on, starting an intent that nothing resolves fails, so the first
        // tap falls back to a toast showing the number.
        shadowOf(app as android.app.Application).checkActivities(true)
        var service = open(CustomerServiceActivity::class.java)
        click(service, R.id.btnContactWhatsApp)
        assertEquals("WhatsApp tidak tersedia. Hubungi: +62 800-0000-00000", lastToast())

        val conversation = android.content.ComponentName("com.whatsapp", "com.whatsapp.Conversation")
        // Registers a WhatsApp conversation activity for whatsapp: view intents, then reopens the
        // screen so the tap starts it with the package set and a prefilled message.
        shadowOf(app.packageManager).addActivityIfNotPresent(conversation)
        shadowOf(app.packageManager).addIntentFilterForActivity(conversation,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("whatsapp") })
        service = open(CustomerServiceActivity::class.java)
        click(service, R.id.btnContactWhatsApp)
        val chat = shadowOf(service).nextStartedActivity
        assertEquals("com.whatsapp", chat.`package`)
        assertTrue(chat.dataString!!.startsWith("whatsapp://send?phone=62800000000000&text=Halo"))

        // Each FAQ row toggles its answer open and closed.
        click(service, R.id.faq1)
        assertEquals(View.VISIBLE, service.findViewById<View>(R.id.faq1Answer).visibility)
        click(service, R.id.faq1)
        assertEquals(View.GONE, service.findViewById<View>(R.id.faq1Answer).visibility)

        val zone = TimeZone.getDefault()
        try {
            // Sets the default zone so local time is 10:30 and then 20:30, checking online and
            // then offline; the finally block restores the zone for later tests.
            TimeZone.setDefault(zoneWhereItIsNow(10))
            assertEquals("● Online", text(open(CustomerServiceActivity::class.java), R.id.tvOnlineStatus))
            TimeZone.setDefault(zoneWhereItIsNow(20))
            assertEquals("● Offline", text(open(CustomerServiceActivity::class.java), R.id.tvOnlineStatus))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun checkForUpdateFromTheDrawerOffersTheNewerVersionWhoseDownloadIsRefusedOrSaysUpToDate() {
        login("owner", "owner12345")
        // Version code 11 counts as newer, while code 10 below counts as up to date.
        server.setUpdateOffer(11, "1.4.0", "Struk lebih rapi\nSinkron lebih cepat")
        // Permission to request installs is granted, so the flow reaches the download itself.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val settings = open(SettingsActivity::class.java)
        click(settings, R.id.menuCheckUpdate)
        val offer = idleForDialog(settings) { it.findViewById<View>(R.id.tvUpdateVersion) != null }
        assertEquals("Versi 1.4.0", (offer.findViewById<TextView>(R.id.tvUpdateVersion)).text.toString())
        assertEquals("Struk lebih rapi\nSinkron lebih cepat", offer.findViewById<TextView>(R.id.tvUpdateNotes).text.toString())
        click(offer.window!!.decorView, R.id.btnUpdateNow)
        // The downloaded file is rejected, no APK is left in Downloads and no installer is
        // started.
        idleUntil("the download to be checked") { lastToast() == "File pembaruan tidak valid untuk aplikasi ini." }
        assertFalse(File(settings.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update_syvofen.apk").exists())
        assertNull(shadowOf(settings).nextStartedActivity)

        server.setUpdateOffer(10, "1.3.9", "")
        click(settings, R.id.menuCheckUpdate)
        val upToDate = idleForDialog(settings) { it.findViewById<View>(R.id.tvUpToDateVersion) != null }
        assertEquals("SyvoFen v1.3.9  (Paling Baru)", upToDate.findViewById<TextView>(R.id.tvUpToDateVersion).text.toString())
    }

    @Test
    fun freeOwnerSeesThePaywallAndTheRefusedTrialClaimKeepsTheOwnerFree() {
        login("owner", "owner12345")
        val settings = open(SettingsActivity::class.java)
        // A free owner tapping the AI row gets the paywall dialog instead of a new screen.
        assertEquals("Gratis", text(settings, R.id.tvPremiumStatus))
        click(settings, R.id.menuAi)
        val paywall = ShadowDialog.getLatestDialog()
        assertTrue(paywall.isShowing)
        assertTrue(paywall.findViewById<TextView>(R.id.tvPremiumMessage).text.contains("fitur Asisten AI Cerdas hanya tersedia untuk pengguna Premium"))
        assertNull(shadowOf(settings).nextStartedActivity)

        // The server refuses the trial, so the dialog closes and both the premium and
        // trial-claimed flags stay off.
        click(paywall.window!!.decorView, R.id.btnClaimTrial)
        idleUntil("the stand-in's answer") { !paywall.isShowing }
        assertEquals("Free trial tidak tersedia: server ini tidak memberikan premium.", lastToast())
        assertFalse(prefs.getBoolean("is_premium", false))
        assertEquals(0, prefs.getInt("has_claimed_trial", 0))
        click(settings, R.id.menuDashboard)
        // The dashboard row shows a new dialog instead of opening the screen.
        assertTrue(ShadowDialog.getLatestDialog().let { it !== paywall && it.isShowing })
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    @Test
    fun drawerOpensTheScreensItsRowsNameHidesRowsTheRoleMayNotSeeAndShowsBrandUserAndPicture() {
        // Uploads owner 2's profile picture before signing in so the drawer shows an image instead
        // of a letter avatar.
        api("upload_profile", body = JSONObject().put("user_id", 2).put("image_base64", SettingsTest.PNG.let { java.util.Base64.getEncoder().encodeToString(it) }).toString())
        login("owner", "owner12345")
        // Premium is forced on so premium rows open their screens instead of the paywall.
        prefs.edit().putBoolean("is_premium", true).commit()
        val settings = open(SettingsActivity::class.java)
        // The owner's drawer shows the brand as its username.
        assertEquals("Toko Sejahtera", text(settings, R.id.tvDrawerUsername))
        assertEquals("owner", text(settings, R.id.tvDrawerRole))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.ivDrawerAvatar).visibility)
        assertNotNull((settings.findViewById<ImageView>(R.id.ivDrawerAvatar).drawable as BitmapDrawable).bitmap)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.tvDrawerAvatar).visibility)
        assertEquals(mapOf(
            R.id.menuHome to OwnerMainActivity::class.java, R.id.menuCashier to MainActivity::class.java,
            R.id.menuManage to ProductActivity::class.java, R.id.menuHistory to HistoryActivity::class.java,
            R.id.menuReport to ReportActivity::class.java, R.id.menuDashboard to DashboardActivity::class.java, R.id.menuAi to AiChatActivity::class.java,
            R.id.menuBranchBattle to BranchBattleActivity::class.java, R.id.menuStockTransfer to StockTransferActivity::class.java,
            R.id.menuAudit to AuditActivity::class.java, R.id.menuAdmin to AdminPanelActivity::class.java,
            R.id.menuSync to SyncActivity::class.java, R.id.menuSettings to SettingsActivity::class.java,
            R.id.menuCustomerService to CustomerServiceActivity::class.java).mapValues { it.value.name },
            visibleRowsAndWhatTheyOpen())

        prefs.edit().clear().commit()
        login("kasir1", "kasir12345")
        val operator = open(SettingsActivity::class.java)
        // The operator's drawer shows its username in the role field and its initial, K, as the
        // avatar.
        assertEquals("kasir1", text(operator, R.id.tvDrawerRole))
        assertEquals("K", text(operator, R.id.tvDrawerAvatar))
        assertEquals(View.VISIBLE, operator.findViewById<View>(R.id.tvDrawerAvatar).visibility)
        assertEquals(mapOf(
            R.id.menuCashier to MainActivity::class.java, R.id.menuManage to OperatorStockActivity::class.java,
            R.id.menuHistory to HistoryActivity::class.java, R.id.menuAi to null,
            R.id.menuSync to SyncActivity::class.java, R.id.menuSettings to SettingsActivity::class.java,
            R.id.menuCustomerService to CustomerServiceActivity::class.java).mapValues { it.value?.name },
            visibleRowsAndWhatTheyOpen())
    }

    @Test
    fun updateCheckNeedsAServerAndReportsOneThatCannotBeReached() {
        login("owner", "owner12345")
        val settings = open(SettingsActivity::class.java)
        // With the server stopped, the check fails with a connection toast.
        server.stop()
        click(settings, R.id.menuCheckUpdate)
        idleUntil("the failed check") { lastToast() == "Gagal mengecek pembaruan: Gagal Menyambung ke server" }

        // Without a stored server_url, the check is refused at once with no request.
        prefs.edit().remove("server_url").commit()
        click(settings, R.id.menuCheckUpdate)
        assertEquals("URL Server belum dikonfigurasi", lastToast())
    }

    /** For each drawer row the signed-in role sees: the screen a tap on it opens (null: none). */
    private fun visibleRowsAndWhatTheyOpen(): Map<Int, String?> {
        // The order of rows does not affect the result, because each row is tried on a freshly
        // opened host.
        val rows = listOf(R.id.menuHome, R.id.menuCashier, R.id.menuManage, R.id.menuHistory, R.id.menuReport,
            R.id.menuDashboard, R.id.menuAi, R.id.menuBranchBattle, R.id.menuStockTransfer, R.id.menuAudit,
            R.id.menuAdmin, R.id.menuSync, R.id.menuSettings, R.id.menuCustomerService)
        return rows.mapNotNull { row ->
            val host = open(if (row == R.id.menuSettings) CustomerServiceActivity::class.java else SettingsActivity::class.java)
            // Hidden rows are dropped by mapNotNull; visible rows that start nothing map to null.
            if (host.findViewById<View>(row).visibility != View.VISIBLE) return@mapNotNull null
            click(host, row)
            row to shadowOf(host).nextStartedActivity?.component?.className
        }.toMap()
    }

    private fun assertHome(tour: Activity, home: Class<out Activity>) {
        val next = shadowOf(tour).nextStartedActivity
        assertEquals(home.name, next.component?.className)
        // Home must open as a new task that clears the old one, so Back cannot return to
        // onboarding.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    /** A zone in which the local time now is [hour]:30. */
    private fun zoneWhereItIsNow(hour: Int): TimeZone {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The offset is the target local minutes minus the current UTC minutes, wrapped into ±12
        // hours: at UTC 23:10 with hour 10, 630 − 1390 = −760, and adding 1440 gives 680, so the
        // zone is GMT+11:20 and the local time is 10:30.
        var minutes = hour * 60 + 30 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE))
        if (minutes > 12 * 60) minutes -= 24 * 60
        if (minutes < -12 * 60) minutes += 24 * 60
        return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (minutes < 0) "-" else "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60))
    }

    private fun idleForDialog(activity: Activity, match: (Dialog) -> Boolean): Dialog {
        var found: Dialog? = null
        // found is set inside the condition so the dialog that satisfied it is returned; the
        // newest showing dialog that matches wins.
        idleUntil("the update dialog") { found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && match(it) }; found != null }
        return found!!
    }
}
