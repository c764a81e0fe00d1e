package com.syvofen.pos

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * currentOwnerId is shared by every request that reads it. It is read on the worker thread when
 * the URL is built, so a change made right after a call can still reach that call.
 */
object NetworkClient {
        // --- MULTI-OWNER TENANT SETTING ---
        // CATATAN: Ganti angka ini dengan ID Database Owner masing-masing. 
        var currentOwnerId: Int = 1
    /**
     * All callbacks are posted to the main looper, so callers may touch UI from onResult.
     */
    private val handler = Handler(Looper.getMainLooper())

    interface SyncProductsCallback {
        fun onResult(success: Boolean, products: List<Product>?, errorMessage: String?)
    }

    /**
     * The lock on NetworkClient is held only while the worker thread is created and started. The
     * request itself runs outside it, so two calls can be in flight at once.
     */
    @Synchronized
    fun fetchMasterProductsFromServer(baseUrl: String, syncToken: String, callback: SyncProductsCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                val urlString = "$finalUrl?action=get_master_products&token=$syncToken&owner_id=$currentOwnerId"
                
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"; connection.setConnectTimeout(20000); connection.setReadTimeout(25000); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("X-Sync-Token", syncToken)
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    // readLine drops line breaks, so the body is joined without them. That is
                    // harmless for JSON, since raw newlines may only appear as whitespace between
                    // tokens.
                    val response = StringBuilder(); var line: String?; while (reader.readLine().also { line = it } != null) response.append(line); reader.close()
                    val jsonObj = JSONObject(response.toString())
                    // The status must be exactly "success". A missing status reads as "" and takes
                    // the failure branch.
                    if (jsonObj.optString("status") == "success") {
                        val dataArray = jsonObj.getJSONArray("data")
                        val productList = mutableListOf<Product>()
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            productList.add(Product(
                                id = item.optLong("id", 0L),
                                barcode = if (item.isNull("barcode")) null else item.getString("barcode"),
                                name = item.getString("name"),
                                category = item.optString("category", "Umum"),
                                buyPrice = item.optDouble("buy_price", 0.0),
                                sellPrice = item.optDouble("sell_price", 0.0),
                                stock = item.optInt("stock", 0),
                                image = if (item.isNull("image")) null else item.getString("image"),
                                pusatPrice = item.optDouble("pusat_price", 0.0),
                                createdAt = if (item.isNull("created_at")) null else item.optString("created_at"),
                                updatedAt = if (item.isNull("updated_at")) null else item.optString("updated_at")
                            ))
                        }
                        // The list is posted only after every item has parsed, so callers get
                        // either all products or none.
                        handler.post { callback.onResult(true, productList, null) }
                    } else {
                        val msg = jsonObj.optString("message", "Gagal mengambil master produk.")
                        handler.post { callback.onResult(false, null, msg) }
                    }
                } else handler.post { callback.onResult(false, null, "Server merespon dengan kode: $responseCode") }
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace(); handler.post { callback.onResult(false, null, "Gagal Menyambung ke server") } }
        }.start()
    }

    @Synchronized
    fun fetchProductsFromServer(baseUrl: String, syncToken: String, storeId: Int = 0, callback: SyncProductsCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                // A storeId of 0, the default, is still sent as store_id=0.
                val urlString = "$finalUrl?action=get_products&token=$syncToken&store_id=$storeId&owner_id=$currentOwnerId"
                
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"; connection.setConnectTimeout(20000); connection.setReadTimeout(25000); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("X-Sync-Token", syncToken)
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder(); var line: String?; while (reader.readLine().also { line = it } != null) response.append(line); reader.close()
                    val jsonObj = JSONObject(response.toString())
                    if (jsonObj.optString("status") == "success") {
                        val dataArray = jsonObj.getJSONArray("data")
                        val productList = mutableListOf<Product>()
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            productList.add(Product(
                                id = item.optLong("id", 0L),
                                barcode = if (item.isNull("barcode")) null else item.getString("barcode"),
                                name = item.getString("name"),
                                category = item.optString("category", "Umum"),
                                buyPrice = item.optDouble("buy_price", 0.0),
                                sellPrice = item.optDouble("sell_price", 0.0),
                                stock = item.optInt("stock", 0),
                                image = if (item.isNull("image")) null else item.getString("image"),
                                storeId = item.optInt("store_id", storeId),
                                pusatPrice = item.optDouble("pusat_price", 0.0),
                                createdAt = if (item.isNull("created_at")) null else item.optString("created_at"),
                                updatedAt = if (item.isNull("updated_at")) null else item.optString("updated_at")
                            ))
                        }
                        handler.post { callback.onResult(true, productList, null) }
                    } else {
                        val msg = jsonObj.optString("message", "Gagal mengambil produk dari server.")
                        handler.post { callback.onResult(false, null, msg) }
                    }
                } else handler.post { callback.onResult(false, null, "Server merespon dengan kode: $responseCode") }
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace(); handler.post { callback.onResult(false, null, "Gagal Menyambung ke server") } }
        }.start()
    }

    interface IncomingTransfersCallback { fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, errorMessage: String?) }

    @Synchronized
    fun fetchIncomingTransfers(baseUrl: String, syncToken: String, storeId: Int, ownerId: Int, callback: IncomingTransfersCallback) {
        Thread {
            try {
                // This call uses 10-second connect and read timeouts, shorter than the 20 s and 25
                // s used by the product fetches.
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }; val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                val urlString = "$finalUrl?action=get_incoming_transfers&token=$syncToken&store_id=$storeId&owner_id=$ownerId"
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"; connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setRequestProperty("X-Sync-Token", syncToken)
                if (connection.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream)); val response = StringBuilder(); var line: String?; while (reader.readLine().also { line = it } != null) response.append(line); reader.close()
                    val jsonObj = JSONObject(response.toString())
                    if (jsonObj.optString("status") == "success") {
                        // A missing data array is treated as empty, so success with no data gives
                        // an empty list. Elsewhere, getJSONArray throws and the call reports a
                        // connection failure.
                        val dataArray = jsonObj.optJSONArray("data") ?: JSONArray(); val list = mutableListOf<IncomingTransfer>()
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // optInt and optString give 0 and "" for absent fields, so an
                            // incomplete transfer is still listed rather than rejected.
                            list.add(IncomingTransfer(item.optInt("id"), item.optInt("source_store_id"), item.optString("source_store_name"), item.optInt("dest_store_id"), item.optInt("product_id"), item.optInt("dest_product_id"), item.optString("product_name"), item.optInt("qty"), item.optString("status"), item.optString("created_at")))
                        }
                        handler.post { callback.onResult(true, list, null) }
                    } else handler.post { callback.onResult(false, null, jsonObj.optString("message", "Gagal mengambil data")) }
                } else handler.post { callback.onResult(false, null, "Server merespon dengan kode: ${connection.responseCode}") }
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace(); handler.post { callback.onResult(false, null, "Gagal Menyambung ke server") } }
        }.start()
    }

    interface BranchBattleCallback {
        fun onResult(success: Boolean, data: List<BranchPerformance>?, message: String?)
    }

    @Synchronized
    fun fetchBranchBattle(baseUrl: String, startDate: String, endDate: String, syncToken: String, period: String, mode: String, callback: BranchBattleCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                
                var dateParams = ""
                // Dates are sent only when both are non-empty, so a start date without an end date
                // is silently dropped.
                if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                    val enc1 = java.net.URLEncoder.encode(startDate, "UTF-8")
                    val enc2 = java.net.URLEncoder.encode(endDate, "UTF-8")
                    dateParams = "&start_date=$enc1&end_date=$enc2"
                }

                // period and mode go into the URL without encoding, so callers must pass values
                // that need none.
                val urlString = "$finalUrl?action=get_branch_battle&token=$syncToken&owner_id=$currentOwnerId&period=$period&mode=$mode$dateParams"
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setConnectTimeout(20000)
                connection.setReadTimeout(25000)
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Sync-Token", syncToken)

                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    // readText keeps line breaks, and use closes the reader even if reading
                    // throws.
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    val jsonObj = JSONObject(response)
                    if (jsonObj.optString("status") == "success") {
                        val dataArray = jsonObj.getJSONArray("data")
                        val list = mutableListOf<BranchPerformance>()
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // Absent fields fall back to neutral values, for example grade "D"
                            // with grade_text "Kurang", so partial rows still render.
                            list.add(BranchPerformance(
                                id = item.optInt("id", 0),
                                name = item.optString("name", "Unknown"),
                                address = item.optString("address", ""),
                                revenue = item.optDouble("revenue", 0.0),
                                profit = item.optDouble("profit", 0.0),
                                txCount = item.optInt("tx_count", 0),
                                itemsSold = item.optInt("items_sold", 0),
                                aov = item.optDouble("aov", 0.0),
                                growth = item.optDouble("growth", 0.0),
                                grade = item.optString("grade", "D"),
                                gradeText = item.optString("grade_text", "Kurang"),
                                strength = item.optString("strength", ""),
                                weakness = item.optString("weakness", ""),
                                insight = item.optString("insight", ""),
                                adsChecked = item.optInt("ads_checked", 0)
                            ))
                        }
                        handler.post { callback.onResult(true, list, null) }
                    } else {
                        val msg = jsonObj.optString("message", "Gagal mengambil data rapor cabang.")
                        handler.post { callback.onResult(false, null, msg) }
                    }
                } else {
                    handler.post { callback.onResult(false, null, "Server merespon dengan kode: $responseCode") }
                }
                connection.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { callback.onResult(false, null, "Gagal Menyambung ke server") }
            }
        }.start()
    }

    /**
     * Only get_stores is requested, with no owner_id, so the ownership check happens on the device
     * against fallbackOwnerId.
     */
    @Synchronized
    fun fetchRemoteStoresForPull(baseUrl: String, syncToken: String, fallbackOwnerId: Int, verifyOwnership: Boolean, callback: StoreOperationCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                val urlString = "$finalUrl?action=get_stores&token=$syncToken"
                
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"; connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setRequestProperty("X-Sync-Token", syncToken)
                if (connection.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream)); val response = StringBuilder(); var line: String?; while (reader.readLine().also { line = it } != null) response.append(line); reader.close()
                    val jsonObj = JSONObject(response.toString())
                    if (jsonObj.optString("status") == "success") { 
                        val dataArray = jsonObj.getJSONArray("data")
                        val storeList = mutableListOf<Store>()
                        var dbOwnerId = 0
                        var ownerMismatch = false
                        
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            val sId = item.optInt("owner_id", 0)
                            
                            // With verifyOwnership, a store whose owner_id is 0 still counts as a
                            // match. The first store with any other foreign owner stops the loop,
                            // and the stores collected before it are discarded.
                            if (verifyOwnership && sId != fallbackOwnerId && sId != 0) { 
                                ownerMismatch = true
                                dbOwnerId = sId
                                break 
                            }
                            
                            val isActive = kotlin.runCatching {
                                // A missing is_active counts as active. Only the value 1 counts as
                                // active, so 0 or 2 both give false.
                                item.optInt("is_active", 1) == 1
                            }.getOrDefault(true)
                            
                            // id stays 0 because no local row exists yet. Server identity travels
                            // only in remoteId and remoteOwnerId.
                            storeList.add(Store(
                                id = 0,
                                remoteId = item.optInt("id"),
                                remoteOwnerId = sId,
                                type = item.optString("type", "cabang"),
                                name = item.optString("name", ""),
                                address = item.optString("address", ""),
                                isActive = isActive,
                                expenses = 0.0,
                                adsExpenses = 0.0
                            ))
                        }
                        
                        if (ownerMismatch) {
                            // The fourth argument carries the owner id the server reported, so the
                            // caller can act on the mismatch. Every other path passes 0 there.
                            handler.post { callback.onComplete(false, "Owner ID mismatch. Server owner ID: $dbOwnerId, Login owner ID: $fallbackOwnerId", null, dbOwnerId) }
                        } else {
                            // On success the owner argument is 0, and storeList may be empty if
                            // the server returned no stores.
                            handler.post { callback.onComplete(true, "Data check complete", storeList, 0) }
                        }
                        
                    } else handler.post { callback.onComplete(false, jsonObj.optString("message", "Gagal mengambil data"), null, 0) }
                } else handler.post { callback.onComplete(false, "Server merespon dengan kode: ${connection.responseCode}", null, 0) }
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace(); handler.post { callback.onComplete(false, "Gagal Menyambung ke server", null, 0) } }
        }.start()
    }

    interface StoreSyncCallback {
        fun onResult(success: Boolean, message: String, scopeCode: String? = null, permissionCodes: List<String>? = null)
    }

    // Fungsi Sync BlackBox
    @Synchronized
    fun syncBlackBoxToServer(baseUrl: String, payload: JSONObject, syncToken: String) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                // Unlike the other calls, no query string is added. The URL carries neither action
                // nor token, and the token goes only in the X-Sync-Token header.
                val connection = URL(finalUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Sync-Token", syncToken)
                connection.setConnectTimeout(10000)
                connection.setReadTimeout(15000)
                
                val writer = java.io.OutputStreamWriter(connection.outputStream)
                writer.write(payload.toString())
                writer.flush()
                
                // Reading the status code is what sends the POST and waits for the reply. The
                // status itself is discarded, and no callback exists, so a rejected payload is
                // only visible in the log.
                connection.responseCode // Trigger request
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    @Synchronized
    fun syncStoresToServer(baseUrl: String, dbHelper: DatabaseHelper, syncToken: String, targetOwnerId: Int = 0, callback: StoreSyncCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                val urlString = "$finalUrl?action=sync_stores&token=$syncToken"
                
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Sync-Token", syncToken) // PENTING
                connection.setConnectTimeout(10000); connection.setReadTimeout(15000)

                // A positive targetOwnerId limits the upload to that owner's stores. Zero or a
                // negative value sends the active stores instead.
                val localStores = if (targetOwnerId > 0) {
                    dbHelper.getStoresByOwner(targetOwnerId)
                } else {
                    dbHelper.getActiveStores(null, null)
                }

                val jsonArray = org.json.JSONArray()
                for (store in localStores) {
                    val obj = JSONObject()
                    // Each store is sent with both ids. The server is expected to echo local_id
                    // with a remote_id, and the loop below writes that pairing back.
                    obj.put("id", store.remoteId)
                    obj.put("local_id", store.id)
                    obj.put("owner_id", store.remoteOwnerId)
                    obj.put("name", store.name)
                    obj.put("type", store.type)
                    obj.put("address", store.address)
                    obj.put("is_active", if (store.isActive) 1 else 0)
                    jsonArray.put(obj)
                }

                val writer = java.io.OutputStreamWriter(connection.outputStream)
                writer.write(jsonArray.toString()); writer.flush()

                if (connection.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream)); val response = StringBuilder(); var line: String?
                    while (reader.readLine().also { line = it } != null) response.append(line); reader.close()
                    val jsonObj = JSONObject(response.toString())
                    if (jsonObj.optString("status") == "success") {
                        val dataArray = jsonObj.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val syncJson = dataArray.getJSONObject(i)
                            // Missing fields read as 0 through optInt, so a malformed entry calls
                            // updateStoreRemoteId with 0 for that id.
                            dbHelper.updateStoreRemoteId(syncJson.optInt("local_id"), syncJson.optInt("remote_id"))
                        }
                        // A null fallback makes scopeCode null when the server omits scope_code.
                        val scopeCode = jsonObj.optString("scope_code", null)
                        val rawPermissionCodes = jsonObj.optJSONArray("permission_codes")
                        val permissionCodes = mutableListOf<String>()
                        if (rawPermissionCodes != null) {
                            for (index in 0 until rawPermissionCodes.length()) {
                                // Entries are trimmed and blank ones dropped. When
                                // permission_codes is absent, the callback gets an empty list
                                // rather than null.
                                val code = rawPermissionCodes.optString(index, "").trim()
                                if (code.isNotEmpty()) permissionCodes.add(code)
                            }
                        }
                        handler.post { callback.onResult(true, "Sinkronisasi stores selesai", scopeCode, permissionCodes) }
                    } else handler.post { callback.onResult(false, jsonObj.optString("message", "Gagal sync")) }
                } else handler.post { callback.onResult(false, "HTTP ${connection.responseCode}") }
                connection.disconnect()
            } catch (e: Exception) { handler.post { callback.onResult(false, "Gagal Menyambung ke server") } }
        }.start()
    }

