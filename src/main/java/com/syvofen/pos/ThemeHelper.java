package com.syvofen.pos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

import unnamed.f8;
import unnamed.l8;
import unnamed.m5;
import unnamed.z5;

public final class ThemeHelper {

    public static final ThemeHelper INSTANCE = new ThemeHelper();

    private ThemeHelper() {}

    public static final String PREFS_NAME = "qasir_prefs";
    public static final String KEY_THEME = "theme_preset";

    public static final String THEME_BLUE = "blue";
    public static final String THEME_GREEN = "green";
    public static final String THEME_VIOLET = "violet";

    /**
     * Runs on every activity creation. It pushes the stored owner id to NetworkClient, then forces
     * light mode and the blue theme whatever getCurrentTheme returns.
     */
    public final void applyTheme(@NotNull Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Owner id 1 is used when none is stored.
        int ownerId = prefs.getInt("owner_id", 1);
        NetworkClient.INSTANCE.setCurrentOwnerId(ownerId);

        applyDarkMode(activity);

        activity.setTheme(R.style.Theme_SyvoFen_Blue);
        activity.getWindow().setStatusBarColor(Color.parseColor("#137DF1"));
        activity.getWindow().setNavigationBarColor(Color.parseColor("#0E66C5"));
    }

    /**
     * Returns one fixed color; context is not read.
     */
    public final int getThemeColor(@NotNull Context context) {
        return Color.parseColor("#29B6F6");
    }

    public final String getCurrentTheme(@NotNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String theme = prefs.getString(KEY_THEME, THEME_BLUE);
        return theme != null ? theme : THEME_BLUE;
    }
    
    public final void applyDarkMode(@NotNull Context context) {
        int mode = 1; // Always light mode (MODE_NIGHT_NO)
        // The loop runs only when the stored value differs from mode, so repeat calls from each
        // activity skip it.
        if (m5.b != mode) {
            m5.b = mode;
            synchronized (m5.h) {
                l8 activeDelegates = m5.g;
                f8 delegateIterator = new f8(activeDelegates);
                while (delegateIterator.hasNext()) {
                    m5 activeDelegate = (m5) ((WeakReference<?>) delegateIterator.next()).get();
                    // Entries whose weak reference is already cleared are skipped.
                    if (activeDelegate != null) {
                        ((z5) activeDelegate).o(true, true);
                    }
                }
            }
        }
    }
}
