/*
 * Robolectric tests that drive the account screens through their views and dialogs against a local
 * test server. They check the toasts shown, the activities started and the preferences saved. Each
 * test opens a form or signs in through the helpers it inherits, then waits with idleUntil
 * wherever an answer comes back from the network. It reads the server's side, such as sent OTP
 * codes, through `server`, and seeds server data through `request`. Where one test signs in as
 * several roles, preferences are cleared between them so each sign-in starts with no saved
 * session. The dialog helpers below act on whichever dialog was shown last, so they must run while
 * the intended dialog is on top.
 */
package com.syvofen.pos

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64

/** Account screens: opening, login online/offline, password reset, owner sign-up, logout. */
class AccountTest : ScreenTest() {

    /**
     * Robolectric records every dialog shown; a test with none yet fails here with an
     * AssertionError rather than a null cast.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog shown")

    /**
     * Clicks a row of the latest AlertDialog's list, as in the offline role picker.
     * performItemClick needs a view for the row, so one is built from the adapter instead of
     * relying on the list having laid out its children.
     */
    private fun pickItem(position: Int) {
        val list = (dialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        idleUntil { true }
    }

    /**
     * `which` is a DialogInterface.BUTTON_* constant; if the latest dialog has no such button,
     * getButton returns null and the click throws.
     */
    private fun press(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        idleUntil { true }
    }

    /**
     * Builds a blank w×h bitmap and returns it as a Base64 PNG, the form the upload actions take
     * in image_base64. PNG is lossless, so quality 100 is only a hint. The sizes tell images apart
     * later: png(3, 2) decodes 3 pixels wide and png(5, 4) decodes 5.
     */
    private fun png(w: Int, h: Int): String = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().let { Base64.getEncoder().encodeToString(it) }

    @Test
    fun appOpensOnTheLoginFormAndASavedSessionOpensItsRolesHome() {
        // The package's launch intent must name LoginActivity, so a first start always lands on
        // the login form.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launcher.component?.className)
        val first = open(LoginActivity::class.java, launcher)
        for (id in listOf(R.id.etLoginUsername, R.id.etLoginPassword, R.id.btnLoginSubmit)) assertTrue(first.findViewById<View>(id).isShown)

        // Each triple is a username, its password and the home its role must reach: operator,
        // owner, then super admin.
        for ((user, pass, home) in listOf(Triple("kasir1", "kasir12345", MainActivity::class.java),
                Triple("owner", "owner12345", OwnerMainActivity::class.java),
                Triple("superlayy", "superlayy123", SuperlayyDashboardActivity::class.java))) {
            signIn(user, pass, home)
            // With a session saved, reopening the launcher finishes LoginActivity at once and
            // starts that role's home instead of showing the form.
            val reopened = open(LoginActivity::class.java, launcher)
            assertTrue(reopened.isFinishing)
            assertEquals(home.name, shadowOf(reopened).nextStartedActivity.component?.className)
            // commit writes synchronously, so the next iteration's sign-in already sees no
            // session.
            prefs.edit().clear().commit()
        }
    }

    @Test
    fun onlineLoginReachesEachRolesHomeSavesLogoAndProfilePictureAndShowsTheServersRefusal() {
        // The owner's logo and the operator's photo were uploaded earlier from another device.
        assertEquals(200, request("upload_logo", body = """{"owner_id":2,"image_base64":"${png(3, 2)}"}""").responseCode)
        assertEquals(200, request("upload_profile", body = """{"user_id":3,"image_base64":"${png(5, 4)}"}""").responseCode)

        // The operator's sign-in is expected to download both images into filesDir and save their
        // paths. The widths checked below, 3 for the logo and 5 for the photo, show that each file
        // came from the right upload.
        val main = signIn("kasir1", "kasir12345", MainActivity::class.java)
        assertEquals("Login Berhasil! Selamat bertugas di Cabang Dago", lastToast())
        val logo = File(main.filesDir, "custom_logo.png")
        val photo = File(main.filesDir, "profile_pic.png")
        assertEquals(logo.absolutePath, prefs.getString("custom_receipt_logo_path", null))
        assertEquals(photo.absolutePath, prefs.getString("profile_image_path", null))
        assertEquals(3, BitmapFactory.decodeFile(logo.path).width)
        assertEquals(5, BitmapFactory.decodeFile(photo.path).width)
        prefs.edit().clear().commit()

        signIn("owner", "owner12345", OwnerMainActivity::class.java)
        assertEquals("Login Berhasil! Selamat datang, owner!", lastToast())
        prefs.edit().clear().commit()
        signIn("superlayy", "superlayy123", SuperlayyDashboardActivity::class.java)
        prefs.edit().clear().commit()

        // A wrong password must show the server's refusal text, keep the form open and leave no
        // user_id saved.
        val login = loginForm()
        type(login, R.id.etLoginUsername, "kasir1")
        type(login, R.id.etLoginPassword, "salah123")
        click(login, R.id.btnLoginSubmit)
        idleUntil("the refusal") { lastToast() == "Username atau password salah." }
        assertTrue(!login.isFinishing && !prefs.contains("user_id"))
    }

    @Test
    fun offlineLoginAsOperatorAndAsOwnerThroughThePin() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric's ConnectivityManager then reports no active network, which is what brings
        // up the offline login button.
        shadowOf(cm).setActiveNetworkInfo(null)

        val login = open(LoginActivity::class.java)
        assertTrue(login.findViewById<View>(R.id.btnLoginOffline).isShown)
        click(login, R.id.btnLoginOffline)
        // Row 0 of the role picker is the operator, who goes straight to MainActivity with no PIN.
        pickItem(0)
        assertEquals("Login Offline (Operator) Berhasil! Selamat bertugas", lastToast())
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        prefs.edit().clear().commit()

        val again = open(LoginActivity::class.java)
        click(again, R.id.btnLoginOffline)
        // Row 1 is the owner, who must enter a PIN in a further dialog: "9999" is refused with a
        // toast and nothing is started.
        pickItem(1)
        views(dialogView(), EditText::class.java).first().setText("9999")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("PIN salah!", lastToast())
        assertNull(shadowOf(again).nextStartedActivity)

        // The same form still works after a refused PIN; "1234" saves role owner and opens the
        // owner home.
        click(again, R.id.btnLoginOffline)
        pickItem(1)
        views(dialogView(), EditText::class.java).first().setText("1234")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("owner", prefs.getString("role", null))
        follow(again, OwnerMainActivity::class.java)
    }

