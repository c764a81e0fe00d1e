/*
 * Packages one of three background jobs as a Runnable that can be handed to an executor or
 * handler, and forwards the captured arguments to a static method when run. The constructor used
 * sets the type code: cashier loading for history is 0, profile upload 1 and update-check delivery
 * 2. The two text slots, the int and the two object slots are shared by all three jobs. run casts
 * the object slots back to the types that constructor accepted.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.Spinner;

import com.syvofen.pos.HistoryActivity;
import com.syvofen.pos.NetworkClient;

public final class DispatchTask implements Runnable {

    /**
     * Only 0 and 1 are matched explicitly; any other value is handled as the update-check
     * delivery.
     */
    public final int type;

    public final Object subject;

    public final Object target;

    public final String firstText;

    public final int number;

    public final String secondText;

    /**
     * extra is stored in target and cast back to String when run delivers the result.
     */
    public DispatchTask(NetworkClient.UpdateCheckCallback callback, int number, String firstText, String secondText, String extra) {
        this.type = 2;
        this.subject = callback;
        this.firstText = firstText;
        this.number = number;
        this.secondText = secondText;
        this.target = extra;
    }

    /**
     * The bitmap goes in subject and the callback in target, the reverse of the history
     * constructor's slot order.
     */
    public DispatchTask(String firstText, String secondText, Bitmap bitmap, int number, NetworkClient.UploadProfileCallback callback) {
        this.type = 1;
        this.firstText = firstText;
        this.secondText = secondText;
        this.subject = bitmap;
        this.number = number;
        this.target = callback;
    }

    public DispatchTask(String firstText, String secondText, int number, HistoryActivity historyActivity, Spinner spinner) {
        this.type = 0;
        this.firstText = firstText;
        this.secondText = secondText;
        this.number = number;
        this.subject = historyActivity;
        this.target = spinner;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                HistoryActivity.loadCashiersInBackground(this.firstText, this.secondText, this.number, (HistoryActivity) this.subject, (Spinner) this.target);
                return;
            case 1:
                NetworkClient.uploadProfile2(this.firstText, this.secondText, (Bitmap) this.subject, this.number, (NetworkClient.UploadProfileCallback) this.target);
                return;
            // Only the update-check constructor produces this case, by setting type 2.
            default:
                NetworkClient.deliverUpdateCheckResult((NetworkClient.UpdateCheckCallback) this.subject, this.number, this.firstText, this.secondText, (String) this.target);
                return;
        }
    }
}
