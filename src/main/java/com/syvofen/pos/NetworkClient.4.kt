package com.syvofen.pos

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object NetworkClient {
    /**
     * Callbacks are always posted to the main looper, so UI code may touch views in onResult. The
     * request methods themselves block on network I/O and must run off the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    interface AuditLogsCallback {
        fun onResult(success: Boolean, logs: List<AuditLog>?, message: String?)
    }

    interface BranchBattleCallback {
        fun onResult(success: Boolean, branches: List<BranchPerformance>?, message: String?)
    }

    interface IncomingTransfersCallback {
        fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, message: String?)
    }

    interface LoginCallback {
        fun onResult(success: Boolean, userData: JSONObject?, message: String?)
    }

    interface SyncActionCallback {
        fun onResult(success: Boolean, message: String?)
    }

    interface SyncStoresCallback {
        fun onResult(success: Boolean, stores: List<Store>?, message: String?)
    }

    interface VerificationStatusCallback {
        fun onResult(isVerified: Boolean?, message: String?)
    }

    /**
     * Fire-and-forget POST ke action=log_activity. Tidak ada callback ke UI,
     * semua error diabaikan.
     * Harus dipanggil dari background thread (Thread {} / executor lain).
     */
    private fun logActivityOnServer(baseUrl: String, token: String, userId: Int, action: String, details: String, storeId: Int) {
        // Every exception is swallowed, including a malformed base URL, so a failed log write is
        // never visible to the caller.
        try {
            var cleanUrl = baseUrl.trimEnd('/')
            if (cleanUrl.endsWith(".php")) cleanUrl = cleanUrl.removeSuffix(".php")
            val endpoint = if (cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
            val urlStr = "$endpoint?action=log_activity&token=$token"

            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject().apply {
                put("user_id", userId)
                put("action", action)
                put("details", details)
                // store_id is left out entirely when storeId is zero or negative.
                if (storeId > 0) put("store_id", storeId)
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the reply. The code value
            // itself is ignored.
            conn.responseCode // trigger request
            conn.disconnect()
        } catch (_: Exception) {
            // best-effort logging, abaikan error jaringan
        }
    }
    // ============================================================
    // LOGIN KASIR KE SERVER
    // Mendukung 2 format encoding + 1 retry otomatis untuk 403
    // ============================================================
    private fun loginCashierOnServer(
        baseUrl: String,
        token: String,
        username: String,
        password: String,
        callback: LoginCallback
    ) {
        try {
            var cleanUrl = baseUrl.trimEnd('/')
            if (cleanUrl.endsWith(".php")) {
                cleanUrl = cleanUrl.removeSuffix(".php")
            }
            val endpoint = if (cleanUrl.endsWith("/api")) "$cleanUrl/api.php"
                           else "$cleanUrl/api/api.php"
            val urlLogin = "$endpoint?action=login&token=$token"

            // This log line omits the token query parameter.
            Log.d("LOGIN_DEBUG", "Target URL: $endpoint?action=login")

            // The first attempt sends JSON. Only an HTTP 403 triggers a single second attempt as a
            // form-encoded POST. Any other code, including other 4xx, keeps the JSON result, and
            // the retry's code and body replace the first ones.
            var (code, responseStr) = doLoginRequest(urlLogin, token, username, password, isRetry = false)
            if (code == 403) {
                Log.d("LOGIN_DEBUG", "403 dari JSON POST, coba form-encoded...")
                val result = doLoginRequest(urlLogin, token, username, password, isRetry = true)
                code = result.first
                responseStr = result.second
            }

            if (responseStr == null) {
                handler.post { notifyNoServerResponse(callback, code) }
                return
            }

            // Handle redirect 3xx
            if (responseStr.startsWith("REDIRECT:")) {
                val target = responseStr.removePrefix("REDIRECT:")
                handler.post { notifyLoginRedirect(callback, target) }
                return
            }

            // Validasi JSON sebelum parse
            if (!responseStr.startsWith("{") && !responseStr.startsWith("[")) {
                val lines = responseStr.take(150).replace("\n", " ")
                handler.post { notifyNonJsonResponse(callback, code, urlLogin, lines) }
                return
            }

            val jsonRes = JSONObject(responseStr)
            val status = jsonRes.optString("status", "")
            val msgServer = jsonRes.optString("message", "")

            // Success needs both status "success" and HTTP 200. A 200 with any other status, or
            // "success" with another code, counts as a failure.
            if (status == "success" && code == 200) {
                val data = jsonRes.optJSONObject("data")
                handler.post { notifyLoginSuccess(callback, data) }
            } else {
                // On failure the whole response object is passed as userData, so the caller can
                // read fields beyond "message".
                handler.post { notifyLoginFailure(callback, jsonRes, msgServer) }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("LOGIN_DEBUG", "Exception: ${e.localizedMessage}")
            handler.post { notifyConnectionFailed(callback) }
        }
    }

    // ============================================================
    // HELPER: SATU KALI HTTP REQUEST LOGIN
    // isRetry = false → JSON POST | isRetry = true → form-encoded POST
    // ============================================================
    private fun doLoginRequest(
        urlLogin: String,
        token: String,
        username: String,
        password: String,
        isRetry: Boolean
    ): Pair<Int, String?> {
        val conn = (URL(urlLogin).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 25000
            // Redirects are not followed, so a 3xx comes back to doLoginRequest and its Location
            // can be shown to the user.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Sync-Token", token)
            setRequestProperty("User-Agent", "SyvoFenPOS/1.0 Android")
            doOutput = true
        }

        if (isRetry) {
            // Format 2: application/x-www-form-urlencoded
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Each value is URL-encoded so that "&" or "=" in a password cannot split fields. For
            // example, "a&b" is sent as "a%26b".
            val bodyStr = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
            conn.outputStream.write(bodyStr.toByteArray(StandardCharsets.UTF_8))
        } else {
            // Format 1: application/json
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val payload = JSONObject().apply {
                put("username", username)
                put("password", password)
            }
            // The JSON path writes through a UTF-8 writer and closes it before responseCode is
            // read, so the body is complete before the reply is awaited.
            val os = OutputStreamWriter(conn.outputStream, "UTF-8")
            os.write(payload.toString())
            os.flush()
            os.close()
        }

        val code = conn.responseCode
        Log.d("LOGIN_DEBUG", "HTTP Code (formEncoded=$isRetry): $code")

        // Handle redirect 3xx
        if (code in 300..399) {
            val location = conn.getHeaderField("Location") ?: "unknown"
            Log.d("LOGIN_DEBUG", "Redirect to: $location")
            conn.disconnect()
            // The "REDIRECT:" prefix is a marker that loginCashierOnServer checks before parsing
            // JSON. A body that really starts with that text would be treated the same way.
            return Pair(code, "REDIRECT:$location")
        }

        // Any code other than 200 reads errorStream, which can be null. In that case responseStr
        // is null and the caller reports that the server sent no response.
        val inputStream = if (code == 200) conn.inputStream else conn.errorStream
        val responseStr = inputStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText().trim() }
        conn.disconnect()

        Log.d("LOGIN_DEBUG", "Response[$code]: ${responseStr?.take(200)}")
        return Pair(code, responseStr)
    }

    // ============================================================
    // HELPER: NOTIFIKASI CALLBACK KE UI THREAD
    // ============================================================
    private fun notifyNoServerResponse(callback: LoginCallback, code: Int) {
        callback.onResult(false, null, "[HTTP $code] Server tidak mengirim respons.")
    }

    private fun notifyLoginRedirect(callback: LoginCallback, target: String) {
        callback.onResult(false, null, "Server redirect ke:\n$target\nCoba masukkan URL tersebut.")
    }

    private fun notifyNonJsonResponse(callback: LoginCallback, code: Int, urlLogin: String, preview: String) {
        callback.onResult(false, null, "[HTTP $code] Server tidak merespon JSON.\nURL: $urlLogin\nRespons: $preview")
    }

    private fun notifyLoginSuccess(callback: LoginCallback, data: JSONObject?) {
        callback.onResult(true, data, null)
    }

    private fun notifyLoginFailure(callback: LoginCallback, jsonRes: JSONObject, msgServer: String) {
        // If the server message is empty, the UI falls back to a wrong-credentials text.
        callback.onResult(false, jsonRes, msgServer.ifEmpty { "Username atau password salah." })
    }

    private fun notifyConnectionFailed(callback: LoginCallback) {
        callback.onResult(false, null, "Gagal Menyambung ke server")
    }
    /**
     * Both mark-as-lunas and partial cancel report through this callback.
     */
    interface CancelTransactionCallback {
        fun onResult(success: Boolean, message: String?)
    }

    // ============================================================
    // KIRIM MARK AS LUNAS KE SERVER
    // ============================================================
    private fun markAsLunasOnServer(
        baseUrl: String,
        token: String,
        invoiceNumber: String,
        userId: Int,
        kasbonPaidAt: String?,
        callback: CancelTransactionCallback
    ) {
        try {
            var cleanUrl = baseUrl.trimEnd('/')
            if (cleanUrl.endsWith(".php")) {
                cleanUrl = cleanUrl.removeSuffix(".php")
            }
            val endpoint = if (cleanUrl.endsWith("/api")) "$cleanUrl/api.php"
                           else "$cleanUrl/api/api.php"
            val urlWithParams = "$endpoint?action=mark_as_lunas&token=$token"

            val urlUrl = URL(urlWithParams)
            val connection = urlUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 20000
            connection.readTimeout = 25000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Sync-Token", token)

            val requestObj = JSONObject()
            requestObj.put("invoice_number", invoiceNumber)
            requestObj.put("user_id", userId)
            // A null kasbonPaidAt is sent as an empty string, so the key is always present.
            requestObj.put("kasbon_paid_at", kasbonPaidAt ?: "")

            val outputStream = connection.outputStream
            outputStream.use { it.write(requestObj.toString().toByteArray(StandardCharsets.UTF_8)) }

            val responseCode = connection.responseCode

            // As in login, a non-200 code reads errorStream. When that is null, only "HTTP <code>"
            // is reported.
            val inputStream = if (responseCode == 200) connection.inputStream else connection.errorStream
            if (inputStream == null) {
                handler.post { notifyMarkAsLunasHttpError(callback, responseCode) }
            } else {
                val responseStr = inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                // A non-JSON body makes JSONObject throw. That goes to the catch block and reaches
                // the callback as the exception's message.
                val responseJson = JSONObject(responseStr)

                val status = responseJson.optString("status", "")
                val msg = responseJson.optString("message", "")

                // Success needs both status "success" and HTTP 200. The server message is passed
                // through either way and may be empty.
                if (status == "success" && responseCode == 200) {
                    handler.post { notifyMarkAsLunasSuccess(callback, msg) }
                } else {
                    handler.post { notifyMarkAsLunasFailure(callback, msg) }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            handler.post { notifyMarkAsLunasException(callback, e) }
        }
    }

    private fun notifyMarkAsLunasSuccess(callback: CancelTransactionCallback, msg: String) {
        callback.onResult(true, msg)
    }

    private fun notifyMarkAsLunasFailure(callback: CancelTransactionCallback, msg: String) {
        callback.onResult(false, msg)
    }

    private fun notifyMarkAsLunasHttpError(callback: CancelTransactionCallback, responseCode: Int) {
        callback.onResult(false, "HTTP $responseCode")
    }

    private fun notifyMarkAsLunasException(callback: CancelTransactionCallback, e: Exception) {
        callback.onResult(false, e.localizedMessage)
    }

    // ============================================================
    // PEMBATALAN SEBAGIAN TRANSAKSI KE SERVER
    // ============================================================
    private fun partialCancelOnServer(
        baseUrl: String,
        token: String,
        cancelledItems: Map<Long, Int>,
        invoiceNumber: String,
        cancelReason: String,
        userId: Int,
        newTotalAmount: Double,
        cancelledAt: String,
        callback: CancelTransactionCallback
    ) {
        try {
            var cleanUrl = baseUrl.trimEnd('/')
            if (cleanUrl.endsWith(".php")) {
                cleanUrl = cleanUrl.removeSuffix(".php")
            }
            val endpoint = if (cleanUrl.endsWith("/api")) "$cleanUrl/api.php"
                           else "$cleanUrl/api/api.php"
            val urlWithParams = "$endpoint?action=partial_cancel_transaction&token=$token"


            val urlUrl = URL(urlWithParams)
            val connection = urlUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 20000
            connection.readTimeout = 25000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Sync-Token", token)
            val itemsJsonArray = org.json.JSONArray()
            // Map keys are product ids, so each product appears at most once in cancelled_items,
            // with its quantity sent as given.
            cancelledItems.forEach { (id, qty) ->
                val itemObj = JSONObject().apply {
                    put("product_id", id)
                    put("quantity", qty)
                }
                itemsJsonArray.put(itemObj)
            }
            val requestObj = JSONObject().apply {
                put("invoice_number", invoiceNumber)
                put("cancel_reason", cancelReason)
                put("user_id", userId)
                // new_total_amount is the total after cancellation, computed by the caller, and is
                // sent as a JSON number.
                put("new_total_amount", newTotalAmount)
                put("cancelled_items", itemsJsonArray)
                put("cancelled_at", cancelledAt)
            }

            // Kirim request JSON
            val outputStream = connection.outputStream
            outputStream.use { it.write(requestObj.toString().toByteArray(StandardCharsets.UTF_8)) }

            // Baca respon dari server
            val responseCode = connection.responseCode

            // Pilih stream sesuai HTTP code (200 = sukses)
            val inputStream = if (responseCode == 200) connection.inputStream else connection.errorStream
            // A null errorStream on a non-200 reply reports only "HTTP <code>".
            if (inputStream == null) {
                handler.post { notifyPartialCancelHttpError(callback, responseCode) }
            } else {
                val responseStr = inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                val responseJson = JSONObject(responseStr)

                val status = responseJson.optString("status", "")
                val msg = responseJson.optString("message", "")

                // Success needs both status "success" and HTTP 200, the same rule as
                // mark-as-lunas.
                if (status == "success" && responseCode == 200) {
                    handler.post { notifyPartialCancelSuccess(callback, msg) }
                } else {
                    handler.post { notifyPartialCancelFailure(callback, msg) }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            handler.post { notifyPartialCancelException(callback, e) }
        }
    }

    private fun notifyPartialCancelSuccess(callback: CancelTransactionCallback, msg: String) {
        callback.onResult(true, msg)
    }

    private fun notifyPartialCancelFailure(callback: CancelTransactionCallback, msg: String) {
        callback.onResult(false, msg)
    }

    private fun notifyPartialCancelHttpError(callback: CancelTransactionCallback, responseCode: Int) {
        callback.onResult(false, "HTTP $responseCode")
    }

    private fun notifyPartialCancelException(callback: CancelTransactionCallback, e: Exception) {
        callback.onResult(false, e.localizedMessage)
    }

}
