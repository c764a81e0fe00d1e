/*
 * Handles the reply to receiving a stock transfer. On success it shows the server message, or a
 * default text, as a toast and refetches the store's products; that callback then reloads the
 * dialog. On failure it hides the spinner and shows the error message or a default text, leaving
 * the list unchanged.
 */
package com.syvofen.pos

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

class TransferReceiveCallback(
    private val activity: OwnerMainActivity,
    private val baseUrl: String,
    private val token: String,
    private val storeId: Int,
    private val pbDialogLoading: ProgressBar?,
    private val tvDialogEmpty: TextView?,
    private val rvDialogTransfers: RecyclerView?
) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        if (success) {
            Toast.makeText(activity, message ?: "Barang berhasil diterima", Toast.LENGTH_SHORT).show()
            // Refresh local products
            NetworkClient.fetchProductsFromServer(baseUrl, token, storeId, TransferProductsSyncCallback(activity, storeId, pbDialogLoading, tvDialogEmpty, rvDialogTransfers))
        } else {
            pbDialogLoading?.visibility = View.GONE
            Toast.makeText(activity, message ?: "Gagal menerima barang", Toast.LENGTH_SHORT).show()
        }
    }
}
