/*
 * Saves a successful product download for the activity's current store, then reloads the product
 * list on the UI thread; failures are ignored.
 */
package com.syvofen.pos

class AutoDownloadProductsCallback(private val activity: MainActivity) : NetworkClient.SyncProductsCallback {
    override fun onResult(success: Boolean, products: List<Product>?, message: String?) {
        if (success && products != null) {
            activity.dbHelper.syncProductsFromServer(products, activity.currentStoreId)
            activity.runOnUiThread(Runnable { activity.loadProducts() })
        }
    }
}
