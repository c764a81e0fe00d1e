/*
 * Ends a pull-to-refresh of products. It stops the refresh spinner and, when the call succeeded,
 * saves the downloaded products for the current store. It reloads the list in both cases, with a
 * toast for the outcome. Everything, including the database sync, runs inside runOnUiThread.
 */
package com.syvofen.pos

import android.widget.Toast

class RefreshDataFromPullCallback(private val activity: MainActivity) : NetworkClient.SyncProductsCallback {
    override fun onResult(success: Boolean, products: List<Product>?, message: String?) {
        activity.runOnUiThread(Runnable {
            // The lateinit layout may not be set up yet
            val swipeRefresh = try { activity.swipeRefreshMain } catch (e: UninitializedPropertyAccessException) { null }
            if (swipeRefresh != null) {
                swipeRefresh.isRefreshing = false
            }
            if (success && products != null) {
                activity.dbHelper.syncProductsFromServer(products, activity.currentStoreId)
                activity.loadProducts()
                Toast.makeText(activity, "Data produk berhasil diperbarui!", Toast.LENGTH_SHORT).show()
            } else {
                // On failure, the list is reloaded from local data, and the server's message, or a
                // default text, is shown.
                activity.loadProducts()
                Toast.makeText(activity, if (message != null) message else "Gagal memperbarui produk", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
