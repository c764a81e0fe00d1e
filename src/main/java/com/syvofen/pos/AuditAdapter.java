/*
 * Shows audit log entries in a RecyclerView, one inflated row per entry, with a headline of time,
 * user and action above a details line. The list is kept by reference, not copied, so later
 * changes to it appear only after the owner notifies the adapter.
 */
package com.syvofen.pos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class AuditAdapter extends RecyclerView.Adapter<AuditAdapter.ViewHolder> {
    private final List<AuditLog> logs;

    public AuditAdapter(List<AuditLog> logs) {
        this.logs = logs;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvAction;
        private final TextView tvDetails;

        public ViewHolder(View itemView) {
            super(itemView);
            tvAction = itemView.findViewById(R.id.tvAuditAction);
            tvDetails = itemView.findViewById(R.id.tvAuditDetails);
        }

        public final TextView getTvAction() {
            return this.tvAction;
        }

        public final TextView getTvDetails() {
            return this.tvDetails;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row keep its layout params while
        // RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audit_log, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AuditLog log = this.logs.get(position);
        TextView tvAction = holder.getTvAction();
        // For created_at "T", user "admin" and action "DELETE", the row reads "T  •  admin
        // [DELETE]".
        tvAction.setText(log.getCreated_at() + "  •  " + log.getUser_name() + "  [" + log.getAction() + "]");
        TextView tvDetails = holder.getTvDetails();
        String details = log.getDetails();
        // Only null gets the fallback text; an empty string shows a blank line.
        if (details == null) {
            details = "Tidak ada detail";
        }
        tvDetails.setText(details);
    }

    @Override
    public int getItemCount() {
        // The size is read on each call.
        return this.logs.size();
    }
}
