/*
 * Gives every activity that calls applyTheme the same fixed look and exposes the stored theme
 * preference. applyTheme first pushes the stored owner id into NetworkClient, then forces light
 * mode and sets one theme style with fixed status and navigation bar colours, whatever preset is
 * stored.
 */
package com.syvofen.pos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatDelegate;

import org.jetbrains.annotations.NotNull;

public final class ThemeHelper {

    public static final ThemeHelper INSTANCE = new ThemeHelper();

    private ThemeHelper() {}

    public static final String PREFS_NAME = "qasir_prefs";
    public static final String KEY_THEME = "theme_preset";

    public static final String THEME_BLUE = "blue";
    public static final String THEME_GREEN = "green";
    public static final String THEME_VIOLET = "violet";

    public final void applyTheme(@NotNull Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 1 when no owner id is stored.
        int ownerId = prefs.getInt("owner_id", 1);
        NetworkClient.INSTANCE.setCurrentOwnerId(ownerId);

        applyDarkMode(activity);

        // setTheme only takes effect before the activity inflates its views, which is why
        // ReportActivity calls this before super.onCreate.
        activity.setTheme(R.style.Theme_SyvoFen_Blue);
        activity.getWindow().setStatusBarColor(Color.parseColor("#137DF1"));
        activity.getWindow().setNavigationBarColor(Color.parseColor("#0E66C5"));
    }

    public final int getThemeColor(@NotNull Context context) {
        return Color.parseColor("#29B6F6");
    }

    public final String getCurrentTheme(@NotNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the stored preset, or "blue" when it is missing or null. applyTheme does not
        // read this value.
        String theme = prefs.getString(KEY_THEME, THEME_BLUE);
        return theme != null ? theme : THEME_BLUE;
    }
    
    public final void applyDarkMode(@NotNull Context context) {
        // The night mode is set for the whole app, not only for the given context.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // Always light mode
    }
}
