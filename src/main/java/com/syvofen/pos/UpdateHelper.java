/*
 * Checks a server for a newer build of the app, downloads its APK and hands it to the system
 * package installer. checkAppUpdate reads the server URL and token from shared preferences,
 * queries NetworkClient, and shows either an update dialog or an up-to-date dialog; choosing to
 * update calls downloadAndInstallUpdate. That method checks install permission, shows a progress
 * dialog and runs downloadApk on a background thread, which posts progress and the outcome to the
 * main looper. installApk launches the installer only when the file's package name and signing
 * certificates match the installed app. The singleton keeps no state between calls.
 */
package com.syvofen.pos;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Inisialisasi Singleton ini otomatis secara thread-safe.
 */
public final class UpdateHelper {

    /**
     * Shared instance; the lambdas in this class call installApk and downloadAndInstallUpdate
     * through it.
     */
    public static final UpdateHelper INSTANCE = new UpdateHelper();

    private UpdateHelper() { }

    public final void checkAppUpdate(Activity activity) {
        // Both values come from the private "qasir_prefs" store; a missing key yields the empty
        // default.
        SharedPreferences prefs = activity.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE);
        String serverUrl = prefs.getString("server_url", "");
        String syncToken = prefs.getString("sync_token", "");
        // Null is normalised to "" so the length check below and the network call never see null.
        if (serverUrl == null) serverUrl = "";
        if (syncToken == null) syncToken = "";

        // Without a server URL no request is made and no dialog is shown, only the toast.
        if (serverUrl.length() == 0) {
            Toast.makeText(activity, "URL Server belum dikonfigurasi", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is not cancelable, so it stays up until the callback dismisses it as its
        // first step, whatever the result.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Mengecek pembaruan...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        NetworkClient.UpdateCheckCallback onResult = new NetworkClient.UpdateCheckCallback() {
            @Override
            public void onResult(boolean success, int versionCode, String versionName, String apkUrl, String changelog, String errorMsg) {
                progressDialog.dismiss();
                if (success) {
                    // The installed version code is BuildConfig.VERSION_CODE (10). An update is
                    // offered only when the server code is strictly greater: 11 shows the update
                    // dialog, while 10 or lower shows the up-to-date dialog.
                    int currentVersionCode = BuildConfig.VERSION_CODE;
                    if (versionCode > currentVersionCode) {
                        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_update_available, null);
                        TextView tvVersion = dialogView.findViewById(R.id.tvUpdateVersion);
                        TextView tvChangelog = dialogView.findViewById(R.id.tvUpdateNotes);
                        View btnLater = dialogView.findViewById(R.id.btnUpdateLater);
                        View btnUpdate = dialogView.findViewById(R.id.btnUpdateNow);

                        tvVersion.setText("Versi " + versionName);
                        // An empty changelog leaves whatever text the layout already holds in the
                        // notes view.
                        if (changelog.length() > 0) {
                            tvChangelog.setText(changelog);
                        }

                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        builder.setView(dialogView);
                        final androidx.appcompat.app.AlertDialog appDialog = builder.create();
                        Window window = appDialog.getWindow();
                        // A transparent window background lets the custom layout's own shape show
                        // instead of the default dialog frame.
                        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        // Later just dismisses; Update Now dismisses and then starts the download
                        // with the URL the server returned.
                        btnLater.setOnClickListener(v -> onLaterClick(appDialog, v));
                        btnUpdate.setOnClickListener(v -> onUpdateNowClick(appDialog, activity, apkUrl, v));
                        appDialog.show();
                        return;
                    } else {
                        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_app_up_to_date, null);
                        TextView tvVersion = dialogView.findViewById(R.id.tvUpToDateVersion);
                        View btnClose = dialogView.findViewById(R.id.btnUpToDateClose);
                        tvVersion.setText("SyvoFen v1.3.9  (Paling Baru)");

                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        builder.setView(dialogView);
                        final androidx.appcompat.app.AlertDialog appDialog = builder.create();
                        Window window = appDialog.getWindow();
                        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        btnClose.setOnClickListener(v -> onCloseClick(appDialog, v));
                        appDialog.show();
                        return;
                    }
                } else {
                    Toast.makeText(activity, "Gagal mengecek pembaruan: " + errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            private void onLaterClick(androidx.appcompat.app.AlertDialog appDialog, View view) {
                appDialog.dismiss();
            }

            private void onCloseClick(androidx.appcompat.app.AlertDialog appDialog, View view) {
                appDialog.dismiss();
            }

            private void onUpdateNowClick(androidx.appcompat.app.AlertDialog appDialog, Activity activity, String apkUrl, View view) {
                appDialog.dismiss();
                INSTANCE.downloadAndInstallUpdate(activity, apkUrl);
            }
        };

        // The result arrives through onResult above.
        NetworkClient.INSTANCE.checkUpdate(serverUrl, syncToken, onResult);
    }

    /**
     * Starts the download only once the app may request package installs; otherwise it asks the
     * user to grant that and returns, so the update must be started again after granting.
     */
    public final void downloadAndInstallUpdate(final Context context, final String downloadUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            // canRequestPackageInstalls exists only from API 26, hence the version guard above;
            // older versions go straight to the download.
            if (!pm.canRequestPackageInstalls()) {
                new AlertDialog.Builder(context)
                        .setTitle("Izin Diperlukan")
                        .setMessage("SyvoFen memerlukan izin untuk memperbarui aplikasi secara langsung. Silakan aktifkan opsi 'Izinkan dari sumber ini'.")
                        .setPositiveButton("Buka Pengaturan", (dialogInterface, which) -> openInstallSettings(context, dialogInterface, which))
                        .setNegativeButton("Batal", null)
                        .show();
                return;
            }
        }

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_update_progress, null);
        final ProgressBar progressBar = dialogView.findViewById(R.id.progressBarUpdate);
        final TextView tvProgressPercent = dialogView.findViewById(R.id.tvProgressPercent);
        final TextView tvProgressSize = dialogView.findViewById(R.id.tvProgressSize);
        View cvLogo = dialogView.findViewById(R.id.cvLogoUpdate);

