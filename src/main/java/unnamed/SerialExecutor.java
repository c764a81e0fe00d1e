/*
 * Runs submitted tasks one at a time on the l5 delegate, in submission order. Each task is queued
 * wrapped in a c3 together with this executor. A new task starts dispatch only when none is
 * active.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor implements Executor {
    /**
     * Task currently handed to the delegate, or null when idle; read and written under lock.
     */
    public Runnable active;
    public final l5 delegate;
    public final ArrayDeque queue;
    public final Object lock = new Object();

    public SerialExecutor(l5 delegate) {
        this.queue = new ArrayDeque();
        this.delegate = delegate;
    }

    public final void scheduleNext() {
        synchronized (this.lock) {
            // An empty queue leaves active null, so the next execute call starts dispatch again.
            Runnable runnable = (Runnable) this.queue.poll();
            this.active = runnable;
            if (runnable != null) {
                this.delegate.execute(runnable);
            }
        }
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        synchronized (this.lock) {
            this.queue.add(new c3(this, command, 2));
            if (this.active == null) {
                scheduleNext();
            }
        }
    }
}