    @Test
    fun forgotPasswordSendsACodeAndTheResetPasswordSignsIn() {
        val login = loginForm()
        click(login, R.id.tvForgotPassword)
        type(dialogView(), R.id.etUsernameOrEmail, "kasir1")
        press(DialogInterface.BUTTON_POSITIVE)
        // The toast names the account's email, so a username typed in the first dialog is resolved
        // to that address by the server.
        idleUntil("the code") { lastToast() == "Kode OTP telah dikirim ke kasir1@syvofen.test" }

        val reset = dialogView()
        assertEquals("Masukkan OTP yang dikirim ke email kasir1@syvofen.test beserta password baru.", text(reset, R.id.tvResetMessage))
        // The code is read back from the server's record of the last OTP sent to that address, so
        // no fixed code is assumed.
        type(reset, R.id.etOtp, server.lastOtp("kasir1@syvofen.test")!!)
        type(reset, R.id.etNewPassword, "baru98765")
        press(DialogInterface.BUTTON_POSITIVE)
        idleUntil("the reset") { lastToast() == "Password berhasil direset. Silakan login dengan password baru." }

        // Signing in with the new password proves the server stored the reset.
        signIn("kasir1", "baru98765", MainActivity::class.java)
    }

    @Test
    fun aNewDeviceRegistersAtTheTypedServerVerifiesTheCodeAndSignsIn() {
        val login = loginForm()
        click(login, R.id.tvRegisterOwner)
        val form = follow(login, RegisterOwnerActivity::class.java)
        type(form, R.id.etRegUsername, "budi")
        type(form, R.id.etRegBrand, "Warung Budi")
        type(form, R.id.etRegEmail, "budi@contoh.test")
        type(form, R.id.etRegPhone, "0811")
        type(form, R.id.etRegPassword, "budi12345")
        click(form, R.id.btnRegister)
        // The sign-up form finishes only once the server has answered with success.
        idleUntil("the sign-up") { form.isFinishing }
        assertEquals("Registrasi berhasil! Kode OTP telah dikirim ke budi@contoh.test", lastToast())

        val verify = follow(form, VerifyOtpActivity::class.java)
        val code = server.lastOtp("budi@contoh.test")!!
        // Any six digits other than the real code will do: "000000", or "111111" if the real code
        // happens to be "000000".
        type(verify, R.id.etOtpCode, if (code == "000000") "111111" else "000000")
        click(verify, R.id.btnVerifyOtp)
        idleUntil("the refusal") { lastToast() == "Kode OTP salah atau kedaluwarsa." }
        // A refused code keeps the screen open so the code can be typed again.
        assertTrue(!verify.isFinishing)

        type(verify, R.id.etOtpCode, code)
        click(verify, R.id.btnVerifyOtp)
        idleUntil("the verification") { verify.isFinishing }
        assertEquals("Verifikasi berhasil! Silakan login.", lastToast())
        follow(verify, LoginActivity::class.java)

        signIn("budi", "budi12345", OwnerMainActivity::class.java)
        // The brand typed at sign-up comes back as brand_name after the first login.
        assertEquals("Warung Budi", prefs.getString("brand_name", null))
    }

