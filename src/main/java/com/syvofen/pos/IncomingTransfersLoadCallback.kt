/*
 * Fills the incoming-transfers list once the server answers and lets the user confirm receipt of a
 * transfer. onResult moves to the UI thread and calls showTransfers. Tapping an item opens
 * showConfirmDialog, whose confirm button runs onConfirmReceive, which sends the receive request
 * with a ReceiveTransferCallback. The URL, token, user and store ids, and the three views are
 * carried through each step so that callback can use them.
 */
package com.syvofen.pos

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import android.content.DialogInterface

/**
 * All three views are nullable, and every use is null-safe, so a missing view is simply skipped.
 */
class IncomingTransfersLoadCallback(
    private val activity: MainActivity,
    private val progressBar: ProgressBar?,
    private val recyclerView: RecyclerView?,
    private val emptyText: TextView?,
    private val baseUrl: String,
    private val token: String,
    private val userId: Int,
    private val storeId: Int
) : NetworkClient.IncomingTransfersCallback {
    override fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, message: String?) {
        // All view changes are queued on the UI thread, whichever thread delivers the answer.
        activity.runOnUiThread {
            showTransfers(
                progressBar,
                success,
                transfers,
                recyclerView,
                emptyText,
                activity,
                baseUrl,
                token,
                userId,
                storeId
            )
        }
    }

    companion object {
        private fun showTransfers(
            progressBar: ProgressBar?,
            success: Boolean,
            transfers: List<IncomingTransfer>?,
            recyclerView: RecyclerView?,
            emptyText: TextView?,
            activity: MainActivity,
            baseUrl: String,
            token: String,
            userId: Int,
            storeId: Int
        ) {
            // The spinner is hidden in both outcomes.
            progressBar?.visibility = View.GONE
            // Failure, a null list and an empty list all fall through to the empty state below.
            if (success && transfers != null && !transfers.isEmpty()) {
                recyclerView?.visibility = View.VISIBLE
                // Each row click passes its transfer to showConfirmDialog.
                val adapter = IncomingTransfersAdapter(transfers) { transfer ->
                    showConfirmDialog(activity, progressBar, baseUrl, token, userId, storeId, emptyText, recyclerView, transfer)
                }
                recyclerView?.adapter = adapter
                // Returns early so the empty-state steps do not run for a filled list.
                return
            }
            emptyText?.visibility = View.VISIBLE
            // With nothing to show, the activity re-checks transfers for the notifications button.
            activity.checkIncomingTransfers(activity.findViewById<ImageButton>(R.id.btnNotifications))
        }

        private fun showConfirmDialog(
            activity: MainActivity,
            progressBar: ProgressBar?,
            baseUrl: String,
            token: String,
            userId: Int,
            storeId: Int,
            emptyText: TextView?,
            recyclerView: RecyclerView?,
            transfer: IncomingTransfer
        ) {
            val qty = transfer.qty
            val name = transfer.productName
            val from = transfer.sourceStoreName
            // With qty 5, the message asks about "5 pcs" of the product from its source store.
            // Batal closes the dialog without sending any request.
            AlertDialog.Builder(activity)
                .setTitle("Terima Barang")
                .setMessage("Apakah Anda yakin telah menerima $qty pcs $name dari $from?")
                .setPositiveButton("Ya, Terima") { dialog, which ->
                    onConfirmReceive(
                        progressBar,
                        baseUrl,
                        token,
                        transfer,
                        userId,
                        activity,
                        storeId,
                        emptyText,
                        recyclerView,
                        dialog,
                        which
                    )
                }
                .setNegativeButton("Batal", null)
                .show()
        }

        private fun onConfirmReceive(
            progressBar: ProgressBar?,
            baseUrl: String,
            token: String,
            transfer: IncomingTransfer,
            userId: Int,
            activity: MainActivity,
            storeId: Int,
            emptyText: TextView?,
            recyclerView: RecyclerView?,
            dialog: DialogInterface,
            which: Int
        ) {
            // The spinner is shown while the receive request runs. ReceiveTransferCallback gets
            // the same views and credentials to handle the answer.
            progressBar?.visibility = View.VISIBLE
            NetworkClient.receiveStockTransfer(
                baseUrl,
                token,
                transfer.id,
                userId,
                ReceiveTransferCallback(
                    activity = activity,
                    baseUrl = baseUrl,
                    token = token,
                    storeId = storeId,
                    progressBar = progressBar,
                    emptyText = emptyText,
                    recyclerView = recyclerView
                )
            )
        }
    }
}
