/*
 * Handles the server's store list on the UI thread. It restores the header text, rebuilds the
 * activity's store list with an all-stores entry at id 0, then opens the selection dialog, or
 * shows a toast on failure.
 */
package com.syvofen.pos

import android.widget.TextView
import android.widget.Toast

class FetchStoresCallback(private val activity: MainActivity, private val headerBranchView: TextView, private val originalText: CharSequence) : NetworkClient.SyncStoresCallback {
    override fun onResult(success: Boolean, stores: List<Store>?, message: String?) {
        // This flag is cleared on the callback's own thread, before the UI work is posted.
        activity.isFetchingStores = false
        activity.runOnUiThread(Runnable {
            headerBranchView.text = originalText
            if (success && stores != null) {
                activity.stores.clear()
                // Add "All Store" option at index 0
                activity.stores.add(Store(0, "Semua Cabang Toko"))
                activity.stores.addAll(stores)
                activity.showStoreSelectionDialog()
            } else {
                Toast.makeText(activity, if (message != null) message else "Gagal mengambil daftar toko", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
