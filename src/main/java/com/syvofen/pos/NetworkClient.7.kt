package com.syvofen.pos

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ActionRunnable
import unnamed.BattleRunnable
import unnamed.BroadcastDialogRunnable
import unnamed.CancelTransactionRunnable
import unnamed.DeferredAction
import unnamed.DialogRunnable
import unnamed.DispatchTask
import unnamed.ProductAssignment
import unnamed.ServerRequestRunnable
import unnamed.ServerRunnable
import unnamed.SyncActionTask
import unnamed.SyncProductsRunnable
import unnamed.TaskRunnable
import unnamed.TransfersLoadedRunnable

object NetworkClient {
    /**
     * A cached pool runs each request on its own worker, so requests issued in order may finish
     * and call back in any order.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val handler = Handler(Looper.getMainLooper())
    private val pendingUploads = AtomicInteger(0)
    /**
     * Starts at 1 and is sent as owner_id by askServerAi until setCurrentOwnerId changes it.
     */
    private var currentOwnerId: Int = 1

    fun checkCrossBranchStock(
        baseUrl: String,
        token: String,
        productId: Int,
        callback: CrossBranchStockCallback
    ) {
        executor.execute(BroadcastDialogRunnable(productId, 4, baseUrl, token, callback))
    }

    fun partialCancelTransactionOnServer(
        baseUrl: String,
        token: String,
        uuid: String,
        masterOrderId: String,
        storeId: Int,
        kerugian: Double,
        items: Map<Long, Int>,
        catatan: String,
        callback: CancelTransactionCallback
    ) {
        executor.execute {
            runPartialCancel(
                baseUrl, token, items,
                uuid, masterOrderId, storeId, kerugian, catatan, callback
            )
        }
    }

    fun downloadLogo(
        baseUrl: String,
        storeId: Int,
        callback: DownloadLogoCallback
    ) {
        executor.execute(DeferredAction(baseUrl, storeId, callback, 5))
    }

    fun downloadProfile(host: String, ownerId: Int, callback: DownloadProfileCallback) {
        val baseUrl = resolveUrl(host, "api.php")
        // A null URL is reported at once on the caller's thread, before any task is queued.
        if (baseUrl == null) {
            callback.onResult(false, null, "Server URL tidak valid")
        } else {
            executor.execute(DeferredAction(baseUrl, ownerId, callback, 6))
        }
    }

    /**
     * Returns the shared counter itself, so any holder can change what fetchProductsFromServer
     * sees.
     */
    fun getPendingUploads(): AtomicInteger {
        return pendingUploads
    }

    fun logActivity(baseUrl: String, token: String, storeId: Int, userRole: String, action: String, userId: Int) {
        executor.execute {
            runLogActivity(baseUrl, token, storeId, userRole, action, userId)
        }
    }

