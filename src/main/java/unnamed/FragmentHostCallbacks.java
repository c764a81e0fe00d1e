/*
 * Lets fragment machinery reach its hosting activity. View lookup, attach notifications, saved
 * state, lifecycle and view-model storage are each forwarded to the single BaseActivity given at
 * construction. The class also owns a Handler and a fresh FragmentManager, both created once per
 * instance.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.view.Window;

public final class FragmentHostCallbacks extends FragmentHostCallback implements ViewFinder, FragmentAttachListener, SavedStateRegistryOwner, LifecycleOwner {

    public final BaseActivity activity;

    public final Handler handler;

    public final FragmentManager fragmentManager;

    public final BaseActivity hostActivity;

    public final BaseActivity hostContext;

    /**
     * All three activity fields hold the same object. new Handler() binds to the calling thread's
     * Looper, so this must be constructed on a thread that has one, such as the main thread.
     */
    public FragmentHostCallbacks(BaseActivity baseActivity) {
        super(0);
        this.activity = baseActivity;
        this.handler = new Handler();
        this.fragmentManager = new FragmentManager();
        this.hostActivity = baseActivity;
        this.hostContext = baseActivity;
    }

    @Override
    public final View findViewById(int i) {
        return this.activity.findViewById(i);
    }

    @Override
    public final void onAttachFragment(Fragment fragment) {
        this.activity.onAttachFragment(fragment);
    }

    @Override
    public final boolean hasWindowDecor() {
        Window window = this.activity.getWindow();
        // True only when a window exists and its decor view has already been created;
        // peekDecorView reports the view without creating it.
        return (window == null || window.peekDecorView() == null) ? false : true;
    }

    @Override
    public final SavedStateRegistry getSavedStateRegistry() {
        return this.activity.getSavedStateRegistry();
    }

    @Override
    public final Lifecycle getLifecycle() {
        // Returns the activity's fragment lifecycle registry field directly rather than calling
        // getLifecycle on it.
        return this.activity.mFragmentLifecycleRegistry;
    }

    @Override
    public final ViewModelStore getViewModelStore() {
        return this.activity.getViewModelStore();
    }
}
