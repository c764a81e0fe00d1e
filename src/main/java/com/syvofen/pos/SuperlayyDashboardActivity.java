/*
 * An administrator dashboard for a point-of-sale server. It loads platform totals and a list of
 * store owners, lets the admin change an owner's password, premium flag, suspension, store quota
 * and premium expiry, send or stop a global announcement, and view a ranked owner list. Every
 * network call runs on a new plain thread through get or post, which return null on any failure,
 * and the result is handed back to the UI thread with runOnUiThread. The server address and token
 * are read from the "qasir_prefs" preferences on every request, and a successful owner edit
 * triggers fetchAll again so the list and totals are reloaded.
 */
package com.syvofen.pos;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class SuperlayyDashboardActivity extends AppCompatActivity {

    private TextView tvTotalOwners, tvTotalStores, tvTotalPremium;
    private ProgressBar pbLoading;
    private SwipeRefreshLayout swipeRefresh;
    private androidx.recyclerview.widget.RecyclerView rvOwnerList;
    private OwnerAdapter adapter;
    /**
     * Handed to OwnerAdapter at construction; fetchAll delivers fresh rows through adapter.setData
     * with a new list rather than adding to this one.
     */
    private final java.util.List<OwnerItem> ownerList = new java.util.ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in place before any view is
        // inflated.
        ThemeHelper.INSTANCE.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_superlayy_dashboard);
        setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbarSuperlayy));

        tvTotalOwners = findViewById(R.id.tvTotalOwners);
        tvTotalStores = findViewById(R.id.tvTotalStores);
        tvTotalPremium = findViewById(R.id.tvTotalPremium);
        pbLoading = findViewById(R.id.pbDashboardLoading);
        swipeRefresh = findViewById(R.id.swipeRefreshOwner);
        rvOwnerList = findViewById(R.id.rvOwnerList);

        // The adapter's click callback is a Kotlin function type, so the lambda must return
        // Unit.INSTANCE; tapping a row opens the edit dialog for that owner.
        adapter = new OwnerAdapter(ownerList, item -> {
            showEditDialog(item);
            return Unit.INSTANCE;
        });
        rvOwnerList.setLayoutManager(new LinearLayoutManager(this));
        rvOwnerList.setAdapter(adapter);

        // Pull-to-refresh reloads both totals and owners, and fetchAll's UI callback turns the
        // refresh indicator off again.
        swipeRefresh.setOnRefreshListener(() -> fetchAll());

        findViewById(R.id.btnLogout).setOnClickListener(v -> {
            // Clearing the whole preferences file also drops server_url and sync_token, so later
            // calls would fall back to the defaults in buildApiUrl and token.
            getSharedPreferences("qasir_prefs", MODE_PRIVATE).edit().clear().apply();
            Intent i = new Intent(this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the login
            // screen cannot return to this dashboard.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        });
        
        findViewById(R.id.btnBroadcast).setOnClickListener(v -> showBroadcastDialog());
        findViewById(R.id.btnTopOwners).setOnClickListener(v -> showTopOwnersDialog());

        fetchAll();
    }

    // Strips trailing slashes and a trailing script name before appending the API path
    private String buildApiUrl() {
        SharedPreferences prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE);
        String stored = prefs.getString("server_url", "https://pos-server.example/");
        String base = (stored != null ? stored : "https://pos-server.example/").replaceAll("/+$", "");
        if (base.endsWith(".php")) base = base.replaceAll("/[^/]*\\.php$", "");
        String apiPath = base.endsWith("/api") ? "/api.php" : "/api/api.php";
        return base + apiPath;
    }

    private String token() {
        // The token is sent as the X-Sync-Token header on every GET and POST; the default string
        // is used when nothing is stored.
        String stored = getSharedPreferences("qasir_prefs", MODE_PRIVATE).getString("sync_token", "YOUR_SYNC_TOKEN");
        return stored != null ? stored : "YOUR_SYNC_TOKEN";
    }

    private void fetchAll() {
        // URL and token are read on the calling thread, before the worker starts, and captured for
        // both requests.
        String url = buildApiUrl();
        String tok = token();

        runOnUiThread(() -> {
            pbLoading.setVisibility(View.VISIBLE);
        });

        new Thread(() -> {
            // The two GETs run one after the other on the same worker, so the UI is touched only
            // once, after both have returned or failed.
            JSONObject stats = get(url + "?action=get_superlayy_stats", tok);
            JSONObject owners = get(url + "?action=get_all_owners", tok);

            runOnUiThread(() -> {
                try {
                    pbLoading.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);

                    // Totals are replaced only when status is "success"; on failure or a null
                    // response the labels keep their previous values.
                    if (stats != null && "success".equals(stats.optString("status"))) {
                        tvTotalOwners.setText(String.valueOf(stats.optInt("total_owners", 0)));
                        tvTotalStores.setText(String.valueOf(stats.optInt("total_stores", 0)));
                        tvTotalPremium.setText(String.valueOf(stats.optInt("total_premium", 0)));
                    }

                    // The owners response is not checked for a status, only for an "owners" array;
                    // without one the list shown stays as it was.
                    if (owners != null) {
                        JSONArray arr = owners.optJSONArray("owners");
                        if (arr != null) {
                            List<OwnerItem> list = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.getJSONObject(i);
                                // Flags count as true only when the field equals exactly 1,
                                // store_quota defaults to 2 when absent, and missing text fields
                                // become empty strings through optString.
                                list.add(new OwnerItem(
                                        o.optInt("id"),
                                        o.optString("username"),
                                        o.optString("email"),
                                        o.optString("brand_name"),
                                        o.optString("phone"),
                                        o.optInt("is_premium") == 1,
                                        o.optString("premium_expired_date"),
                                        o.optInt("is_suspended") == 1,
                                        o.optInt("store_quota", 2),
                                        o.optString("created_at")
                                ));
                            }
                            adapter.setData(list);
                        }
                    }
                } catch (JSONException e) { throw new RuntimeException(e); }
            });
        }).start();
    }

    /**
     * Returns the parsed JSON body, or null for a non-200 status, a connection or timeout error,
     * or a body that is not a JSON object; callers treat null as failure.
     */
    private JSONObject get(String urlStr, String tok) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-Sync-Token", tok);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // The body of a non-200 reply is never read, so any error message the server sends
            // with it never reaches the caller.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // readLine drops the line breaks, which does not matter for a JSON body.
                String l; while ((l = r.readLine()) != null) sb.append(l);
            }
            conn.disconnect();
            return new JSONObject(sb.toString());
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Same null-on-failure contract as get, but sends json as the request body.
     */
    private JSONObject post(String urlStr, String tok, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-Sync-Token", tok);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // The writer is closed before getResponseCode, so the whole body has been written
            // before the request completes and the status is read.
            try (OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream())) { w.write(json); }
            if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String l; while ((l = r.readLine()) != null) sb.append(l);
            }
            conn.disconnect();
            return new JSONObject(sb.toString());
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    // ─── Broadcast ────────────────────────────────────────────
    private void showBroadcastDialog() {
        final EditText etMsg = new EditText(this);
        etMsg.setHint("Pesan pengumuman (misal: Maintenance server...)");
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Kirim Pengumuman Global");
        b.setMessage("Pesan ini akan muncul di semua akun Owner saat login.");
        b.setView(etMsg);
        b.setPositiveButton("Kirim", (d, w) -> {
            String msg = etMsg.getText().toString().trim();
            // A blank message closes the dialog without sending anything.
            if (!msg.isEmpty()) {
                new Thread(() -> {
                    try {
                        JSONObject p = new JSONObject();
                        p.put("message", msg);
                        // is_active 1 switches the announcement on; the neutral button sends 0 to
                        // switch it off.
                        p.put("is_active", 1);
                        String url = buildApiUrl() + "?action=superlayy_set_broadcast";
                        JSONObject res = post(url, token(), p.toString());
                        runOnUiThread(() -> {
                            if (res != null && "success".equals(res.optString("status"))) {
                                Toast.makeText(this, "✅ Pengumuman berhasil dikirim!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "❌ Gagal mengirim pengumuman.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (JSONException e) { throw new RuntimeException(e); }
                }).start();
            }
        });
        // Stopping sends the fixed text "stop" with is_active 0 and shows a toast only on success;
        // any failure passes without notice.
        b.setNeutralButton("Hentikan Semua", (d, w) -> {
            new Thread(() -> {
                try {
                    JSONObject p = new JSONObject();
                    p.put("message", "stop");
                    p.put("is_active", 0);
                    String url = buildApiUrl() + "?action=superlayy_set_broadcast";
                    JSONObject res = post(url, token(), p.toString());
                    runOnUiThread(() -> {
                        if (res != null && "success".equals(res.optString("status"))) {
                            Toast.makeText(this, "✅ Pengumuman berhasil dihentikan!", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (JSONException e) { throw new RuntimeException(e); }
            }).start();
        });
        // A null listener makes the button simply dismiss the dialog.
        b.setNegativeButton("Batal", null);
        b.show();
    }

    // ─── Top Owners ───────────────────────────────────────────
    private void showTopOwnersDialog() {
        // Called from a button click, so the spinner is shown at once; it is hidden in the
        // callback whether or not the request succeeded.
        runOnUiThread(() -> pbLoading.setVisibility(View.VISIBLE));
        new Thread(() -> {
            String url = buildApiUrl() + "?action=get_superlayy_top_owners";
            JSONObject res = get(url, token());
            runOnUiThread(() -> {
                pbLoading.setVisibility(View.GONE);
                if (res != null && "success".equals(res.optString("status"))) {
                    try {
                        org.json.JSONArray arr = res.optJSONArray("owners");
                        if (arr != null && arr.length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.getJSONObject(i);
                                String name = o.optString("brand_name");
                                // Owners without a brand name are listed under their username.
                                if (name.isEmpty()) name = o.optString("username");
                                int total = o.optInt("total_orders", 0);
                                // Each entry reads like "1. Shop A - 42 Transaksi" followed by a
                                // blank line; the ranking is the order the server returns, and
                                // every returned entry is listed.
                                sb.append((i + 1)).append(". ").append(name).append(" - ").append(total).append(" Transaksi\n\n");
                            }
                            AlertDialog.Builder b = new AlertDialog.Builder(this);
                            b.setTitle("🏆 Top 10 Owner");
                            // Trimming removes the blank lines left after the last entry.
                            b.setMessage(sb.toString().trim());
                            b.setPositiveButton("Tutup", null);
                            b.show();
                        } else {
                            Toast.makeText(this, "Data transaksi belum ada.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) { throw new RuntimeException(e); }
                } else {
                    Toast.makeText(this, "Gagal mengambil data.", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    // ─── Edit Owner Dialog ───────────────────────────────────
    private void showEditDialog(OwnerItem owner) {
        // The layout is inflated without a parent because AlertDialog attaches it as the dialog's
        // content view.
        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_superlayy_edit_owner, null);

        TextView tvTitle = dv.findViewById(R.id.tvEditOwnerTitle);
        TextView tvSubtitle = dv.findViewById(R.id.tvEditOwnerSubtitle);
        EditText etPwd = dv.findViewById(R.id.etEditOwnerPassword);
        SwitchMaterial swPrem = dv.findViewById(R.id.switchEditOwnerPremium);
        SwitchMaterial swSusp = dv.findViewById(R.id.switchEditOwnerSuspended);
        EditText etQuota = dv.findViewById(R.id.etEditOwnerStoreQuota);
        EditText etExpDate = dv.findViewById(R.id.etEditOwnerExpiredDate);

        // ── Inisialisasi view ──────────────────────────────────
        tvTitle.setText(owner.getBrandName().isEmpty() ? owner.getUsername() : owner.getBrandName());
        tvSubtitle.setText(owner.getEmail().isEmpty() ? "@" + owner.getUsername() : owner.getEmail());
        swPrem.setChecked(owner.isPremium());
        swSusp.setChecked(owner.isSuspended());
        etQuota.setText(String.valueOf(owner.getStoreQuota()));
        // An empty expiry leaves the field as the layout defines it, so the premium check on save
        // then sees an empty value.
        if (!owner.getPremiumExpiredDate().isEmpty()) etExpDate.setText(owner.getPremiumExpiredDate());

        // The expiry is chosen through a date picker that writes yyyy-MM-dd back into this field.
        etExpDate.setOnClickListener(v -> openDatePickerDialog(etExpDate));

        // ── Buat dialog terlebih dahulu ────────────────────────
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(dv);
        AlertDialog dialog = b.create();

        // Background dialog transparan
        Window w = dialog.getWindow();
        // A transparent window background lets the inflated layout's own background show as the
        // dialog's shape.
        if (w != null) w.setBackgroundDrawableResource(android.R.color.transparent);

        // The buttons belong to the custom layout, not to AlertDialog, so saving does not dismiss
        // the dialog; it closes only after the server reports success.
        Button btnCancel = dv.findViewById(R.id.btnEditOwnerCancel);
        Button btnSave   = dv.findViewById(R.id.btnEditOwnerSave);
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSave.setOnClickListener(v -> {
            String newPwd = etPwd.getText().toString().trim();
            int isPrem = swPrem.isChecked() ? 1 : 0;
            int isSusp = swSusp.isChecked() ? 1 : 0;
            String quotaStr = etQuota.getText().toString().trim();
            String expStr   = etExpDate.getText().toString().trim();

            // The quota stays 2 when the field is empty or not a number; any other parsed integer,
            // including zero or a negative, is sent as is.
            int quota = 2;
            if (!quotaStr.isEmpty()) { try { quota = Integer.parseInt(quotaStr); } catch (NumberFormatException ignored) {} }

            // An empty password means leave it unchanged; 1 to 7 characters are rejected and the
            // dialog stays open.
            if (!newPwd.isEmpty() && newPwd.length() < 8) {
                Toast.makeText(this, "Password minimal 8 karakter!", Toast.LENGTH_SHORT).show(); return;
            }
            // Premium cannot be saved without an expiry date, while a non-premium owner may have
            // an empty one.
            if (isPrem == 1 && expStr.isEmpty()) {
                Toast.makeText(this, "Tanggal expired wajib diisi saat premium aktif!", Toast.LENGTH_SHORT).show(); return;
            }

            final int finalQuota = quota;
            try {
                JSONObject payload = new JSONObject();
                payload.put("user_id", owner.getId());
                // The password key is left out entirely when blank; all other fields are always
                // sent.
                if(!newPwd.isEmpty()) payload.put("password", newPwd);
                payload.put("is_premium", isPrem);
                payload.put("is_suspended", isSusp);
                payload.put("store_quota", finalQuota);
                // The expiry is sent even when premium is off, as an empty string if the field is
                // blank.
                payload.put("premium_expired_date", expStr);

                // Disabling the button while the request runs stops repeated taps from sending the
                // same update more than once.
                btnSave.setEnabled(false); btnSave.setText("Menyimpan...");

                new Thread(() -> {
                    String url = buildApiUrl() + "?action=superlayy_update_user";
                    JSONObject res = post(url, token(), payload.toString());
                    runOnUiThread(() -> {
                        // The button is restored on both outcomes so that a failed save can be
                        // retried.
                        btnSave.setEnabled(true); btnSave.setText("Simpan Perubahan");
                        if (res != null && "success".equals(res.optString("status"))) {
                            Toast.makeText(this, "✅ Berhasil diperbarui!", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            fetchAll();
                        } else {
                            // A null response, which includes any non-200 status, is shown as a
                            // connection failure; otherwise the server's message field is shown.
                            String errMsg = (res != null) ? res.optString("message") : "Gagal terhubung ke server";
                            Toast.makeText(this, "❌ " + errMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }).start();
            } catch (JSONException e) { throw new RuntimeException(e); }
        });

        dialog.show();
    }

    private void openDatePickerDialog(EditText target) {
        Calendar cal = Calendar.getInstance();
        String cur = target.getText().toString();
        // The picker starts on the date already in the field only when it matches yyyy-MM-dd;
        // otherwise it opens on today.
        if (cur.matches("\\d{4}-\\d{2}-\\d{2}")) {
            String[] p = cur.split("-");
            // Calendar months start at 0, so a stored month of 03 is set as 2; the listener below
            // adds the 1 back.
            cal.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        }
        // The picker's zero-based month is shifted up and padded, so month index 0 and day 5 are
        // written as "-01-05".
        DatePickerDialog dp = new DatePickerDialog(this, (v, y, m, d) ->
                target.setText(String.format("%04d-%02d-%02d", y, m + 1, d)),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        dp.show();
    }

}
