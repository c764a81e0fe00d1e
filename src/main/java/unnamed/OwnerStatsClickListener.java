/*
 * Captures one branch's figures and, on click, passes them with the clicked view to one of two
 * static handlers on the owner screen. Kind 0 calls the branch card handler and any other kind the
 * branch detail handler. Both handlers receive the same values, fixed at construction.
 */
package unnamed;

import android.view.View;

import com.syvofen.pos.BranchPerformance;
import com.syvofen.pos.OwnerMainActivity;

import org.json.JSONObject;

public final class OwnerStatsClickListener implements View.OnClickListener {
    public final JSONObject details;
    public final double cost;
    public final OwnerMainActivity activity;
    public final double discount;
    public final BranchPerformance performance;
    public final int kind;
    public final double revenue;
    public final double vat;

    /**
     * Parameter order places the JSON details before discount, the same order both handlers take
     * them in.
     */
    public OwnerStatsClickListener(OwnerMainActivity ownerMainActivity, BranchPerformance branchPerformance, double revenue, double cost, double vat, JSONObject jSONObject, double discount, int kind) {
        this.kind = kind;
        this.activity = ownerMainActivity;
        this.performance = branchPerformance;
        this.revenue = revenue;
        this.cost = cost;
        this.vat = vat;
        this.details = jSONObject;
        this.discount = discount;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                OwnerMainActivity.onBranchCardClick(this.activity, this.performance, this.revenue, this.cost, this.vat, this.details, this.discount, view);
                return;
            default:
                OwnerMainActivity.onBranchDetailClick(this.activity, this.performance, this.revenue, this.cost, this.vat, this.details, this.discount, view);
                return;
        }
    }
}