        // The logo pulses 1.0 to 1.1 to 1.0 every 1500 ms, indefinitely.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.1f, 1.0f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.1f, 1.0f);
        ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(cvLogo, scaleX, scaleY);
        pulseAnimator.setDuration(1500L);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();

        final AlertDialog downloadDialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        Window window = downloadDialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The pulse repeats forever, so it is cancelled when the dialog closes, whether on success
        // or on error.
        downloadDialog.setOnDismissListener(d -> pulseAnimator.cancel());
        downloadDialog.show();

        // The download runs off the main thread, and every view change it makes is posted through
        // this handler to the main looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> downloadApk(downloadUrl, context, mainHandler, progressBar, tvProgressPercent, tvProgressSize, downloadDialog));
        // shutdown still lets the one queued download finish; it only stops the executor from
        // accepting more work, so its thread ends afterwards.
        executor.shutdown();
    }

    /**
     * Runs on the main thread. progress is the value captured when the post was made, but
     * totalRead is read when this runs, so the size text can be slightly ahead of the percentage.
     */
    private static final void updateProgress(ProgressBar progressBar, int progress, TextView tvProgressPercent, Ref.LongRef totalRead, Ref.IntRef totalLength, TextView tvProgressSize) {
        progressBar.setProgress(progress);
        tvProgressPercent.setText(progress + "%");
        
        // Bytes are divided by 1024 × 1024; for example 5242880 read of 20971520 total shows "5.0
        // MB / 20.0 MB".
        double readMB = totalRead.element / 1048576.0;
        double totalMB = totalLength.element / 1048576.0;
        tvProgressSize.setText(String.format("%.1f MB / %.1f MB", Double.valueOf(readMB), Double.valueOf(totalMB)));
    }

    /**
     * Exceptions from dismissing are swallowed so the installer is still launched.
     */
    private static final void dismissAndInstall(AlertDialog downloadDialog, Context context, File destFile) {
        try {
            if (downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
        } catch (Exception ignore) {}
        INSTANCE.installApk(context, destFile);
    }

    /**
     * Same dismissal as above, then the exception message is shown in a long toast.
     */
    private static final void dismissAndShowError(AlertDialog downloadDialog, Context context, Exception e) {
        try {
            if (downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
        } catch (Exception ignore) {}
        Toast.makeText(context, "Gagal mengunduh pembaruan: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Validates the downloaded file and opens it with the system installer through a content URI.
     */
    private final void installApk(Context context, File destFile) {
        try {
            // An absent or zero-length file means the download produced nothing usable; it is left
            // in place and only reported.
            if (!destFile.exists() || destFile.length() == 0) {
                Toast.makeText(context, "File pembaruan tidak ditemukan atau rusak.", Toast.LENGTH_SHORT).show();
                return;
            }

            // A file for another package or with different signing certificates is deleted and
            // never offered for installation.
            if (!isSameAppArchive(context, destFile)) {
                destFile.delete();
                Toast.makeText(context, "File pembaruan tidak valid untuk aplikasi ini.", Toast.LENGTH_LONG).show();
                return;
            }

            // This authority has to match a FileProvider declared for the app; if none matches,
            // getUriForFile throws and the catch below reports it.
            String authority = context.getPackageName() + ".fileprovider";
            Uri apkUri = FileProvider.getUriForFile(context, authority, destFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, 0);
            // Each activity able to handle the intent gets read access to the URI, in addition to
            // the flag on the intent.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Gagal meluncurkan instalasi: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name and carries the
     * same set of signatures as the installed package. Comparing HashSets ignores order and
     * duplicates. Any exception, including a package that cannot be found, counts as a mismatch.
     */
    private static boolean isSameAppArchive(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            // An unreadable archive, one without signatures or one for another package fails
            // before the installed package is looked up.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the per-app "install unknown apps" screen for this package; if that cannot be started,
     * the general security settings open instead.
     */
    private static final void openInstallSettings(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Intent fallbackIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            context.startActivity(fallbackIntent);
        }
    }

    /**
     * Runs on the executor thread. It resolves redirects, streams the body into a fixed file while
     * posting throttled progress, and finally posts either the install step or the error toast to
     * the main thread.
     */
    private static final void downloadApk(String downloadUrl, Context context, Handler mainHandler, ProgressBar progressBar, TextView tvProgressPercent, TextView tvProgressSize, AlertDialog downloadDialog) {
        HttpURLConnection connection = null;
        FileOutputStream outputStream = null;
        try {
            // Parameter waktu ditambahkan agar berkas tidak diambil dari cache
            String targetUrl = downloadUrl;
            // The separator depends on an existing query: a URL without "?" gets "?_t=<millis>",
            // one that already has a query gets "&_t=<millis>".
            if (StringsKt.contains(downloadUrl, "?", false)) {
                targetUrl = downloadUrl + "&_t=" + System.currentTimeMillis();
            } else {
                targetUrl = downloadUrl + "?_t=" + System.currentTimeMillis();
            }
            Ref.IntRef totalLength = new Ref.IntRef();
            // -1 marks the length as unknown until a 200 response supplies it.
            totalLength.element = -1;
            int redirectCount = 0;
            // Pengalihan diikuti secara manual, paling banyak 5 kali
            while (redirectCount < 5) {
                // A new connection is opened for each hop, with a 15 s connect timeout and a 30 s
                // read timeout.
                connection = (HttpURLConnection) new URL(targetUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Expires", "0");
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                int responseCode = connection.getResponseCode();
                // 301, 302, 303, 307 and 308 are treated as redirects; each one with a Location
                // header replaces the target and counts toward the limit of 5.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location != null) {
                        targetUrl = location;
                        connection.disconnect();
                        redirectCount++;
                    } else {
                        // A redirect status without a Location header ends the loop with that
                        // response still open.
                        break;
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the server sends no length, which later
                    // turns off progress updates.
                    totalLength.element = connection.getContentLength();
                    break;
                } else {
                    // Any other status aborts the download; the catch below turns it into the
                    // error toast.
                    throw new Exception("Server mengembalikan HTTP " + responseCode);
                }
            }

            File destFile;
            // The app-specific external Downloads directory is preferred; the internal cache
            // directory is used when external storage is unavailable.
            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                downloadDir = context.getCacheDir();
            }
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            destFile = new File(downloadDir, "update_syvofen.apk");
            // The name is fixed, so any earlier file, including a partial one, is removed before
            // writing.
            if (destFile.exists()) {
                destFile.delete();
            }
            InputStream inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(destFile);

            byte[] buffer = new byte[8192];
            Ref.LongRef totalRead = new Ref.LongRef();
            long lastUpdate = 0;
            int bytesRead;
            // The body is copied in 8192-byte chunks until read returns -1 at end of stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                totalRead.element += bytesRead;
                outputStream.write(buffer, 0, bytesRead);

                long currentTime = System.currentTimeMillis();
                // Progress is posted only with a known positive length and at most about once per
                // 100 ms, so the main thread is not flooded with one post per chunk.
                if (totalLength.element > 0 && (currentTime - lastUpdate) > 100) {
                    // The multiplication is done in long before dividing; for example 5242880
                    // bytes of 20971520 gives 524288000 / 20971520 = 25.
                    int progress = (int) (totalRead.element * 100 / totalLength.element);
                    mainHandler.post(() -> updateProgress(progressBar, progress, tvProgressPercent, totalRead, totalLength, tvProgressSize));
                    lastUpdate = currentTime;
                }
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();

            // The file is made readable by every user, not just the owner.
            destFile.setReadable(true, false);

            // Posted to the main thread because dismissing the dialog, showing toasts and starting
            // the installer touch the UI.
            mainHandler.post(() -> dismissAndInstall(downloadDialog, context, destFile));
        } catch (Exception e) {
            // Any failure, including network errors, HTTP errors and file errors, ends here and is
            // reported on the main thread.
            mainHandler.post(() -> dismissAndShowError(downloadDialog, context, e));
        } finally {
            // The stream is closed again here so that it is also released when the copy fails
            // partway; close exceptions are ignored, and the connection is always disconnected.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignore) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
