/*
 * Holds everything one incoming-transfer confirmation needs: progress bar, reference, note, the
 * IncomingTransfer, its index, the total, a status TextView and the list. On a dialog click it
 * passes all of it, plus the dialog and button id, to onConfirmReceive of the loadTransfers helper
 * for the host's activity type. kind picks the target; the host is kept as BaseActivity and cast
 * only inside onClick.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvofen.pos.IncomingTransfer;
import com.syvofen.pos.MainActivity;
import com.syvofen.pos.MainActivity$showIncomingTransfersDialog$loadTransfers$1;
import com.syvofen.pos.OwnerMainActivity;
import com.syvofen.pos.OwnerMainActivity$showIncomingTransfersDialog$loadTransfers$1;

public final class TransferDialogClickListener implements DialogInterface.OnClickListener {
    public final ProgressBar progressBar;
    public final String reference;
    public final String note;
    public final IncomingTransfer transfer;
    public final int index;
    public final BaseActivity host;
    public final int total;
    public final TextView statusView;
    public final RecyclerView listView;

    public TransferDialogClickListener(ProgressBar progressBar, String reference, String note, IncomingTransfer transfer, int index, BaseActivity host, int total, TextView statusView, RecyclerView listView, int kind) {
        this.kind = kind;
        this.progressBar = progressBar;
        this.reference = reference;
        this.note = note;
        this.transfer = transfer;
        this.index = index;
        this.host = host;
        this.total = total;
        this.statusView = statusView;
        this.listView = listView;
    }
    public final int kind; // 0 = MainActivity, otherwise OwnerMainActivity

    @Override
    public void onClick(DialogInterface dialog,int which) {
        // which is passed along unchecked, so any button of the dialog reaches onConfirmReceive.
        switch (kind) {
            case 0: {
                // The cast throws ClassCastException unless host is a MainActivity when kind is 0
                // or an OwnerMainActivity otherwise, so the constructor's host and kind must
                // agree.
                MainActivity host = (MainActivity) this.host;
                TextView statusView = this.statusView;
                RecyclerView listView = this.listView;
                MainActivity$showIncomingTransfersDialog$loadTransfers$1.onConfirmReceive(progressBar, reference, note, transfer, index, host, total, statusView, listView, dialog, which);
                return;
            }
            default: {
                OwnerMainActivity host = (OwnerMainActivity) this.host;
                TextView statusView = this.statusView;
                RecyclerView listView = this.listView;
                OwnerMainActivity$showIncomingTransfersDialog$loadTransfers$1.onConfirmReceive(progressBar, reference, note, transfer, index, host, total, statusView, listView, dialog, which);
                return;
            }
        }
    }
}
