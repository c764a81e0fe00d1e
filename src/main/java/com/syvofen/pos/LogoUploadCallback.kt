/*
 * Reports the result of a logo upload. On the UI thread it closes the loading dialog and shows
 * either a success toast or a failure toast carrying the server message.
 */
package com.syvofen.pos

import android.app.Dialog
import android.widget.Toast

class LogoUploadCallback(
    private val activity: SettingsActivity,
    private val loadingDialog: Dialog
) : NetworkClient.SyncActionCallback {

    override fun onResult(success: Boolean, message: String?) {
        activity.runOnUiThread { showLogoUploadResult(loadingDialog, success, activity, message) }
    }

    companion object {
        private fun showLogoUploadResult(dialog: Dialog, success: Boolean, activity: SettingsActivity, message: String?) {
            dialog.dismiss()
            if (success) {
                Toast.makeText(activity, "Logo Struk Berhasil Diperbarui", Toast.LENGTH_SHORT).show()
            } else {
                // A null message appears as the text "null" in the toast.
                Toast.makeText(activity, "Gagal unggah logo: $message", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
