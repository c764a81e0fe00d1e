/*
 * Runs after a transfer is received. On success it writes the fetched product list into the local
 * database for the given store. It then reloads the transfer dialog on the UI thread and rechecks
 * the owner's notification button. The reload and recheck happen whether or not the product fetch
 * succeeded.
 */
package com.syvofen.pos

import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TransferProductsSyncCallback(
    private val activity: OwnerMainActivity,
    private val storeId: Int,
    private val pbDialogLoading: ProgressBar?,
    private val tvDialogEmpty: TextView?,
    private val rvDialogTransfers: RecyclerView?
) : NetworkClient.SyncProductsCallback {
    override fun onResult(success: Boolean, products: List<Product>?, msg: String?) {
        if (success && products != null) {
            val dbHelperLocal = DatabaseHelper(activity)
            dbHelperLocal.syncProductsFromServer(products, storeId)
        }
        activity.runOnUiThread { loadTransfers(pbDialogLoading, tvDialogEmpty, rvDialogTransfers, activity) }

        // Refresh notification badge
        val btnNotif = activity.findViewById<ImageButton>(R.id.btnNotificationsOwner)
        activity.checkIncomingTransfers(btnNotif)
    }
}
