/*
 * Handles the result of a request to receive transferred stock. It shows the server's message, or
 * a fallback text when that message is null. On success it chains a product fetch, and the fetch's
 * ProductsRefreshCallback gets the same store id and views.
 */
package com.syvofen.pos

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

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
            Toast.makeText(activity, message ?: "Barang berhasil diterima", Toast.LENGTH_SHORT).show()
            // The fetch reuses the base URL, token and store id this callback was built with. The
            // nullable views are passed on as they are.
            NetworkClient.fetchProductsFromServer(
                baseUrl,
                token,
                storeId,
                ProductsRefreshCallback(activity, storeId, progressBar, emptyText, recyclerView)
            )
        } else {
            // The progress bar is hidden only on failure. On success it is left as is while the
            // product fetch runs.
            progressBar?.visibility = View.GONE
            Toast.makeText(activity, message ?: "Gagal menerima barang", Toast.LENGTH_SHORT).show()
        }
    }
}
