/*
 * RecyclerView adapter for owner accounts. Each row shows a display name with a suspension mark,
 * the brand name, a premium expiry line that turns red when fewer than seven whole days remain,
 * and a PRO or FREE badge. The edit button hands the row's OwnerItem to onEdit. setData refills
 * the constructor's list in place, so that list must be mutable.
 */
package com.syvofen.pos;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OwnerAdapter extends RecyclerView.Adapter<OwnerAdapter.OwnerViewHolder> {

    /**
     * Mutated by setData, so the list passed in must support clear and addAll, and the caller's
     * list changes with it.
     */
    private final List<OwnerItem> items;
    private final Function1<OwnerItem, Unit> onEdit;

    public OwnerAdapter(@NonNull List<OwnerItem> items, @NonNull Function1<OwnerItem, Unit> onEdit) {
        this.items = items;
        this.onEdit = onEdit;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public OwnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_owner_superlayy, parent, false);
        return new OwnerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OwnerViewHolder holder, int position) {
        final OwnerItem owner = items.get(position);
        // The email is preferred when it is non-empty; otherwise the username is shown.
        holder.getTvUsername().setText(owner.getEmail().length() > 0 ? owner.getEmail() : owner.getUsername());
        if (owner.isSuspended()) {
            // The suspension note is appended after setText. Both branches set a color because
            // recycled holders keep whatever color was set last.
            holder.getTvUsername().append(" (Suspended)");
            holder.getTvUsername().setTextColor(Color.RED);
        } else {
            holder.getTvUsername().setTextColor(Color.parseColor("#333333"));
        }
        // A non-empty brand gets a symbol prefix; an empty one shows a fixed placeholder text.
        String brandTxt = owner.getBrandName().length() > 0
                ? "\uD83C\uDFEA " + owner.getBrandName()
                : "Nama toko belum diatur";
        holder.getTvBrand().setText(brandTxt);
        // Reset to gray on every bind before the expiry check, so a recycled row that was red does
        // not stay red.
        holder.getTvExpired().setTextColor(Color.parseColor("#757575"));
        if (owner.isPremium()) {
            String expired = owner.getPremiumExpiredDate().length() > 0
                    ? owner.getPremiumExpiredDate()
                    : "Tidak diketahui";
            holder.getTvExpired().setText("Expired: " + expired);
            if (owner.getPremiumExpiredDate().length() > 0) {
                try {
                    // The date must be yyyy-MM-dd. A parse failure is caught and printed, and the
                    // color stays gray.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date expDate = sdf.parse(owner.getPremiumExpiredDate());
                    if (expDate != null) {
                        // The parsed date is midnight local time, and dividing by 86400000
                        // truncates toward zero. Expiry 36 hours ahead gives 1, and 12 hours past
                        // gives 0, both under 7 and shown red.
                        long diff = expDate.getTime() - new Date().getTime();
                        long daysLeft = diff / 86400000L;
                        // Highlight premium accounts expiring within a week (or already expired).
                        if (daysLeft < 7) {
                            holder.getTvExpired().setTextColor(Color.RED);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            holder.getTvExpired().setText("Status: Non-Premium");
        }
        // The badge is made visible in both branches, so rows never hide it.
        if (owner.isPremium()) {
            holder.getTvBadge().setText("\u2B50 PRO");
            holder.getTvBadge().setBackgroundResource(R.drawable.bg_badge_premium);
            holder.getTvBadge().setTextColor(Color.WHITE);
            holder.getTvBadge().setVisibility(View.VISIBLE);
        } else {
            holder.getTvBadge().setText("FREE");
            holder.getTvBadge().setBackgroundResource(R.drawable.bg_badge_rounded);
            holder.getTvBadge().setTextColor(Color.GRAY);
            holder.getTvBadge().setVisibility(View.VISIBLE);
        }
        // Rebound on every bind so the recycled button edits the owner now shown.
        holder.getBtnEdit().setOnClickListener(v -> onEditButtonClick(this, owner, v));
    }

    public static void onEditButtonClick(OwnerAdapter adapter, OwnerItem owner, View view) {
        adapter.onEdit.invoke(owner);
    }

    /**
     * newItems must be a different list object from items, because clearing first would also empty
     * it.
     */
    public final void setData(@NonNull List<OwnerItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Inner class, so each holder keeps a reference to its adapter. Its views are looked up once
     * from item_owner_superlayy.
     */
    public final class OwnerViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvUsername;
        private final TextView tvBrand;
        private final TextView tvExpired;
        private final TextView tvBadge;
        private final MaterialButton btnEdit;

        public OwnerViewHolder(View itemView) {
            super(itemView);
            this.tvUsername = itemView.findViewById(R.id.tvOwnerUsername);
            this.tvBrand = itemView.findViewById(R.id.tvOwnerBrand);
            this.tvExpired = itemView.findViewById(R.id.tvOwnerExpired);
            this.tvBadge = itemView.findViewById(R.id.tvOwnerPremiumBadge);
            this.btnEdit = itemView.findViewById(R.id.btnOwnerEdit);
        }

        public final MaterialButton getBtnEdit() { return btnEdit; }
        public final TextView getTvBadge() { return tvBadge; }
        public final TextView getTvBrand() { return tvBrand; }
        public final TextView getTvExpired() { return tvExpired; }
        public final TextView getTvUsername() { return tvUsername; }
    }
}
