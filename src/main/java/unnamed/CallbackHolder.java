/*
 * Holds a list of callbacks together with the Lifecycle they belong to, and only stores them.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

public final class CallbackHolder {
    public final ArrayList callbacks = new ArrayList();
    public final Lifecycle lifecycleOwner;

    public CallbackHolder(Lifecycle lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
