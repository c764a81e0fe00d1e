/*
 * Reacts to a product sync result: on success it writes the products into the local database for
 * storeId, then on the UI thread reloads the product list and incoming transfers, and the
 * notification check runs either way.
 */
package com.syvofen.pos

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ProductsRefreshCallback(private val activity: MainActivity, private val storeId: Int, private val progressBar: ProgressBar?, private val emptyText: TextView?, private val transfersRecycler: RecyclerView?) : NetworkClient.SyncProductsCallback {
    override fun onResult(success: Boolean, products: List<Product>?, message: String?) {
        if (success && products != null) {
            val db = DatabaseHelper(activity)
            db.syncProductsFromServer(products, storeId)
        }
        activity.runOnUiThread(Runnable {
            activity.loadProducts()
            MainActivity.loadIncomingTransfers(progressBar!!, emptyText!!, transfersRecycler!!, activity)
        })
        // This lookup and the check run on the thread that delivered the result, outside the UI
        // post above.
        val btn = activity.findViewById<View>(R.id.btnNotifications) as ImageButton
        activity.checkIncomingTransfers(btn)
    }
}
