package com.syvofen.pos

import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

/**
 * Handles the server reply to receiving one transfer. On success it refetches products with the
 * same views, so the refresh can update the list that started the receive.
 */
class ReceiveTransferCallback(
    private val activity: MainActivity,
    private val baseUrl: String,
    private val token: String,
    private val storeId: Int,
    private val progressBar: ProgressBar?,
    private val emptyText: TextView?,
    private val recyclerView: RecyclerView?
) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        if (success) {
            Toast.makeText(activity, message ?: "Barang berhasil diterima", 0).show()
            NetworkClient.fetchProductsFromServer(
                baseUrl,
                token,
                storeId,
                ProductsRefreshCallback(activity, storeId, progressBar, emptyText, recyclerView)
            )
        } else {
            // The progress bar is hidden only on failure. On success it is left as is while the
            // product fetch runs. 8 is View.GONE and 0 is Toast.LENGTH_SHORT.
            val progressBar2 = progressBar
            if (progressBar2 != null) {
                progressBar2.setVisibility(8)
            }
            Toast.makeText(activity, message ?: "Gagal menerima barang", 0).show()
        }
    }
}
