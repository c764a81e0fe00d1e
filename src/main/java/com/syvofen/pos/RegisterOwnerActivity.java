/*
 * Collects owner sign-up details, validates them on the UI thread, then posts them as JSON to the
 * server's register_owner action on one background thread. performRegistration checks the required
 * fields, rejects usernames containing spaces and emails that ValidationUtils refuses, then shows
 * progress and disables the button. It then passes the server address from the "qasir_prefs"
 * shared preferences to sendRegistration. The background call ends in one of three UI-thread
 * callbacks: success opens VerifyOtpActivity with the email and closes this screen, a non-success
 * status shows the server's message, and an exception shows a connection error. Each callback
 * hides progress and re-enables the button.
 */
package com.syvofen.pos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class RegisterOwnerActivity extends AppCompatActivity {
    private TextInputEditText etUsername;
    private TextInputEditText etBrand;
    private TextInputEditText etEmail;
    private TextInputEditText etPhone;
    private TextInputEditText etPassword;
    private MaterialButton btnRegister;
    private TextView tvBackToLogin;
    private ProgressBar pbLoading;

    /**
     * A single worker thread, so registration requests run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final void onBackToLoginClick(RegisterOwnerActivity registerOwnerActivity, View view) {
        registerOwnerActivity.finish();
    }
    private static final void onRegisterClick(RegisterOwnerActivity registerOwnerActivity, View view) {
        registerOwnerActivity.performRegistration();
    }
    private final void performRegistration() {
        // All five fields are trimmed, the password included. Phone is the only optional field.
        String username = StringsKt.trim(String.valueOf(etUsername.getText())).toString();

        String brand = StringsKt.trim(String.valueOf(etBrand.getText())).toString();

        String email = StringsKt.trim(String.valueOf(etEmail.getText())).toString();

        String phone = StringsKt.trim(String.valueOf(etPhone.getText())).toString();

        String password = StringsKt.trim(String.valueOf(etPassword.getText())).toString();

        if (username.length() == 0 || brand.length() == 0 || email.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "Username, Nama Toko / Brand, Email, dan Password wajib diisi", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the plain space character is checked here.
        if (StringsKt.contains(username, " ", false)) {
            Toast.makeText(this, "Username tidak boleh mengandung spasi", Toast.LENGTH_SHORT).show();
            return;
        }

        // === VALIDASI FORMAT EMAIL ===
        if (!ValidationUtils.INSTANCE.isValidEmail(email)) {
            Toast.makeText(this, "Format email tidak valid. Masukkan email yang benar (contoh: nama@email.com)", Toast.LENGTH_LONG).show();
            return;
        }

        // Disabling the button stops another tap from queuing a second request until one of the
        // three result callbacks re-enables it.
        pbLoading.setVisibility(View.VISIBLE);
        btnRegister.setEnabled(false);

        SharedPreferences sharedPreferences = getSharedPreferences("qasir_prefs", MODE_PRIVATE);
        // The address is held in a mutable holder that the background lambda reads. An empty
        // stored value falls back to the built-in default, just as a missing key does.
        Ref.ObjectRef serverUrl = new Ref.ObjectRef();

        String value = sharedPreferences.getString("server_url", "https://pos-server.example/");
        serverUrl.element = value != null ? value : "";
        if (((String) serverUrl.element).length() == 0) {
            serverUrl.element = "https://pos-server.example/";
        }
        // The lambda captures the trimmed values and this activity. Results come back through
        // runOnUiThread.
        executor.execute(() -> sendRegistration(serverUrl, this, username, brand, email, phone, password));
    }
    private static final void sendRegistration(Ref.ObjectRef serverUrlHolder, RegisterOwnerActivity registerOwnerActivity, String username, String brandName, String email, String phone, String password) {
        HttpURLConnection httpURLConnection = null;
        try {
            // Builds the endpoint. Trailing slashes are removed, and a base ending in ".php" loses
            // its last path segment. Then "/api.php" is appended if the base ends in
            // "/api", otherwise "/api/api.php". For example, "…/pos" becomes "…/pos/api/api.php".
            String baseUrl = StringsKt.trimEnd((String) serverUrlHolder.element, '/');
            // substringBeforeLast falls back to the whole base, so a value with no slash stays
            // unchanged. For example, ".../api/api.php" drops to ".../api" and then gets
            // "/api.php" back.
            if (StringsKt.endsWith(baseUrl, ".php", false)) {
                baseUrl = StringsKt.substringBeforeLast(baseUrl, "/", baseUrl);
            }
            if (baseUrl.endsWith("/api")) {
                baseUrl = baseUrl + "/api.php";
            } else {
                baseUrl = baseUrl + "/api/api.php";
            }

            String urlString = baseUrl + "?action=register_owner";
            httpURLConnection = (HttpURLConnection) new URL(urlString).openConnection();
            httpURLConnection.setRequestMethod("POST");
            // Connect and read are each limited to ten seconds. A timeout throws and is reported
            // through onRegistrationError.
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setDoOutput(true);

            JSONObject requestBody = new JSONObject();
            requestBody.put("username", username);
            requestBody.put("brand_name", brandName);
            requestBody.put("email", email);
            requestBody.put("phone", phone);
            requestBody.put("password", password);

            // Opening the output stream and writing the body sends the request. OutputStreamWriter
            // uses the platform default charset, which on Android is UTF-8, matching the header.
            OutputStream outputStream = httpURLConnection.getOutputStream();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(requestBody.toString());
            outputStreamWriter.flush();
            outputStreamWriter.close();
            // Only status 200 reads the normal stream. Any other code reads the error stream, so a
            // JSON error body still reaches the status check below.
            InputStream responseStream = httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();

            InputStreamReader inputStreamReader = new InputStreamReader(responseStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which is fine for JSON because newlines between
            // tokens are only whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            httpURLConnection.disconnect();
            String responseText = sb.toString();
            // A body that is not JSON throws here and is shown as a connection error. optString
            // returns empty text for a missing key, so a reply without a status counts as refused.
            JSONObject response = new JSONObject(responseText);
            String status = response.optString("status");
            String message = response.optString("message");
            if (Intrinsics.areEqual(status, "success")) {
                registerOwnerActivity.runOnUiThread(() -> onRegistrationSuccess(registerOwnerActivity, message, email));
            } else {
                registerOwnerActivity.runOnUiThread(() -> onRegistrationRefused(registerOwnerActivity, message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            registerOwnerActivity.runOnUiThread(() -> onRegistrationError(registerOwnerActivity, e));
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
    /**
     * Passes the email on to VerifyOtpActivity, then finishes this screen so back navigation skips
     * the filled form.
     */
    private static final void onRegistrationSuccess(RegisterOwnerActivity registerOwnerActivity, String message, String email) {
        registerOwnerActivity.pbLoading.setVisibility(View.GONE);
        registerOwnerActivity.btnRegister.setEnabled(true);

        Toast.makeText(registerOwnerActivity, message, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(registerOwnerActivity, VerifyOtpActivity.class);
        intent.putExtra("email", email);
        registerOwnerActivity.startActivity(intent);
        registerOwnerActivity.finish();
    }
    /**
     * The server's message is shown as received, and the form keeps its values for another
     * attempt.
     */
    private static final void onRegistrationRefused(RegisterOwnerActivity registerOwnerActivity, String message) {
        registerOwnerActivity.pbLoading.setVisibility(View.GONE);
        registerOwnerActivity.btnRegister.setEnabled(true);

        Toast.makeText(registerOwnerActivity, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Handles any exception from the background call, whether it came from the network, the HTTP
     * exchange or JSON parsing.
     */
    private static final void onRegistrationError(RegisterOwnerActivity registerOwnerActivity, Exception exc) {
        registerOwnerActivity.pbLoading.setVisibility(View.GONE);
        registerOwnerActivity.btnRegister.setEnabled(true);

        Toast.makeText(registerOwnerActivity, "Koneksi gagal: " + exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // applyTheme runs before super.onCreate and setContentView, so whatever it sets is in
        // place before the layout is inflated.
        ThemeHelper.INSTANCE.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_owner);

        etUsername = findViewById(R.id.etRegUsername);
        etBrand = findViewById(R.id.etRegBrand);
        etEmail = findViewById(R.id.etRegEmail);
        etPhone = findViewById(R.id.etRegPhone);
        etPassword = findViewById(R.id.etRegPassword);
        btnRegister = findViewById(R.id.btnRegister);
        tvBackToLogin = findViewById(R.id.tvBackToLogin);
        pbLoading = findViewById(R.id.pbRegLoading);

        // Going back only finishes this activity and returns to the screen that launched it.
        tvBackToLogin.setOnClickListener(view -> onBackToLoginClick(this, view));

        btnRegister.setOnClickListener(view -> onRegisterClick(this, view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a request already running finish, but the executor accepts no new tasks.
        this.executor.shutdown();
    }
}
