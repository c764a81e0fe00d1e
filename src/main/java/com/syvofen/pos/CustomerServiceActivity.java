/*
 * Support screen that shows the app version and whether support is within its hours. It also opens
 * a WhatsApp chat, starts the onboarding tutorial and toggles FAQ and guide answers. onCreate
 * wires everything in one pass, and the role stored in the qasir_prefs preferences decides whether
 * the owner-only guide section and the last two FAQ cards are visible. Click lambdas go through
 * static helpers that take the activity or view as a parameter. The online status is computed once
 * from the device clock when the screen is created and is not refreshed afterwards.
 */
package com.syvofen.pos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Calendar;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CustomerServiceActivity extends AppCompatActivity {

    public static final Companion Companion = new Companion(null);

    private static final String WA_NUMBER_FULL = "62800000000000";

    private final String WA_NUMBER = "6280000000000";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it sets is in place before
        // the views inflate.
        ThemeHelper.INSTANCE.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);

        final LinearLayout btnWhatsApp = findViewById(R.id.btnContactWhatsApp);
        final TextView tvOnlineStatus = findViewById(R.id.tvOnlineStatus);
        final TextView tvAppVersion = findViewById(R.id.tvAppVersion);

        try {
            // versionName comes from the installed package; any exception falls back to a fixed
            // v1.0 label.
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String version = pInfo.versionName;
            tvAppVersion.setText("SyvoFen POS v" + version + " \u00B7 " + getPackageName());
        } catch (Exception unused) {
            tvAppVersion.setText("SyvoFen POS v1.0");
        }

        updateOnlineStatus(tvOnlineStatus);

        final DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        ((ImageButton) findViewById(R.id.btnNavMenu)).setOnClickListener(v -> onNavMenuClick(drawerLayout, v));
        DrawerUtil.INSTANCE.setupDrawer(this, drawerLayout);

        btnWhatsApp.setOnClickListener(v -> onWhatsAppClick(this, v));

        final View btnOpenTutorial = findViewById(R.id.cardOpenTutorial);
        // The tutorial card may be absent from the layout, so it is null-checked, unlike the FAQ
        // views.
        if (btnOpenTutorial != null) {
            btnOpenTutorial.setOnClickListener(v -> onOpenTutorialClick(this, v));
        }

        // FAQ and guide expanders
        setupFaqItem(R.id.guidePos, R.id.guidePosAnswer);
        setupFaqItem(R.id.guideOpStock, R.id.guideOpStockAnswer);
        setupFaqItem(R.id.guideHistory, R.id.guideHistoryAnswer);
        setupFaqItem(R.id.guideIncomingTransfer, R.id.guideIncomingTransferAnswer);
        setupFaqItem(R.id.guideOpSettings, R.id.guideOpSettingsAnswer);
        
        setupFaqItem(R.id.guideOwnerDashboard, R.id.guideOwnerDashboardAnswer);
        setupFaqItem(R.id.guideBranchBattle, R.id.guideBranchBattleAnswer);
        setupFaqItem(R.id.guideMasterProduct, R.id.guideMasterProductAnswer);
        setupFaqItem(R.id.guideStockTransfer, R.id.guideStockTransferAnswer);
        setupFaqItem(R.id.guideStoreManagement, R.id.guideStoreManagementAnswer);
        setupFaqItem(R.id.guideSync, R.id.guideSyncAnswer);
        setupFaqItem(R.id.guideOwnerSettings, R.id.guideOwnerSettingsAnswer);

        setupFaqItem(R.id.faq1, R.id.faq1Answer);
        setupFaqItem(R.id.faq2, R.id.faq2Answer);
        setupFaqItem(R.id.faq3, R.id.faq3Answer);
        setupFaqItem(R.id.faq4, R.id.faq4Answer);
        setupFaqItem(R.id.faq5, R.id.faq5Answer);

        final SharedPreferences prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE);
        // A missing role counts as operator, so the owner sections stay hidden by default; the
        // null check covers getString returning null.
        String role = prefs.getString("role", "operator");
        if (role == null) role = "operator";
        // Comparison ignores case, so OWNER, Owner and superlayy in any case all count as owner.
        final boolean isOwner = role.equalsIgnoreCase("owner") || role.equalsIgnoreCase("superlayy");

        final View ownerGuideSection = findViewById(R.id.llOwnerGuideSection);
        final View cardFaq4 = findViewById(R.id.cardFaq4);
        final View cardFaq5 = findViewById(R.id.cardFaq5);

        // Owner guides and the last two FAQ cards are shown to owners only
        if (isOwner) {
            if (ownerGuideSection != null) {
                ownerGuideSection.setVisibility(View.VISIBLE);
            }
            if (cardFaq4 != null) {
                cardFaq4.setVisibility(View.VISIBLE);
            }
            if (cardFaq5 != null) {
                cardFaq5.setVisibility(View.VISIBLE);
            }
        } else {
            if (ownerGuideSection != null) {
                ownerGuideSection.setVisibility(View.GONE);
            }
            if (cardFaq4 != null) {
                cardFaq4.setVisibility(View.GONE);
            }
            if (cardFaq5 != null) {
                cardFaq5.setVisibility(View.GONE);
            }
        }
    }

    public static void onWhatsAppClick(CustomerServiceActivity activity, View it) {
        openWhatsAppChat(activity);
    }

    public static void onNavMenuClick(DrawerLayout drawerLayout, View it) {
        openDrawer(drawerLayout);
    }

    private static final void openDrawer(DrawerLayout drawerLayout) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    private static final void openWhatsAppChat(CustomerServiceActivity activity) {
        activity.openWhatsApp(WA_NUMBER_FULL, "Halo, saya butuh bantuan mengenai aplikasi SyvoFen POS.");
    }

    public static void onOpenTutorialClick(CustomerServiceActivity activity, View it) {
        openTutorial(activity);
    }

    private static final void openTutorial(CustomerServiceActivity activity) {
        // Unlike onCreate, a missing role defaults to owner here and a missing user id to 0; both
        // are forwarded to OnboardingActivity as extras.
        SharedPreferences prefs = activity.getSharedPreferences("qasir_prefs", MODE_PRIVATE);
        int uid = prefs.getInt("user_id", 0);
        String role = prefs.getString("role", "owner");
        if (role == null) role = "owner";
        Intent intent = new Intent(activity, OnboardingActivity.class);
        intent.putExtra("user_id", uid);
        intent.putExtra("role", role);
        activity.startActivity(intent);
    }

    private final void openWhatsApp(String number, String message) {
        // The message is percent-encoded once and reused in both the app URI and the web link.
        String msg = Uri.encode(message);
        String url = "https://wa.me/" + number + "?text=" + msg;
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=" + number + "&text=" + msg));
        // Restricting the intent to the WhatsApp package makes resolveActivity return null when
        // that app is not installed.
        intent.setPackage("com.whatsapp");
        
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // Fallback to the wa.me link if the WhatsApp app cannot handle the intent
            try {
                // startActivity throws if nothing can open the link; the long toast then gives a
                // number to contact by hand.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(this, "WhatsApp tidak tersedia. Hubungi: +62 800-0000-00000", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both ids must exist in this layout; a missing question view makes setOnClickListener throw.
     */
    private final void setupFaqItem(int questionId, int answerId) {
        final LinearLayout btn = findViewById(questionId);
        final TextView answer = findViewById(answerId);
        btn.setOnClickListener(v -> onFaqClick(answer, v));
    }

    public static void onFaqClick(TextView answer, View it) {
        toggleAnswerVisibility(answer);
    }

    private static final void toggleAnswerVisibility(TextView answer) {
        // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
        if (answer.getVisibility() == View.VISIBLE) {
            answer.setVisibility(View.GONE);
        } else {
            answer.setVisibility(View.VISIBLE);
        }
    }

    // Support hours: Sunday 09-15, every other day 08-17
    private final void updateOnlineStatus(TextView tvOnlineStatus) {
        // Uses the device's default time zone.
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Hours are half-open: 16:59 on a Monday is online and 17:00 is offline; on Sunday 15:00
        // is already offline.
        boolean isWorkingHours = hour >= 8 && hour < 17;
        if (day == Calendar.SUNDAY) {
            isWorkingHours = hour >= 9 && hour < 15;
        } else if (day == Calendar.SATURDAY) {
            isWorkingHours = hour >= 8 && hour < 17;
        }
        if (isWorkingHours) {
            tvOnlineStatus.setText("\u25CF Online");
            tvOnlineStatus.setTextColor(Color.parseColor("#4CAF50")); 
        } else {
            tvOnlineStatus.setText("\u25CF Offline");
            tvOnlineStatus.setTextColor(Color.parseColor("#F44336")); 
        }
    }

    /**
     * Holds no members; it exists only as the static Companion instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
