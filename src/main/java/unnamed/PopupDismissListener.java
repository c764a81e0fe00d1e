/*
 * When the spinner popup is dismissed, removes the given global layout listener from the owner's
 * host view, so the listener stops receiving layout callbacks.
 */
package unnamed;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
	public final SpinnerPopup owner;
	public final PopupLayoutListener listener;

	public PopupDismissListener(SpinnerPopup spinnerPopup, PopupLayoutListener popupLayoutListener) {
		this.owner = spinnerPopup;
		this.listener = popupLayoutListener;
	}

	@Override
	public final void onDismiss() {
		ViewTreeObserver viewTreeObserver = this.owner.hostView.getViewTreeObserver();
		if (viewTreeObserver != null) {
			viewTreeObserver.removeGlobalOnLayoutListener(this.listener);
		}
	}
}
