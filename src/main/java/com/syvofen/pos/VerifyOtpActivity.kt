package com.syvofen.pos

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Opened with the extra "email" after registering an owner or logging in to an unverified
 * account. The code sent to that email is checked by the server; on success the login form opens.
 */
class VerifyOtpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_otp)

        val email = intent.getStringExtra("email") ?: ""
        val etOtpCode = findViewById<EditText>(R.id.etOtpCode)
        val btnVerify = findViewById<Button>(R.id.btnVerifyOtp)
        val pbLoading = findViewById<ProgressBar>(R.id.pbOtpLoading)
        findViewById<TextView>(R.id.tvOtpEmail).text = "Kode verifikasi dikirim ke $email"
        findViewById<View>(R.id.tvOtpBackToLogin).setOnClickListener { openLogin() }

        btnVerify.setOnClickListener {
            val code = etOtpCode.text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(this, "Masukkan kode OTP", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Same server as the registration form: the saved URL, or the default base.
            val serverUrl = getSharedPreferences("qasir_prefs", MODE_PRIVATE).getString("server_url", "")
                ?.takeIf { it.isNotEmpty() } ?: "https://pos-server.example/"
            pbLoading.visibility = View.VISIBLE
            btnVerify.isEnabled = false
            NetworkClient.verifyOtp(serverUrl, email, code, object : NetworkClient.SyncActionCallback {
                override fun onResult(success: Boolean, message: String?) {
                    pbLoading.visibility = View.GONE
                    btnVerify.isEnabled = true
                    Toast.makeText(this@VerifyOtpActivity, message ?: "Verifikasi gagal", Toast.LENGTH_LONG).show()
                    if (success) openLogin()
                }
            })
        }
    }

    private fun openLogin() {
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
