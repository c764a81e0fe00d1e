/*
 * After a successful upload, marks each product in the uploaded list as synced. It then reloads
 * the product list and shows a toast with their count on the UI thread. A failed upload changes
 * nothing.
 */
package com.syvofen.pos

import android.widget.Toast

class AutoSyncUnsyncedProductsCallback(private val unsynced: List<Product>, private val activity: MainActivity) : NetworkClient.SyncActionCallback {
    override fun onResult(success: Boolean, message: String?) {
        if (success) {
            for (p in unsynced) {
                activity.dbHelper.markProductAsSynced(p.id)
            }
            activity.runOnUiThread {
                activity.loadProducts()
                Toast.makeText(activity, "Otomatis menyinkronkan " + unsynced.size + " produk offline!", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
