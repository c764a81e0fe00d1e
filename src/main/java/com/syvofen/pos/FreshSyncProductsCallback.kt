/*
 * Handles the product step of a full resync started from the settings screen. It stores any
 * downloaded products for the store and switches the loading dialog text to the transaction step.
 * It then starts the transaction download, whose result goes to FreshSyncTransactionsCallback with
 * the same dialog, labels and role.
 */
package com.syvofen.pos

import android.app.Dialog
import android.widget.TextView

class FreshSyncProductsCallback(
    private val activity: SettingsActivity,
    private val storeId: Int,
    private val url: String,
    private val token: String,
    private val tvLoadingTitle: TextView,
    private val tvLoadingSubtitle: TextView,
    private val loadingDialog: Dialog,
    private val role: String
) : NetworkClient.SyncProductsCallback {

    override fun onResult(prodSuccess: Boolean, products: List<Product>?, prodMessage: String?) {
        if (prodSuccess && products != null) {
            activity.dbHelper.syncProductsFromServer(products, storeId)
        }
        activity.runOnUiThread {
            showTransactionLoadingText(tvLoadingTitle, tvLoadingSubtitle)
        }
        // This runs whether or not the product step succeeded, so the chain always continues to
        // the transaction step.
        NetworkClient.fetchTransactionsFromServer(url, token, storeId, 500, 0, callback = FreshSyncTransactionsCallback(activity, tvLoadingTitle, tvLoadingSubtitle, loadingDialog, role))
    }

    companion object {
        private fun showTransactionLoadingText(tvTitle: TextView, tvSubtitle: TextView) {
            tvTitle.text = "Mengunduh Transaksi..."
            tvSubtitle.text = "Menyinkronkan riwayat transaksi terbaru..."
        }
    }
}
