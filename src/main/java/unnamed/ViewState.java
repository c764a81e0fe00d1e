/*
 * Mutable holder, with no logic of its own, for anchor, popup, behavior and tooltip handles, an
 * anchor and a parent view, a Bundle, five flags and four edge ints.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

public final class ViewState {
	public AnchorInfo anchor;
	public PopupHandle popup;
	public BehaviorHandle behavior;
	public boolean flagOne;
	public boolean flagTwo;
	public boolean flagThree;
	public boolean flagFour;
	public boolean flagFive;
	public View anchorView;
	public Bundle state;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public View parentView;
	public TooltipHandle tooltip;
}
