/*
 * Forwards a view click, with the stored OnboardingActivity, to its static onSkipClick when action
 * is 0 and to onNextClick for every other action value.
 */
package unnamed;

import android.view.View;

import com.syvofen.pos.OnboardingActivity;

public final class OnboardingClickListener implements View.OnClickListener {
    public final OnboardingActivity activity;
    public final int action;
    public OnboardingClickListener(OnboardingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0 -> OnboardingActivity.onSkipClick(activity, v);
            default -> OnboardingActivity.onNextClick(activity, v);
        }
    }
}
