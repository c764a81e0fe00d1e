/*
 * Gates premium features on a boolean kept in the "qasir_prefs" shared preferences, and shows
 * paywall dialogs when a user lacks access. Both paywall builders inflate the same dialog layout.
 * They offer a trial-claim button only while has_claimed_trial is not 1, and route its click
 * through claimFreeTrial. That method reads the server settings on the calling thread and sends
 * the claim from a background executor. The reply is posted back to the main looper, where
 * onTrialClaimResponse stores the premium flags and runs the caller's action on success. Each
 * handled claim outcome, success or failure, dismisses the dialog.
 */
package com.syvofen.pos

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.google.android.material.button.MaterialButton

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

object PremiumUtil {

    /**
     * Reads only the local flag and defaults to false when unset; within this object, only a
     * successful trial claim sets it to true.
     */
    fun isPremium(context: Context): Boolean {
        val prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("is_premium", false)
    }

    /**
     * featureName is interpolated into the message, and action runs only after a successful trial
     * claim, never when the dialog is simply closed.
     */
    fun showPremiumPaywall(context: Context, featureName: String, action: Runnable? = null) {
        val view = android.view.LayoutInflater.from(context).inflate(R.layout.dialog_premium, null)
        val dialog = android.app.AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(true)
            .create()
        // Clears the default window background so that only the inflated layout is drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvMessage = view.findViewById<android.widget.TextView>(R.id.tvPremiumMessage)
        tvMessage.text = "Maaf, fitur $featureName hanya tersedia untuk pengguna Premium.\n\nHubungi Admin untuk meng-upgrade akun Anda dan membuka semua fitur canggih tanpa batas!"

        // Contact Admin does nothing beyond closing the dialog.
        view.findViewById<MaterialButton>(R.id.btnContactAdmin).setOnClickListener {
            dialog.dismiss()
        }

        val btnClaimTrial = view.findViewById<MaterialButton>(R.id.btnClaimTrial)
        // The claim flag is stored as an Int where only 1 means claimed, so the default 0 or any
        // other value leaves the trial button available.
        val hasClaimed = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE).getInt("has_claimed_trial", 0) == 1
        if (!hasClaimed) {
            // The button is made visible and wired only here; once a trial is claimed it keeps the
            // layout's own visibility and has no click handler.
            btnClaimTrial.visibility = android.view.View.VISIBLE
            btnClaimTrial.setOnClickListener {
                onPremiumClaimClick(btnClaimTrial, context, dialog, action)
            }
        }

        view.findViewById<MaterialButton>(R.id.btnPremiumClose).setOnClickListener {
            dismissPremiumDialog(dialog)
        }

