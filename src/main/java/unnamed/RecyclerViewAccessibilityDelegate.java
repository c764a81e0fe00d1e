/*
 * Accessibility delegate for a RecyclerView that fills node info, forwards events and performs
 * actions through the layout manager. The layout manager is skipped while recyclerView.L() is true
 * or no layout manager is attached, so only the base behaviour runs then.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewAccessibilityDelegate extends c0 {
    public final j50 itemDelegate;
    public final RecyclerView recyclerView;

    public RecyclerViewAccessibilityDelegate(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Created once, with a reference back to this delegate.
        this.itemDelegate = new j50(this);
    }

    @Override
    public final void c(View view, AccessibilityEvent accessibilityEvent) {
        super.c(view, accessibilityEvent);
        // Only events whose source is a RecyclerView reach a layout manager, and it is the source
        // view's layout manager, not necessarily this.recyclerView's.
        if (!(view instanceof RecyclerView) || this.recyclerView.L()) {
            return;
        }
        RecyclerView eventSource = (RecyclerView) view;
        if (eventSource.getLayoutManager() != null) {
            eventSource.getLayoutManager().U(accessibilityEvent);
        }
    }

    @Override
    public void d(View view, p0 nodeInfo) {
        // The platform default fills the node first. The layout manager then adds to it using its
        // attached view's b and g0.
        this.a.onInitializeAccessibilityNodeInfo(view, nodeInfo.a);
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView.L() || recyclerView.getLayoutManager() == null) {
            return;
        }
        androidx.recyclerview.widget.e layoutManager = recyclerView.getLayoutManager();
        RecyclerView attachedView = layoutManager.b;
        layoutManager.V(attachedView.b, attachedView.g0, nodeInfo);
    }

    @Override
    public final boolean g(View view, int i, Bundle bundle) {
        // An action the base delegate handles wins; the layout manager is asked only when the base
        // returns false.
        if (!super.g(view, i, bundle)) {
            RecyclerView recyclerView = this.recyclerView;
            if (!recyclerView.L() && recyclerView.getLayoutManager() != null) {
                androidx.recyclerview.widget.e layoutManager = recyclerView.getLayoutManager();
                RecyclerView attachedView = layoutManager.b;
                return layoutManager.i0(attachedView.b, attachedView.g0, i, bundle);
            }
            return false;
        }
        return true;
    }
}
