/*
 * Reports on the UI thread whether the settings reached the server, then closes the settings
 * screen in either case. The failure toast says the settings were kept locally and shows the
 * server message.
 */
package com.syvofen.pos

import android.widget.Toast

class SettingsSaveCallback(
    private val activity: SettingsActivity
) : NetworkClient.SyncActionCallback {

    override fun onResult(success: Boolean, message: String?) {
        activity.runOnUiThread { showSettingsSaveResult(success, activity, message) }
    }

    companion object {
        private fun showSettingsSaveResult(success: Boolean, activity: SettingsActivity, message: String?) {
            if (success) {
                Toast.makeText(activity, "Pengaturan & Brand Name berhasil disimpan di server", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Disimpan lokal. Gagal sinkron ke server: $message", Toast.LENGTH_LONG).show()
            }
            activity.finish()
        }
    }
}
