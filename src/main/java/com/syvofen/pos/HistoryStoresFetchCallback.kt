/*
 * Handles the result of the store-list fetch started from the history screen: it clears the
 * activity's fetching flag, then on the UI thread restores the header's saved text and either
 * opens the store selection dialog over a rebuilt list or shows a toast with the error.
 */
package com.syvofen.pos

import android.widget.TextView
import android.widget.Toast

class HistoryStoresFetchCallback(
    private val activity: HistoryActivity,
    private val tvHeaderHistoryBranch: TextView,
    private val originalText: CharSequence
) : NetworkClient.SyncStoresCallback {
    override fun onResult(success: Boolean, data: List<Store>?, error: String?) {
        activity.isFetchingStores = false
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                handleResult(tvHeaderHistoryBranch, originalText, success, data, activity, error)
            }
        })
    }

    companion object {
        fun handleResult(
            tvHeaderHistoryBranch: TextView,
            originalText: CharSequence,
            success: Boolean,
            data: List<Store>?,
            activity: HistoryActivity,
            error: String?
        ) {
            tvHeaderHistoryBranch.text = originalText
            if (success && data != null) {
                // The list is rebuilt on each fetch, so the id-0 entry added next always comes
                // first and is never duplicated.
                activity.storesList.clear()
                activity.storesList.add(Store(0, "Semua Cabang Toko"))
                activity.storesList.addAll(data)
                activity.showStoreSelectionDialog()
            } else {
                Toast.makeText(activity, error ?: "Gagal mengambil daftar toko", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
