package com.syvofen.pos

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class NetworkClient {
    /**
     * Every callback carries a success flag plus a message, which is either the server's "message"
     * field or a locally built error text.
     */
    interface SyncActionCallback {
        fun onResult(success: Boolean, message: String)
    }

    interface SyncStoresCallback {
        fun onResult(success: Boolean, stores: List<Store>, message: String)
    }

    interface SyncProductsCallback {
        fun onResult(success: Boolean, products: List<Product>, message: String)
    }

    interface DownloadProfileCallback {
        fun onResult(success: Boolean, bitmap: Bitmap?, message: String)
    }

    interface UploadProfileCallback {
        fun onResult(success: Boolean, message: String)
    }

    interface UploadProductPhotoCallback {
        fun onResult(success: Boolean, photoUrl: String, message: String)
    }

    interface LoginCallback {
        fun onResult(success: Boolean, userData: JSONObject?, message: String)
    }

    interface UpdateCheckCallback {
        /**
         * hasUpdate and errorMessage are separate parameters, so a failed check can be told apart
         * from a check that found nothing new.
         */
        fun onResult(hasUpdate: Boolean, remoteVersionCode: Int, versionName: String?, downloadUrl: String?, changelog: String?, errorMessage: String?)
    }

    /**
     * Being a private companion, these functions can only be called from inside NetworkClient.
     * They share the single handler declared below.
     */
    private companion object {
        fun receiveStockTransferRequest(
            baseUrl: String,
            token: String,
            transferId: Int,
            receiverId: Int,
            callback: SyncActionCallback
        ) {
            try {
                var cleanBase = baseUrl.trimEnd('/')
                if (cleanBase.endsWith(".php")) {
                    cleanBase = cleanBase.removeSuffix(".php")
                }
                val baseEndpoint = if (cleanBase.endsWith("/api")) "$cleanBase/api.php" else "$cleanBase/api/api.php"
                // The token is sent both in the query string and in the X-Sync-Token header.
                val urlString = "$baseEndpoint?action=receive_stock_transfer&token=${token}"

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-Sync-Token", token)

                val requestBody = JSONObject().apply {
                    put("transfer_id", transferId)
                    put("receiver_id", receiverId)
                }
                val requestString = requestBody.toString()
                // use closes the output stream once the body is written, which completes the
                // request body before the status is read.
                conn.outputStream.use { os ->
                    os.write(requestString.toByteArray(Charsets.UTF_8))
                }

                // Only exactly 200 counts as a reply. Any other status, including other 2xx codes,
                // is reported with its numeric code.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    // A body that is not a JSON object throws JSONException here. The catch below
                    // then reports it as a connection failure.
                    val json = JSONObject(response.toString())
                    val status = json.optString("status")
                    // This default applies only when the "message" key is absent. Success is
                    // decided solely by status == "success".
                    val message = json.optString("message", "Berhasil menerima barang")

                    if (status == "success") {
                        handler.post { callback.onResult(true, message) }
                    } else {
                        handler.post { callback.onResult(false, message) }
                    }
                } else {
                    handler.post { callback.onResult(false, "Server error: ${conn.responseCode}") }
                }
                conn.disconnect()

            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, whether unreachable host, timeout, bad URL or unparsable reply,
                // produces this same message. The stack trace is the only detail kept.
                handler.post { callback.onResult(false, "Gagal Menyambung ke server") }
            }
        }

        /**
         * Created on the main looper, so every result posted through it reaches the callback on
         * the UI thread. The tasks themselves block on network I/O and must be run off the main
         * thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        private fun saveStoreProductAssignmentsTask(
            baseUrl: String,
            token: String,
            storeId: Int,
            assignments: List<Pair<Long, Int>>,
            callback: SyncActionCallback
        ) {
            try {
                var cleanBase = baseUrl.trimEnd('/')
                if (cleanBase.endsWith(".php")) {
                    cleanBase = cleanBase.removeSuffix(".php")
                }
                val baseEndpoint = if (cleanBase.endsWith("/api")) "$cleanBase/api.php" else "$cleanBase/api/api.php"
                // store_id travels in the query string, while the product list goes in the JSON
                // body.
                val urlString = "$baseEndpoint?action=update_store_assignments&token=${token}&store_id=${storeId}"

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Sync-Token", token)
                conn.doOutput = true

                val jsonRoot = JSONObject()
                val assignArray = JSONArray()
                // Each pair becomes {"product_id": first, "stock": second}. An empty list still
                // sends "assignments": [].
                for (a in assignments) {
                    val obj = JSONObject()
                    obj.put("product_id", a.first)
                    obj.put("stock", a.second)
                    assignArray.put(obj)
                }
                jsonRoot.put("assignments", assignArray)

                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(jsonRoot.toString())
                writer.flush()
                writer.close()

                // Reading responseCode is the point where the written body is sent and the thread
                // waits for the server's status line.
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    val json = JSONObject(response.toString())
                    val status = json.optString("status")
                    // No default is given, so a reply without "message" reports an empty string to
                    // the callback.
                    val message = json.optString("message")

                    if (status == "success") {
                        handler.post { callback.onResult(true, message) }
                    } else {
                        handler.post { callback.onResult(false, message) }
                    }
                } else {
                    handler.post { callback.onResult(false, "Server HTTP Error: $responseCode") }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { callback.onResult(false, "Gagal Menyambung ke server") }
            }
        }

        private fun transferStockTask(
            baseUrl: String,
            token: String,
            sourceStoreId: Int,
            destStoreId: Int,
            productId: Int,
            destProductId: Int,
            quantity: Int,
            userId: Int,
            callback: SyncActionCallback
        ) {
            try {
                var cleanBase = baseUrl.trimEnd('/')
                if (cleanBase.endsWith(".php")) {
                    cleanBase = cleanBase.removeSuffix(".php")
                }
                val baseEndpoint = if (cleanBase.endsWith("/api")) "$cleanBase/api.php" else "$cleanBase/api/api.php"
                val urlString = "$baseEndpoint?action=transfer_stock&token=${token}"

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 20000
                // This call allows 20 s to connect and 25 s to read, longer than the 10–15 s used
                // for assignments and receiving.
                conn.readTimeout = 25000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-Sync-Token", token)

                val requestBody = JSONObject().apply {
                    put("source_store_id", sourceStoreId)
                    put("dest_store_id", destStoreId)
                    put("product_id", productId)
                    // dest_product_id is omitted when it is zero or negative, so only positive ids
                    // reach the server.
                    if (destProductId > 0) {
                        put("dest_product_id", destProductId)
                    }
                    put("qty", quantity)
                    put("user_id", userId)
                }
                val requestString = requestBody.toString()

                conn.outputStream.use { os ->
                    os.write(requestString.toByteArray(Charsets.UTF_8))
                }

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    val json = JSONObject(response.toString())
                    val status = json.optString("status")
                    val message = json.optString("message", "Transfer stok berhasil.")

                    if (status == "success") {
                        handler.post { callback.onResult(true, message) }
                    } else {
                        handler.post { callback.onResult(false, message) }
                    }
                } else {
                    handler.post { callback.onResult(false, "Server merespon dengan kode: $responseCode") }
                }
                conn.disconnect()

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { callback.onResult(false, "Gagal Menyambung ke server") }
            }
        }

        private fun updateBrandNameTask(baseUrl: String, token: String, userId: Int, brandName: String, callback: SyncActionCallback) {
            try {
                val requestBody = JSONObject().apply {
                    put("owner_id", userId)
                    put("brand_name", brandName)
                }

                var cleanBase = baseUrl.trimEnd('/')
                if (cleanBase.endsWith(".php")) cleanBase = cleanBase.removeSuffix(".php")
                val baseEndpoint =
                    if (cleanBase.endsWith("/api")) "$cleanBase/api.php" else "$cleanBase/api/api.php"
                // This URL carries no token query parameter. The token is sent only in the
                // X-Sync-Token header.
                val endpoint = "$baseEndpoint?action=update_brand"

                val connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 20000
                connection.readTimeout = 25000
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Sync-Token", token)
                connection.doOutput = true

                val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
                writer.write(requestBody.toString())
                writer.flush()
                writer.close()

                val code = connection.responseCode
                if (code == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) response.append(line)
                    reader.close()

                    val json = JSONObject(response.toString())
                    val status = json.optString("status")
                    val msg = json.optString("message")
                    if (status == "success") {
                        handler.post { callback.onResult(true, msg) }
                    } else {
                        handler.post { callback.onResult(false, msg) }
                    }
                } else {
                    handler.post { callback.onResult(false, "HTTP Error: $code") }
                }
                connection.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception's own localized text is passed on here instead of a fixed message.
                handler.post { callback.onResult(false, e.localizedMessage) }
            }
        }
        private fun updateProfileTask(
            baseUrl: String,
            token: String,
            callback: SyncActionCallback,
            userId: Int,
            newUsername: String,
            newPassword: String,
            oldPassword: String,
            nik: String,
            email: String,
            phone: String,
            dob: String,
            address: String
        ) {
            try {
                val requestBody = JSONObject().apply {
                    put("user_id", userId)
                    put("new_username", newUsername)
                    // The password pair is sent only when a new password is given. With an empty
                    // newPassword, oldPassword is not sent at all.
                    if (newPassword.isNotEmpty()) {
                        put("new_password", newPassword)
                        put("old_password", oldPassword)
                    }
                    put("nik", nik)
                    put("email", email)
                    put("phone", phone)
                    put("dob", dob)
                    put("address", address)
                }

                var cleanBaseUrl = baseUrl.trimEnd('/')
                if (cleanBaseUrl.endsWith(".php")) {
                    cleanBaseUrl = cleanBaseUrl.removeSuffix(".php")
                }
                val baseEndpoint = if (cleanBaseUrl.endsWith("/api")) "$cleanBaseUrl/api.php" else "$cleanBaseUrl/api/api.php"
                val endpoint = "$baseEndpoint?action=update_profile"

                val url = URL(endpoint)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 20000
                connection.readTimeout = 25000
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Sync-Token", token)
                connection.doOutput = true

                val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
                writer.write(requestBody.toString())
                writer.flush()
                writer.close()

                val code = connection.responseCode
                if (code == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    val json = JSONObject(response.toString())
                    val status = json.optString("status")
                    if (status == "success") {
                        // Unlike the other tasks, this callback is invoked directly, so it runs on
                        // whatever thread called updateProfileTask, not through handler.
                        callback.onResult(true, "Berhasil update profil di server")
                    } else {
                        callback.onResult(false, json.optString("message", "Gagal update profil"))
                    }
                } else {
                    callback.onResult(false, "Server error: $code")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception text is appended to the message. As on the success path, the
                // callback runs on the calling thread.
                callback.onResult(false, "Network error: ${e.message}")
            }
        }
    }
}
