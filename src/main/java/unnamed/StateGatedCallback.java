/*
 * Keeps a callback in the host's list only while the owner's lifecycle is at or above a target
 * state. It is added on the event that reaches that state and removed on the event that leaves it,
 * and the host's invalidate runnable runs after each change.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public final class StateGatedCallback implements LifecycleEventCallback {
    public final CallbackHost dispatcher;
    public final LifecycleState lifecycleState;
    public final HostCallback callback;

    public StateGatedCallback(CallbackHost dispatcher, LifecycleState lifecycleState, HostCallback callback) {
        this.dispatcher = dispatcher;
        this.lifecycleState = lifecycleState;
        this.callback = callback;
    }

    @Override
    public final void onStateChanged(FragmentAttachListener owner, LifecycleEvent event) {
        CallbackHost guard = this.dispatcher;
        Runnable runnable = guard.invalidateCallback;
        CopyOnWriteArrayList list = guard.callbacks;
        LifecycleState state = this.lifecycleState;
        // Event that brings the lifecycle up to the target state
        int i = state.ordinal();
        LifecycleEvent start = null;
        if (i == 2) {
            start = LifecycleEvent.ON_CREATE;
        } else if (i == 3) {
            start = LifecycleEvent.ON_START;
        } else if (i == 4) {
            start = LifecycleEvent.ON_RESUME;
        }
        HostCallback callback = this.callback;
        if (event == start) {
            list.add(callback);
            runnable.run();
            return;
        }
        LifecycleEvent destroy = LifecycleEvent.ON_DESTROY;
        // ON_DESTROY is checked before the stop mapping, so for ordinal 2 the stop branch is never
        // reached.
        if (event == destroy) {
            // This goes through the host's removeCallback and does not run the invalidate
            // runnable.
            guard.removeCallback(callback);
            return;
        }
        // Event that takes the lifecycle down from the target state
        LifecycleEvent stop = null;
        int i2 = state.ordinal();
        if (i2 == 2) {
            stop = destroy;
        } else if (i2 == 3) {
            stop = LifecycleEvent.ON_STOP;
        } else if (i2 == 4) {
            stop = LifecycleEvent.ON_PAUSE;
        }
        if (event == stop) {
            list.remove(callback);
            runnable.run();
        }
    }
}
