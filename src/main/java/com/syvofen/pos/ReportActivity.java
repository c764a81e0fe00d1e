/*
 * Shows the report screen to owners only and lets them export non-cancelled transactions to a CSV
 * file in the public Downloads folder. onCreate applies the theme before super.onCreate, loads the
 * layout, then runs the role guard. The header, drawer navigation and export button are wired only
 * when the guard passes, and onResume runs the guard again. The "qasir_prefs" preferences supply
 * the role, user name, branch and server address, while DatabaseHelper supplies the transactions
 * read at export time. Each drawer item except close and the branch page starts its target screen
 * and finishes this one.
 */
package com.syvofen.pos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ReportActivity extends AppCompatActivity {

    /**
     * Created in onCreate and read only by exportToCsv.
     */
    private DatabaseHelper dbHelper;
    private DrawerLayout drawerLayout;
    /**
     * Opened in onCreate before the guard runs, and read later by the header and the branch-page
     * click handler.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it. This call also stores the saved owner id in NetworkClient.
        ThemeHelper.INSTANCE.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        dbHelper = new DatabaseHelper(this);
        prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE);

        // On failure the guard has already started MainActivity and called finish, so returning
        // here leaves the header, navigation and export unbound.
        if (!checkOwnerRoleGuard()) {
            return;
        }

        setupHeader();
        setupNavigation();
        setupExport();
    }

    /**
     * Passes only when the stored role is "owner" in any letter case, as in the drawer; a missing
     * role reads as "operator" and is rejected. On rejection the user is sent to MainActivity and
     * false is returned.
     */
    private boolean checkOwnerRoleGuard() {
        // Reopens the same preferences file if prefs is unset, so the guard does not depend on
        // onCreate having assigned it.
        if (prefs == null) {
            prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE);
        }
        String role = prefs.getString("role", "operator");
        if (!"owner".equalsIgnoreCase(role)) {
            Toast.makeText(this, "Hanya Owner yang bisa mengakses Laporan", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the current task, so pressing Back from
            // MainActivity cannot return to the report screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    private void setupHeader() {
        TextView tvHeaderCashierBranch = findViewById(R.id.tvHeaderCashierBranch);
        String user = prefs.getString("username", "Owner");
        String branch = prefs.getString("selected_store_name", "Pusat");
        // The null check covers a stored null value, because a missing key already yields "Pusat"
        // through the default. Example: user "admin" and branch "Cabang A" show "Kasir: admin |
        // Cabang A".
        tvHeaderCashierBranch.setText("Kasir: " + user + " | " + (branch != null ? branch : "Pusat"));
    }

    private void setupNavigation() {
        drawerLayout = findViewById(R.id.drawerLayout);
        // Stored in a field because the open and close lambdas read it when they are clicked.
        findViewById(R.id.btnNavMenu).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        View btnDrawerClose = findViewById(R.id.btnDrawerClose);
        // Each drawer entry is looked up and null-checked on its own, so a layout without that
        // item just leaves it unbound.
        if (btnDrawerClose != null) {
            btnDrawerClose.setOnClickListener(v -> drawerLayout.closeDrawers());
        }

        View menuCashier = findViewById(R.id.menuCashier);
        if (menuCashier != null) {
            menuCashier.setOnClickListener(v -> {
                startActivity(new Intent(ReportActivity.this, MainActivity.class));
                finish();
            });
        }

        View menuDashboard = findViewById(R.id.menuDashboard);
        if (menuDashboard != null) {
            menuDashboard.setOnClickListener(v -> {
                startActivity(new Intent(ReportActivity.this, DashboardActivity.class));
                finish();
            });
        }

        View menuHistory = findViewById(R.id.menuHistory);
        if (menuHistory != null) {
            menuHistory.setOnClickListener(v -> {
                startActivity(new Intent(ReportActivity.this, HistoryActivity.class));
                finish();
            });
        }

        View menuSync = findViewById(R.id.menuSync);
        if (menuSync != null) {
            menuSync.setOnClickListener(v -> {
                startActivity(new Intent(ReportActivity.this, SyncActivity.class));
                finish();
            });
        }

        View menuManage = findViewById(R.id.menuManage);
        if (menuManage != null) {
            menuManage.setOnClickListener(v -> {
                startActivity(new Intent(ReportActivity.this, ProductActivity.class));
                finish();
            });
        }

        View menuHome = findViewById(R.id.menuHome);
        // The home and branch-page entries are forced visible on this screen before they get their
        // click handlers.
        if (menuHome != null) {
            menuHome.setVisibility(View.VISIBLE);
        }
        if (menuHome != null) {
            menuHome.setOnClickListener(v -> {
                Intent intent = new Intent(ReportActivity.this, OwnerMainActivity.class);
                startActivity(intent);
                finish();
            });
        }

        View menuBranchBattle = findViewById(R.id.menuBranchBattle);
        if (menuBranchBattle != null) {
            menuBranchBattle.setVisibility(View.VISIBLE);
        }
        if (menuBranchBattle != null) {
            menuBranchBattle.setOnClickListener(v -> {
                // The address is read at click time. Exactly one slash joins base and page: base
                // "x" and "x/" both yield "x/pos_branch_battle.php", and an empty address gives
                // "/pos_branch_battle.php".
                String serverUrl = prefs.getString("server_url", "");
                if (serverUrl == null) serverUrl = "";
                serverUrl += serverUrl.endsWith("/") ? "pos_branch_battle.php" : "/pos_branch_battle.php";
                // startActivity throws when no app can handle the view intent. The catch turns
                // that into a toast, and this screen stays open because finish is not called.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(serverUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "Tidak dapat membuka browser!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void setupExport() {
        MaterialButton btnExportCsv = findViewById(R.id.btnExportCsv);
        btnExportCsv.setOnClickListener(v -> exportToCsv());
    }

    private void exportToCsv() {
        try {
            // Keeps transactions whose status is neither "cancelled" nor "batal" in any letter
            // case. A null status passes the filter and is written as "null".
            List<Transaction> transactions = dbHelper.getAllTransactions();
            // Filter out cancelled transactions
            List<Transaction> activeTransactions = new ArrayList<>();
            for (Transaction t : transactions) {
                if (!"cancelled".equalsIgnoreCase(t.getStatus())
                        && !"batal".equalsIgnoreCase(t.getStatus())) {
                    activeTransactions.add(t);
                }
            }

            // No file is created when nothing is left after filtering.
            if (activeTransactions.isEmpty()) {
                Toast.makeText(this, "Tidak ada data transaksi untuk diekspor", Toast.LENGTH_SHORT).show();
                return;
            }

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // If the folder cannot be created, the FileWriter below throws and the outer catch
            // shows the error toast.
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            
            // The timestamp has one-second resolution, so names look like Backup_DemoApp_<8
            // digits>_<6 digits>.csv. Two exports in the same second share a name, and the later
            // one overwrites the earlier.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String dateStr = sdf.format(new Date());
            String fileName = "Backup_DemoApp_" + dateStr + ".csv";
            File csvFile = new File(downloadDir, fileName);
            
            // try-with-resources closes the writer even when a write throws. The exception then
            // reaches the outer catch.
            try (FileWriter fw = new FileWriter(csvFile)) {
                fw.append("ID,No Struk,Tanggal,Total Belanja,Pembayaran,Kembalian,Status,Metode Bayar\n");

                // One row per transaction, with values in the same order as the eight header
                // columns. Each value is written in its string form and followed by a comma,
                // except the last.
                for (Transaction t : activeTransactions) {
                    fw.append(t.getId() + ",");
                    fw.append(t.getInvoiceNumber() + ",");
                    fw.append(t.getCreatedAt() + ",");
                    fw.append(t.getTotalAmount() + ",");
                    fw.append(t.getCashReceived() + ",");
                    fw.append(t.getChangeReturned() + ",");
                    fw.append(t.getStatus() + ",");
                    fw.append(t.getPaymentMethod() + "\n");
                }
                fw.flush();
            }

            Toast.makeText(this, "Berhasil! File tersimpan di Downloads/" + fileName, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Gagal mengekspor data: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checks again each time the screen comes back to the foreground, so a role change made
        // meanwhile sends the user to MainActivity.
        checkOwnerRoleGuard();
    }
}
