/*
 * Loads and shows the incoming stock transfers dialog. loadTransfers shows the spinner, hides the
 * list and empty text, reads the server URL, token and store from preferences, and starts the
 * fetch. LoadTransfersCallback then fills the list or shows the empty text. Confirming a transfer
 * sends a receive request whose callback chain refetches products and finally calls loadTransfers
 * again.
 */
package com.syvofen.pos

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

class LoadTransfersCallback(
    private val activity: OwnerMainActivity,
    private val pbDialogLoading: ProgressBar?,
    private val rvDialogTransfers: RecyclerView?,
    private val tvDialogEmpty: TextView?,
    private val baseUrl: String,
    private val token: String,
    private val userId: Int,
    private val storeId: Int
) : NetworkClient.IncomingTransfersCallback {
    override fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, msg: String?) {
        activity.runOnUiThread {
            pbDialogLoading?.visibility = View.GONE
            // An empty list is handled like a failure: the empty text appears and the notification
            // button is rechecked.
            if (success && transfers != null && transfers.isNotEmpty()) {
                rvDialogTransfers?.visibility = View.VISIBLE
                val adapter = IncomingTransfersAdapter(transfers) { transfer ->
                    // Ask for confirmation before marking the transfer as received
                    AlertDialog.Builder(activity)
                        .setTitle("Terima Barang")
                        .setMessage("Apakah Anda yakin telah menerima ${transfer.qty} pcs ${transfer.productName} dari ${transfer.sourceStoreName}?")
                        .setPositiveButton("Ya, Terima") { _, _ ->
                            pbDialogLoading?.visibility = View.VISIBLE
                            // The spinner stays visible during the request;
                            // TransferReceiveCallback hides it on failure or reloads the dialog on
                            // success.
                            NetworkClient.receiveStockTransfer(baseUrl, token, transfer.id, userId,
                                TransferReceiveCallback(activity, baseUrl, token, storeId, pbDialogLoading, tvDialogEmpty, rvDialogTransfers))
                        }
                        .setNegativeButton("Batal", null)
                        .show()
                }
                rvDialogTransfers?.adapter = adapter
            } else {
                tvDialogEmpty?.visibility = View.VISIBLE
                val btnNotif = activity.findViewById<ImageButton>(R.id.btnNotificationsOwner)
                activity.checkIncomingTransfers(btnNotif)
            }
        }
    }
}

fun loadTransfers(pbDialogLoading: ProgressBar?, tvDialogEmpty: TextView?, rvDialogTransfers: RecyclerView?, activity: OwnerMainActivity) {
    pbDialogLoading?.visibility = View.VISIBLE
    tvDialogEmpty?.visibility = View.GONE
    rvDialogTransfers?.visibility = View.GONE
    val url = activity.prefs.getString("server_url", "") ?: ""
    val token = activity.prefs.getString("sync_token", "") ?: ""
    // Prefers selected_store_id, falls back to store_id, then to 0 when neither is stored.
    val storeId = activity.prefs.getInt("selected_store_id", activity.prefs.getInt("store_id", 0))
    // owner_id defaults to 1 and user_id to 0 when they are absent from preferences.
    NetworkClient.fetchIncomingTransfers(url, token, storeId, activity.prefs.getInt("owner_id", 1),
        LoadTransfersCallback(activity, pbDialogLoading, rvDialogTransfers, tvDialogEmpty, url, token, activity.prefs.getInt("user_id", 0), storeId))
}
