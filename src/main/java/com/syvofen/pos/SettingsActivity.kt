/*
 * Shows and saves the POS settings screen: receipt brand and logo, the profile picture and
 * operator biodata, the Bluetooth receipt printer, premium status, and a full reload of local data
 * from the server. Almost all state lives in the SharedPreferences file opened in onCreate.
 * Handlers read it when they fire, write changes back, and then send them to the server through
 * NetworkClient callbacks. onCreate has to bind the views and set prefs before anything else runs,
 * because the printer section, the verification helpers and onResume all use them. Picked images
 * are copied into internal storage, decoded, resized and uploaded, while the test print and the
 * fresh sync run on plain threads and post UI updates with runOnUiThread.
 */
package com.syvofen.pos

import android.app.Dialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One screen that both the "owner" role and any other role share. The role string read from prefs
 * decides which blocks are visible and which save and sync paths run.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and used by every handler below. Anything that reads it before onCreate
     * would throw an uninitialized-property error.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Local database used by the sync helpers to check for pending uploads, clear tables and
     * insert downloaded rows.
     */
    lateinit var dbHelper: DatabaseHelper
    private lateinit var btnSaveSettings: MaterialButton
    /**
     * Created lazily by showProgress on its first call and then reused, so repeated calls only
     * change its message.
     */
    private var progressDialog: ProgressDialog? = null

    // Printer UI
    private lateinit var spinnerBluetoothPrinter: Spinner
    private lateinit var tvPrinterStatus: TextView
    private lateinit var rgPaperSize: RadioGroup
    /**
     * When loaded, position i in the spinner is device i here, so the save button indexes this
     * list with the spinner position. It stays empty until a load succeeds, and while the spinner
     * shows a placeholder line it has no devices.
     */
    private var pairedPrinters: List<android.bluetooth.BluetoothDevice> = emptyList()

    // Operator biodata views
    private lateinit var etUsername: EditText
    private lateinit var etNik: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPhone: EditText
    private lateinit var etDob: EditText
    private lateinit var etAddress: EditText
    /**
     * Banner shown only while the operator biodata is locked as verified.
     */
    private lateinit var llVerifiedBanner: View

    /**
     * Locks or unlocks all six biodata fields together and shows the banner when locked. The save
     * handler does not read these fields when the user is verified, so disabling them here only
     * affects what can be typed.
     */
    private fun applyVerificationState(isVerified: Boolean) {
        val editable = !isVerified
        val fields = listOf(etUsername, etNik, etEmail, etPhone, etDob, etAddress)
        fields.forEach { field ->
            field.isEnabled = editable
            field.isFocusable = editable
            field.isFocusableInTouchMode = editable
            // Dimming gives a visual cue on top of the disabled state. Passing false restores full
            // opacity, so the call can be repeated whenever the status changes.
            field.alpha = if (isVerified) 0.5f else 1.0f
        }
        llVerifiedBanner.visibility = if (isVerified) View.VISIBLE else View.GONE
    }

    /**
     * Asks the server whether this user is verified, stores the answer under "is_verified" and
     * updates the locked state of the fields. onResume calls it each time a non-owner returns to
     * the screen.
     */
    private fun fetchVerificationStatusFromServer() {
        val baseUrl: String = prefs.getString("server_url", "") ?: ""
        val token: String = prefs.getString("sync_token", "") ?: ""
        val userId: Int = prefs.getInt("user_id", 0)
        val ownerId: Int = prefs.getInt("owner_id", 1)

        // Without a server URL, or with user id 0 (the default when none is saved), no request is
        // sent and the locally stored flag stays in force. The token is not checked here and may
        // be empty.
        if (baseUrl.isEmpty() || userId == 0) return

        NetworkClient.fetchUserVerificationStatus(baseUrl, token, userId, ownerId, object : NetworkClient.VerificationStatusCallback {
            override fun onResult(isVerified: Boolean?, error: String?) {
                // A null result means the server gave no answer, so both the stored flag and the
                // field state are left as they were. The error text is ignored.
                if (isVerified != null) {
                    prefs.edit().putBoolean("is_verified", isVerified).apply()
                    applyVerificationState(isVerified)
                }
            }
        })
    }

    /**
     * Registered as a property initializer so the Activity Result contract exists before the
     * activity reaches STARTED. A cancelled picker delivers a null uri, which is ignored.
     */
    private val selectImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            saveUriToLocalFile(uri)
        }
    }

    /**
     * Same pattern for the profile picture. Its result goes through the rotation and resize path
     * instead of the logo path.
     */
    private val selectProfileImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            saveProfileUriToLocalFile(uri)
        }
    }

    /**
     * Binds every section in order: logo, profile picture, printer, navigation, fields,
     * accordions, role-dependent blocks, sync info, then the save and logout buttons. The fields
     * used by applyVerificationState are assigned partway through, before the role branch that
     * calls it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so the layout below is inflated after the
        // theme call.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // All other code in this class reads and writes this one preferences file.
        prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        dbHelper = DatabaseHelper(this)

        // ── Receipt logo ──────────────────────────────────────────────
        val switchShowLogo = findViewById<SwitchCompat>(R.id.switchShowLogo)
        val llCustomLogoContainer = findViewById<View>(R.id.llCustomLogoContainer)
        val ivCustomLogoPreview = findViewById<ImageView>(R.id.ivCustomLogoPreview)
        val btnSelectCustomLogo = findViewById<MaterialButton>(R.id.btnSelectCustomLogo)

        // Visibility starts from the switch's layout state. The listener is attached before the
        // saved value is applied further down, so setting isChecked from prefs then also updates
        // the container through this listener.
        llCustomLogoContainer.visibility = if (switchShowLogo.isChecked) View.VISIBLE else View.GONE
        switchShowLogo.setOnCheckedChangeListener { _, isChecked ->
            llCustomLogoContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // An empty path or a missing file leaves the preview showing whatever the layout defines.
        val customLogoPath = prefs.getString("custom_receipt_logo_path", "") ?: ""
        if (customLogoPath.isNotEmpty()) {
            val logoFile = File(customLogoPath)
            if (logoFile.exists()) {
                // BitmapFactory.decodeFile returns null for a file it cannot decode, and
                // setImageBitmap(null) then clears the preview.
                val bitmap = BitmapFactory.decodeFile(logoFile.absolutePath)
                ivCustomLogoPreview.setImageBitmap(bitmap)
            }
        }

        // Opens the system content picker filtered to images. The result arrives in
        // selectImageLauncher.
        btnSelectCustomLogo.setOnClickListener {
            selectImageLauncher.launch("image/*")
        }

        // ── Profile pic ───────────────────────────────────────────────
        val ivProfilePic = findViewById<ImageView>(R.id.ivSettingsProfilePic)
        // Same restore pattern as the logo, using the path that saveProfileUriToLocalFile stores.
        val savedProfilePath = prefs.getString("profile_image_path", "") ?: ""
        if (savedProfilePath.isNotEmpty()) {
            val file = File(savedProfilePath)
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                ivProfilePic.setImageBitmap(bitmap)
            }
        }
        findViewById<MaterialButton>(R.id.btnChangeProfilePic).setOnClickListener {
            selectProfileImageLauncher.launch("image/*")
        }

        // ── Printer setup ─────────────────────────────────────────────
        setupBluetoothPrinterSection()

        // ── Navigation ────────────────────────────────────────────────
        findViewById<ImageButton>(R.id.btnBackSettings)?.setOnClickListener { finish() }

        // The drawer is opened from the menu button. DrawerUtil.setupDrawer receives the same
        // layout instance.
        val btnNavMenu = findViewById<ImageButton>(R.id.btnNavMenu)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        btnNavMenu.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
        DrawerUtil.setupDrawer(this, drawerLayout)

        // ── Settings fields ───────────────────────────────────────────
        val etBrandName = findViewById<EditText>(R.id.etBrandName)
        // These views are properties rather than locals because applyVerificationState and the
        // verification callback use them outside onCreate.
        etUsername = findViewById(R.id.etUsername)
        etNik = findViewById(R.id.etSettingsNik)
        etEmail = findViewById(R.id.etSettingsEmail)
        etPhone = findViewById(R.id.etSettingsPhone)
        etDob = findViewById(R.id.etSettingsDob)
        etAddress = findViewById(R.id.etSettingsAddress)
        llVerifiedBanner = findViewById(R.id.llVerifiedBanner)

        val etOldPassword = findViewById<EditText>(R.id.etOldPassword)
        val etNewPassword = findViewById<EditText>(R.id.etPassword)

        // A missing role counts as "operator", so any account without a stored role gets the
        // non-owner layout and behaviour.
        val role = prefs.getString("role", "operator") ?: "operator"
        val currentBrand = prefs.getString("brand_name", "SyvoFen POS")
        val currentUsername = prefs.getString("username", "") ?: ""
        val currentShowLogo = prefs.getBoolean("show_receipt_logo", true)

        // Fields are filled from prefs only on a fresh start. After recreation the EditTexts and
        // the switch keep their own saved state, so text the user typed but did not save is not
        // overwritten.
        if (savedInstanceState == null) {
            etBrandName.setText(currentBrand)
            etUsername.setText(currentUsername)
            switchShowLogo.isChecked = currentShowLogo
            // Operator biodata
            etNik.setText(prefs.getString("nik", ""))
            etEmail.setText(prefs.getString("email", ""))
            etPhone.setText(prefs.getString("phone", ""))
            etDob.setText(prefs.getString("dob", ""))
            etAddress.setText(prefs.getString("address", ""))
        }

        // ── Collapsible Accordions ────────────────────────────────────────
        val llProfileHeader = findViewById<View>(R.id.llProfileHeaderClickable)
        val llProfileContent = findViewById<View>(R.id.llProfileContent)
        val ivProfileChevron = findViewById<ImageView>(R.id.ivProfileChevron)
        val tvProfileHeaderSubtitle = findViewById<TextView>(R.id.tvProfileHeaderSubtitle)
        // The subtitle is set only when a username exists. Otherwise the layout's own text stays.
        if (currentUsername.isNotEmpty()) tvProfileHeaderSubtitle.text = "Pengguna: $currentUsername"
        // Expansion state lives in this local, which the click listener captures. The section
        // therefore starts collapsed after every recreation.
        var isProfileExpanded = false

        llProfileHeader.setOnClickListener {
            isProfileExpanded = !isProfileExpanded
            // Animates the layout change of the parent. If the parent is not a ViewGroup, null is
            // passed.
            TransitionManager.beginDelayedTransition(llProfileContent.parent as? ViewGroup)
            llProfileContent.visibility = if (isProfileExpanded) View.VISIBLE else View.GONE
            // The chevron turns to 180° when open and back to 0° when closed, over 200 ms.
            ivProfileChevron.animate().rotation(if (isProfileExpanded) 180f else 0f).setDuration(200L).start()
        }

        val llReceiptHeader = findViewById<View>(R.id.llReceiptHeaderClickable)
        val llReceiptContent = findViewById<View>(R.id.llReceiptContent)
        val ivReceiptChevron = findViewById<ImageView>(R.id.ivReceiptChevron)
        val tvReceiptHeaderSubtitle = findViewById<TextView>(R.id.tvReceiptHeaderSubtitle)
        // currentBrand can be null here because, unlike the other reads, it has no "?:" fallback.
        // isNullOrEmpty covers that case.
        if (!currentBrand.isNullOrEmpty()) tvReceiptHeaderSubtitle.text = "Brand: $currentBrand"
        var isReceiptExpanded = false

        llReceiptHeader.setOnClickListener {
            isReceiptExpanded = !isReceiptExpanded
            TransitionManager.beginDelayedTransition(llReceiptContent.parent as? ViewGroup)
            llReceiptContent.visibility = if (isReceiptExpanded) View.VISIBLE else View.GONE
            ivReceiptChevron.animate().rotation(if (isReceiptExpanded) 180f else 0f).setDuration(200L).start()
        }

        // ── Role & Premium Status & Operator Biodata ─────────────────────
        val llReceiptConfigContainer = findViewById<View>(R.id.llReceiptConfigContainer)
        val llBiodataOperator = findViewById<View>(R.id.llBiodataOperator)
        val llPremiumStatusContainer = findViewById<View>(R.id.llPremiumStatusContainer)
        val tvPremiumStatus = findViewById<TextView>(R.id.tvPremiumStatus)

        // Non-owners see the biodata block and have verification locking applied. Owners see the
        // receipt configuration and the premium status, and have no biodata block.
        if (role != "owner") {
            // Sembunyikan config Owner
            llReceiptConfigContainer.visibility = View.GONE
            // Applies the locally stored verification flag straight away. onResume may then
            // refresh it from the server.
            llBiodataOperator.visibility = View.VISIBLE
            llPremiumStatusContainer.visibility = View.GONE
            // Apply lock to verified fields
            applyVerificationState(prefs.getBoolean("is_verified", false))
        } else {
            // Tampilkan config Owner
            llReceiptConfigContainer.visibility = View.VISIBLE
            llBiodataOperator.visibility = View.GONE
            llPremiumStatusContainer.visibility = View.VISIBLE

            // Format Premium Status for Owner
            val isPremium = prefs.getBoolean("is_premium", false)
            val expiryDate = prefs.getString("premium_expired_date", "") ?: ""
            val hasClaimedTrial = prefs.getInt("has_claimed_trial", 0)
            
            // A trial is recorded as the integer 1. Any other value shows the plain tier name.
            val baseTier = if (hasClaimedTrial == 1) "PRO (Trial 1 Bulan)" else "PRO"

            if (isPremium) {
                // The literal string "null" is treated like a missing date, so a stored null never
                // reaches the parser.
                if (expiryDate.isNotEmpty() && expiryDate != "null") {
                    try {
                        // Format string: yyyy-MM-dd HH:mm:ss
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val outSdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                        val dateObj = sdf.parse(expiryDate)
                        if (dateObj != null) {
                            val formattedDate = outSdf.format(dateObj)
                            val diff = dateObj.time - System.currentTimeMillis()
                            // Integer division into whole days truncates toward zero. For example,
                            // an expiry 2.5 days ahead gives 216,000,000 ms, so "2" days left. An
                            // expiry 10 hours ahead gives 0.
                            val daysLeft = diff / (1000 * 60 * 60 * 24)
                            // Zero or negative days, meaning under a day left or already past,
                            // both use the "ends today" text in the warning colour.
                            if (daysLeft > 0) {
                                tvPremiumStatus.text = "$baseTier\nSisa $daysLeft Hari (s/d $formattedDate)"
                                tvPremiumStatus.setTextColor(android.graphics.Color.parseColor("#137DF1"))
                            } else {
                                tvPremiumStatus.text = "$baseTier Berakhir Hari Ini\n(s/d $formattedDate)"
                                tvPremiumStatus.setTextColor(android.graphics.Color.parseColor("#F59E0B"))
                            }
                        } else {
                            tvPremiumStatus.text = baseTier
                            tvPremiumStatus.setTextColor(android.graphics.Color.parseColor("#137DF1"))
                        }
                    } catch (e: Exception) {
                        // If the stored date does not match the pattern, it is shown raw instead
                        // of as a day count.
                        tvPremiumStatus.text = "$baseTier\n(s/d $expiryDate)"
                        tvPremiumStatus.setTextColor(android.graphics.Color.parseColor("#137DF1"))
                    }
                    } else {
                    // Premium with no known expiry shows only the tier name.
                    tvPremiumStatus.text = baseTier
                    tvPremiumStatus.setTextColor(android.graphics.Color.parseColor("#137DF1"))
                    }
                } else {
                // Without the premium flag the label is the free tier, whatever expiry or trial
                // values are stored.
                tvPremiumStatus.text = "Gratis"
                tvPremiumStatus.setTextColor(android.graphics.Color.parseColor("#E74C3C"))
            }
        }

        // ── Last Sync Info ─────────────────────────────────────────────
        val tvLastSyncInfo = findViewById<TextView>(R.id.tvLastSyncInfo)
        val btnFreshSync = findViewById<AppCompatButton>(R.id.btnFreshSync)

        // This label is rewritten by performFreshSync when a fresh sync completes, using the same
        // prefix.
        val lastSyncTime = prefs.getString("last_sync_time", "") ?: ""
        if (lastSyncTime.isNotEmpty()) {
            tvLastSyncInfo?.text = "Terakhir sinkron: $lastSyncTime"
        } else {
            tvLastSyncInfo?.text = "Terakhir sinkron: Belum pernah"
        }

        // Safe-call because the button and label are looked up as possibly absent in this layout.
        btnFreshSync?.setOnClickListener {
            runFullSynchronization()
        }

        // ── Save ──────────────────────────────────────────────────────
        btnSaveSettings = findViewById(R.id.btnSaveSettings)
        // Role and verification are read from prefs again at click time, because a verification
        // fetch may have changed them since onCreate.
        btnSaveSettings.setOnClickListener {
            val isVerified = prefs.getBoolean("is_verified", false)
            val currentRole = prefs.getString("role", "operator") ?: "operator"
            // A verified operator's biodata is locked and taken from the saved values
            val isLocked = currentRole != "owner" && isVerified
            // An empty brand falls back to the default brand text, so "brand_name" is never saved
            // as empty.
            var newBrand = etBrandName.text.toString().trim()
            if (newBrand.isEmpty()) {
                newBrand = "SyvoFen POS"
            }
            val newUsername = etUsername.text.toString().trim()
            // Only an unverified non-owner takes biodata from the fields. Owners and verified
            // operators re-save the values already in prefs, so their stored biodata stays as it
            // was.
            val canEditBiodata = !isLocked && currentRole != "owner"
            val nik = if (canEditBiodata) etNik.text.toString().trim() else prefs.getString("nik", "") ?: ""
            val email = if (canEditBiodata) etEmail.text.toString().trim() else prefs.getString("email", "") ?: ""
            val phone = if (canEditBiodata) etPhone.text.toString().trim() else prefs.getString("phone", "") ?: ""
            val dob = if (canEditBiodata) etDob.text.toString().trim() else prefs.getString("dob", "") ?: ""
            val address = if (canEditBiodata) etAddress.text.toString().trim() else prefs.getString("address", "") ?: ""
            // Passwords are not trimmed, so leading or trailing spaces are kept as typed.
            val oldP = etOldPassword.text.toString()
            val newP = etNewPassword.text.toString()
            val logoIsActive = switchShowLogo.isChecked
            val userId = prefs.getInt("user_id", 0)
            val baseUrl = prefs.getString("server_url", "") ?: ""
            val token = prefs.getString("sync_token", "") ?: ""

            // Checks run in this order and each returns before anything is saved. An empty email
            // is allowed; only a non-empty one must pass ValidationUtils.
            if (newUsername.isEmpty()) {
                Toast.makeText(this, "Nama pengguna tidak boleh kosong", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (email.isNotEmpty() && !ValidationUtils.INSTANCE.isValidEmail(email)) {
                Toast.makeText(this, "Format email tidak valid. Masukkan email yang benar (contoh: nama@email.com)", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Only a new password requires the old one. An old password with no new one passes and
            // is still sent to the server.
            if (newP.isNotEmpty() && oldP.isEmpty()) {
                Toast.makeText(this, "Masukkan password lama untuk mengubah password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Simpan lokal
            val edit = prefs.edit()
            // Everything is written in one editor and applied asynchronously. The sync calls below
            // use values already held in locals, not the pending prefs.
            edit.putString("brand_name", newBrand)
            edit.putString("username", newUsername)
            edit.putString("nik", nik)
            edit.putString("email", email)
            edit.putString("phone", phone)
            edit.putString("dob", dob)
            edit.putString("address", address)
            edit.putBoolean("show_receipt_logo", logoIsActive)
            // These three keys are set to fixed values on every save, whatever they held before.
            edit.putBoolean("use_printer", false)
            edit.putBoolean("enable_kasbon", true)
            edit.putString("font_size", "normal")
            edit.apply()
            ThemeHelper.INSTANCE.applyDarkMode(this)

            // The profile goes to the server only when a URL and a positive user id exist and the
            // user is not locked. An owner is never locked, so this also runs for owners.
            if (baseUrl.isNotEmpty() && userId > 0 && !isLocked) {
                NetworkClient.updateProfileToServer(
                    baseUrl, token, userId, newUsername, newP, oldP, nik, email, phone, dob, address,
                    object : NetworkClient.SyncActionCallback {
                        override fun onResult(success: Boolean, message: String?) {
                            if (!success) {
                                Toast.makeText(this@SettingsActivity, "Gagal update ke server: $message", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this@SettingsActivity, "Profil berhasil diperbarui", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                )
            }

            // Owners also push the brand name. The screen then closes from inside the callback, so
            // it stays open until the server answers.
            if (currentRole == "owner") {
                val ownerId = prefs.getInt("owner_id", 1)
                val ownerBaseUrl = prefs.getString("server_url", "") ?: ""
                val ownerToken = prefs.getString("sync_token", "") ?: ""
                NetworkClient.updateBrandNameToServer(ownerBaseUrl, ownerToken, ownerId, newBrand, object : NetworkClient.SyncActionCallback {
                    override fun onResult(success: Boolean, message: String?) {
                        if (!success) {
                            Toast.makeText(this@SettingsActivity, "Sinkron profil gagal: $message", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@SettingsActivity, "Profil berhasil disimpan ⭐", Toast.LENGTH_SHORT).show()
                        }
                        // finish runs on both success and failure. The toast shows which one
                        // happened.
                        finish()
                    }
                })
                // Returning here skips the local-save toast and the immediate finish used for
                // non-owners.
                return@setOnClickListener
            }

            // Non-owners close straight away. The profile update callback above, if started, may
            // show its toast after the screen is gone.
            Toast.makeText(this, "Pengaturan berhasil disimpan (Lokal)", Toast.LENGTH_SHORT).show()
            finish()
        }

        // ── Logout ────────────────────────────────────────────────────
        findViewById<MaterialButton>(R.id.btnLogout).setOnClickListener {
            // Confirmation and logout itself are handled by DrawerUtil.
            DrawerUtil.showLogoutConfirmDialog(this)
        }
    }

    /**
     * Copies the picked image into app storage, points "custom_receipt_logo_path" at it, shows it,
     * then uploads a PNG of at most 500 px per side as Base64 when server settings exist. Any
     * failure along the way lands in the catch and shows a toast.
     */
    private fun saveUriToLocalFile(uri: Uri) {
        try {
            val inputStream = contentResolver.openInputStream(uri) ?: return
            val directory = filesDir
            // A fixed file name, so each new pick overwrites the previous logo and the stored path
            // stays the same.
            val file = File(directory, "custom_logo.png")
            val output = FileOutputStream(file)
            
            // Streams in 1 KB chunks until read returns -1, so images of any size are copied
            // without loading them whole.
            val buffer = ByteArray(1024)
            var length: Int
            while (inputStream.read(buffer).also { length = it } != -1) {
                output.write(buffer, 0, length)
            }
            inputStream.close()
            output.flush()
            output.close()
            
            // The local path is saved before any upload, so the receipt logo changes even if the
            // upload later fails.
            prefs.edit().putString("custom_receipt_logo_path", file.absolutePath).apply()
            
            val ivCustomLogoPreview = findViewById<ImageView>(R.id.ivCustomLogoPreview)
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ivCustomLogoPreview.setImageBitmap(bitmap)

            // Kompresi gambar ke bawah 500x500px & konversi ke Base64
            val maxDim = 500
            // If no scaling is needed, this is the same bitmap object that the preview shows.
            var resizedBitmap = bitmap
            // Scales by the smaller ratio to keep the aspect ratio. For example, 2000×1000 gives
            // min(0.25, 0.5) = 0.25, so 500×250. An image already within 500×500 is sent at its
            // own size.
            if (bitmap.width > maxDim || bitmap.height > maxDim) {
                val ratio = Math.min(maxDim.toFloat() / bitmap.width, maxDim.toFloat() / bitmap.height)
                val width = (bitmap.width * ratio).toInt()
                val height = (bitmap.height * ratio).toInt()
                resizedBitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true)
            }
            val baos = java.io.ByteArrayOutputStream()
            // PNG is lossless, so the quality value does not change the output.
            resizedBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, baos)
            // Base64.DEFAULT inserts line breaks into the encoded text.
            val b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT)

            val baseUrl = prefs.getString("server_url", "") ?: ""
            val token = prefs.getString("sync_token", "") ?: ""
            val ownerId = prefs.getInt("owner_id", 1)
            // The upload needs both a URL and a token. Without them the logo stays local only.
            if (baseUrl.isNotEmpty() && token.isNotEmpty()) {
                // A non-cancelable spinner dialog blocks the screen until the callback dismisses
                // it.
                val progressDialogLogo = android.app.Dialog(this).apply {
                    val progress = android.widget.ProgressBar(this@SettingsActivity)
                    progress.isIndeterminate = true
                    progress.setPadding(40, 40, 40, 40)
                    setContentView(progress)
                    window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                    setCancelable(false)
                    show()
                }

                NetworkClient.uploadLogo(
                    baseUrl, token, ownerId, b64, object : NetworkClient.SyncActionCallback {
                        override fun onResult(success: Boolean, message: String?) {
                            // The dismiss and toast are posted to the UI thread, whichever thread
                            // NetworkClient calls back on.
                            runOnUiThread {
                                progressDialogLogo.dismiss()
                                if (!success) {
                                    Toast.makeText(this@SettingsActivity, "Gagal upload Logo ke Laptop: $message", Toast.LENGTH_LONG).show()
                                } else {
                                    // On success the server's message is shown as-is.
                                    Toast.makeText(this@SettingsActivity, message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                )
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
            // Also reached when decoding returns null, because bitmap.width then throws inside the
            // try.
            Toast.makeText(this, "Gagal memuat gambar: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the picked photo, applies its EXIF rotation, limits it to 800 px per side, rewrites
     * the same file as PNG, stores the path, shows it and uploads the bitmap when URL, token and a
     * positive user id are all present.
     */
    private fun saveProfileUriToLocalFile(uri: Uri) {
        try {
            val inputStream = contentResolver.openInputStream(uri) ?: return
            val directory = filesDir
            // Fixed name, so each pick replaces the previous profile picture file.
            val file = File(directory, "profile_pic.png")
            val output = FileOutputStream(file)
            
            val buffer = ByteArray(1024)
            var length: Int
            while (inputStream.read(buffer).also { length = it } != -1) {
                output.write(buffer, 0, length)
            }
            inputStream.close()
            output.flush()
            output.close()
            
            // Handle orientation (so it's not tilted) and resize to max 800px
            var bitmap = BitmapFactory.decodeFile(file.absolutePath)
            // EXIF is read from the copied original before the file is overwritten below. The
            // rewritten PNG no longer carries the orientation tag.
            val exif = ExifInterface(file.absolutePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val matrix = android.graphics.Matrix()
            // Only the three rotation values change the matrix. Any other orientation value leaves
            // it as identity, and the bitmap is kept unrotated.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            // Skips the copy when no rotation is needed. The filter flag smooths the rotated
            // pixels.
            if (!matrix.isIdentity) {
                bitmap = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            
            // Limit to 800x800
            val maxDim = 800
            // For example, a 3000×4000 photo gives min(0.267, 0.2) = 0.2, so 600×800. Rotation is
            // applied first, so the limit uses the upright dimensions.
            if (bitmap.width > maxDim || bitmap.height > maxDim) {
                val ratio = Math.min(maxDim.toFloat() / bitmap.width, maxDim.toFloat() / bitmap.height)
                val width = (bitmap.width * ratio).toInt()
                val height = (bitmap.height * ratio).toInt()
                bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true)
            }

            // Overwrite file with rotated and scaled bitmap
            val outStream = FileOutputStream(file)
            // Quality 90 has no effect for PNG, which is lossless.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, outStream)
            outStream.flush()
            outStream.close()
            
            // Stored after the rewrite, so onCreate later loads the already rotated and resized
            // version.
            prefs.edit().putString("profile_image_path", file.absolutePath).apply()
            
            val ivSettingsProfilePic = findViewById<ImageView>(R.id.ivSettingsProfilePic)
            // Safe-call because the view is looked up as possibly absent.
            ivSettingsProfilePic?.setImageBitmap(bitmap)

            // Execute automatic server synchronization
            val baseUrl = prefs.getString("server_url", "") ?: ""
            val token = prefs.getString("sync_token", "") ?: ""
            val userId = prefs.getInt("user_id", 0)
            if (baseUrl.isNotEmpty() && token.isNotEmpty() && userId > 0) {
                // The in-memory bitmap is passed, not the file path.
                NetworkClient.uploadProfile(
                    baseUrl, userId, token, bitmap, object : NetworkClient.UploadProfileCallback {
                        override fun onResult(success: Boolean, message: String) {
                            // The server message is shown on both success and failure.
                            Toast.makeText(this@SettingsActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Gagal menyimpan foto profil", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the collapsible printer section. The paired-device list loads lazily on first expand
     * or on refresh. The chosen printer's address, name and paper size are saved to prefs, where
     * runTestPrint and updateHeaderSubtitle read them back.
     */
    private fun setupBluetoothPrinterSection() {
        val llPrinterHeader = findViewById<View>(R.id.llPrinterHeaderClickable)
        val llBluetoothPrinterConfig = findViewById<View>(R.id.llBluetoothPrinterConfig)
        val ivPrinterChevron = findViewById<ImageView>(R.id.ivPrinterChevron)
        val tvPrinterHeaderSubtitle = findViewById<TextView>(R.id.tvPrinterHeaderSubtitle)

        spinnerBluetoothPrinter = findViewById(R.id.spinnerBluetoothPrinter)
        tvPrinterStatus = findViewById(R.id.tvPrinterStatus)
        rgPaperSize = findViewById(R.id.rgPaperSize)
        val btnRefreshPrinters = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnRefreshPrinters)
        val btnSavePrinter = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnSavePrinter)
        val btnTestPrint = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnTestPrint)

        // Initialize Printer config header subtitle state
        updateHeaderSubtitle(this, tvPrinterHeaderSubtitle)

        // initialized becomes true only when checkAndLoadBluetoothPrinters reports a load. While
        // permission is still pending it stays false, so the next expand checks again.
        var isPrinterExpanded = false
        // True once the paired printer list has been loaded
        var initialized = false

        llPrinterHeader.setOnClickListener {
            isPrinterExpanded = !isPrinterExpanded
            TransitionManager.beginDelayedTransition(llBluetoothPrinterConfig.parent as? ViewGroup)
            llBluetoothPrinterConfig.visibility = if (isPrinterExpanded) View.VISIBLE else View.GONE
            ivPrinterChevron.animate().rotation(if (isPrinterExpanded) 180f else 0f).setDuration(200L).start()

            // Lazy Initialization: Load Bluetooth Device List on expansion
            if (isPrinterExpanded && !initialized) {
                // The list is loaded only on an expand and only until a load has succeeded.
                // Collapsing never clears it.
                if (checkAndLoadBluetoothPrinters(this)) initialized = true
            }
        }

        // Restore paper size
        val savedSize = prefs.getString("printer_paper_size", "58mm") ?: "58mm"
        // Any stored value other than "80mm", including the default, selects the 58 mm button.
        if (savedSize == "80mm") {
            rgPaperSize.check(R.id.rb80mm)
        } else {
            rgPaperSize.check(R.id.rb58mm)
        }

        // Refresh printer list & permissions
        btnRefreshPrinters.setOnClickListener {
            // Refresh reloads the list every time it is pressed. It also counts as the first load
            // for the lazy expand.
            if (checkAndLoadBluetoothPrinters(this)) initialized = true
        }

        // Save selected printer config
        btnSavePrinter.setOnClickListener {
            // This index is used directly on pairedPrinters. That works because
            // loadBluetoothPrinters builds the spinner items in the same order as the list.
            val selectedIndex = spinnerBluetoothPrinter.selectedItemPosition
            // With no paired printers the spinner holds a placeholder line, so position 0 would
            // point past the empty list. This check stops that.
            if (pairedPrinters.isEmpty() || selectedIndex < 0) {
                Toast.makeText(this, "Tidak ada printer yang dipilih!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val device = pairedPrinters[selectedIndex]
            // Reading the name can throw SecurityException when Bluetooth permission is missing,
            // so a generic label is used then.
            val printerName = try {
                device.name ?: "Printer"
            } catch (e: SecurityException) { "Printer" }
            
            val selectedRb = rgPaperSize.checkedRadioButtonId
            // Any selection other than the 80 mm button saves "58mm".
            val newSize = if (selectedRb == R.id.rb80mm) "80mm" else "58mm"
            
            // The MAC address is what the test print later connects to. The name is used for
            // labels only.
            prefs.edit()
                .putString("bt_printer_mac", device.address)
                .putString("bt_printer_name", printerName)
                .putString("printer_paper_size", newSize)
                .apply()

            // The status says connected even though no connection is attempted at this point.
            tvPrinterStatus.text = "● Tersambung: $printerName"
            tvPrinterStatus.setTextColor(Color.parseColor("#27AE60"))
            updateHeaderSubtitle(this, tvPrinterHeaderSubtitle)
            Toast.makeText(this, "✅ Printer disimpan: $printerName ($newSize)", Toast.LENGTH_SHORT).show()
        }

        // Test print immediately via thread socket
        btnTestPrint.setOnClickListener {
            // The test print uses the saved MAC, not the spinner selection, so an unsaved choice
            // is not tested.
            val mac = prefs.getString("bt_printer_mac", "") ?: ""
            if (mac.isEmpty()) {
                Toast.makeText(this, "Pilih dan simpan printer terlebih dahulu!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null && adapter.isEnabled) {
                tvPrinterStatus.text = "⏳ Mencetak test..."
                tvPrinterStatus.setTextColor(Color.parseColor("#F39C12"))
                // runTestPrint blocks on the socket, so it runs on its own thread and reports back
                // through runOnUiThread.
                Thread { runTestPrint(adapter, mac) }.start()
                return@setOnClickListener
            }
            Toast.makeText(this, "Bluetooth tidak aktif! Aktifkan terlebih dahulu.", Toast.LENGTH_SHORT).show()
        }

        // Show the saved printer, if any
        val savedMac = prefs.getString("bt_printer_mac", "") ?: ""
        val savedName = prefs.getString("bt_printer_name", "") ?: ""
        // Shows the saved printer on open, before any list load or test print.
        if (savedMac.isNotEmpty()) {
            tvPrinterStatus.text = "● Tersimpan: $savedName"
            tvPrinterStatus.setTextColor(android.graphics.Color.parseColor("#27AE60"))
        }
    }

    /**
     * Sets the collapsed header text from the saved printer name and paper size. With no saved
     * name it shows a prompt. It is called on setup and after each save.
     */
    private fun updateHeaderSubtitle(context: SettingsActivity, tvHeaderSubtitle: TextView) {
        val printName = context.prefs.getString("bt_printer_name", "") ?: ""
        val paperSize = context.prefs.getString("printer_paper_size", "58mm") ?: "58mm"
        if (printName.isNotEmpty()) {
            tvHeaderSubtitle.text = "Tersimpan: $printName ($paperSize)"
        } else {
            tvHeaderSubtitle.text = "Ketuk untuk mengatur printer kasir"
        }
    }

    /**
     * Registered as a property so it exists before the activity starts. Results go to
     * onBluetoothPermissionResult.
     */
    private val requestBluetoothPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        onBluetoothPermissionResult(permissions)
    }

    // Returns true when the printer list was loaded, false while Bluetooth permission is still pending
    private fun checkAndLoadBluetoothPrinters(context: SettingsActivity): Boolean {
        // Runtime Bluetooth permission applies only from Android 12 (S). Older versions load the
        // list directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                loadBluetoothPrinters()
                return true
            } else {
                // While permission is pending, the spinner shows a single instruction line and
                // pairedPrinters keeps its earlier contents.
                val adapter = android.widget.ArrayAdapter(context, android.R.layout.simple_spinner_item,
                    listOf("Ketuk 'Refresh' untuk mengizinkan Bluetooth"))
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerBluetoothPrinter.adapter = adapter
                tvPrinterStatus.text = "● Perlu izin Bluetooth"
                tvPrinterStatus.setTextColor(android.graphics.Color.parseColor("#F39C12"))
                // Both permissions are requested, but the result handler checks only
                // BLUETOOTH_CONNECT.
                requestBluetoothPermissionLauncher.launch(arrayOf(
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.BLUETOOTH_SCAN
                ))
            }
        } else {
            loadBluetoothPrinters()
            return true
        }
        // Reached only after the permission request. The caller then leaves initialized false.
        return false
    }

    /**
     * Reads paired printers from BluetoothPrinterHelper into pairedPrinters, fills the spinner
     * with "name (address)" labels and preselects the saved MAC when it is present.
     */
    private fun loadBluetoothPrinters() {
        try {
            pairedPrinters = BluetoothPrinterHelper.INSTANCE.getPairedPrinters(this)
            val savedMac = prefs.getString("bt_printer_mac", "") ?: ""
            // An empty result replaces the spinner with a message telling the user to pair a
            // printer in the phone settings, and sets an error status.
            if (pairedPrinters.isEmpty()) {
                val emptyList = listOf("Tidak ada printer ditemukan — Pasangkan dulu di Pengaturan HP")
                val emptyAdapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_item, emptyList)
                emptyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerBluetoothPrinter.adapter = emptyAdapter
                tvPrinterStatus.text = "● Tidak ada printer paired"
                tvPrinterStatus.setTextColor(android.graphics.Color.parseColor("#E74C3C"))
                return
            }

            val names = mutableListOf<String>()
            for (d in pairedPrinters) {
                val name = try { d.name ?: "Printer" } catch (e: SecurityException) { "Printer" }
                // The address is included so two printers with the same name can be told apart.
                names.add("$name (${d.address})")
            }

            val adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerBluetoothPrinter.adapter = adapter

            // If the saved printer is no longer paired, idx is -1 and the spinner stays at its
            // first item.
            if (savedMac.isNotEmpty()) {
                val idx = pairedPrinters.indexOfFirst { it.address == savedMac }
                if (idx >= 0) {
                    spinnerBluetoothPrinter.setSelection(idx)
                }
            }
        } catch (e: Exception) {
            // Any exception is only logged. The spinner and status keep whatever they showed
            // before.
            e.printStackTrace()
        }
    }

    /**
     * A grant loads the list. A denial only shows a toast and leaves the instruction placeholder
     * in place.
     */
    private fun onBluetoothPermissionResult(permissions: Map<String, Boolean>) {
        if (permissions[android.Manifest.permission.BLUETOOTH_CONNECT] == true) {
            loadBluetoothPrinters()
        } else {
            android.widget.Toast.makeText(this, "Izin Bluetooth ditolak. Gagal memuat daftar printer.", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the worker thread started by the test button. It builds an ESC/POS page, connects
     * over RFCOMM, writes the bytes and closes. Success and failure both switch back to the UI
     * thread to update the status.
     */
    private fun runTestPrint(adapter: android.bluetooth.BluetoothAdapter, mac: String) {
        try {
            val device = adapter.getRemoteDevice(mac)
            val paperSize = prefs.getString("printer_paper_size", "58mm") ?: "58mm"
            // Line width in characters follows the saved paper size: 48 for "80mm", 32 for
            // anything else.
            val maxChars = if (paperSize == "80mm") 48 else 32
            
            // initPrinter comes first so later alignment and bold commands start from the
            // printer's reset state.
            val builder = EscPosBuilder(maxChars)
            builder.initPrinter()
            builder.alignCenter()
            builder.setBold(true)
            builder.printText("=== TEST PRINT ===")
            builder.printNewLine()
            builder.setBold(false)
            // device.name can throw SecurityException without Bluetooth permission. The outer
            // catch turns that into the error status.
            builder.printText("Printer: ${device.name ?: mac}")
            builder.printNewLine()
            builder.printText("Kertas : $paperSize ($maxChars kolom)")
            builder.printNewLine()
            builder.printDivider()
            builder.alignCenter()
            builder.printText("SyvoFen POS")
            builder.printNewLine()
            builder.printText("Printer siap digunakan!")
            builder.printNewLine()
            builder.feedPaper(4)
            
            val uuid = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            val socket = device.createRfcommSocketToServiceRecord(uuid)
            // The finally closes the socket even when connect or write throws, and the exception
            // still reaches the outer catch.
            try {
                socket.connect()
                socket.outputStream.write(builder.build())
                socket.outputStream.flush()
                socket.outputStream.close()
            } finally {
                socket.close()
            }
            
            // Reached only after the bytes were written without an exception.
            runOnUiThread { onPrinterConnected(device, mac) }
        } catch (e: Exception) {
            runOnUiThread { showPrinterStatusError(e) }
        }
    }

    /**
     * Runs on the UI thread after a successful test print and marks the printer as connected.
     */
    private fun onPrinterConnected(device: android.bluetooth.BluetoothDevice, mac: String) {
        tvPrinterStatus.text = "● Tersambung: ${device.name ?: mac}"
        tvPrinterStatus.setTextColor(android.graphics.Color.parseColor("#27AE60"))
        android.widget.Toast.makeText(this, "✅ Test print berhasil!", android.widget.Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on the UI thread after any test-print exception and shows its message.
     */
    private fun showPrinterStatusError(e: Exception) {
        tvPrinterStatus.text = "● Gagal terhubung"
        tvPrinterStatus.setTextColor(android.graphics.Color.parseColor("#E74C3C"))
        android.widget.Toast.makeText(this, "❌ Gagal: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
    }


    /**
     * Refreshes the verification lock each time a non-owner returns to the screen, for example
     * after being verified elsewhere. Owners are never checked.
     */
    override fun onResume() {
        super.onResume()
        val role = prefs.getString("role", "operator") ?: "operator"
        if (role != "owner") {
            fetchVerificationStatusFromServer()
        }
    }

    /**
     * Entry point for the fresh-sync button. It checks settings, refuses while local data is
     * waiting to upload, and otherwise asks for confirmation before performFreshSync clears and
     * reloads everything.
     */
    private fun runFullSynchronization() {
        val baseUrl = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""

        // Both URL and token are required here, unlike the profile save path, which checks only
        // URL and user id.
        if (baseUrl.isEmpty() || token.isEmpty()) {
            Toast.makeText(this, "URL Server atau Token Sinkronisasi belum diatur!", Toast.LENGTH_LONG).show()
            return
        }

        // Check for unsynced data before wiping the local database
        val unsyncedTxs = dbHelper.getUnsyncedTransactions()
        // All three pending kinds are checked because performFreshSync clears every local table.
        // Rows not yet uploaded would be lost.
        val unsyncedProducts = dbHelper.getUnsyncedProducts()
        val unsyncedDebtPayments = dbHelper.getUnsyncedDebtPayments()
        // Any one non-empty list blocks the sync. The dialog lists only the non-empty kinds with
        // their counts and offers a way to open SyncActivity.
        if (unsyncedTxs.isNotEmpty() || unsyncedProducts.isNotEmpty() || unsyncedDebtPayments.isNotEmpty()) {
            val sb = StringBuilder()
            if (unsyncedTxs.isNotEmpty()) sb.append("• ${unsyncedTxs.size} transaksi belum ter-upload\n")
            if (unsyncedProducts.isNotEmpty()) sb.append("• ${unsyncedProducts.size} perubahan barang belum ter-upload\n")
            if (unsyncedDebtPayments.isNotEmpty()) sb.append("• ${unsyncedDebtPayments.size} pembayaran kasbon belum ter-upload\n")
            MaterialAlertDialogBuilder(this)
                .setTitle("❌ Tidak Dapat Melakukan Sinkronisasi")
                .setMessage("Sinkronisasi penuh tidak dapat dilakukan karena masih ada data offline lokal yang belum ter-upload ke server:\n\n${sb.toString().trim()}\n\nHarap buka halaman Sinkronisasi untuk mengunggah transaksi terlebih dahulu agar data penjualan tidak hilang.")
                .setPositiveButton("Buka Sinkronisasi") { _, _ ->
                    startActivity(Intent(this, SyncActivity::class.java))
                }
                .setNegativeButton("Tutup", null)
                .show()
            return
        }

        // Show custom styled confirmation dialog with Cancel & Confirm buttons
        val confirmDialog = Dialog(this)
        // The title bar is removed before setContentView. The window is made transparent so the
        // layout's own shape is what shows.
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        confirmDialog.setContentView(R.layout.dialog_confirm_fresh_sync)
        confirmDialog.window?.setBackgroundDrawable(android.graphics.Color.TRANSPARENT.toDrawable())
        
        // 90% of screen width; for example 1080 px gives 972 px.
        val widthDialog = (resources.displayMetrics.widthPixels * 0.9).toInt()
        confirmDialog.window?.setLayout(widthDialog, ViewGroup.LayoutParams.WRAP_CONTENT)
        
        val btnCancel = confirmDialog.findViewById<AppCompatButton>(R.id.btnCancelSyncDialog)
        val btnConfirm = confirmDialog.findViewById<AppCompatButton>(R.id.btnConfirmSyncDialog)
        
        btnCancel.setOnClickListener {
            confirmDialog.dismiss()
        }
        
        // The dialog is dismissed before the sync starts, so the loading dialog replaces it.
        btnConfirm.setOnClickListener {
            confirmDialog.dismiss()
            performFreshSync(baseUrl, token)
        }
        
        confirmDialog.show()
    }

    /**
     * Clears the local database, downloads products and then transactions for the target store,
     * and records the sync time. Each stage updates the loading dialog text, and every failure
     * branch dismisses the dialog.
     */
    private fun performFreshSync(baseUrl: String, token: String) {
        // Show custom styled loading dialog
        val loadingDialog = Dialog(this)
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        loadingDialog.setContentView(R.layout.dialog_sync_loading)
        // Not cancelable, so the user cannot leave the dialog mid-sync.
        loadingDialog.setCancelable(false)
        loadingDialog.window?.setBackgroundDrawable(android.graphics.Color.TRANSPARENT.toDrawable())
        
        // 85% of screen width; for example 1080 px gives 918 px.
        val widthDialog = (resources.displayMetrics.widthPixels * 0.85).toInt()
        loadingDialog.window?.setLayout(widthDialog, ViewGroup.LayoutParams.WRAP_CONTENT)
        
        val tvTitle = loadingDialog.findViewById<TextView>(R.id.tvSyncLoadingTitle)
        val tvSubtitle = loadingDialog.findViewById<TextView>(R.id.tvSyncLoadingSubtitle)
        
        tvTitle.text = "Mengosongkan Database..."
        tvSubtitle.text = "Membersihkan cache lokal..."
        loadingDialog.show()

        // The clear and the NetworkClient calls start on this thread. UI changes go through
        // runOnUiThread.
        Thread {
            try {
                // Step 1: Clear all local tables
                dbHelper.clearAllData()

                // Local tables are already empty from here on. The failure branches below only
                // dismiss the dialog and show a toast.
                runOnUiThread {
                    tvTitle.text = "Mengunduh Data Produk..."
                    tvSubtitle.text = "Menyinkronkan katalog dan stok cabang terbaru..."
                }

                val role = prefs.getString("role", "operator") ?: "operator"
                // Owners sync the selected store, falling back to "store_id" when none is
                // selected. Other roles always use "store_id". With neither stored, store 0 is
                // requested.
                val targetStoreId = if (role == "owner") {
                    prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
                } else {
                    prefs.getInt("store_id", 0)
                }

                // Step 2: Get products
                NetworkClient.fetchProductsFromServer(baseUrl, token, targetStoreId, object : NetworkClient.SyncProductCallback {
                    override fun onResult(success: Boolean, products: List<Product>, message: String) {
                        // Product download failure stops the chain, so transactions are not
                        // fetched.
                        if (!success) {
                            runOnUiThread {
                                try { loadingDialog.dismiss() } catch (e: Exception) {}
                                Toast.makeText(this@SettingsActivity, "Gagal mengunduh produk: $message", Toast.LENGTH_LONG).show()
                            }
                            return
                        }

                        // Insert products
                        dbHelper.insertOrUpdateProductsFromServer(products)

                        // Products are inserted before this runs. The transaction request is
                        // issued only after that insert returns.
                        runOnUiThread {
                            tvTitle.text = "Mengunduh Histori Transaksi..."
                            tvSubtitle.text = "Menyinkronkan transaksi terbaru dari server..."
                        }

                        // Get transactions
                        NetworkClient.fetchTransactionsFromServer(baseUrl, token, targetStoreId, 250, 0, null, null, null, object : NetworkClient.SyncTransCallback {
                            // Transactions are fetched only after products succeed, so a product
                            // failure never leaves transactions without their products.
                            override fun onResult(success: Boolean, transactions: List<Transaction>, message: String) {
                                if (!success) {
                                    runOnUiThread {
                                        try { loadingDialog.dismiss() } catch (e: Exception) {}
                                        Toast.makeText(this@SettingsActivity, "Gagal mengunduh transaksi: $message", Toast.LENGTH_LONG).show()
                                    }
                                    return
                                }

                                // Insert transactions and items
                                for (tx in transactions) {
                                    // Each transaction has its own try, so one row that fails to
                                    // insert is logged and the rest still go in. targetStoreId is
                                    // passed to insertTransactionWithId as its fallbackStoreId.
                                    try {
                                        dbHelper.insertTransactionWithId(tx, fallbackStoreId = targetStoreId)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }

                                // The sync time is saved only on full success, so a failed attempt
                                // keeps the previous "last sync" label.
                                runOnUiThread {
                                    // Update last sync time in SharedPreferences
                                    val sdf = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())
                                    val timeStr = sdf.format(Date())
                                    // Stored already formatted, and onCreate shows it as-is.
                                    prefs.edit().putString("last_sync_time", timeStr).apply()

                                    // Update text label locally
                                    findViewById<TextView>(R.id.tvLastSyncInfo)?.text = "Terakhir sinkron: $timeStr"

                                    // Done!
                                    try { loadingDialog.dismiss() } catch (e: Exception) {}
                                    Toast.makeText(this@SettingsActivity, "Sinkronisasi berhasil! Semua data lokal dan server telah selaras.", Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                })
            } catch (e: Exception) {
                // Catches exceptions thrown on this thread, such as from clearAllData, before the
                // callbacks take over.
                runOnUiThread {
                    try { loadingDialog.dismiss() } catch (ex: Exception) {}
                    Toast.makeText(this@SettingsActivity, "Gagal sinkronisasi: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Reuses one ProgressDialog and only changes its message, so repeated calls never stack
     * dialogs.
     */
    @Suppress("DEPRECATION")
    private fun showProgress(message: String) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this).apply {
                setCancelable(false)
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
            }
        }
        progressDialog?.setMessage(message)
        // show() is called only when the dialog is not already visible.
        if (progressDialog?.isShowing == false) {
            progressDialog?.show()
        }
    }

    /**
     * Safe when no dialog was ever created, because of the safe call.
     */
    @Suppress("DEPRECATION")
    private fun hideProgress() {
        progressDialog?.dismiss()
    }

    /**
     * Uploads all unsynced transactions and marks each one the server accepts as synced.
     * onComplete runs when nothing is pending or after a successful response, but not after a
     * failed request.
     */
    private fun uploadTransactions(onComplete: (() -> Unit)? = null) {
        val baseUrl = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""

        val unsyncedList = dbHelper.getUnsyncedTransactions()
        // With nothing pending, no request is made and the continuation runs at once.
        if (unsyncedList.isEmpty()) {
            onComplete?.invoke()
            return
        }

        NetworkClient.uploadTransactionsToServer(baseUrl, token, unsyncedList, object : NetworkClient.SyncTransCallback {
            override fun onResult(success: Boolean, transactions: List<Transaction>, message: String) {
                // On request failure the toast is shown and onComplete is not called, so a chained
                // step does not run.
                if (!success) {
                    Toast.makeText(this@SettingsActivity, "Gagal mengunggah transaksi: $message", Toast.LENGTH_LONG).show()
                    return
                }

                var successCount = 0
                for (serverTx in transactions) {
                    if (serverTx.success) {
                        // Server results are matched to local rows by transaction_number. Results
                        // with no local match are skipped and not counted.
                        val localTx = unsyncedList.find { it.transaction_number == serverTx.transaction_number }
                        if (localTx != null) {
                            // A missing server id is recorded as 0.
                            dbHelper.markTransactionAsSynced(localTx.id, serverTx.server_id ?: 0)
                            successCount++
                        }
                    }
                }
                // The count covers only accepted and matched rows. For example, 5 sent with 4
                // accepted shows 4.
                Toast.makeText(this@SettingsActivity, "Berhasil unggah $successCount transaksi.", Toast.LENGTH_SHORT).show()
                onComplete?.invoke()
            }
        })
    }

    /**
     * Downloads up to the requested batch for the target store and inserts each row, skipping rows
     * that throw. onComplete is not called if the request fails.
     */
    private fun downloadTransactions(onComplete: (() -> Unit)? = null) {
        val baseUrl = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""
        // Uses the selected store with a fallback to "store_id" for every role, unlike
        // performFreshSync, which ignores the selection for non-owners.
        val targetStoreId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))

        NetworkClient.fetchTransactionsFromServer(baseUrl, token, targetStoreId, 250, 0, null, null, null, object : NetworkClient.SyncTransCallback {
            override fun onResult(success: Boolean, transactions: List<Transaction>, message: String) {
                if (!success) {
                    Toast.makeText(this@SettingsActivity, "Gagal mengunduh transaksi: $message", Toast.LENGTH_LONG).show()
                    return
                }

                // Save or update locally
                for (tx in transactions) {
                    try {
                        dbHelper.insertTransactionWithId(tx, fallbackStoreId = targetStoreId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Called after all rows were attempted, including when some failed to insert.
                onComplete?.invoke()
            }
        })
    }

    /**
     * Downloads the target store's products and upserts them locally. onComplete is skipped on
     * request failure.
     */
    private fun downloadProducts(onComplete: (() -> Unit)? = null) {
        val baseUrl = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""
        val targetStoreId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))

        NetworkClient.fetchProductsFromServer(baseUrl, token, targetStoreId, object : NetworkClient.SyncProductCallback {
            override fun onResult(success: Boolean, products: List<Product>, message: String) {
                if (!success) {
                    Toast.makeText(this@SettingsActivity, "Gagal mengunduh produk: $message", Toast.LENGTH_LONG).show()
                    return
                }

                // Insert remote products to local SQLite
                if (products.isNotEmpty()) {
                    // An empty list makes no database call. onComplete still runs.
                    dbHelper.insertOrUpdateProductsFromServer(products)
                }
                onComplete?.invoke()
            }
        })
    }
}
