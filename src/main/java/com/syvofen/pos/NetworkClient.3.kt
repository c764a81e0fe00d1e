package com.syvofen.pos

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object NetworkClient {

    /**
     * Sent as owner_id on the store and transaction requests. It starts at 1 until something in
     * this object changes it.
     */
    private var currentOwnerId = 1

    // Gunakan CachedThreadPool — long-lived, reuse threads.
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Bound to the main looper, so every callback below runs on the UI thread even though the
     * request itself ran on an executor thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    interface LoginCallback {
        fun onResult(success: Boolean, cashierData: JSONObject?, message: String?)
    }

    interface SyncProductsCallback {
        fun onResult(success: Boolean, products: List<Product>?, message: String?)
    }

    interface SyncActionCallback {
        fun onResult(success: Boolean, message: String?)
    }

    interface SyncTransactionsCallback {
        fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?)
    }

    interface CancelTransactionCallback {
        fun onResult(success: Boolean, message: String?)
    }

    interface DownloadLogoCallback {
        fun onResult(success: Boolean, bitmap: android.graphics.Bitmap?, message: String?)
    }

    interface UploadProductPhotoCallback {
        fun onResult(success: Boolean, location: String?, message: String?)
    }

    interface SyncStoresCallback {
        fun onResult(success: Boolean, stores: List<Store>?, message: String?)
    }

    /**
     * isVerified is null when the status is unknown, either because the request failed or because
     * the user was not in the list. It is false only when the server lists the user with
     * is_verified other than 1.
     */
    interface VerificationStatusCallback {
        fun onResult(isVerified: Boolean?, message: String?)
    }

    interface AiForecastCallback {
        fun onResult(success: Boolean, forecasts: List<AiForecast>?, message: String?)
    }

    /**
     * This call blocks, so it must run off the main thread. Each outcome (success, server failure
     * status, non-200 response, exception) posts one callback through handler.
     */
    private fun fetchStoresFromServerTask(serverUrl: String, syncToken: String, context: Context?, callback: SyncStoresCallback) {
        try {
            // Normalizes the base URL. For example, ".../api/" becomes ".../api/api.php",
            // ".../api.php" becomes ".../api/api.php", and a bare host gets "/api/api.php"
            // appended.
            var baseUrl = serverUrl.trimEnd('/')
            if (baseUrl.endsWith(".php", ignoreCase = true)) baseUrl = baseUrl.removeSuffix(".php")
            val endpoint = if (baseUrl.endsWith("/api")) "$baseUrl/api.php" else "$baseUrl/api/api.php"
            val url = URL("$endpoint?action=get_stores&token=$syncToken&owner_id=${currentOwnerId}")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 20000
            conn.readTimeout = 25000
            conn.setRequestProperty("Accept", "application/json")
            // The token goes both in the query string and in this header.
            conn.setRequestProperty("X-Sync-Token", syncToken)

            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                val jsonResponse = JSONObject(sb.toString())
                if (jsonResponse.optString("status") == "success") {
                    // getJSONArray throws if "data" is missing. That lands in the catch block and
                    // the user sees the connection-failure message.
                    val dataArray = jsonResponse.getJSONArray("data")

                    // Simpan data ke SharedPreferences
                    if (context != null) {
                        // The raw server array is cached before it is parsed into Store objects. A
                        // null context only skips caching; the callback still fires.
                        context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
                            .edit().putString("cached_stores_list", dataArray.toString()).apply()
                    }

                    val storeList = arrayListOf<Store>()
                    for (i in 0 until dataArray.length()) {
                        val storeObj = dataArray.getJSONObject(i)
                        storeList.add(
                            Store(
                                id = storeObj.optInt("id", 0),
                                name = storeObj.optString("store_name", ""),
                                address = storeObj.optString("address", ""),
                                phone = storeObj.optString("phone", "")
                            )
                        )
                    }
                    handler.post {
                        callback.onResult(true, storeList, null)
                    }
                } else {
                    val msg = jsonResponse.optString("message", "Gagal mengambil daftar toko.")
                    handler.post {
                        callback.onResult(false, null, msg)
                    }
                }
            } else {
                handler.post {
                    callback.onResult(false, null, "Server merespon dengan kode: $responseCode")
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            handler.post {
                callback.onResult(false, null, "Gagal Menyambung ke server")
            }
        }
    }

    /**
     * Fire-and-forget refresh with shorter timeouts (10s connect, 15s read). There is no callback;
     * only the cached store list changes.
     */
    private fun fetchStoresSilently(serverUrl: String, syncToken: String, context: Context) {
        executor.execute { fetchStoresSilentlyTask(serverUrl, syncToken, context) }
    }

    private fun fetchStoresSilentlyTask(serverUrl: String, syncToken: String, context: Context) {
        try {
            var baseUrl = serverUrl.trimEnd('/')
            if (baseUrl.endsWith(".php", ignoreCase = true)) baseUrl = baseUrl.removeSuffix(".php")
            val endpoint = if (baseUrl.endsWith("/api")) "$baseUrl/api.php" else "$baseUrl/api/api.php"
            val url = URL("$endpoint?action=get_stores&token=$syncToken&owner_id=${currentOwnerId}")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Sync-Token", syncToken)

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                val jsonResponse = JSONObject(sb.toString())
                // A non-200 response or a non-success status leaves the existing cache as it was.
                if (jsonResponse.optString("status") == "success") {
                    val dataArray = jsonResponse.getJSONArray("data")
                    context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("cached_stores_list", dataArray.toString())
                        .apply()
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, and the previously cached list stays in place.
            e.printStackTrace()
        }
    }

    private fun fetchTransactionsFromServerTask(
        serverUrl: String,
        syncToken: String,
        storeId: Int,
        limit: Int,
        offset: Int,
        startDate: String?,
        endDate: String?,
        paymentMethod: String?,
        callback: SyncTransactionsCallback
    ) {
        try {
            var baseUrl = serverUrl.trimEnd('/')
            if (baseUrl.endsWith(".php", ignoreCase = true)) baseUrl = baseUrl.removeSuffix(".php")
            val endpoint = if (baseUrl.endsWith("/api")) "$baseUrl/api.php" else "$baseUrl/api/api.php"
            // limit and offset select one page of transactions.
            var urlString = "$endpoint?action=get_transactions&token=$syncToken&store_id=$storeId&owner_id=${currentOwnerId}&limit=$limit&offset=$offset"

            // Filters are appended only when non-empty, so null and "" both mean no filter.
            if (!startDate.isNullOrEmpty()) {
                urlString += "&start_date=$startDate"
            }
            if (!endDate.isNullOrEmpty()) {
                urlString += "&end_date=$endDate"
            }
            if (!paymentMethod.isNullOrEmpty()) {
                urlString += "&payment_method=$paymentMethod"
            }

            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 20000
            conn.readTimeout = 25000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Sync-Token", syncToken)

            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                val jsonResponse = JSONObject(sb.toString())
                if (jsonResponse.optString("status") == "success") {
                    val dataArray = jsonResponse.getJSONArray("data")
                    val transactionList = arrayListOf<Transaction>()
                    for (i in 0 until dataArray.length()) {
                        val txObj = dataArray.getJSONObject(i)
                        // items, invoice_number and total_amount are read with throwing getters.
                        // One transaction missing any of them aborts the whole page with the
                        // connection-failure message.
                        val itemsArray = txObj.getJSONArray("items")
                        val items = arrayListOf<TransactionItem>()
                        for (j in 0 until itemsArray.length()) {
                            val itemObj = itemsArray.getJSONObject(j)
                            items.add(TransactionItem(
                                id = itemObj.optLong("id", 0L),
                                transactionId = txObj.optLong("id", 0L),
                                productId = itemObj.optLong("product_id", 0L),
                                barcode = itemObj.optString("barcode", null),
                                productName = itemObj.optString("product_name", itemObj.optString("name", "Unknown Product")),
                                quantity = itemObj.optInt("quantity", 0),
                                price = itemObj.optDouble("price", 0.0),
                                totalPrice = itemObj.optDouble("subtotal", 0.0),
                                costPrice = itemObj.optDouble("buy_price", 0.0),
                                itemDiscount = itemObj.optDouble("discount", 0.0),
                                returnedQty = itemObj.optInt("returned_quantity", itemObj.optInt("returned_qty", 0)),
                                note = itemObj.optString("note", ""),
                                itemNegoPrice = itemObj.optDouble("nego_price", 0.0)
                            ))
                        }

                        transactionList.add(Transaction(
                            id = txObj.optLong("id", 0L),
                            invoiceNumber = txObj.getString("invoice_number"),
                            totalAmount = txObj.getDouble("total_amount"),
                            cashReceived = txObj.optDouble("cash_received", txObj.getDouble("total_amount")),
                            changeReturned = txObj.optDouble("change_returned", 0.0),
                            paymentMethod = txObj.optString("payment_method", "CASH").let { m ->
                                if (m.equals("kasbon", ignoreCase = true)) "Kasbon" else m
                            },
                            tx_date = txObj.optString("created_at").takeIf { it.isNotEmpty() } ?: txObj.optString("tx_date", ""),
                            isSynced = 1,
                            store_id = txObj.optInt("store_id", storeId),
                            cashier_user_id = txObj.optInt("cashier_user_id", 0),
                            status = txObj.optString("status", "Completed"),
                            cancel_reason = txObj.optString("cancel_reason", null),
                            discountAmount = txObj.optDouble("discount", 0.0),
                            customerName = txObj.optString("customer_name", null).takeIf { it != null && it.isNotEmpty() && it != "null" },
                            cashierName = txObj.optString("cashier_name", "").takeIf { it.isNotEmpty() },
                            cashierPhone = txObj.optString("cashier_phone", "").takeIf { it.isNotEmpty() },
                            storeName = txObj.optString("store_name", "").takeIf { it.isNotEmpty() },
                            storeAddress = txObj.optString("store_address", "").takeIf { it.isNotEmpty() },
                            storePhone = txObj.optString("store_phone", "").takeIf { it.isNotEmpty() },
                            isPaid = txObj.optInt("is_paid", 0),
                            kasbonPaidAt = txObj.optString("kasbon_paid_at", "").takeIf { it != null && it.isNotEmpty() && it != "null" },
                            cancelledAt = txObj.optString("cancelled_at", "").takeIf { it != null && it.isNotEmpty() && it != "null" },
                            items = items
                        ))
                    }
                    handler.post {
                        callback.onResult(true, transactionList, null)
                    }
                } else {
                    val msg = jsonResponse.optString("message", "Gagal mengambil transaksi.")
                    handler.post {
                        callback.onResult(false, null, msg)
                    }
                }
            } else {
                handler.post {
                    callback.onResult(false, null, "Server HTTP Error: $responseCode")
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            handler.post {
                callback.onResult(false, null, "Gagal Menyambung ke server")
            }
        }
    }

    private fun fetchUserVerificationStatusTask(
        serverUrl: String,
        syncToken: String,
        currentUserId: Int,
        targetUserId: Int,
        callback: VerificationStatusCallback
    ) {
        try {
            // Ensure we fetch all users to check verification status
            val baseUrl = resolveUrl(serverUrl, "api.php")
            val urlString = "$baseUrl?action=get_users&token=$syncToken&owner_id=${currentUserId}"

            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 20000
            conn.readTimeout = 25000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Sync-Token", syncToken)

            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                val jsonResponse = JSONObject(sb.toString())
                if (jsonResponse.optString("status") == "success") {
                    // A missing "data" array counts as an empty list, which ends with a null
                    // status.
                    val dataArray = jsonResponse.optJSONArray("data") ?: JSONArray()
                    var foundStatus: Boolean? = null
                    for (i in 0 until dataArray.length()) {
                        val userObj = dataArray.getJSONObject(i)
                        val uid = userObj.optInt("id", -1)
                        if (uid == targetUserId) {
                            // The first matching id wins. Only is_verified exactly 1 counts as
                            // verified.
                            foundStatus = userObj.optInt("is_verified", 0) == 1
                            break
                        }
                    }
                    handler.post {
                        callback.onResult(foundStatus, null)
                    }
                } else {
                    val msg = jsonResponse.optString("message", "Gagal ambil data")
                    handler.post {
                        callback.onResult(null, msg)
                    }
                }
            } else {
                handler.post {
                    callback.onResult(null, "HTTP Error: $responseCode")
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            handler.post {
                // localizedMessage can be null, so both arguments may be null here.
                callback.onResult(null, e.localizedMessage)
            }
        }
    }

}
