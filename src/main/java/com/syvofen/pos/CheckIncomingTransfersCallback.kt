/*
 * Shows the transfer button only when the call succeeded with at least one incoming transfer.
 * Failure, null or an empty list hides it with GONE, on the UI thread.
 */
package com.syvofen.pos

import android.view.View
import android.widget.ImageButton

class CheckIncomingTransfersCallback(private val activity: android.app.Activity, private val transferButton: ImageButton) : NetworkClient.IncomingTransfersCallback {
    override fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, message: String?) {
        activity.runOnUiThread(Runnable {
            if (success && transfers != null && transfers.isNotEmpty()) {
                transferButton.visibility = View.VISIBLE
            } else {
                transferButton.visibility = View.GONE
            }
        })
    }
}
