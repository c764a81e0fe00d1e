/*
 * Shows a toast on the UI thread saying whether a profile update succeeded, with the server
 * message on failure; nothing else changes.
 */
package com.syvofen.pos

import android.widget.Toast

class ProfileUpdateCallback(private val activity: SettingsActivity) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        activity.runOnUiThread {
            showProfileUpdateResult(success, activity, message)
        }
    }

    companion object {
        private fun showProfileUpdateResult(success: Boolean, activity: SettingsActivity, message: String?) {
            if (success) {
                Toast.makeText(activity, "Profil berhasil diupdate", Toast.LENGTH_SHORT).show()
            } else {
                // A null message prints as "null" in the toast text.
                Toast.makeText(activity, "Gagal update profil: $message", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
