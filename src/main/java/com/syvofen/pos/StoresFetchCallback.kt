/*
 * Clears the activity's fetching flag right away. Then, on the UI thread, it restores the header
 * text and either rebuilds storesList with an id-0 entry ahead of the fetched stores and opens the
 * selection dialog, or shows a toast with the error.
 */
package com.syvofen.pos

import android.widget.TextView
import android.widget.Toast

class StoresFetchCallback(
    private val activity: DashboardActivity,
    private val tvHeaderDashboardBranch: TextView,
    private val originalText: CharSequence
) : NetworkClient.SyncStoresCallback {
    override fun onResult(success: Boolean, stores: List<Store>?, message: String?) {
        activity.isFetchingStores = false
        activity.runOnUiThread {
            tvHeaderDashboardBranch.text = originalText
            if (success && stores != null) {
                activity.storesList.clear()
                activity.storesList.add(Store(0, "Semua Cabang Toko"))
                activity.storesList.addAll(stores)
                activity.showStoreSelectionDialog()
            } else {
                Toast.makeText(activity, message ?: "Gagal mengambil daftar toko", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
