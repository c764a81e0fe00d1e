/*
 * Finishes the full resync chain by storing any downloaded transactions. Then, on the UI thread,
 * it shows a success message on the loading dialog and records the sync time in preferences. After
 * 800 ms it closes the dialog, shows a toast and restarts the app at the main screen for the role.
 * This whole path runs even when the transaction fetch failed.
 */
package com.syvofen.pos

import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FreshSyncTransactionsCallback(
    private val activity: SettingsActivity,
    private val tvLoadingTitle: TextView,
    private val tvLoadingSubtitle: TextView,
    private val loadingDialog: Dialog,
    private val role: String
) : NetworkClient.SyncTransactionsCallback {

    override fun onResult(transSuccess: Boolean, transactions: List<Transaction>?, message: String?) {
        if (transSuccess && transactions != null) {
            activity.dbHelper.syncTransactionsFromServer(transactions)
        }
        // Tampilkan jeda sejenak lalu redirect
        activity.runOnUiThread {
            showFreshSyncSuccess(tvLoadingTitle, tvLoadingSubtitle, activity, loadingDialog, role)
        }
    }

    companion object {
        private fun showFreshSyncSuccess(tvTitle: TextView, tvSubtitle: TextView, activity: SettingsActivity, dialog: Dialog, role: String) {
            tvTitle.text = "Sinkronisasi Berhasil!"
            tvSubtitle.text = "Memuat ulang seluruh data aplikasi..."
            
            val sdfLastSync = SimpleDateFormat("dd MMM yyyy HH:mm", Locale("id", "ID"))
            // The time is saved as display text in the dd MMM yyyy HH:mm pattern with Indonesian
            // month names, not as a numeric timestamp.
            activity.prefs.edit().putString("last_sync_time", sdfLastSync.format(Date())).apply()
            
            Handler(Looper.getMainLooper()).postDelayed({
                showFreshSyncComplete(dialog, activity, role)
            }, 800)
        }

        private fun showFreshSyncComplete(dialog: Dialog, activity: SettingsActivity, role: String) {
            try {
                // Any exception from dismissing is swallowed so the toast and navigation still
                // run.
                dialog.dismiss()
            } catch (e: Exception) {}
            Toast.makeText(activity, "✅ Data fresh berhasil dipulihkan dari SyvoFen!", Toast.LENGTH_LONG).show()
            
            // Fresh navigation
            val intent = if (role == "owner") Intent(activity, OwnerMainActivity::class.java) else Intent(activity, MainActivity::class.java)
            // Role "owner" opens OwnerMainActivity and any other role opens MainActivity. NEW_TASK
            // with CLEAR_TASK drops the existing back stack, so the new screen starts fresh and
            // the settings screen cannot be returned to.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