    /**
     * Does the network call on the calling thread, waiting up to 15 s to connect and 15 s per
     * read, so it must not be called from the main thread. Returns null on a non-200 reply, on any
     * exception, or when status is neither "success" nor "error". An "error" reply returns the
     * server message in the same slot as an answer, so the caller cannot tell them apart by type.
     */
    fun askServerAi(baseUrl: String, token: String, storeId: Int, userRole: String, question: String): String? {
        try {
            var cleanBaseUrl = baseUrl.trimEnd('/')
            if (cleanBaseUrl.endsWith(".php")) cleanBaseUrl = cleanBaseUrl.removeSuffix(".php")
            val apiUrlString = if (cleanBaseUrl.endsWith("/api")) "$cleanBaseUrl/api.php" else "$cleanBaseUrl/api/api.php"

            // Tambahkan owner_id ke URL
            val url = URL("$apiUrlString?action=ai_chat&store_id=$storeId&role=$userRole&token=$token&owner_id=$currentOwnerId")

            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json")

            val body = JSONObject().apply { put("question", question) }
            val bodyStr = body.toString()

            conn.outputStream.use { it.write(bodyStr.toByteArray(Charsets.UTF_8)) }
            // Reading the status code completes the request. Any code other than 200 yields null
            // without reading the body.
            if (conn.responseCode != 200) return null

            val response = conn.inputStream.bufferedReader().use { it.readText() }

            val responseJson = JSONObject(response)
            if (responseJson.optString("status") == "success") {
                return responseJson.optString("answer")
            } else if (responseJson.optString("status") == "error") {
                return responseJson.optString("message")
            }
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    fun setCurrentOwnerId(ownerId: Int) {
        this.currentOwnerId = ownerId
    }

    fun getCurrentOwnerId(): Int = currentOwnerId

    fun fetchStoresFromServer(
        baseUrl: String,
        token: String,
        callback: SyncStoresCallback,
        context: Context?,
        useCache: Boolean
    ) {
        // Pakai daftar toko dari cache bila ada, lalu segarkan diam-diam dari server
        if (context != null && useCache) {
            val prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
            val cachedStoresJson = prefs.getString("cached_stores_list", null)
            // A missing, empty or unparseable cache, or one that yields no stores, falls through
            // to the network request below. With a null context the cache is skipped and the null
            // context is passed on to that request.
            if (cachedStoresJson != null && cachedStoresJson.isNotEmpty()) {
                try {
                    val storeArray = JSONArray(cachedStoresJson)
                    val storesList = ArrayList<Store>()
                    for (i in 0 until storeArray.length()) {
                        val obj = storeArray.getJSONObject(i)
                        storesList.add(
                            Store(
                                obj.optInt("id", 0),
                                obj.optString("store_name", ""),
                                obj.optString("address", ""),
                                obj.optString("phone", ""),
                                obj.optInt("is_frozen", 0)
                            )
                        )
                    }
                    if (storesList.isNotEmpty()) {
                        // Posted so the cached result reaches the callback on the main thread
                        // rather than on the caller's thread.
                        handler.post { callback.onResult(true, storesList, null) }
                        // The cached list has already been posted. Returning here keeps
                        // TransfersLoadedRunnable from running and calling the callback a second
                        // time.
                        fetchStoresSilently(baseUrl, token, context)
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        executor.execute(TransfersLoadedRunnable(baseUrl, token, context, callback, 3))
    }

    fun fetchDashboardStatsFromServer(
        baseUrl: String,
        token: String,
        storeId: Int,
        period: String?,
        startDate: String?,
        endDate: String?,
        callback: DashboardStatsCallback,
        branchId: Int,
        userRole: String?
    ) {
        executor.execute {
            runFetchDashboardStats(
                baseUrl, token, storeId,
                period, startDate, endDate, branchId, userRole, callback
            )
        }
    }

    interface DashboardStatsCallback {
        fun onResult(success: Boolean, data: JSONObject?, message: String?)
    }

    interface SyncProductsCallback {
        fun onResult(success: Boolean, products: List<Product>?, message: String?)
    }

    interface SyncTransactionsCallback {
        fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?)
    }

    interface AuditLogsCallback {
        fun onResult(success: Boolean, logs: List<AuditLog>, message: String?)
    }

    interface SyncStoresCallback {
        fun onResult(success: Boolean, stores: List<Store>?, message: String?)
    }

    interface CancelTransactionCallback {
        fun onResult(success: Boolean, message: String)
    }

    interface SyncActionCallback {
        fun onResult(success: Boolean, message: String)
    }

    interface LoginCallback {
        fun onResult(success: Boolean, data: JSONObject?, message: String?)
    }

    interface DownloadProfileCallback {
        fun onResult(success: Boolean, bitmap: Bitmap?, message: String?)
    }

    interface UploadProfileCallback {
        fun onResult(success: Boolean, message: String)
    }

    interface UpdateCheckCallback {
        fun onResult(success: Boolean, status: Int, message: String, latestVersion: String, downloadUrl: String, releaseNotes: String)
    }

    interface UploadProductPhotoCallback {
        fun onResult(success: Boolean, message: String, uploadedFileName: String?)
    }

    interface BranchBattleCallback {
        fun onResult(success: Boolean, rankings: List<BranchPerformance>, errorMessage: String?)
    }

    fun fetchBranchBattle(
        baseUrl: String, token: String, ownerId: String, role: String,
        mode: String, value: String,
        callback: BranchBattleCallback
    ) {
        executor.execute(BattleRunnable(baseUrl, mode, value, token, ownerId, role, callback, 1))
    }

    interface IncomingTransfersCallback {
        fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, errorMessage: String?)
    }

    fun fetchUserVerificationStatus(baseUrl: String, token: String, userId: Int, ownerId: Int, callback: VerificationStatusCallback) {
        executor.execute(ServerRequestRunnable(baseUrl, token, ownerId, userId, callback, 3))
    }

    interface VerificationStatusCallback { fun onResult(success: Boolean?, status: String) }

    fun fetchAiForecast(baseUrl: String, token: String, ownerId: Int, store: String, role: String, callback: AiForecastCallback) {
        executor.execute(TaskRunnable(baseUrl, store, role, token, ownerId, callback))
    }

    fun uploadProductPhoto(host: String, token: String, ownerId: String, bitmap: Bitmap, callback: UploadProductPhotoCallback) {
        val baseUrl = resolveUrl(host, "api.php")
        // A null URL is reported at once on the caller's thread, before any task is queued.
        if (baseUrl == null) {
            callback.onResult(false, "Server URL tidak valid", null)
        } else {
            executor.execute(ServerRunnable(baseUrl, token, bitmap, ownerId, callback, 2))
        }
    }

    interface AiForecastCallback {
        fun onResult(success: Boolean, forecasts: List<AiForecast>, errorMessage: String?)
    }

    fun checkUpdate(host: String, token: String, callback: UpdateCheckCallback) {
        executor.execute(DialogRunnable(host, token, callback, 6))
    }

    interface CrossBranchStockCallback {
        fun onResult(success: Boolean, stocks: List<com.syvofen.pos.CrossBranchStock>?, errorMessage: String?)
    }

    fun markAsLunasToServer(
        baseUrl: String,
        token: String,
        orderId: String,
        customerId: Int,
        storeId: String?,
        callback: CancelTransactionCallback
    ) {
        executor.execute(TaskRunnable(baseUrl, token, orderId, customerId, storeId, callback))
    }

    fun fetchMasterProductsFromServer(host: String, token: String, callback: SyncProductsCallback) {
        executor.execute(DialogRunnable(host, token, callback, 9))
    }

    fun transferStock(baseUrl: String, token: String, productId: Int, sourceStoreId: Int, destStoreId: Int, ownerId: Int, qty: Int, userId: Int, callback: SyncActionCallback) {
        executor.execute {
            runTransferStock(baseUrl, token, productId, sourceStoreId, destStoreId, ownerId, qty, userId, callback)
        }
    }

    interface DownloadLogoCallback {
        fun onResult(success: Boolean, bitmap: Bitmap?, errorMessage: String?)
    }

    fun updateProfileToServer(baseUrl: String, token: String, storeId: Int, storeName: String, phone: String, address: String, street: String, subdistrict: String, district: String, postalCode: String, shopType: String, callback: SyncActionCallback) {
        executor.execute {
            runUpdateProfile(baseUrl, token, callback, storeId, storeName, phone, address, street, subdistrict, district, postalCode, shopType)
        }
    }

    fun updateBrandNameToServer(baseUrl: String, token: String, ownerId: Int, brandName: String, callback: SyncActionCallback) {
        executor.execute(ActionRunnable(baseUrl, token, ownerId, brandName, callback, 1))
    }

    fun receiveStockTransfer(host: String, token: String, transferId: Int, userId: Int, callback: SyncActionCallback) {
        executor.execute(ServerRequestRunnable(host, token, transferId, userId, callback, 1))
    }

    fun uploadProfile(host: String, ownerId: Int, token: String, bitmap: Bitmap, callback: UploadProfileCallback) {
        val baseUrl = resolveUrl(host, "api.php")
        if (baseUrl == null) {
            callback.onResult(false, "Server URL tidak valid")
        } else {
            executor.execute(DispatchTask(baseUrl, token, bitmap, ownerId, callback))
        }
    }

    fun fetchAuditLogs(baseUrl: String, token: String, userId: Int, storeId: String, callback: AuditLogsCallback, logType: Int, month: Int, year: Int) {
        executor.execute {
            runFetchAuditLogs(baseUrl, token, storeId, userId, logType, month, year, callback)
        }
    }

    fun cancelTransactionOnServer(
        baseUrl: String,
        token: String,
        uuid: String,
        masterOrderId: String,
        storeId: Int,
        returnMetode: String,
        callback: CancelTransactionCallback
    ) {
        executor.execute(CancelTransactionRunnable(baseUrl, token, uuid, masterOrderId, storeId, returnMetode, callback))
    }

    fun fetchTransactionsFromServer(host: String, token: String, ownerId: Int, storeId: Int, dashboardDayOffset: Int, ownerView: String?, branchView: String?, userRole: String?, callback: SyncTransactionsCallback) {
        executor.execute {
            runFetchTransactions(host, token, ownerId, storeId, dashboardDayOffset, ownerView, branchView, userRole, callback)
        }
    }

    fun saveStoreProductAssignments(baseUrl: String, token: String, storeId: Int, assignments: List<ProductAssignment>, callback: SyncActionCallback) {
        executor.execute(SyncActionTask(baseUrl, token, storeId, assignments, callback))
    }

    fun loginCashier(baseUrl: String, token: String, username: String, password: String, callback: LoginCallback) {
        executor.execute(ServerRunnable(baseUrl, token, username, password, callback, 3))
    }

    fun uploadLogo(host: String, token: String, ownerId: Int, imageUrl: String, callback: SyncActionCallback) {
        executor.execute(ActionRunnable(host, token, ownerId, imageUrl, callback, 0))
    }

    fun deleteProduct(host: String, token: String, productId: Int, ownerId: Int, userId: Int, callback: SyncActionCallback) {
        executor.execute { runDeleteProduct(host, token, productId, ownerId, userId, callback) }
    }

    fun uploadTransactionsToServer(host: String, token: String, transactions: List<Transaction>, callback: SyncActionCallback) {
        // An empty list is reported as success at once on the caller's thread, and no request is
        // made.
        if (transactions.isEmpty()) {
            callback.onResult(true, "Tidak ada transaksi yang perlu diunggah.")
        } else {
            executor.execute(TransfersLoadedRunnable(transactions, host, token, callback))
        }
    }

    fun fetchProductsFromServer(host: String, token: String, ownerId: Int, callback: SyncProductsCallback) {
        // While any product upload is counted as pending, no server fetch is started.
        // SyncProductsRunnable is posted to the main thread instead.
        if (pendingUploads.get() > 0) {
            handler.post(SyncProductsRunnable(callback, 2))
        } else {
            executor.execute(BroadcastDialogRunnable(ownerId, 3, host, token, callback))
        }
    }

    fun uploadProductsToServer(host: String, token: String, products: List<Product>, ownerId: Int, callback: SyncActionCallback) {
        // An empty list is reported as success at once on the caller's thread. pendingUploads
        // stays unchanged, so product fetches are not held back.
        if (products.isEmpty()) {
            callback.onResult(true, "Tidak ada produk yang perlu disinkronkan.")
        } else {
            // Counted before the task is queued, so a fetchProductsFromServer call made right
            // after this one already sees the upload as pending. Nothing in this object lowers the
            // count again.
            pendingUploads.incrementAndGet()
            executor.execute(SyncActionTask(products, host, token, ownerId, callback))
        }
    }

    fun fetchIncomingTransfers(host: String, token: String, userId: Int, ownerId: Int, callback: IncomingTransfersCallback) {
        executor.execute(ServerRequestRunnable(host, token, userId, ownerId, callback, 2))
    }

    fun resolveUrl(baseUrl: String, endpoint: String): String? {
        var cleanBaseUrl = baseUrl.trimEnd('/')
        if (cleanBaseUrl.endsWith(".php")) {
            cleanBaseUrl = cleanBaseUrl.removeSuffix(".php")
        }
        if (cleanBaseUrl.endsWith(endpoint)) {
            return cleanBaseUrl
        }
        return if (cleanBaseUrl.endsWith("/api")) {
            "$cleanBaseUrl/$endpoint"
        } else {
            "$cleanBaseUrl/api/$endpoint"
        }
    }
}
