/*
 * Forwards touches from an action menu item view, or from a p1 view, to a popup. It gives the hn
 * base class the popup to show, the action that opens it and, for p1, the action that closes it.
 * The kind set by each constructor (0 for ActionMenuItemView, 1 for p1) picks the branch in every
 * override.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;

public final class ActionMenuItemForwardingListener extends hn {
    public final int kind;
    public final View view;

    public ActionMenuItemForwardingListener(ActionMenuItemView actionMenuItemView) {
        super(actionMenuItemView);
        this.kind = 0;
        this.view = actionMenuItemView;
    }

    @Override
    public final c90 b() {
        fx helper;
        // Returns the popup supplied by the view's helper, or null when the popup callback or the
        // helper is absent.
        int i = this.kind;
        View view = this.view;
        switch (i) {
            case 0:
                l1 popupCallback = ((ActionMenuItemView) view).m;
                if (popupCallback == null || (helper = ((n1) popupCallback).a.s) == null) {
                    return null;
                }
                return helper.a();
            default:
                helper = ((p1) view).d.r;
                if (helper == null) {
                    return null;
                }
                return helper.a();
        }
    }

    @Override
    public final boolean c() {
        int i = this.kind;
        View view = this.view;
        switch (i) {
            case 0:
                qw itemInvoker = ((ActionMenuItemView) view).k;
                // The menu item is invoked first. Opening counts as done only if invocation
                // succeeded and b() yields a popup whose b() returns true.
                if (itemInvoker != null && itemInvoker.a(((ActionMenuItemView) view).h)) {
                    c90 popup = b();
                    return popup != null && popup.b();
                }
                return false;
            default:
                ((p1) view).d.n();
                return true;
        }
    }

    @Override
    public boolean d() {
        // For kind 1, returns false while presenter.t is set; otherwise it calls presenter.d() and
        // reports true. Kind 0 defers to the base class.
        switch (this.kind) {
            case 1:
                s1 presenter = ((p1) this.view).d;
                if (presenter.t != null) {
                    return false;
                }
                presenter.d();
                return true;
            default:
                return super.d();
        }
    }

    /**
     * The two views may differ: anchor goes to the base class, while p1View is the view the
     * overrides act on.
     */
    public ActionMenuItemForwardingListener(p1 p1View, p1 anchor) {
        super(anchor);
        this.kind = 1;
        this.view = p1View;
    }
}
