/*
 * Carries a boolean to one of several receivers and applies it when run, with the kind picking the
 * receiver type and action. Kind 0 sets the torch through l4.a and kind 1 passes the flag to
 * CameraInstance.a. Kind 2 updates a timer, and kinds 3 and 4 report a print outcome to a screen.
 */
package unnamed;

import android.os.Handler;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.syvofen.pos.MainActivity;
import com.syvofen.pos.TransactionDetailActivity;

public final class DeferredTask implements Runnable {
    public final boolean flag;
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    /**
     * Fills the same fields as the other constructor, but takes the flag first and the kind last.
     */
    public DeferredTask(boolean z, b5 activity, int i) {
        this.kind = i;
        this.flag = z;
        this.target = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((l4) this.target).a.setTorch(this.flag);
                return;
            case 1:
                CameraInstance.a((CameraInstance) this.target, this.flag);
                return;
            case 2:
                // Stores the flag on the timer. When timer.c is set, all pending callbacks on its
                // handler are cleared, and timer.e is posted again 300000 ms (five minutes) ahead
                // only if the flag is true. A false flag therefore just cancels it.
                br timer = (br) ((w5) this.target).b;
                timer.f = this.flag;
                if (timer.c) {
                    Handler handler = timer.d;
                    handler.removeCallbacksAndMessages(null);
                    if (timer.f) {
                        handler.postDelayed(timer.e, 300000L);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                MainActivity.onReceiptPrintDone(this.flag, (MainActivity) this.target);
                return;
            default:
                TransactionDetailActivity.showPrintResult(this.flag, (TransactionDetailActivity) this.target);
                return;
        }
    }
}
