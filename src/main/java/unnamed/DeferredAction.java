/*
 * Packages a handler call with its receiver, an int and one extra argument so it can run later as
 * a Runnable. The kind chosen at construction selects the handler in run. Kinds 0 and 1 have their
 * own constructors. The general constructor takes the kind explicitly, and the objects it receives
 * must match the types the chosen branch casts to.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syvofen.pos.AdminPanelActivity;
import com.syvofen.pos.AiChatActivity$fetchAndSyncServerRestockLogs$1;
import com.syvofen.pos.DatabaseHelper;
import com.syvofen.pos.NetworkClient;
import com.syvofen.pos.ProductActivity;

import java.util.List;

public final class DeferredAction implements Runnable {
    /**
     * Int passed to the handler. In kinds 2 and 3 it is the request code used against the
     * registry.
     */
    public final int index;
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredAction(int i, AdminPanelActivity adminPanelActivity, Exception exc) {
        this.kind = 0;
        this.index = i;
        this.target = adminPanelActivity;
        this.argument = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AdminPanelActivity.showLoadError(this.index, (AdminPanelActivity) this.target, (Exception) this.argument);
                return;
            case 1:
                AiChatActivity$fetchAndSyncServerRestockLogs$1.processRestockLogs((List) this.target, (DatabaseHelper) this.argument, this.index);
                return;
            case 2:
                // Delivers a result for a request code, which maps to a key in registry.a. With no
                // callback registered for the key, the result is put into registry.f and the key
                // is removed from registry.g. Otherwise the callback receives the result, but only
                // if the key was still present in registry.d when removed.
                m2 registry = (xd) this.target;
                Object result = ((d2) this.argument).a;
                String key = (String) registry.a.get(Integer.valueOf(this.index));
                // An unknown request code drops the result without effect.
                if (key != null) {
                    j2 entry = (j2) registry.e.get(key);
                    if ((entry != null ? entry.a : null) == null) {
                        registry.g.remove(key);
                        registry.f.put(key, result);
                    } else {
                        c2 callback = entry.a;
                        if (registry.d.remove(key)) {
                            callback.a(result);
                        }
                    }
                }
                return;
            case 3:
                m2 resultRegistry = (xd) this.target;
                int requestCode = this.index;
                IntentSender.SendIntentException exception = (IntentSender.SendIntentException) this.argument;
                // Reports a failed IntentSender launch as result code 0 (RESULT_CANCELED). The
                // intent carries the INTENT_SENDER_REQUEST action and the SendIntentException
                // under the androidx extra key.
                resultRegistry.a(requestCode, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception));
                return;
            case 4:
                uh owner = (uh) this.target;
                Object value = this.argument;
                owner.b.c(this.index, value);
                return;
            case 5:
                String text = (String) this.target;
                int code = this.index;
                NetworkClient.deliverLogoResult(text, code, (NetworkClient.DownloadLogoCallback) this.argument);
                return;
            case 6:
                NetworkClient.deliverProfileResult((String) this.target, this.index, (NetworkClient.DownloadProfileCallback) this.argument);
                return;
            default:
                ProductActivity.updateFab((ProductActivity) this.target, this.index, (FloatingActionButton) this.argument);
                return;
        }
    }

    /**
     * General constructor. Its parameter order differs from the field order, and kind comes last.
     */
    public DeferredAction(Object target, int i, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = i;
        this.argument = argument;
    }

    public DeferredAction(List list, DatabaseHelper databaseHelper, int i) {
        this.kind = 1;
        this.target = list;
        this.argument = databaseHelper;
        this.index = i;
    }
}
