/*
 * Runnable that hands its stored SyncProductsCallback to one NetworkClient static method picked by
 * kind: 0 notifySyncCallback, 1 dispatchSyncCallback, any other value relaySyncCallback.
 */
package unnamed;

import com.syvofen.pos.NetworkClient;

public final class SyncProductsRunnable implements Runnable {
    public final NetworkClient.SyncProductsCallback callback;
    public SyncProductsRunnable(NetworkClient.SyncProductsCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }
    public final int kind;

    @Override
    public void run() {
        switch (kind) {
            case 0 -> NetworkClient.notifySyncCallback(callback);
            case 1 -> NetworkClient.dispatchSyncCallback(callback);
            default -> NetworkClient.relaySyncCallback(callback);
        }
    }
}
