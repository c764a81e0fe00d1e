/*
 * RecyclerView adapter listing incoming stock transfers. Each row shows product name, source
 * store, quantity and date. Tapping either the btnTerima button or the whole row calls the same
 * onReceiveClick callback with that row's transfer. updateData swaps in a new list and rebinds
 * every row.
 */
package com.syvofen.pos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class IncomingTransfersAdapter extends RecyclerView.Adapter<IncomingTransfersAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference; later edits to it appear only after the adapter is
     * notified.
     */
    private List<IncomingTransfer> transfers;
    private final Function1<IncomingTransfer, Unit> onReceiveClick;

    public IncomingTransfersAdapter(List<IncomingTransfer> transfers, Function1<IncomingTransfer, Unit> onReceiveClick) {
        this.transfers = transfers;
        this.onReceiveClick = onReceiveClick;
    }

    @Override
    public int getItemCount() {
        return transfers.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_incoming_transfer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured by both click lambdas, so each listener acts on the transfer bound at this
        // position.
        final IncomingTransfer transfer = transfers.get(position);
        holder.getTvProductName().setText(transfer.getProductName());
        holder.getTvSourceStore().setText("Dari: " + transfer.getSourceStoreName());
        // The quantity is followed by a fixed unit suffix, so a qty of 5 shows as "5 pcs".
        holder.getTvQty().setText(transfer.getQty() + " pcs");
        holder.getTvDate().setText(transfer.getCreatedAt());
        // Listeners are replaced on every bind because holders are recycled; a stale lambda would
        // pass the previously bound transfer.
        holder.getBtnTerima().setOnClickListener(v -> onReceiveButtonClick(this, transfer, v));
        holder.itemView.setOnClickListener(v -> onItemClick(this, transfer, v));
    }

    /**
     * The view argument is unused; only the transfer reaches the callback.
     */
    public static void onReceiveButtonClick(IncomingTransfersAdapter adapter, IncomingTransfer transfer, View view) {
        adapter.onReceiveClick.invoke(transfer);
    }

    /**
     * It reaches the same callback as the button, so a row tap and a button tap behave
     * identically.
     */
    public static void onItemClick(IncomingTransfersAdapter adapter, IncomingTransfer transfer, View view) {
        adapter.onReceiveClick.invoke(transfer);
    }

    /**
     * notifyDataSetChanged rebinds all rows with no per-item animations.
     */
    public final void updateData(@NonNull List<IncomingTransfer> newList) {
        this.transfers = newList;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once per holder, so binding only sets text and listeners.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvProductName;
        private final TextView tvSourceStore;
        private final TextView tvQty;
        private final TextView tvDate;
        private final Button btnTerima;

        public ViewHolder(View itemView) {
            super(itemView);
            // These ids must exist in item_incoming_transfer, or the getters return null and
            // binding throws.
            this.tvProductName = itemView.findViewById(R.id.tvProductName);
            this.tvSourceStore = itemView.findViewById(R.id.tvSourceStore);
            this.tvQty = itemView.findViewById(R.id.tvQty);
            this.tvDate = itemView.findViewById(R.id.tvDate);
            this.btnTerima = itemView.findViewById(R.id.btnTerima);
        }

        public final Button getBtnTerima() {
            return btnTerima;
        }

        public final TextView getTvDate() {
            return tvDate;
        }

        public final TextView getTvProductName() {
            return tvProductName;
        }

        public final TextView getTvQty() {
            return tvQty;
        }

        public final TextView getTvSourceStore() {
            return tvSourceStore;
        }
    }
}
