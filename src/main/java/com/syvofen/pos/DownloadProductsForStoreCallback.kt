/*
 * On success, saves the products for the activity's current store, reloads the list and names the
 * store in a toast. On failure, it shows the server's message instead. Both outcomes touch views
 * only inside runOnUiThread.
 */
package com.syvofen.pos

import android.widget.Toast

class DownloadProductsForStoreCallback(private val activity: MainActivity) : NetworkClient.SyncProductsCallback {
    override fun onResult(success: Boolean, products: List<Product>?, message: String?) {
        if (success && products != null) {
            activity.dbHelper.syncProductsFromServer(products, activity.currentStoreId)
            activity.runOnUiThread(Runnable {
                activity.loadProducts()
                Toast.makeText(activity, "Produk untuk " + activity.currentStoreName + " berhasil dimuat!", Toast.LENGTH_SHORT).show()
            })
        } else {
            activity.runOnUiThread(Runnable {
                // A null message falls back to a fixed failure text.
                Toast.makeText(activity, if (message != null) message else "Gagal mengambil produk", Toast.LENGTH_SHORT).show()
            })
        }
    }
}
