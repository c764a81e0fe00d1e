/*
 * Help screen whose only action opens the onboarding tutorial, passing the stored user id and
 * role.
 */
package com.syvofen.pos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class HelpActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ThemeHelper.INSTANCE.applyTheme(this);

        View btnTutorial = findViewById(R.id.btnOpenTutorialHelp);
        // The tutorial button may be absent from the layout, so the listener is only set when it
        // is found.
        if (btnTutorial != null) {
            btnTutorial.setOnClickListener(v -> onTutorialClick(this, v));
        }
    }

    private static final void openTutorial(HelpActivity activity, View it) {
        SharedPreferences prefs = activity.getSharedPreferences("qasir_prefs", MODE_PRIVATE);
        // Missing values default to user id 0 and role owner; the role is still null-checked
        // before it is forwarded as an extra.
        int uid = prefs.getInt("user_id", 0);
        String role = prefs.getString("role", "owner");
        if (role == null) role = "owner";

        Intent intent = new Intent(activity, OnboardingActivity.class);
        intent.putExtra("user_id", uid);
        intent.putExtra("role", role);
        activity.startActivity(intent);
    }

    public static void onTutorialClick(HelpActivity activity, View it) {
        openTutorial(activity, it);
    }
}