        dialog.show()
    }

    /**
     * Unlike the feature paywall, this overrides the title, and isTrialExpired only chooses which
     * of the two limit messages is shown.
     */
    fun showBranchLimitPaywall(context: Context, isTrialExpired: Boolean = false, action: Runnable? = null) {
        val view = android.view.LayoutInflater.from(context).inflate(R.layout.dialog_premium, null)
        val dialog = android.app.AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(true)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvTitle = view.findViewById<android.widget.TextView>(R.id.tvPremiumTitle)
        val tvMessage = view.findViewById<android.widget.TextView>(R.id.tvPremiumMessage)

        tvTitle.text = "Limit Cabang Penuh 🔒"
        if (isTrialExpired) {
            tvMessage.text = "Masa Free Trial Anda telah habis dan batas gratis maksimal adalah 3 cabang.\n\nSilakan beli Add-On Kuota Cabang untuk mengakses cabang ini atau hubungi Admin untuk info lebih lanjut."
        } else {
            tvMessage.text = "Anda telah mencapai limit maksimal 3 cabang gratis.\n\nSilakan beli Add-On Kuota Cabang untuk memperluas bisnis Anda atau hubungi Admin untuk info lebih lanjut."
        }

        view.findViewById<MaterialButton>(R.id.btnContactAdmin).setOnClickListener {
            dialog.dismiss()
        }

        val btnClaimTrial = view.findViewById<MaterialButton>(R.id.btnClaimTrial)
        val hasClaimed = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE).getInt("has_claimed_trial", 0) == 1
        if (!hasClaimed) {
            btnClaimTrial.visibility = android.view.View.VISIBLE
            btnClaimTrial.setOnClickListener {
                onBranchLimitClaimClick(btnClaimTrial, context, dialog, action)
            }
        }

        view.findViewById<MaterialButton>(R.id.btnPremiumClose).setOnClickListener {
            dismissBranchLimitDialog(dialog)
        }

        dialog.show()
    }

    /**
     * Missing token and server URL default to empty strings, and owner_id defaults to 1 when it
     * was never stored.
     */
    private fun claimFreeTrial(context: Context, dialog: android.app.AlertDialog, action: Runnable?) {
        val prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""
        val ownerId = prefs.getInt("owner_id", 1)

        // With no server there is nothing to call, so the dialog closes at once and no request is
        // made.
        if (serverUrl.isEmpty()) {
            Toast.makeText(context, "Server URL tidak ditemukan", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            return
        }

        // Each claim gets a fresh single-thread executor, while the handler is bound to the main
        // looper so results can touch views.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            requestFreeTrial(serverUrl, token, ownerId, handler, context, prefs, dialog, action)
        }
    }

    /**
     * Runs off the main thread, so it never touches the Toast or dialog directly; both outcomes
     * are posted through handler.
     */
    private fun requestFreeTrial(serverUrl: String, token: String, ownerId: Int, handler: Handler, context: Context, prefs: SharedPreferences, dialog: android.app.AlertDialog, action: Runnable?) {
        try {
            // Normalise the configured server URL to the api.php endpoint
            var baseUrl = serverUrl.trimEnd('/')
            if (baseUrl.endsWith(".php")) {
                baseUrl = baseUrl.removeSuffix(".php")
            }
            val apiUrl = if (baseUrl.endsWith("/api")) "$baseUrl/api.php" else "$baseUrl/api/api.php"

            // The action and token travel in the query string, while the JSON body carries only
            // owner_id.
            val url = URL("$apiUrl?action=claim_free_trial&token=$token")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Connect and read each give up after 15 seconds, throwing into the catch below.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            
            val postData = JSONObject()
            postData.put("owner_id", ownerId)

            // The body must be written and closed before responseCode is read, because reading the
            // code completes the request.
            val writer = OutputStreamWriter(conn.outputStream)
            writer.write(postData.toString())
            writer.flush()
            writer.close()

            val responseCode = conn.responseCode
            // Non-2xx replies are read from errorStream so a server JSON message can still reach
            // onTrialClaimResponse; a null errorStream throws and ends in the network-error path.
            val inputStream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            // use closes the reader after reading the whole body as UTF-8.
            val response = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192).use { it.readText() }

            // Parsing happens on the main thread because the result shows Toasts and dismisses the
            // dialog.
            handler.post {
                onTrialClaimResponse(response, context, prefs, dialog, action)
            }
        } catch (e: Exception) {
            handler.post {
                // The exception's message is shown as-is, and the dialog closes so the disabled
                // claim button is not left stuck.
                showNetworkErrorAndDismiss(dialog, context, e)
            }
        }
    }

    /**
     * Disabling the button first stops repeat taps from starting duplicate claim requests while
     * one is pending.
     */
    private fun onPremiumClaimClick(btnClaim: MaterialButton, context: Context, dialog: android.app.AlertDialog, action: Runnable?) {
        btnClaim.isEnabled = false
        btnClaim.text = "Memproses..."
        claimFreeTrial(context, dialog, action)
    }

    /**
     * Behaves the same as onPremiumClaimClick for the branch-limit dialog.
     */
    private fun onBranchLimitClaimClick(btnClaim: MaterialButton, context: Context, dialog: android.app.AlertDialog, action: Runnable?) {
        btnClaim.isEnabled = false
        btnClaim.text = "Memproses..."
        claimFreeTrial(context, dialog, action)
    }

    private fun showNetworkErrorAndDismiss(dialog: android.app.AlertDialog, context: Context, e: Exception) {
        Toast.makeText(context, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }

    /**
     * Only a status of exactly "success" counts; any other value, or a body that is not JSON,
     * shows a message and closes the dialog without changing preferences.
     */
    private fun onTrialClaimResponse(response: String, context: Context, prefs: SharedPreferences, dialog: android.app.AlertDialog, action: Runnable?) {
        try {
            val data = JSONObject(response)
            if (data.optString("status") == "success") {
                val msg = data.optString("message", "Trial berhasil diklaim!")
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                // Stored as the server sends it, or as an empty string when the field is absent.
                val expDate = data.optString("expired_date", "")
                
                // apply updates the in-memory preferences immediately, so isPremium already
                // returns true when action runs just below.
                prefs.edit()
                    .putInt("has_claimed_trial", 1)
                    .putBoolean("is_premium", true)
                    .putString("premium_expired_date", expDate)
                    .apply()
                
                // The dialog is dismissed before action runs, so the unlocked feature is not shown
                // behind the paywall.
                dialog.dismiss()
                action?.run()
            } else {
                Toast.makeText(context, data.optString("message", "Gagal klaim trial."), Toast.LENGTH_LONG).show()
                dialog.dismiss()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error parsing response: ${e.message}", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
    }

    /**
     * Same as dismissBranchLimitDialog; both only dismiss.
     */
    private fun dismissPremiumDialog(dialog: android.app.AlertDialog) {
        dialog.dismiss()
    }

    private fun dismissBranchLimitDialog(dialog: android.app.AlertDialog) {
        dialog.dismiss()
    }
}
