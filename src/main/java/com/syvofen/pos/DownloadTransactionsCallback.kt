/*
 * Receives the result of a transaction download and, on the UI thread, either merges the server
 * list into the local database or shows a toast with a non-empty error, then reloads the history
 * list.
 */
package com.syvofen.pos

import android.widget.Toast

class DownloadTransactionsCallback(private val activity: HistoryActivity) : NetworkClient.SyncTransactionsCallback {
    override fun onResult(success: Boolean, serverList: List<Transaction>?, error: String?) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                handleResult(success, serverList, activity, error)
            }
        })
    }

    companion object {
        fun handleResult(success: Boolean, serverList: List<Transaction>?, activity: HistoryActivity, error: String?) {
            if (success && serverList != null) {
                activity.dbHelper.syncTransactionsFromServer(serverList)
            } else {
                if (error != null && error.length > 0) {
                    Toast.makeText(activity, "Gagal sinkronisasi: $error", Toast.LENGTH_SHORT).show()
                }
            }
            // This runs on failure too, so the list still shows whatever is already stored
            // locally.
            activity.loadHistory()
        }
    }
}