interface DashboardStatsCallback { fun onResult(success: Boolean, data: org.json.JSONObject?, error: String?) }

@Synchronized
fun fetchDashboardStatsFromServer(baseUrl: String, syncToken: String, storeId: Int, startDate: String? = null, endDate: String? = null, chartRange: String? = null, callback: DashboardStatsCallback, topMonths: Int = 0, filterType: String? = null) {
    Thread {
        try {
            val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
            val finalUrl = if (cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
            var urlString = "$finalUrl?action=get_dashboard_stats&token=$syncToken&store_id=$storeId&owner_id=$currentOwnerId"
            // Only the dates are URL-encoded. chartRange and filterType are appended as given.
            if (!startDate.isNullOrEmpty()) urlString += "&start_date=${java.net.URLEncoder.encode(startDate, "UTF-8")}"
            if (!endDate.isNullOrEmpty()) urlString += "&end_date=${java.net.URLEncoder.encode(endDate, "UTF-8")}"
            if (!chartRange.isNullOrEmpty()) urlString += "&chart_range=$chartRange"
            // top_months is sent only for positive values, so 0 leaves the server default.
            if (topMonths > 0) urlString += "&top_months=$topMonths"
            if (!filterType.isNullOrEmpty()) urlString += "&filter_type=$filterType"
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setConnectTimeout(20000)
            connection.setReadTimeout(25000)
            if (connection.responseCode != 200) {
                handler.post { callback.onResult(false, null, "HTTP ${connection.responseCode}") }
                // A non-200 status ends the thread here with only the code, before any body is
                // read.
                return@Thread
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val jsonObj = org.json.JSONObject(body)
            if (jsonObj.optString("status") == "success") {
                // status "success" without a data object still reports success, with null data.
                handler.post { callback.onResult(true, jsonObj.optJSONObject("data"), null) }
            } else {
                handler.post { callback.onResult(false, null, jsonObj.optString("message")) }
            }
        } catch (e: Exception) {
            // Unlike the other calls, the exception's own message is passed on, and it may be
            // null.
            handler.post { callback.onResult(false, null, e.message) }
        }
    }.start()
}
}
