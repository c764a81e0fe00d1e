package com.syvofen.pos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class NetworkClient {

    companion object {
        private val handler = Handler(Looper.getMainLooper())

        private var currentOwnerId: Int = 1

        @JvmStatic
        fun checkUpdate(baseUrl: String, syncToken: String, callback: UpdateCheckCallback) {
                Thread {
                    try {
                        var base = baseUrl.trimEnd('/')
                        if (base.endsWith(".php")) {
                            base = base.removeSuffix(".php")
                        }
                        val apiUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                        val url = URL("$apiUrl?action=check_update")
                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "GET"
                        conn.connectTimeout = 15000
                        conn.readTimeout = 20000
                        conn.setRequestProperty("X-Sync-Token", syncToken)

                        if (conn.responseCode == 200) {
                            val reader = BufferedReader(InputStreamReader(conn.inputStream))
                            val sb = StringBuilder(); var line: String?
                            while (reader.readLine().also { line = it } != null) sb.append(line)
                            reader.close()
                            val resp = JSONObject(sb.toString())
                            if (resp.optString("status") == "success") {
                                val latestCode = resp.optInt("latest_version_code", 1)
                                val latestName = resp.optString("latest_version_name", "1.0")
                                val downloadUrl = resp.optString("download_url", "https://app-updates.example/apk/app-release.apk")
                                val notes = resp.optString("release_notes", "")
                                handler.post { callback.onResult(true, latestCode, latestName, downloadUrl, notes, null) }
                            } else {
                                val msg = resp.optString("message", "Format respons tidak valid.")
                                handler.post { callback.onResult(false, 0, "", "", "", msg) }
                            }
                        } else {
                            handler.post { callback.onResult(false, 0, "", "", "", "Gagal Menyambung ke server") }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        handler.post { callback.onResult(false, 0, "", "", "", "Gagal Menyambung ke server") }
                    }
                }.start()
            
        }

        @JvmStatic
        fun downloadLogo(baseUrl: String, ownerId: Int, callback: DownloadLogoCallback) {
            Thread {
                try {
                    var base = baseUrl.trimEnd('/')
                    if (base.endsWith(".php")) {
                        base = base.removeSuffix(".php")
                    }
                    val cleanUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                    val url = URL("${cleanUrl}?action=get_logo&owner_id=${ownerId}")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 20000
                    conn.readTimeout = 20000
                    val responseCode = conn.responseCode
                    if (responseCode == 200) {
                        val inputStream = conn.inputStream
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        if (bitmap != null) {
                            handler.post { callback.onResult(true, bitmap, null) }
                        } else {
                            handler.post { callback.onResult(false, null, "Failed to decode bitmap") }
                        }
                    } else {
                        handler.post { callback.onResult(false, null, "HTTP Error: $responseCode") }
                    }
                    conn.disconnect()
                } catch (e: Exception) {
                    handler.post { callback.onResult(false, null, e.message) }
                }
            }.start()
        }

        // Memakai URL yang diberikan apa adanya, tanpa menambahkan path api.php
        @JvmStatic
        fun downloadProfile(baseUrl: String, userId: Int, callback: DownloadProfileCallback) {
            Thread {
                try {
                    val url = URL("$baseUrl?action=get_profile&user_id=$userId")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    if (conn.responseCode == 200) {
                        val bitmap = BitmapFactory.decodeStream(conn.inputStream)
                        if (bitmap != null) {
                            handler.post { callback.onResult(true, bitmap, null) }
                        } else {
                            handler.post { callback.onResult(false, null, "Gagal memproses gambar profile") }
                        }
                    } else {
                        handler.post { callback.onResult(false, null, "Profile picture tidak ditemukan di server") }
                    }
                    conn.disconnect()
                } catch (e: Exception) {
                    handler.post { callback.onResult(false, null, "Gagal mengunduh profile: " + e.localizedMessage) }
                }
            }.start()
        }
    }

    fun deleteProduct(baseUrl: String, syncToken: String, productId: Int, storeId: Int = 0, userId: Int = 1, callback: SyncActionCallback) {
        Thread {
            try {
                var base = baseUrl.trimEnd('/')
                if (base.endsWith(".php")) {
                    base = base.removeSuffix(".php")
                }
                val apiUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                val url = URL("$apiUrl?action=delete_product&token=$syncToken")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 20000
                conn.readTimeout = 25000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-Sync-Token", syncToken)

                val payload = JSONObject().apply {
                    put("product_id", productId) 
                    put("store_id", storeId)
                    put("user_id", userId)
                }.toString()

                conn.outputStream.use { it.write(payload.toByteArray()) }

                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val sb = StringBuilder(); var line: String?
                    while (reader.readLine().also { line = it } != null) sb.append(line)
                    reader.close()
                    val resp = JSONObject(sb.toString())
                    val rawStatus = resp.optString("status", "error")
                    val message = resp.optString("message", "")
                    handler.post {
                        callback.onResult(
                            rawStatus == "success",
                            message
                        )
                    }
                } else {
                    handler.post { callback.onResult(false, "Server HTTP Error: $responseCode") }
                }
            } catch (e: Exception) {
                handler.post { callback.onResult(false, "Gagal Menyambung ke server") }
            }
        }.start()
    }

    // Memfetch daftar AI Forecast dari API
    fun fetchAiForecast(baseUrl: String, syncToken: String, storeId: Int, startDate: String = "", endDate: String = "", callback: AiForecastCallback) {
        Thread {
            try {
                var base = baseUrl.trimEnd('/')
                if (base.endsWith(".php")) {
                    base = base.removeSuffix(".php")
                }
                val apiUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                val encodedStart = URLEncoder.encode(startDate, "UTF-8")
                val encodedEnd = URLEncoder.encode(endDate, "UTF-8")
                val url = URL("$apiUrl?action=get_ai_forecast&token=$syncToken&store_id=$storeId" +
                        "&owner_id=$currentOwnerId&start_date=$encodedStart&end_date=$encodedEnd")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Sync-Token", syncToken)
                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val sb = StringBuilder(); var line: String?
                    while (reader.readLine().also { line = it } != null) sb.append(line)
                    reader.close()
                    val resp = JSONObject(sb.toString())
                    if (resp.optString("status") == "success") {
                        val data = resp.getJSONArray("data")
                        val forecasts = ArrayList<AiForecast>()
                        for (i in 0 until data.length()) {
                            val item = data.getJSONObject(i)
                            forecasts.add(
                                AiForecast(
                                    item.optString("product_name", ""),
                                    item.optInt("sold_30_days", 0),
                                    item.optInt("current_stock", 0),
                                    item.optInt("days_left", 0),
                                    item.optString("message", "")
                                )
                            )
                        }
                        handler.post { callback.onResult(true, forecasts, null) }
                    } else {
                        val msg = resp.optString("message", "Gagal mengambil ramalan AI.")
                        handler.post { callback.onResult(false, null, msg) }
                    }
                } else {
                    handler.post { callback.onResult(false, null, "Server merespon dengan kode: $responseCode") }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { callback.onResult(false, null, "Gagal Menyambung ke server") }
            }
        }.start()
    }

    fun fetchAuditLogs(baseUrl: String, syncToken: String, requestUserId: Int, requestRole: String, callback: AuditLogsCallback, storeId: Int = 0, limit: Int = 250, offset: Int = 0) {
        Thread {
            try {
                var base = baseUrl.trimEnd('/')
                if (base.endsWith(".php")) {
                    base = base.removeSuffix(".php")
                }
                val apiUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                val url = URL("$apiUrl?action=get_audit_logs&token=$syncToken&request_role=$requestRole" +
                        "&request_user_id=$requestUserId&store_id=$storeId&limit=$limit&offset=$offset")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 20000
                conn.readTimeout = 25000
                if (conn.responseCode != 200) {
                    handler.post { callback.onResult(false, null, "HTTP ${conn.responseCode}") }
                    return@Thread
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val resp = JSONObject(body)
                if (resp.optString("status") == "success") {
                    val data = resp.optJSONArray("data")
                    val logs = ArrayList<AuditLog>()
                    if (data != null) {
                        for (i in 0 until data.length()) {
                            val item = data.getJSONObject(i)
                            logs.add(
                                AuditLog(
                                    item.optLong("id"),
                                    item.optString("user_name", item.optString("username", "Unknown")),
                                    item.optString("action"),
                                    item.optString("details"),
                                    item.optString("created_at")
                                )
                            )
                        }
                    }
                    handler.post { callback.onResult(true, logs, null) }
                } else {
                    handler.post { callback.onResult(false, null, resp.optString("message")) }
                }
            } catch (e: Exception) {
                handler.post { callback.onResult(false, null, e.message) }
            }
        }.start()
    }

    interface SyncActionCallback { fun onResult(success: Boolean, message: String) }

    interface CancelTransactionCallback { fun onResult(success: Boolean, message: String) }

    interface UpdateCheckCallback { 
        fun onResult(success: Boolean, latestCode: Int, latestName: String, downloadUrl: String, notes: String, errorMsg: String?) 
    }

    interface DownloadLogoCallback { fun onResult(success: Boolean, bitmap: android.graphics.Bitmap?, errorMessage: String?) }

    interface DownloadProfileCallback { fun onResult(success: Boolean, bitmap: Bitmap?, errorMessage: String?) }

    interface VerificationStatusCallback { fun onResult(success: Boolean?, message: String?) }

    interface AiForecastCallback {
        fun onResult(success: Boolean, data: List<AiForecast>?, errorMessage: String?); }

    interface AuditLogsCallback {
        fun onResult(success: Boolean, data: List<AuditLog>?, errorMessage: String?)
    }

    interface BranchBattleCallback {
        fun onResult(success: Boolean, data: List<BranchPerformance>?, errorMessage: String?)
    }
}
