/*
 * Routes a button click to one of four static handlers, picked by an integer action code fixed at
 * construction. The six stored references are untyped slots, and onClick casts each one to the
 * type its chosen handler expects. The constructor arguments must therefore match the action code,
 * or a ClassCastException is thrown at click time. The settings constructor fixes the code at 3,
 * which reaches the default branch.
 */
package unnamed;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.syvofen.pos.MainActivity;
import com.syvofen.pos.Product;
import com.syvofen.pos.ProductActivity;
import com.syvofen.pos.SettingsActivity;

import java.io.Serializable;

public final class ClickHandler implements View.OnClickListener {

    /**
     * 0 is the quick-edit confirm on the main screen, 1 the quick-edit save on the product screen,
     * 2 the printer header click, and any other value the settings save.
     */
    public final int action;

    public final Object first;

    public final View secondView;

    public final KeyEvent.Callback primaryCallback;

    public final Object payload;

    public final KeyEvent.Callback secondaryCallback;

    /**
     * The caller chooses the action; secondary is cast to KeyEvent.Callback here, so a non-null
     * value of any other type throws during construction rather than at click time.
     */
    public ClickHandler(Object first, View secondView, KeyEvent.Callback primaryCallback, Serializable payload, Object secondary, int action) {
        this.action = action;
        this.first = first;
        this.secondView = secondView;
        this.primaryCallback = primaryCallback;
        this.payload = payload;
        this.secondaryCallback = (KeyEvent.Callback) secondary;
    }

    /**
     * Fills the slots in the order the default branch reads them: activity in primaryCallback, the
     * three text fields in first, secondView and payload, and the switch in secondaryCallback.
     */
    public ClickHandler(SettingsActivity settingsActivity, EditText editText, EditText editText2, EditText editText3, SwitchCompat switchCompat) {
        this.action = 3;
        this.primaryCallback = settingsActivity;
        this.first = editText;
        this.secondView = editText2;
        this.payload = editText3;
        this.secondaryCallback = switchCompat;
    }

    @Override
    public final void onClick(View view) {
        // Every branch passes the clicked view as the last argument, after the captured slots.
        switch (this.action) {
            case 0:
                MainActivity.onQuickEditProductConfirmClick((EditText) this.first, (EditText) this.secondView, (MainActivity) this.primaryCallback, (Product) this.payload, (Dialog) this.secondaryCallback, view);
                return;
            case 1:
                ProductActivity.saveQuickEdit((EditText) this.first, (EditText) this.secondView, (ProductActivity) this.primaryCallback, (Product) this.payload, (Dialog) this.secondaryCallback, view);
                return;
            case 2:
                // In this branch secondView is passed as a plain View without a cast, and
                // secondaryCallback must hold the SettingsActivity.
                SettingsActivity.onPrinterHeaderClick((ValueHolder) this.first, this.secondView, (ImageView) this.primaryCallback, (ValueHolder) this.payload, (SettingsActivity) this.secondaryCallback, view);
                return;
            default:
                SettingsActivity.onSaveSettingsClick((SettingsActivity) this.primaryCallback, (EditText) this.first, (EditText) this.secondView, (EditText) this.payload, (SwitchCompat) this.secondaryCallback, view);
                return;
        }
    }
}
