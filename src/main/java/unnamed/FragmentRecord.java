/*
 * Describes one fragment operation: a command code, the target fragment, four extra ints and the
 * lifecycle states involved. Both populating constructors start both states at RESUMED and differ
 * only in the expanded flag.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

public final class FragmentRecord {

    public int command;

    public int firstExtra;

    public int secondExtra;

    public int thirdExtra;

    public int fourthExtra;

    public Fragment fragment;

    public boolean expanded;

    public Lifecycle.State initialState;

    public Lifecycle.State currentState;

    /**
     * variant is never read; choosing this overload only sets expanded to true.
     */
    public FragmentRecord(int command, Fragment fragment, int variant) {
        this.command = command;
        this.fragment = fragment;
        this.expanded = true;
        Lifecycle.State lifecycleState = Lifecycle.State.RESUMED;
        this.initialState = lifecycleState;
        this.currentState = lifecycleState;
    }

    public FragmentRecord(int command, Fragment fragment) {
        this.command = command;
        this.fragment = fragment;
        this.expanded = false;
        Lifecycle.State lifecycleState = Lifecycle.State.RESUMED;
        this.initialState = lifecycleState;
        this.currentState = lifecycleState;
    }

    /**
     * Leaves every field at its Java default: zero ints, null fragment and states, and expanded
     * false.
     */
    public FragmentRecord() {
    }
}
