/*
 * Routes a view click, with the stored activity and the clicked view, to a LoginActivity static
 * method chosen by action: 0 openRegisterOwner, 1 onForgotPasswordClicked, 2 onLoginClicked, any
 * other value showOfflineModeDialog.
 */
package unnamed;

import android.view.View;

import com.syvofen.pos.LoginActivity;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final int action;
    public LoginClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0 -> LoginActivity.openRegisterOwner(activity, v);
            case 1 -> LoginActivity.onForgotPasswordClicked(activity, v);
            case 2 -> LoginActivity.onLoginClicked(activity, v);
            default -> LoginActivity.showOfflineModeDialog(activity, v);
        }
    }
}
