/*
 * Stores downloaded products for the given store, or shows a failure toast on the UI thread, then
 * always runs the optional onComplete.
 */
package com.syvofen.pos

import android.widget.Toast

class ProductDownloadCallback(
    private val activity: SettingsActivity,
    private val storeId: Int,
    private val onComplete: (() -> Unit)?
) : NetworkClient.SyncProductsCallback {

    override fun onResult(productsSuccess: Boolean, products: List<Product>?, message: String?) {
        if (productsSuccess && products != null) {
            activity.dbHelper.syncProductsFromServer(products, storeId)
        } else {
            activity.runOnUiThread { showProductDownloadError(activity, message) }
        }
        // onComplete is called on whatever thread delivered the result; unlike the toast, it is
        // not posted to the UI thread.
        onComplete?.invoke()
    }

    companion object {
        private fun showProductDownloadError(activity: SettingsActivity, message: String?) {
            Toast.makeText(activity, "Gagal unduh barang: $message", Toast.LENGTH_SHORT).show()
        }
    }
}
