package com.syvofen.pos

import android.widget.ImageButton

/**
 * Shows the notification button only when there are transfers waiting to be received.
 */
class CheckIncomingTransfersCallback(
    private val activity: OwnerMainActivity,
    private val button: ImageButton
) : NetworkClient.IncomingTransfersCallback {
    override fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, msg: String?) {
        activity.runOnUiThread {
            // A failed request, a null list and an empty list all hide the button.
            if (success && transfers != null && transfers.isNotEmpty()) {
                button.visibility = android.view.View.VISIBLE
            } else {
                button.visibility = android.view.View.GONE
            }
        }
    }
}
