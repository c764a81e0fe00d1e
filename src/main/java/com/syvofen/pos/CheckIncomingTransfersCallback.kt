package com.syvofen.pos

import android.view.View
import android.widget.ImageButton

class CheckIncomingTransfersCallback(private val activity: MainActivity, private val transferButton: ImageButton) : NetworkClient.IncomingTransfersCallback {
    override fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, message: String?) {
        // Visibility must be changed on the UI thread.
        activity.runOnUiThread(Runnable {
            // The button is shown only for a successful, non-empty list. Errors hide it.
            if (success && transfers != null && transfers.isNotEmpty()) {
                transferButton.visibility = View.VISIBLE
            } else {
                transferButton.visibility = View.GONE
            }
        })
    }
}
