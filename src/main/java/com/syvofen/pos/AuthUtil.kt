package com.syvofen.pos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

object AuthUtil {

    /**
     * Fungsi utama untuk logout User:
     * 1. Ambil data konfigurasi (Server URL & Token)
     * 2. Kirim sinyal "Logout" ke Server
     * 3. Hapus sisa sesi lokal
     * 4. Kembalikan User ke halaman Login
     */
    fun performLogout(activity: Activity) {
        // 1. Ambil data konfigurasi
        val prefs = activity.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        // A missing user id defaults to 1, so the logout is logged under user 1.
        val userId    = prefs.getInt("user_id", 1)
        val role      = prefs.getString("role", "") ?: ""

        // 2. Kabari server (Network Call)
        // Pesan dinamis: Owner → "Owner keluar dari aplikasi"
        //                Kasir → "Kasir keluar dari aplikasi"
        if (serverUrl.isNotEmpty() && syncToken.isNotEmpty()) {
            // Any role other than "owner", even an empty one, is reported as Kasir.
            val who = if (role == "owner") "Owner" else "Kasir"
            NetworkClient.logActivity(
                serverUrl  = serverUrl,
                syncToken  = syncToken,
                userId     = userId,
                action     = "logout",
                details    = "$who keluar dari aplikasi"
            )
        }

        // 3. Hapus sesi lokal
        val editor = prefs.edit()
        // The editor applies clear() before the puts, so server_url and sync_token survive the
        // wipe.
        editor.clear()

        // Simpan kembali config jaringan
        editor.putString("server_url", serverUrl)
        editor.putString("sync_token", syncToken)
        editor.apply()

        // 4. Bersihkan Database SQLite
        val dbHelper = DatabaseHelper(activity)
        dbHelper.clearAllData()

        // 5. Feedback & Redirect
        Toast.makeText(activity, "Berhasil keluar akun!", Toast.LENGTH_SHORT).show()

        val intent = Intent(activity, LoginActivity::class.java)
        // CLEAR_TASK needs NEW_TASK; together they drop the back stack, so Back cannot reopen
        // logged-in screens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}
