/*
 * Routes back navigation through a registry of handlers. The constructor registers a default
 * handler first. addCallback wraps each owner-bound callback in a handler, pushes it onto the
 * front of the registry's stack and attaches a lifecycle observer that the callback also keeps as
 * a closeable.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher$addCallback$lifecycleObserver$1;

public final class BackNavigationDispatcher {
    public final DefaultNavigationHandler fallbackHandler;
    public final Runnable fallbackAction;
    public final NavigationHandlerRegistry handlerCollection;

    public BackNavigationDispatcher(Runnable fallbackAction) {
        this.fallbackAction = fallbackAction;
        this.handlerCollection = new NavigationHandlerRegistry(new IndexedAction(8, this));
        this.fallbackHandler = new DefaultNavigationHandler();
        // Registered before any callback handler, so every later handler is queued ahead of it.
        this.handlerCollection.addHandler(this.fallbackHandler);
    }

    public final void addCallback(FragmentAttachListener owner, BackCallback callback) {
        hs lifecycle = owner.getLifecycle();
        // An owner whose lifecycle is already DESTROYED gets no handler and no observer, so the
        // callback is silently ignored.
        if (((androidx.lifecycle.a) lifecycle).b == LifecycleState.DESTROYED) {
            return;
        }
        NavigationHandler callbackHandler = callback.createNavigationEventHandler$activity(
                new OwnerCallbackPair(owner, callback));
        // The handler starts disabled and takes no part until something enables it.
        callbackHandler.setEnabled(false);
        NavigationHandlerRegistry registry = this.handlerCollection;
        // The stack is changed only when the add reports the handler as new; the observer below is
        // attached either way.
        if (registry.handlers.add(callbackHandler)) {
            HandlerStack stack = registry.stack;
            // A handler may belong to only one registry, and this is checked before it is queued.
            if (callbackHandler.registry != null) {
                throw new IllegalArgumentException("Handler '" + callbackHandler + "' is already registered with a dispatcher");
            }
            // Newest handlers go to the head of the queue, ahead of earlier callbacks.
            stack.queue.addFirst(callbackHandler);
            callbackHandler.registry = registry;
            // Refresh runs only after the registry link is set.
            stack.refresh();
        }
        OnBackPressedDispatcher$addCallback$lifecycleObserver$1 observer =
                new OnBackPressedDispatcher$addCallback$lifecycleObserver$1(callbackHandler, this, lifecycle);
        lifecycle.a(observer);
        // Closing the callback can therefore also reach this observer.
        callback.addCloseable$activity(observer);
    }
}
