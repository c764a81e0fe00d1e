/*
 * Runs the sign-in screen of the point-of-sale app. onCreate first checks the shared preferences
 * file for a stored user_id; if it finds one, it jumps straight to a role-based dashboard, and
 * otherwise it shows the form. A server login goes through NetworkClient, writes the returned
 * profile into the same preferences, downloads a logo and then a profile picture, and finally
 * opens the dashboard; the two offline paths write fixed profile values instead. The
 * forgot-password flow chains two dialogs and two background HTTP requests, and the first request
 * returns the email that the second needs. Every path that signs in writes user_id, which is what
 * makes the next launch skip this screen.
 */
package com.syvofen.pos

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.util.Locale
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    /**
     * Form views, bound in onCreate only when the auto-login branch does not return early, so the
     * methods that touch them run only from the form's own listeners and dialogs.
     */
    private lateinit var etServerUrl: EditText
    private lateinit var etApiToken: EditText
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSubmit: Button
    private lateinit var pbLoading: ProgressBar

    /**
     * Handle to the qasir_prefs file, assigned at the top of onCreate before the auto-login check;
     * logAction opens the same file by name, so both see the same values.
     */
    lateinit var prefs: SharedPreferences

    /**
     * Set by the first back press and cleared by backExitRunnable two seconds later; a second
     * press while it is true closes the app.
     */
    private var doubleBackToExitPressedOnce = false
    private val backExitHandler = Handler(Looper.getMainLooper())
    private val backExitRunnable = Runnable { doubleBackToExitPressedOnce = false }

    /**
     * Builds a numeric password field inside a padded FrameLayout and shows it in a dialog; only a
     * matching PIN reaches loginOfflineAsOwner, and any other input shows a toast while the dialog
     * simply closes.
     */
    private fun askOwnerPin() {
        val etPin = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Masukkan PIN Owner"
        }

        val container = android.widget.FrameLayout(this)
        val params = android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Converts 24 dp to pixels so the side margin looks the same on every screen, for example
        // 36 px at density 1.5 or 48 px at density 2.0.
        val margin = (24 * resources.displayMetrics.density).toInt()
        params.setMargins(margin, 0, margin, 0)
        etPin.layoutParams = params
        container.addView(etPin)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Verifikasi PIN Owner")
        builder.setView(container)
        builder.setPositiveButton("Verifikasi") { _, _ ->
            if (etPin.text.toString().trim() == "1234") {
                loginOfflineAsOwner()
            } else {
                Toast.makeText(this@LoginActivity, "PIN salah!", Toast.LENGTH_SHORT).show()
            }
        }
        // The negative button has a null listener, so it only dismisses the dialog.
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    /**
     * Shows the offline login button only when isNetworkConnected reports no internet-capable
     * network; it is called from onCreate and again from onResume so the button follows
     * connectivity changes made while the screen was in the background.
     */
    private fun checkNetworkAndToggleOfflineButton() {
        // Returns quietly when the button is not in the current view hierarchy instead of failing
        // on a null view.
        val btnOffline = findViewById<Button>(R.id.btnLoginOffline) ?: return
        if (isNetworkConnected(this)) {
            btnOffline.visibility = View.GONE
        } else {
            btnOffline.visibility = View.VISIBLE
        }
    }

    /**
     * Gives true only when there is an active network and that network declares the INTERNET
     * capability; with no active network or no capabilities object it gives false, and the offline
     * button becomes visible.
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Sends an activity log entry only when server settings are stored
    private fun logAction(action: String, description: String, userId: Int) {
        // Reads the file again by name rather than through prefs; because
        // SharedPreferences.Editor.apply updates the in-memory values at once, a call made right
        // after performLogin's editor.apply already sees the newly saved URL and token.
        val sharedPreferences = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        val serverUrl = sharedPreferences.getString("server_url", "") ?: ""
        val syncToken = sharedPreferences.getString("sync_token", "") ?: ""
        if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
            NetworkClient.logActivity(serverUrl, syncToken, userId, action, description)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place before any view is created.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)

        // Auto-login check if already logged in via shared prefs
        if (prefs.contains("user_id")) {
            // A missing role falls back to operator; owner and superlayy each pick their own
            // dashboard, and any other value gets MainActivity.
            val role = prefs.getString("role", "operator")
            val intents = mutableListOf<Intent>()
            
            if (role == "owner") {
                intents.add(Intent(this, OwnerMainActivity::class.java))
            } else if (role == "superlayy") {
                intents.add(Intent(this, SuperlayyDashboardActivity::class.java))
            } else {
                intents.add(Intent(this, MainActivity::class.java))
            }

            // Restore the last active screen on top of the dashboard
            val lastActive = prefs.getString("last_active_screen", "")
            // Only these two screen names are restored; any other value, or none, leaves just the
            // dashboard in the list.
            if (lastActive == "SelectStoreProductsActivity") {
                intents.add(Intent(this, SelectStoreProductsActivity::class.java))
            } else if (lastActive == "ProductActivity") {
                intents.add(Intent(this, ProductActivity::class.java))
            }

            // startActivities stacks the intents in order, so the last one is shown on top; for
            // example, role owner with last_active_screen ProductActivity opens ProductActivity,
            // and back returns to OwnerMainActivity.
            if (intents.size > 1) {
                startActivities(intents.toTypedArray())
            } else {
                startActivity(intents[0])
            }
            // The activity finishes before setContentView, so no form views are bound on this
            // path.
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        etServerUrl = findViewById(R.id.etLoginServerUrl)
        etApiToken = findViewById(R.id.etLoginApiToken)
        etUsername = findViewById(R.id.etLoginUsername)
        etPassword = findViewById(R.id.etLoginPassword)
        btnSubmit = findViewById(R.id.btnLoginSubmit)
        pbLoading = findViewById(R.id.pbLoginLoading)

        // Pre-populate server config from cache
        etServerUrl.setText(prefs.getString("server_url", ""))
        etApiToken.setText(prefs.getString("sync_token", ""))

        // Setup register link
        findViewById<TextView>(R.id.tvRegisterOwner).setOnClickListener {
            // A URL typed on the form is where the registration goes, as the login would.
            val typedUrl = etServerUrl.text.toString().trim()
            // A blank field keeps whatever URL is already stored.
            if (typedUrl.isNotEmpty()) prefs.edit().putString("server_url", typedUrl).apply()
            startActivity(Intent(this, RegisterOwnerActivity::class.java))
        }

        // Setup forgot password link
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener {
            showForgotPasswordDialog()
        }

        // Setup login button
        btnSubmit.setOnClickListener {
            performLogin()
        }

        // Setup offline mode button
        val btnOffline = findViewById<android.widget.Button>(R.id.btnLoginOffline)
        // Offers a two-item chooser: index 0 signs in as operator at once, and index 1 goes
        // through askOwnerPin first.
        btnOffline.setOnClickListener {
            val options = arrayOf<CharSequence>("Masuk sebagai Operator (Langsung)", "Masuk sebagai Owner (Butuh PIN)")
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Masuk POS Mode Offline")
            builder.setItems(options) { _, which ->
                if (which == 0) {
                    loginOfflineAsOperator()
                } else {
                    askOwnerPin()
                }
            }
            builder.setNegativeButton("Batal", null)
            builder.show()
        }

        checkNetworkAndToggleOfflineButton()

        // The back callback is registered with this activity as its lifecycle owner, so it is
        // removed together with the activity.
        setupDoubleBackToExit()
    }

    override fun onResume() {
        super.onResume()
        checkNetworkAndToggleOfflineButton()
    }

    /**
     * Builds the request from the form, sends it through NetworkClient.loginCashier and handles
     * the result in the callback; on success it saves the profile, sends an activity log, fetches
     * the two images one after the other and opens the dashboard last.
     */
    private fun performLogin() {
        // Use entered Server settings or keep cached defaults
        var serverUrl = etServerUrl.text.toString().trim()
        var apiToken = etApiToken.text.toString().trim()
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // Each server setting falls back from the field to the stored value and then to a built-in
        // default, so an empty form still has a URL and token to send; only username and password
        // are required.
        if (serverUrl.isEmpty()) {
            serverUrl = prefs.getString("server_url", "") ?: ""
            if (serverUrl.isEmpty()) {
                serverUrl = "https://pos-server.example/"
            }
        }
        if (apiToken.isEmpty()) {
            apiToken = prefs.getString("sync_token", "") ?: ""
            if (apiToken.isEmpty()) {
                apiToken = "YOUR_SYNC_TOKEN"
            }
        }

        // Checked after the fallbacks, so a missing username or password stops here with a toast
        // before any network call is made.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Username dan password wajib diisi!", Toast.LENGTH_SHORT).show()
            return
        }

        // Set loading
        btnSubmit.isEnabled = false
        pbLoading.visibility = View.VISIBLE

        NetworkClient.loginCashier(serverUrl, apiToken, username, password, object : NetworkClient.LoginCallback {
            override fun onResult(success: Boolean, userData: JSONObject?, message: String?) {
                btnSubmit.isEnabled = true
                pbLoading.visibility = View.GONE

                // A success flag that arrives without userData falls through to the failure
                // branch.
                if (success && userData != null) {
                    // Successfully authenticated! Parse output
                    val userId = userData.optInt("user_id", 0)
                    val role = userData.optString("role", "operator")
                    val storeId = userData.optInt("store_id", 0)
                    val storeName = userData.optString("store_name", "Pusat")
                    val storeAddress = userData.optString("store_address", "")
                    val storePhone = userData.optString("store_phone", "")
                    val phone = userData.optString("phone", "")
                    val ownerId = userData.optInt("owner_id", 1)
                    val brandName = userData.optString("brand_name", "Kasir Demo")
                    // Flags arrive as integers and only the value 1 counts as true, so 0, 2 or a
                    // missing key all give false.
                    val isPremium = userData.optInt("is_premium", 0) == 1
                    val premiumExpiredDate = userData.optString("premium_expired_date", "")
                    val hasClaimedTrial = userData.optInt("has_claimed_trial", 0)
                    val isVerified = userData.optInt("is_verified", 0) == 1
                    val email = userData.optString("email", "")
                    val dob = userData.optString("dob", "")
                    val nik = userData.optString("nik", "")
                    val address = userData.optString("address", "")

                    // Save credentials to local SharedPreferences
                    val editor = prefs.edit()
                    editor.putInt("user_id", userId)
                    editor.putString("username", username)
                    editor.putString("role", role)
                    editor.putInt("store_id", storeId)
                    editor.putString("store_name", storeName)
                    editor.putString("store_address", storeAddress)
                    editor.putString("store_phone", storePhone)
                    editor.putString("phone", phone)
                    editor.putInt("owner_id", ownerId)
                    editor.putString("brand_name", brandName)
                    editor.putBoolean("is_premium", isPremium)
                    editor.putString("premium_expired_date", premiumExpiredDate)
                    editor.putInt("has_claimed_trial", hasClaimedTrial)
                    // The URL and token actually used for this request, including any fallback,
                    // are stored so that later launches and logAction reuse them.
                    editor.putString("server_url", serverUrl)
                    editor.putString("sync_token", apiToken)
                    editor.putBoolean("is_verified", isVerified)
                    editor.putString("email", email)
                    editor.putString("dob", dob)
                    editor.putString("nik", nik)
                    editor.putString("address", address)

                    // Tutorial status from the server
                    val hasSeenTutorialStatus = userData.optInt("has_seen_tutorial", 1)
                    editor.putInt("has_seen_tutorial_status", hasSeenTutorialStatus)
                    // This branch only sets flags to true; a server value of 0 leaves any flags
                    // from an earlier session untouched.
                    if (hasSeenTutorialStatus == 1) {
                        editor.putBoolean("has_seen_tutorial_$userId", true)
                        editor.putBoolean("has_seen_tutorial", true)
                    }

                    // apply writes to disk in the background but updates memory immediately, and
                    // logAction and openDashboardAfterLogin rely on that when they read these
                    // keys.
                    editor.apply()

                    // roleCapital holds the lowercased role, so OWNER and owner both get the
                    // personal greeting while every other role sees the store name.
                    val roleCapital = role.lowercase(Locale.ROOT)
                    val welcomeMsg = if (roleCapital == "owner") "Login Berhasil! Selamat datang, $username!" else "Login Berhasil! Selamat bertugas di $storeName"
                    Toast.makeText(this@LoginActivity, welcomeMsg, Toast.LENGTH_LONG).show()
                    // Its result is not used here; logAction sends nothing unless server_url and
                    // sync_token are both stored, and the editor above has just written non-empty
                    // values for both.
                    logAction("login", "User $username login dari Android POS", userId)

                    // Download owner custom logo and store custom avatar photo
                    NetworkClient.downloadLogo(serverUrl, ownerId, object : NetworkClient.DownloadLogoCallback {
                        override fun onResult(success: Boolean, bitmap: android.graphics.Bitmap?, message: String?) {
                            if (success && bitmap != null) {
                                try {
                                    val file = java.io.File(filesDir, "custom_logo.png")
                                    val stream = java.io.FileOutputStream(file)
                                    // Both downloads write PNG files into the app's private files
                                    // directory and record the absolute path in prefs; PNG is
                                    // lossless, so the quality value 100 has no effect, and a
                                    // failed download or write just skips the path update.
                                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
                                    stream.flush()
                                    stream.close()
                                    prefs.edit().putString("custom_receipt_logo_path", file.absolutePath).apply()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            // Download the user's profile picture
                            NetworkClient.downloadProfile(serverUrl, userId, object : NetworkClient.DownloadProfileCallback {
                                override fun onResult(success: Boolean, bitmap: android.graphics.Bitmap?, message: String?) {
                                    // The profile request is made whatever happened to the logo,
                                    // and the dashboard opens whatever happens here, so a missing
                                    // image does not block the login.
                                    if (success && bitmap != null) {
                                        try {
                                            val file = java.io.File(filesDir, "profile_pic.png")
                                            val stream = java.io.FileOutputStream(file)
                                            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
                                            stream.flush()
                                            stream.close()
                                            prefs.edit().putString("profile_image_path", file.absolutePath).apply()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    // Move to main dashboard
                                    runOnUiThread {
                                        // runOnUiThread keeps the activity start and finish on the
                                        // main thread, whichever thread delivers the download
                                        // callback.
                                        openDashboardAfterLogin(userData, this@LoginActivity, userId, role)
                                    }
                                }
                            })
                        }
                    })
                } else {
                    // Check if account requires verification
                    if (userData != null && userData.optBoolean("require_verification", false)) {
                        val email = userData.optString("email", "")
                        Toast.makeText(this@LoginActivity, message ?: "Akun belum diverifikasi.", Toast.LENGTH_LONG).show()
                        
                        // Open the OTP verification screen
                        val intent = Intent(this@LoginActivity, VerifyOtpActivity::class.java)
                        intent.putExtra("email", email)
                        startActivity(intent)
                    } else {
                        // The server's message is shown when present, otherwise a generic failure
                        // text.
                        Toast.makeText(this@LoginActivity, message ?: "Login gagal. Cek kembali akun Anda.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Signs in without the server by writing a fixed operator profile with user_id -1, then clears
     * the task and opens MainActivity; because user_id is written, the next launch auto-logs in as
     * this operator.
     */
    private fun loginOfflineAsOperator() {
        val editor = prefs.edit()
        editor.putInt("user_id", -1)
        editor.putString("username", "Operator Offline")
        editor.putString("role", "operator")
        editor.putInt("store_id", 0)
        editor.putString("store_name", "Mode Offline")
        editor.putString("store_address", "Local POS (Offline)")
        editor.putString("store_phone", "-")
        editor.putString("phone", "-")
        editor.putInt("owner_id", 1)
        editor.putString("brand_name", "Kasir Demo")
        editor.putBoolean("is_premium", true)
        editor.putString("premium_expired_date", "2099-12-31")
        // Stored server settings are only filled when empty, so an existing configuration survives
        // offline use and a later online login can reuse it.
        if (prefs.getString("server_url", "").isNullOrEmpty()) {
            editor.putString("server_url", "https://pos-server.example/")
        }
        if (prefs.getString("sync_token", "").isNullOrEmpty()) {
            editor.putString("sync_token", "YOUR_SYNC_TOKEN")
        }
        editor.putBoolean("is_verified", true)
        editor.apply()

        Toast.makeText(this, "Login Offline (Operator) Berhasil! Selamat bertugas", Toast.LENGTH_LONG).show()
        // NEW_TASK with CLEAR_TASK removes every activity of the task, including this one, so back
        // from the dashboard does not return to the form.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Same as the operator path but with user_id -2, role owner and OwnerMainActivity; reached
     * only after askOwnerPin accepts the PIN.
     */
    private fun loginOfflineAsOwner() {
        val editor = prefs.edit()
        editor.putInt("user_id", -2)
        editor.putString("username", "Owner Offline")
        editor.putString("role", "owner")
        editor.putInt("store_id", 0)
        editor.putString("store_name", "Mode Offline")
        editor.putString("store_address", "Local POS (Offline)")
        editor.putString("store_phone", "-")
        editor.putString("phone", "-")
        editor.putInt("owner_id", 1)
        editor.putString("brand_name", "Kasir Demo")
        editor.putBoolean("is_premium", true)
        editor.putString("premium_expired_date", "2099-12-31")
        if (prefs.getString("server_url", "").isNullOrEmpty()) {
            editor.putString("server_url", "https://pos-server.example/")
        }
        if (prefs.getString("sync_token", "").isNullOrEmpty()) {
            editor.putString("sync_token", "YOUR_SYNC_TOKEN")
        }
        editor.putBoolean("is_verified", true)
        editor.apply()

        Toast.makeText(this, "Login Offline (Owner) Berhasil! Selamat datang kembali.", Toast.LENGTH_LONG).show()
        val intent = Intent(this, OwnerMainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Picks the dashboard by role after an online login and decides whether the owner tutorial
     * should start; activity is the LoginActivity used for prefs, intents and finish.
     */
    private fun openDashboardAfterLogin(userData: JSONObject, activity: LoginActivity, userId: Int, role: String) {
        val hasSeenTutorialFromBackend = userData.optInt("has_seen_tutorial", 1) == 1
        // True if any of three stored markers says the tutorial was seen; performLogin has just
        // written has_seen_tutorial_status from the same response, so with a server value of 0
        // only flags from earlier sessions can make this true.
        val hasSeenTutorialForUserId = activity.prefs.getBoolean("has_seen_tutorial_$userId", false) || 
                                      activity.prefs.getBoolean("has_seen_tutorial", false) || 
                                      activity.prefs.getInt("has_seen_tutorial_status", -1) == 1
                                      
        // Example: role owner, server has_seen_tutorial 0 and no stored true flags gives true; a
        // missing server key defaults to 1 and gives false.
        val showTutorial = role.startsWith("owner") && !hasSeenTutorialFromBackend && !hasSeenTutorialForUserId
        
        // Only the exact role owner carries EXTRA_START_TUTORIAL; any role other than superlayy
        // and owner, including an empty one, opens MainActivity.
        val intent = when (role) {
            "superlayy" -> Intent(activity, SuperlayyDashboardActivity::class.java)
            "owner" -> Intent(activity, OwnerMainActivity::class.java).apply {
                putExtra("EXTRA_START_TUTORIAL", showTutorial)
            }
            else -> Intent(activity, MainActivity::class.java)
        }
        // Clearing the task drops LoginActivity and anything under it before the dashboard
        // appears.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Second step of the password reset: posts email, OTP and new password as JSON to the action
     * reset_password_with_otp and shows the result; the spinner is turned on here and turned off
     * by either result handler.
     */
    private fun sendResetPasswordRequest(newPassword: String, otpCode: String, email: String) {
        pbLoading.visibility = View.VISIBLE
        var rawUrl = etServerUrl.text.toString().trim()
        if (rawUrl.isEmpty()) {
            rawUrl = prefs.getString("server_url", "https://pos-server.example/") ?: "https://pos-server.example/"
        }
        // The server URL comes from the field, else from prefs with a built-in default, and
        // NetworkClient.resolveUrl derives the request target from it and api.php.
        val targetUrl = NetworkClient.resolveUrl(rawUrl, "api.php")

        // The blocking HTTP call runs on a plain background thread, and every view update is
        // posted back with runOnUiThread.
        Thread {
            try {
                val url = java.net.URL("$targetUrl?action=reset_password_with_otp")
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")

                val payload = JSONObject()
                payload.put("email", email)
                payload.put("otp_code", otpCode)
                payload.put("new_password", newPassword)

                val outputStream = connection.outputStream
                outputStream.write(payload.toString().toByteArray())
                outputStream.close()

                val responseCode = connection.responseCode
                // A non-2xx reply is read from the error stream so the server's JSON message can
                // still be shown; if that body is not valid JSON, or the stream is missing, the
                // exception path reports the error instead.
                val reader = if (responseCode in 200..299) {
                    java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                } else {
                    java.io.BufferedReader(java.io.InputStreamReader(connection.errorStream))
                }
                val response = reader.readText()
                reader.close()

                // Parsing happens on the background thread, so a malformed body lands in the catch
                // block rather than in the UI handler.
                val json = JSONObject(response)
                runOnUiThread { showResetPasswordResult(json) }
            } catch (e: Exception) {
                runOnUiThread { showResetPasswordError(e) }
            }
        }.start()
    }

    /**
     * Hides the spinner and reports the outcome by the status field; on failure, a missing message
     * is replaced by a default text.
     */
    private fun showResetPasswordResult(json: JSONObject) {
        pbLoading.visibility = View.GONE
        if (json.optString("status") == "success") {
            Toast.makeText(this, json.optString("message"), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, json.optString("message", "Gagal reset password"), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Receives network and parsing exceptions from sendResetPasswordRequest and, like the result
     * handler, hides the spinner first.
     */
    private fun showResetPasswordError(e: Exception) {
        pbLoading.visibility = View.GONE
        Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }

    /**
     * First step of the reset flow: posts the entered username or email to the action
     * forgot_password_otp, with the same URL fallback, threading and error-stream handling as
     * sendResetPasswordRequest.
     */
    private fun sendForgotPasswordOtpRequest(usernameOrEmail: String) {
        pbLoading.visibility = View.VISIBLE
        var rawUrl = etServerUrl.text.toString().trim()
        if (rawUrl.isEmpty()) {
            rawUrl = prefs.getString("server_url", "https://pos-server.example/") ?: "https://pos-server.example/"
        }
        val targetUrl = NetworkClient.resolveUrl(rawUrl, "api.php")

        Thread {
            try {
                val url = java.net.URL("$targetUrl?action=forgot_password_otp")
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")

                val payload = JSONObject()
                payload.put("username_or_email", usernameOrEmail)

                val outputStream = connection.outputStream
                outputStream.write(payload.toString().toByteArray())
                outputStream.close()

                val responseCode = connection.responseCode
                val reader = if (responseCode in 200..299) {
                    java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                } else {
                    java.io.BufferedReader(java.io.InputStreamReader(connection.errorStream))
                }
                val response = reader.readText()
                reader.close()

                val json = JSONObject(response)
                runOnUiThread { handleForgotPasswordResult(json) }
            } catch (e: Exception) {
                runOnUiThread { showForgotPasswordError(e) }
            }
        }.start()
    }

    /**
     * On success the email returned by the server, not the typed value, is passed to the reset
     * dialog, so an entry made by username still leads to an email-based reset.
     */
    private fun handleForgotPasswordResult(json: JSONObject) {
        pbLoading.visibility = View.GONE
        if (json.optString("status") == "success") {
            val email = json.optString("email")
            Toast.makeText(this, json.optString("message"), Toast.LENGTH_LONG).show()
            showResetPasswordDialog(email)
        } else {
            Toast.makeText(this, json.optString("message", "Gagal mengirim OTP"), Toast.LENGTH_LONG).show()
        }
    }

    private fun showForgotPasswordError(e: Exception) {
        pbLoading.visibility = View.GONE
        Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Replaces the default back behaviour: the first press only warns and arms the flag, and a
     * second press within two seconds calls finishAffinity, which closes this activity and those
     * below it with the same affinity.
     */
    private fun setupDoubleBackToExit() {
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    finishAffinity()
                    return
                }

                doubleBackToExitPressedOnce = true
                Toast.makeText(this@LoginActivity, "Tekan sekali lagi untuk keluar dari aplikasi", Toast.LENGTH_SHORT).show()
                // After 2000 ms the runnable resets the flag, so a slow second press counts as a
                // new first press.
                backExitHandler.postDelayed(backExitRunnable, 2000)
            }
        })
    }

    /**
     * First dialog of the reset flow; an empty entry closes it without sending a request or
     * showing a message.
     */
    private fun showForgotPasswordDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_forgot_password, null)
        val etUsernameOrEmail = view.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etUsernameOrEmail)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Lupa Password")
        builder.setView(view)
        builder.setPositiveButton("Kirim") { _, _ ->
            val usernameOrEmail = etUsernameOrEmail.text.toString().trim()
            if (usernameOrEmail.isNotEmpty()) {
                sendForgotPasswordOtpRequest(usernameOrEmail)
            }
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    /**
     * Second dialog, shown only after the OTP request succeeds; both fields must be non-empty, or
     * the dialog closes without sending.
     */
    private fun showResetPasswordDialog(email: String) {
        val view = layoutInflater.inflate(R.layout.dialog_reset_password, null)
        val tvResetMessage = view.findViewById<TextView>(R.id.tvResetMessage)
        val etOtp = view.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etOtp)
        val etNewPassword = view.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etNewPassword)

        tvResetMessage.text = "Masukkan OTP yang dikirim ke email $email beserta password baru."

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Reset Password")
        builder.setView(view)
        builder.setPositiveButton("Reset") { _, _ ->
            val otpCode = etOtp.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()
            if (otpCode.isNotEmpty() && newPassword.isNotEmpty()) {
                sendResetPasswordRequest(newPassword, otpCode, email)
            }
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }
}
