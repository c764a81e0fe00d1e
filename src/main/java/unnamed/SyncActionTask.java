/*
 * A Runnable that holds the arguments of one deferred sync call. The constructor that was used
 * sets the mode, and run passes the stored arguments to the matching NetworkClient static method.
 */
package unnamed;

import com.syvofen.pos.NetworkClient;

import java.util.List;

public final class SyncActionTask implements Runnable {
    public final int mode;
    public final String name;
    public final String type;
    public final int count;
    public final List items;
    public final NetworkClient.SyncActionCallback callback;

    public SyncActionTask(String name, String type, int count, List items, NetworkClient.SyncActionCallback callback) {
        this.mode = 0;
        this.name = name;
        this.type = type;
        this.count = count;
        this.items = items;
        this.callback = callback;
    }

    /**
     * Takes the same parameters as the first constructor with items moved first; that parameter
     * order alone selects mode 1.
     */
    public SyncActionTask(List items, String name, String type, int count, NetworkClient.SyncActionCallback callback) {
        this.mode = 1;
        this.items = items;
        this.name = name;
        this.type = type;
        this.count = count;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        NetworkClient.SyncActionCallback cb = this.callback;
        int count = this.count;
        String type = this.type;
        String name = this.name;
        List items = this.items;
        // Mode 0 saves store product assignments. Any other mode uploads products, and these
        // constructors set only 0 or 1.
        switch (mode) {
            case 0:
                // Both calls receive the arguments in the same order.
                NetworkClient.saveStoreProductAssignments2(name, type, count, items, cb);
                return;
            default:
                NetworkClient.uploadProductsToServer2(name, type, count, items, cb);
                return;
        }
    }
}