    @Test
    fun logoutFromTheDrawersConfirmDialogOfTheCashierAndOwnerHomeReturnsToTheLoginForm() {
        val main = signIn("kasir1", "kasir12345", MainActivity::class.java)
        click(main, R.id.menuDrawerLogout)
        val confirm = dialogView()
        // The confirm dialog shows the signed-in username and the role's label.
        assertTrue(shownTexts(confirm).containsAll(listOf("kasir1", "Kasir / Operator")))
        click(confirm, R.id.btnConfirmLogout)
        assertEquals("Berhasil keluar akun!", lastToast())
        val login = follow(main, LoginActivity::class.java)
        assertTrue(login.findViewById<View>(R.id.etLoginUsername).isShown)
        // After logout the server URL field is still filled, while user_id is gone from prefs.
        assertEquals(server.url(), text(login, R.id.etLoginServerUrl))
        assertTrue(!prefs.contains("user_id"))

        val home = signIn("owner", "owner12345", OwnerMainActivity::class.java)
        val drawer = home.findViewById<DrawerLayout>(R.id.drawerLayoutOwner)
        // The drawer slides as it is drawn; a frame drawn after the slide's time settles it.
        fun settle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Draws the window into an off-screen bitmap; the drawer only moves to its end
            // position when a frame is drawn.
            home.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        click(home, R.id.btnOwnerNavMenu)
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back closes the open drawer instead of leaving the home.
        home.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        click(home, R.id.menuDrawerLogout)
        click(dialogView(), R.id.btnConfirmLogout)
        assertTrue(follow(home, LoginActivity::class.java).findViewById<View>(R.id.etLoginUsername).isShown)
    }

    @Test
    fun loginFormNeedsUsernameAndPassword() {
        val login = loginForm()
        type(login, R.id.etLoginUsername, "kasir1")
        click(login, R.id.btnLoginSubmit)
        assertEquals("Username dan password wajib diisi!", lastToast())
        // The submit button is still enabled after the local check refuses the form.
        assertTrue(login.findViewById<View>(R.id.btnLoginSubmit).isEnabled)
    }

    @Test
    fun signUpFormRefusesMissingFieldsSpacedUsernameAndBadEmail() {
        val form = open(RegisterOwnerActivity::class.java)
        // The rules run in order: required fields first, then no spaces in the username, then the
        // email's shape. Each fix below only reveals the next refusal.
        click(form, R.id.btnRegister)
        assertEquals("Username, Nama Toko / Brand, Email, dan Password wajib diisi", lastToast())
        type(form, R.id.etRegUsername, "budi santoso")
        type(form, R.id.etRegBrand, "Warung Budi")
        type(form, R.id.etRegEmail, "budi@contoh.test")
        type(form, R.id.etRegPassword, "budi12345")
        click(form, R.id.btnRegister)
        assertEquals("Username tidak boleh mengandung spasi", lastToast())
        type(form, R.id.etRegUsername, "budi")
        type(form, R.id.etRegEmail, "budi.contoh.test")
        click(form, R.id.btnRegister)
        assertEquals("Format email tidak valid. Masukkan email yang benar (contoh: nama@email.com)", lastToast())
        assertTrue(!form.isFinishing)
    }

    @Test
    fun unverifiedOwnerSigningInIsSentToTheCodeScreen() {
        // An owner signed up on another device and never entered the code.
        val c = URL("${server.url()}/api/api.php?action=register_owner").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("""{"username":"sari","brand_name":"Toko Sari","email":"sari@contoh.test","password":"sari12345"}""".toByteArray()) }
        assertEquals(200, c.responseCode)

        val login = loginForm()
        type(login, R.id.etLoginUsername, "sari")
        type(login, R.id.etLoginPassword, "sari12345")
        click(login, R.id.btnLoginSubmit)
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below can
        // still read it.
        idleUntil("the code screen") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals("Akun belum diverifikasi. Masukkan kode OTP yang dikirim ke sari@contoh.test", lastToast())
        val next: Intent = shadowOf(login).nextStartedActivity
        assertEquals(VerifyOtpActivity::class.java.name, next.component?.className)
        // This is the extra VerifyOtpActivity reads to know where the code went.
        assertEquals("sari@contoh.test", next.getStringExtra("email"))
        assertTrue(!prefs.contains("user_id"))
    }

    @Test
    fun forgotPasswordShowsTheServersRefusals() {
        val login = loginForm()
        click(login, R.id.tvForgotPassword)
        type(dialogView(), R.id.etUsernameOrEmail, "tidakada")
        press(DialogInterface.BUTTON_POSITIVE)
        // An unknown username is refused by the server and shown as its message.
        idleUntil("the refusal") { lastToast() == "Akun tidak ditemukan." }

        click(login, R.id.tvForgotPassword)
        // An email address is accepted in place of a username.
        type(dialogView(), R.id.etUsernameOrEmail, "owner@syvofen.test")
        press(DialogInterface.BUTTON_POSITIVE)
        idleUntil("the code") { lastToast() == "Kode OTP telah dikirim ke owner@syvofen.test" }
        val code = server.lastOtp("owner@syvofen.test")!!
        // Same trick as in sign-up: any six digits that differ from the real code.
        type(dialogView(), R.id.etOtp, if (code == "000000") "111111" else "000000")
        type(dialogView(), R.id.etNewPassword, "baru98765")
        press(DialogInterface.BUTTON_POSITIVE)
        idleUntil("the refusal") { lastToast() == "Kode OTP salah atau kedaluwarsa." }
        // The old password still works, so the refused reset changed nothing.
        signIn("owner", "owner12345", OwnerMainActivity::class.java)
    }
}
