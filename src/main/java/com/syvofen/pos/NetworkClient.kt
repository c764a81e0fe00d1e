/*
 * Sends the point-of-sale app's requests to a PHP api.php back end and hands each result to a
 * callback. Each public call turns a server address into an api.php URL, runs one HTTP request
 * with HttpURLConnection on a background thread, parses the JSON or image reply and posts the
 * outcome through a main-looper Handler. The background thread is either the shared cached pool or
 * a new Thread per call. Two values are shared across all calls. currentOwnerId is read as
 * owner_id when a task builds its URL or body. pendingUploads is raised by uploadProductsToServer
 * and lowered by uploadProductsInBackground, and fetchProductsFromServer refuses to start while it
 * is above zero. Newer calls go through requestJson via postAction or fetchList, and the
 * ApiCallback, SyncProductCallback and SyncTransCallback overloads wrap the older callbacks to
 * change their shape.
 */
package com.syvofen.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Kotlin object is a single instance. Every caller therefore shares one executor, one
 * main-thread handler, one owner id and one upload counter. A change made through
 * setCurrentOwnerId or the counter affects requests started from any screen.
 */
object NetworkClient {
    // Gunakan CachedThreadPool — long-lived, reuse threads.
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * The handler is bound to the main looper, so each handler.post block runs on the UI thread.
     * That is how results computed on pool threads or raw Threads reach callbacks that may update
     * views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The counter is atomic because it is raised on the caller's thread in uploadProductsToServer
     * and lowered on a pool thread in the finally block of uploadProductsInBackground.
     * fetchProductsFromServer reads it to decide whether a fetch may start.
     */
    private val pendingUploads = AtomicInteger(0)
    /**
     * Starts at 1 and is sent as owner_id until setCurrentOwnerId changes it.
     */
    private var currentOwnerId: Int = 1

    /**
     * Asks for this product's stock in the current owner's other branches. fetchList runs the GET
     * on the executor and turns each data row into a CrossBranchStock. It posts either the list,
     * which may be empty, or a failure message to the main thread.
     */
    fun checkCrossBranchStock(
        baseUrl: String,
        token: String,
        productId: Int,
        callback: CrossBranchStockCallback
    ) {
        // The query leaves out the token because requestJson appends &token= itself. owner_id is
        // taken from currentOwnerId at the moment this string is built, which is on the caller's
        // thread.
        fetchList(baseUrl, token, "action=check_cross_branch_stock&product_id=$productId&owner_id=$currentOwnerId", {
            CrossBranchStock(it.optString("store_name"), it.optInt("stock"))
        }, callback::onResult)
    }

    /**
     * Cancels only part of an invoice. The items map goes from product id to the quantity being
     * cancelled. newTotalAmount is sent exactly as the caller computed it, and nothing on this
     * side checks it against the items.
     */
    fun partialCancelTransactionOnServer(
        baseUrl: String,
        token: String,
        invoiceNumber: String,
        cancelReason: String,
        userId: Int,
        newTotalAmount: Double,
        items: Map<Long, Int>,
        cancelledAt: String,
        callback: CancelTransactionCallback
    ) {
        executor.execute {
            // partialCancelOnServer takes the items map before invoiceNumber, so the argument
            // order here differs from this method's own parameter list. Keep the two in step when
            // adding parameters.
            partialCancelOnServer(
                baseUrl, token, items,
                invoiceNumber, cancelReason, userId, newTotalAmount, cancelledAt, callback
            )
        }
    }

    /**
     * Returns the live counter, not a snapshot. Any code that increments or decrements it changes
     * whether fetchProductsFromServer will run, so it must stay balanced the way
     * uploadProductsToServer and uploadProductsInBackground keep it.
     */
    fun getPendingUploads(): AtomicInteger {
        return pendingUploads
    }

    /**
     * Nothing is reported back to the caller. The default storeId of 0 leaves store_id out of the
     * request body, because logActivityOnServer adds that field only when the id is above zero.
     */
    fun logActivity(serverUrl: String, syncToken: String, userId: Int, action: String, details: String, storeId: Int = 0) {
        executor.execute {
            logActivityOnServer(serverUrl, syncToken, userId, action, details, storeId)
        }
    }

    /**
     * Unlike the other calls here, this one blocks: it connects, writes and reads on the calling
     * thread and returns the text directly. Android rejects network access on the main thread, so
     * callers must run it in the background. The result is the answer for status "success", the
     * server's message for status "error", and null otherwise.
     */
    fun askServerAi(baseUrl: String, token: String, storeId: Int, userRole: String, question: String): String? {
        try {
            var cleanBaseUrl = baseUrl.trimEnd('/')
            if (cleanBaseUrl.endsWith(".php")) cleanBaseUrl = cleanBaseUrl.substringBeforeLast("/")
            val apiUrlString = if (cleanBaseUrl.endsWith("/api")) "$cleanBaseUrl/api.php" else "$cleanBaseUrl/api/api.php"

            // Tambahkan owner_id ke URL
            val url = URL("$apiUrlString?action=ai_chat&store_id=$storeId&role=$userRole&token=$token&owner_id=$currentOwnerId")

            // storeId, userRole, token and owner_id are placed in the query string exactly as
            // given, without URL encoding. Only the question travels in the JSON body, where
            // JSONObject escapes quotes and line breaks.
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json")

            val body = JSONObject().apply { put("question", question) }
            val bodyStr = body.toString()

            // Writing the body sends the request, and use closes the stream afterwards. The
            // question is encoded as UTF-8 explicitly, so non-ASCII text arrives intact whatever
            // the platform charset is.
            conn.outputStream.use { it.write(bodyStr.toByteArray(Charsets.UTF_8)) }
            // Any status other than 200 returns null without reading the error body. The caller
            // sees the same null as for an exception or an unknown status.
            if (conn.responseCode != 200) {
                conn.disconnect()
                return null
            }

            // The whole body is read into one string before parsing. The connection is closed only
            // after this read succeeds.
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            // A body that is not a JSON object makes this constructor throw. The catch below
            // prints the exception and the method returns null.
            val responseJson = JSONObject(response)
            // Both branches return a String, so an error message and a real answer reach the
            // caller through the same return value. A status other than "success" or "error" falls
            // through to return null.
            if (responseJson.optString("status") == "success") {
                return responseJson.optString("answer")
            } else if (responseJson.optString("status") == "error") {
                return responseJson.optString("message")
            }
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    /**
     * The field is a plain var. A task reads it when it builds its URL or body on its own thread,
     * so a task queued before this call but not yet started uses the new value.
     */
    fun setCurrentOwnerId(ownerId: Int) {
        this.currentOwnerId = ownerId
    }

    fun getCurrentOwnerId(): Int = currentOwnerId

    /**
     * With a context and useCache set, a non-empty cached list is delivered at once and a quiet
     * refresh updates the cache for next time. Without them, or when the cache is missing, empty
     * or unreadable, the network fetch runs and the callback fires once with its result.
     */
    fun fetchStoresFromServer(
        baseUrl: String,
        token: String,
        callback: SyncStoresCallback,
        context: Context? = null,
        useCache: Boolean = false
    ) {
        // Pakai daftar toko dari cache bila ada, lalu segarkan diam-diam dari server
        if (context != null && useCache) {
            // This reads the same preferences file and key that fetchStoresFromServerTask and
            // fetchStoresSilentlyTask write. The cached text is therefore the raw data array from
            // the last successful get_stores reply.
            val prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
            val cachedStoresJson = prefs.getString("cached_stores_list", null)
            if (cachedStoresJson != null && cachedStoresJson.isNotEmpty()) {
                try {
                    // Rows are read with the same store_name key as the network path. is_frozen is
                    // read here from the cache, whereas the network path builds Store without it.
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
                    // An array that parses but holds no stores falls through to the network fetch
                    // below, as a parse error caught by the catch does.
                    if (storesList.isNotEmpty()) {
                        handler.post { callback.onResult(true, storesList, null) }
                        // The cached list has already been posted. Returning here keeps
                        // the request below from running and calling the callback a second
                        // time.
                        fetchStoresSilently(baseUrl, token, context)
                        return
                    }
                } catch (e: Exception) {
                    // A corrupt cache is only printed. Control then continues to the network
                    // fetch, so the callback still gets exactly one result.
                    e.printStackTrace()
                }
            }
        }
        // This is reached when the cache is off or yielded nothing. fetchStoresFromServerTask both
        // reports to the callback and rewrites the cache when it succeeds.
        executor.execute { fetchStoresFromServerTask(baseUrl, token, context, callback) }
    }

    /**
     * data is the reply's data object passed on unread. On success it can still be null when the
     * reply has no data object.
     */
    interface DashboardStatsCallback {
        fun onResult(success: Boolean, data: JSONObject?, message: String?)
    }

    /**
     * products is null on every failure path in this file and a list on success. The
     * SyncProductCallback overload turns that null into an empty list.
     */
    interface SyncProductsCallback {
        fun onResult(success: Boolean, products: List<Product>?, message: String?)
    }

    /**
     * transactions is null on failure. On success each Transaction carries its items and is marked
     * isSynced = 1 by fetchTransactionsFromServerTask.
     */
    interface SyncTransactionsCallback {
        fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?)
    }

    /**
     * logs is an empty list, not null, when a successful reply has no data array.
     */
    interface AuditLogsCallback {
        fun onResult(success: Boolean, logs: List<AuditLog>?, message: String?)
    }

    /**
     * The callback can fire from the cache path or the network path. In either case it fires once
     * per fetchStoresFromServer call.
     */
    interface SyncStoresCallback {
        fun onResult(success: Boolean, stores: List<Store>?, message: String?)
    }

    /**
     * Used for full cancels, partial cancels and markAsLunasToServer. message is never null here:
     * a missing server message becomes an empty string, and exceptions give a fixed text or
     * localizedMessage ?: "".
     */
    interface CancelTransactionCallback {
        fun onResult(success: Boolean, message: String)
    }

    /**
     * This is the shared result type for uploads, transfers, deletes and profile edits. message
     * can be null only on the exception path of updateBrandNameTask, which passes localizedMessage
     * through unchanged.
     */
    interface SyncActionCallback {
        fun onResult(success: Boolean, message: String?)
    }

    /**
     * data holds the reply's data object on success. On a failed JSON reply it holds the whole
     * reply object, and it is null for redirects, non-JSON bodies, empty bodies and exceptions.
     */
    interface LoginCallback {
        fun onResult(success: Boolean, data: JSONObject?, message: String?)
    }

    /**
     * The bitmap is decoded directly from the reply body. It is null whenever success is false.
     */
    interface DownloadProfileCallback {
        fun onResult(success: Boolean, bitmap: Bitmap?, message: String?)
    }

    /**
     * message is always a string. It comes from the server's message, an "HTTP Error" text, or the
     * connection error with the exception's text.
     */
    interface UploadProfileCallback {
        fun onResult(success: Boolean, message: String)
    }

    /**
     * On failure latestCode is 0 and the three strings are empty, with the reason in errorMsg. On
     * success errorMsg is null and missing fields have already been filled with the defaults in
     * checkUpdate.
     */
    interface UpdateCheckCallback {
        fun onResult(success: Boolean, latestCode: Int, latestName: String, downloadUrl: String, notes: String, errorMsg: String?)
    }

    /**
     * imageUrl is set only on success. It may be an empty string, because optString returns ""
     * when the reply has no image_url.
     */
    interface UploadProductPhotoCallback {
        fun onResult(success: Boolean, message: String, imageUrl: String?)
    }

    /**
     * Each BranchPerformance arrives with its defaults already applied by fetchBranchBattle. A
     * missing grade, for example, becomes "D".
     */
    interface BranchBattleCallback {
        fun onResult(success: Boolean, data: List<BranchPerformance>?, message: String?)
    }

    /**
     * transfers is null on failure. On success it may be an empty list, since a missing data array
     * is read as empty.
     */
    interface IncomingTransfersCallback {
        fun onResult(success: Boolean, transfers: List<IncomingTransfer>?, errorMessage: String?)
    }

    /**
     * ownerId fills the task's currentUserId slot and userId fills targetUserId. The request lists
     * the owner's users, and the result is the is_verified flag of the row whose id equals userId.
     */
    fun fetchUserVerificationStatus(baseUrl: String, token: String, userId: Int, ownerId: Int, callback: VerificationStatusCallback) {
        executor.execute { fetchUserVerificationStatusTask(baseUrl, token, ownerId, userId, callback) }
    }

    /**
     * A null isVerified with a null message means the user list arrived but had no matching id. A
     * null isVerified with a message means the request failed, although the exception path can
     * pass a null localizedMessage.
     */
    interface VerificationStatusCallback {
        fun onResult(isVerified: Boolean?, message: String?)
    }

    /**
     * The bitmap is compressed and Base64-encoded on the executor thread, not on the caller's
     * thread, so a large image does not block the UI here.
     */
    fun uploadProductPhoto(host: String, token: String, barcode: String, bitmap: Bitmap, callback: UploadProductPhotoCallback) {
        // resolveUrl already returns the full ".../api/api.php" URL, so
        // uploadProductPhotoInBackground appends only "?action=upload_product_photo".
        val baseUrl = resolveUrl(host, "api.php")
        if (baseUrl == null) {
            callback.onResult(false, "Server URL tidak valid", null)
        } else {
            executor.execute { uploadProductPhotoInBackground(baseUrl, token, bitmap, barcode, callback) }
        }
    }

    /**
     * forecasts holds one row per product as the server ranks them. Missing numeric fields are
     * already 0 and missing texts are "".
     */
    interface AiForecastCallback {
        fun onResult(success: Boolean, forecasts: List<AiForecast>?, errorMessage: String?)
    }


    /**
     * The list type is written with its full package name to refer to the top-level
     * CrossBranchStock class, not to any nested name.
     */
    interface CrossBranchStockCallback {
        fun onResult(success: Boolean, stocks: List<com.syvofen.pos.CrossBranchStock>?, errorMessage: String?)
    }

    /**
     * Reports an invoice as paid off. markAsLunasOnServer sends kasbonPaidAt as an empty string
     * when it is null.
     */
    fun markAsLunasToServer(
        baseUrl: String,
        token: String,
        invoiceNumber: String,
        userId: Int,
        kasbonPaidAt: String?,
        callback: CancelTransactionCallback
    ) {
        // The request runs on the executor, and the result is posted back through the handler by
        // the notifyMarkAsLunas helpers.
        executor.execute { markAsLunasOnServer(baseUrl, token, invoiceNumber, userId, kasbonPaidAt, callback) }
    }


    /**
     * A destProductId of 0 or less leaves dest_product_id out of the body; see transferStockTask.
     * quantity is sent as qty without any range check on this side.
     */
    fun transferStock(baseUrl: String, token: String, sourceStoreId: Int, destStoreId: Int, productId: Int, destProductId: Int, quantity: Int, userId: Int, callback: SyncActionCallback) {
        executor.execute {
            transferStockTask(baseUrl, token, sourceStoreId, destStoreId, productId, destProductId, quantity, userId, callback)
        }
    }

    /**
     * errorMessage can be null when the exception caught in downloadLogo has no message.
     */
    interface DownloadLogoCallback {
        fun onResult(success: Boolean, bitmap: Bitmap?, errorMessage: String?)
    }

    /**
     * An empty newPassword leaves both new_password and old_password out of the body. The other
     * fields, including empty ones, are always sent.
     */
    fun updateProfileToServer(baseUrl: String, token: String, userId: Int, newUsername: String, newPassword: String, oldPassword: String, nik: String, email: String, phone: String, dob: String, address: String, callback: SyncActionCallback) {
        executor.execute {
            // updateProfileTask takes the callback as its third argument, before userId. The order
            // therefore differs from this method's parameters, and a swap would not compile only
            // where the types differ.
            updateProfileTask(baseUrl, token, callback, userId, newUsername, newPassword, oldPassword, nik, email, phone, dob, address)
        }
    }

    /**
     * The owner id is sent as owner_id. updateBrandNameTask names that parameter userId but uses
     * it only for owner_id.
     */
    fun updateBrandNameToServer(baseUrl: String, token: String, ownerId: Int, brandName: String, callback: SyncActionCallback) {
        executor.execute { updateBrandNameTask(baseUrl, token, ownerId, brandName, callback) }
    }

    /**
     * transferId and userId become transfer_id and receiver_id in the JSON body built by
     * receiveStockTransferRequest.
     */
    fun receiveStockTransfer(host: String, token: String, transferId: Int, userId: Int, callback: SyncActionCallback) {
        executor.execute { receiveStockTransferRequest(host, token, transferId, userId, callback) }
    }

    /**
     * ownerId is sent as user_id by uploadProfileInBackground. The image goes as PNG in Base64
     * inside the JSON body.
     */
    fun uploadProfile(host: String, ownerId: Int, token: String, bitmap: Bitmap, callback: UploadProfileCallback) {
        val baseUrl = resolveUrl(host, "api.php")
        if (baseUrl == null) {
            callback.onResult(false, "Server URL tidak valid")
        } else {
            executor.execute { uploadProfileInBackground(baseUrl, token, bitmap, ownerId, callback) }
        }
    }

    /**
     * A full cancel goes through postAction: a JSON POST to action=cancel_transaction, run on the
     * executor. It succeeds only when the reply's status is "success", and the callback gets the
     * reply's message or the connection-failure text.
     */
    fun cancelTransactionOnServer(
        baseUrl: String,
        token: String,
        invoiceNumber: String,
        cancelReason: String,
        userId: Int,
        cancelledAt: String,
        callback: CancelTransactionCallback
    ) {
        // JSONObject.put returns the same object, so the chain below adds user_id and cancelled_at
        // to this very body. The final request holds all four fields.
        val body = JSONObject().put("invoice_number", invoiceNumber).put("cancel_reason", cancelReason)
        postAction(baseUrl, token, "action=cancel_transaction", body.put("user_id", userId).put("cancelled_at", cancelledAt), callback::onResult)
    }

    /**
     * limit and offset page through the results. The dates and payment method are added to the
     * query only when they are non-null and non-empty.
     */
    fun fetchTransactionsFromServer(serverUrl: String, token: String, storeId: Int, limit: Int, offset: Int, startDate: String? = null, endDate: String? = null, paymentMethod: String? = null, callback: SyncTransactionsCallback) {
        executor.execute {
            fetchTransactionsFromServerTask(serverUrl, token, storeId, limit, offset, startDate, endDate, paymentMethod, callback)
        }
    }

    /**
     * Each pair is a product id with the stock to assign in storeId.
     * saveStoreProductAssignmentsTask turns them into {"product_id", "stock"} rows in the same
     * order.
     */
    fun saveStoreProductAssignments(baseUrl: String, token: String, storeId: Int, assignments: List<Pair<Long, Int>>, callback: SyncActionCallback) {
        executor.execute { saveStoreProductAssignmentsTask(baseUrl, token, storeId, assignments, callback) }
    }

    /**
     * The login is tried as JSON first and retried once as form data after a 403; see
     * loginCashierOnServer.
     */
    fun loginCashier(baseUrl: String, token: String, username: String, password: String, callback: LoginCallback) {
        executor.execute { loginCashierOnServer(baseUrl, token, username, password, callback) }
    }

    /**
     * The string is sent unchanged as the image_base64 field. Nothing in this path encodes or
     * checks it.
     */
    fun uploadLogo(host: String, token: String, ownerId: Int, imageUrl: String, callback: SyncActionCallback) {
        executor.execute { uploadLogoInBackground(host, token, ownerId, imageUrl, callback) }
    }


    /**
     * With no transactions, this reports success at once on the caller's thread and sends no
     * request. Otherwise the result arrives later through the handler.
     */
    fun uploadTransactionsToServer(serverUrl: String, token: String, transactions: List<Transaction>, callback: SyncActionCallback) {
        // The empty case returns before anything is queued, so callers can rely on an immediate
        // callback for an empty list.
        if (transactions.isEmpty()) {
            callback.onResult(true, "Tidak ada transaksi yang perlu diunggah.")
        } else {
            executor.execute { uploadTransactionsInBackground(transactions, serverUrl, token, callback) }
        }
    }


    /**
     * With products to send, the upload counter is raised here, before queuing.
     * uploadProductsInBackground lowers it in its finally block.
     */
    fun uploadProductsToServer(host: String, token: String, products: List<Product>, storeId: Int, callback: SyncActionCallback) {
        // The empty case returns before the counter is touched, so no decrement is owed for it.
        if (products.isEmpty()) {
            callback.onResult(true, "Tidak ada produk yang perlu disinkronkan.")
        } else {
            // Counted before the task is queued, so a fetchProductsFromServer call made right
            // after this one already sees the upload as pending. uploadProductsInBackground lowers
            // the count again when it ends.
            pendingUploads.incrementAndGet()
            executor.execute { uploadProductsInBackground(products, host, token, storeId, callback) }
        }
    }


    fun resolveUrl(baseUrl: String, endpoint: String): String? {
        var cleanBaseUrl = baseUrl.trimEnd('/')
        // An address that already names the endpoint inside an api folder is returned after the
        // slash trim, so nothing is appended twice.
        if (cleanBaseUrl.endsWith("/api/$endpoint")) {
            return cleanBaseUrl
        }
        if (cleanBaseUrl.endsWith(".php")) {
            cleanBaseUrl = cleanBaseUrl.removeSuffix(".php")
        }
        if (cleanBaseUrl.endsWith(endpoint)) {
            return cleanBaseUrl
        }
        // An address already ending in /api only gains the endpoint. Any other address gains
        // "/api/" plus the endpoint.
        return if (cleanBaseUrl.endsWith("/api")) {
            "$cleanBaseUrl/$endpoint"
        } else {
            "$cleanBaseUrl/api/$endpoint"
        }
    }

        @JvmStatic
        fun checkUpdate(baseUrl: String, syncToken: String, callback: UpdateCheckCallback) {
                // The thread is started and left to finish on its own. The caller gets no handle,
                // so the check cannot be cancelled.
                Thread {
                    try {
                        var base = baseUrl.trimEnd('/')
                        if (base.endsWith(".php")) {
                            base = base.substringBeforeLast("/")
                        }
                        val apiUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                        val url = URL("$apiUrl?action=check_update")
                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "GET"
                        conn.connectTimeout = 15000
                        conn.readTimeout = 20000
                        // Only the X-Sync-Token header carries the token here. The query string
                        // holds nothing but the action.
                        conn.setRequestProperty("X-Sync-Token", syncToken)

                        // Any status other than 200 gives the same generic connection message as
                        // an exception, so the two cannot be told apart in the callback.
                        if (conn.responseCode == 200) {
                            // readLine drops line breaks, so the body is joined into one line
                            // before it is parsed as JSON. The same read loop recurs in many
                            // methods below.
                            val reader = BufferedReader(InputStreamReader(conn.inputStream))
                            val sb = StringBuilder(); var line: String?
                            while (reader.readLine().also { line = it } != null) sb.append(line)
                            reader.close()
                            val resp = JSONObject(sb.toString())
                            if (resp.optString("status") == "success") {
                                // Missing fields fall back to defaults instead of failing. A reply
                                // of {"status":"success"} alone still reports success with code 1
                                // and name "1.0".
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

        /**
         * Only owner_id is sent; this call carries no token in either the query or a header. The
         * body is decoded directly as an image, so a 200 reply that is not an image, such as a
         * JSON error, ends in "Failed to decode bitmap".
         */
        @JvmStatic
        fun downloadLogo(baseUrl: String, ownerId: Int, callback: DownloadLogoCallback) {
            Thread {
                try {
                    var base = baseUrl.trimEnd('/')
                    if (base.endsWith(".php")) {
                        base = base.substringBeforeLast("/")
                    }
                    val cleanUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                    // owner_id is inserted as a plain integer, so it needs no encoding.
                    val url = URL("${cleanUrl}?action=get_logo&owner_id=${ownerId}")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 20000
                    conn.readTimeout = 20000
                    val responseCode = conn.responseCode
                    if (responseCode == 200) {
                        val inputStream = conn.inputStream
                        // decodeStream returns null for data it cannot decode, and that case is
                        // handled just below.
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

        // Memakai api.php yang di-resolve dari URL server
        @JvmStatic
        fun downloadProfile(baseUrl: String, userId: Int, callback: DownloadProfileCallback) {
            // The URL is built with resolveUrl rather than the inline builder, so a .php address
            // resolves differently from downloadLogo; see resolveUrl. No token is sent.
            Thread {
                try {
                    // The address text is resolved first, and user_id is added as a plain integer.
                    val url = URL("${resolveUrl(baseUrl, "api.php")}?action=get_profile&user_id=$userId")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    // Every non-200 status is reported as "not found", including server errors, so
                    // the callback message does not show the actual code.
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

    /**
     * storeId and userId default to 0 and 1 when the caller omits them, and both are always sent
     * in the body. The whole request runs on a new Thread.
     */
    fun deleteProduct(baseUrl: String, syncToken: String, productId: Int, storeId: Int = 0, userId: Int = 1, callback: SyncActionCallback) {
        Thread {
            try {
                var base = baseUrl.trimEnd('/')
                if (base.endsWith(".php")) {
                    base = base.substringBeforeLast("/")
                }
                val apiUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                // The token goes both in the query and in the X-Sync-Token header.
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

                // Kotlin's toByteArray() with no argument encodes as UTF-8, so the JSON bytes
                // match the declared content type.
                conn.outputStream.use { it.write(payload.toByteArray()) }

                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val sb = StringBuilder(); var line: String?
                    while (reader.readLine().also { line = it } != null) sb.append(line)
                    reader.close()
                    val resp = JSONObject(sb.toString())
                    // A reply without a status counts as "error". Only an explicit "success"
                    // reports true, with the server's message or "" as the text.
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
                // Every exception lands here, including a malformed JSON reply, so a bad body is
                // reported as a connection failure.
                handler.post { callback.onResult(false, "Gagal Menyambung ke server") }
            }
        }.start()
    }

    // Memfetch daftar AI Forecast dari API
    fun fetchAiForecast(baseUrl: String, syncToken: String, storeId: Int, startDate: String = "", endDate: String = "", callback: AiForecastCallback) {
        // The default empty dates are still URL-encoded and sent as empty start_date and end_date
        // parameters.
        Thread {
            try {
                var base = baseUrl.trimEnd('/')
                if (base.endsWith(".php")) {
                    base = base.substringBeforeLast("/")
                }
                val apiUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                // URLEncoder turns spaces into '+' and escapes '&', so a date text cannot break
                // the query string.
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
                        // getJSONArray throws when data is missing, and the catch reports that as
                        // a connection failure. fetchAuditLogs and fetchList instead read a
                        // missing array as empty.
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

    /**
     * limit defaults to 250 and offset to 0. Raise offset by limit to fetch the next page. storeId
     * 0 is sent as is, and the role and user id travel in the query without encoding.
     */
    fun fetchAuditLogs(baseUrl: String, syncToken: String, requestUserId: Int, requestRole: String, callback: AuditLogsCallback, storeId: Int = 0, limit: Int = 250, offset: Int = 0) {
        Thread {
            try {
                var base = baseUrl.trimEnd('/')
                if (base.endsWith(".php")) {
                    base = base.substringBeforeLast("/")
                }
                val apiUrl = if (base.endsWith("/api")) "$base/api.php" else "$base/api/api.php"
                // The token goes only in the query; this request sets no X-Sync-Token header.
                val url = URL("$apiUrl?action=get_audit_logs&token=$syncToken&request_role=$requestRole" +
                        "&request_user_id=$requestUserId&store_id=$storeId&limit=$limit&offset=$offset")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 20000
                conn.readTimeout = 25000
                // HttpURLConnection keeps the status after the first read, so reading responseCode
                // again inside the posted message gives the same value.
                if (conn.responseCode != 200) {
                    handler.post { callback.onResult(false, null, "HTTP ${conn.responseCode}") }
                    return@Thread
                }
                // The reply is read with readText, which keeps line breaks, unlike the readLine
                // loops elsewhere. JSON parsing works either way.
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val resp = JSONObject(body)
                if (resp.optString("status") == "success") {
                    val data = resp.optJSONArray("data")
                    val logs = ArrayList<AuditLog>()
                    if (data != null) {
                        for (i in 0 until data.length()) {
                            val item = data.getJSONObject(i)
                            // user_name falls back to username and then to "Unknown", so rows from
                            // either field name still show a person.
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
                // e.message can be null, so on this path the callback may get a null message
                // instead of the fixed connection text used elsewhere.
                handler.post { callback.onResult(false, null, e.message) }
            }
        }.start()
    }

    @Synchronized
    fun fetchMasterProductsFromServer(baseUrl: String, syncToken: String, callback: SyncProductsCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                // No store_id is sent. This is the owner-wide product list, scoped by
                // currentOwnerId alone.
                val urlString = "$finalUrl?action=get_master_products&token=$syncToken&owner_id=$currentOwnerId"
                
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
                            // barcode, image and the dates are checked with isNull first, because
                            // org.json turns a JSON null into the text "null" for getString and
                            // optString. name uses getString, so a row without a name throws and
                            // the whole fetch fails.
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

    /**
     * The pending check runs under the lock before any thread starts. The wait applies to this
     * call only, with no retry.
     */
    @Synchronized
    fun fetchProductsFromServer(baseUrl: String, syncToken: String, storeId: Int = 0, callback: SyncProductsCallback) {
        // While any product upload is counted as pending, no server fetch is started, so the
        // fetched list cannot overwrite local edits that are still on their way up.
        if (pendingUploads.get() > 0) {
            // The failure is posted rather than called directly, so even this early refusal
            // reaches the callback on the main thread after this method returns.
            handler.post { callback.onResult(false, null, "Upload produk masih berjalan, coba lagi sebentar.") }
            return
        }
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                // The default storeId 0 is still sent as store_id=0, together with owner_id from
                // currentOwnerId.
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
                            // Unlike the master list, each product gets a storeId: the row's
                            // store_id, or the requested storeId when the row has none.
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


    /**
     * This version uses the ownerId argument, not currentOwnerId. A missing data array counts as
     * an empty list, not as an error.
     */
    @Synchronized
    fun fetchIncomingTransfers(baseUrl: String, syncToken: String, storeId: Int, ownerId: Int, callback: IncomingTransfersCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }; val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                // The action is get_incoming_transfers. The overload with StockTransfersCallback
                // near the end of the object calls get_stock_transfers instead.
                val urlString = "$finalUrl?action=get_incoming_transfers&token=$syncToken&store_id=$storeId&owner_id=$ownerId"
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"; connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setRequestProperty("X-Sync-Token", syncToken)
                if (connection.responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream)); val response = StringBuilder(); var line: String?; while (reader.readLine().also { line = it } != null) response.append(line); reader.close()
                    val jsonObj = JSONObject(response.toString())
                    if (jsonObj.optString("status") == "success") {
                        // A null from optJSONArray is replaced with an empty array, so a success
                        // reply without data gives an empty list.
                        val dataArray = jsonObj.optJSONArray("data") ?: JSONArray(); val list = mutableListOf<IncomingTransfer>()
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            list.add(IncomingTransfer(item.optInt("id"), item.optInt("source_store_id"), item.optString("source_store_name"), item.optInt("dest_store_id"), item.optInt("product_id"), item.optInt("dest_product_id"), item.optString("product_name"), item.optInt("qty"), item.optString("status"), item.optString("created_at")))
                        }
                        handler.post { callback.onResult(true, list, null) }
                    } else handler.post { callback.onResult(false, null, jsonObj.optString("message", "Gagal mengambil data")) }
                } else handler.post { callback.onResult(false, null, "Server merespon dengan kode: ${connection.responseCode}") }
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace(); handler.post { callback.onResult(false, null, "Gagal Menyambung ke server") } }
        }.start()
    }


    /**
     * Sends the current owner's branch comparison query. period and mode are added unencoded, and
     * dates are added only as a pair.
     */
    @Synchronized
    fun fetchBranchBattle(baseUrl: String, startDate: String, endDate: String, syncToken: String, period: String, mode: String, callback: BranchBattleCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                
                var dateParams = ""
                // Both dates must be non-empty for either to be sent. A start date without an end
                // date is dropped, and the period parameter alone decides the range.
                if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                    val encodedStart = java.net.URLEncoder.encode(startDate, "UTF-8")
                    val encodedEnd = java.net.URLEncoder.encode(endDate, "UTF-8")
                    dateParams = "&start_date=$encodedStart&end_date=$encodedEnd"
                }

                // dateParams is empty when the dates were skipped, so the URL then ends after
                // mode.
                val urlString = "$finalUrl?action=get_branch_battle&token=$syncToken&owner_id=$currentOwnerId&period=$period&mode=$mode$dateParams"
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setConnectTimeout(20000)
                connection.setReadTimeout(25000)
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Sync-Token", syncToken)

                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    val jsonObj = JSONObject(response)
                    if (jsonObj.optString("status") == "success") {
                        val dataArray = jsonObj.getJSONArray("data")
                        val list = mutableListOf<BranchPerformance>()
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // Every field has a default, so a sparse row still becomes a full
                            // BranchPerformance. For example, a row with only a name gets revenue
                            // 0.0 and grade "D" with "Kurang".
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
     * Lists the stores visible to the token so they can be pulled locally. With verifyOwnership,
     * the scan stops at the first store whose owner_id is neither 0 nor fallbackOwnerId. For
     * example, fallbackOwnerId 5 and rows owned by 0, 5 and 7 stop at the third row and report 7
     * as the server owner id.
     */
    @Synchronized
    fun fetchRemoteStoresForPull(baseUrl: String, syncToken: String, fallbackOwnerId: Int, verifyOwnership: Boolean, callback: StoreOperationCallback) {
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                // The query carries the token but no owner_id, so the server decides which stores
                // come back.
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
                            
                            // An owner_id of 0 never counts as a mismatch. Rows without an owner
                            // pass the check whatever fallbackOwnerId is.
                            if (verifyOwnership && sId != fallbackOwnerId && sId != 0) { 
                                ownerMismatch = true
                                dbOwnerId = sId
                                break 
                            }
                            
                            // A missing is_active reads as 1, so such a store is kept active. Only
                            // an explicit value other than 1 freezes it.
                            val isActive = kotlin.runCatching {
                                item.optInt("is_active", 1) == 1
                            }.getOrDefault(true)
                            
                            // The server id becomes the store id; an inactive store is kept as
                            // frozen.
                            storeList.add(Store(
                                id = item.optInt("id"),
                                storeName = item.optString("name", ""),
                                address = item.optString("address", ""),
                                isFrozen = if (isActive) 0 else 1
                            ))
                        }
                        
                        // On a mismatch the partial list is thrown away and only the server's
                        // owner id is returned. Stores read before the mismatching row are not
                        // delivered.
                        if (ownerMismatch) {
                            handler.post { callback.onComplete(false, "Owner ID mismatch. Server owner ID: $dbOwnerId, Login owner ID: $fallbackOwnerId", null, dbOwnerId) }
                        } else {
                            // serverOwnerId is 0 on every path except a mismatch, so callers
                            // should read it only when the mismatch message comes back.
                            handler.post { callback.onComplete(true, "Data check complete", storeList, 0) }
                        }
                        
                    } else handler.post { callback.onComplete(false, jsonObj.optString("message", "Gagal mengambil data"), null, 0) }
                } else handler.post { callback.onComplete(false, "Server merespon dengan kode: ${connection.responseCode}", null, 0) }
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace(); handler.post { callback.onComplete(false, "Gagal Menyambung ke server", null, 0) } }
        }.start()
    }

    /**
     * The default arguments let callers report failure with just success and message. On failure,
     * scopeCode and permissionCodes stay null.
     */
    interface StoreSyncCallback {
        fun onResult(success: Boolean, message: String, scopeCode: String? = null, permissionCodes: List<String>? = null)
    }

    // Fungsi Sync BlackBox
    @Synchronized
    fun syncBlackBoxToServer(baseUrl: String, payload: JSONObject, syncToken: String) {
        // Fire-and-forget. The payload is posted to the bare api.php URL with no action or token
        // in the query, only the X-Sync-Token header. The reply is never read, and errors are only
        // printed.
        Thread {
            try {
                val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
                val finalUrl = if(cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
                val connection = URL(finalUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("X-Sync-Token", syncToken)
                connection.setConnectTimeout(10000)
                connection.setReadTimeout(15000)
                
                // An OutputStreamWriter without a charset uses the platform default, which is
                // UTF-8 on Android.
                val writer = java.io.OutputStreamWriter(connection.outputStream)
                writer.write(payload.toString())
                writer.flush()
                
                // Reading responseCode is what sends the request and waits for the status line;
                // the value itself is discarded.
                connection.responseCode // Trigger request
                connection.disconnect()
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    /**
     * Pushes local stores to the server, then writes the server's ids back into the local database
     * before reporting. The database is read and written on this background Thread, not on the
     * caller's thread.
     */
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

                // targetOwnerId above 0 selects that owner's stores. Otherwise all active stores
                // are sent. owner_id in each row still comes from currentOwnerId, not from
                // targetOwnerId.
                val localStores = if (targetOwnerId > 0) {
                    dbHelper.getStoresByOwner(targetOwnerId)
                } else {
                    dbHelper.getActiveStores(null, null)
                }

                val jsonArray = org.json.JSONArray()
                for (store in localStores) {
                    val obj = JSONObject()
                    obj.put("id", store.id)
                    // id and local_id both carry the local id, so the reply's local_id can be
                    // matched back to the row that was sent.
                    obj.put("local_id", store.id)
                    obj.put("owner_id", currentOwnerId)
                    obj.put("name", store.storeName)
                    obj.put("address", store.address)
                    // is_active is the inverse of isFrozen: 0 gives 1, and any other value gives
                    // 0.
                    obj.put("is_active", if (store.isFrozen == 0) 1 else 0)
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
                            // Each reply row pairs a local id with the server's id, and
                            // updateStoreRemoteId records it. Missing ids read as 0 through
                            // optInt.
                            dbHelper.updateStoreRemoteId(syncJson.optInt("local_id"), syncJson.optInt("remote_id"))
                        }
                        // With null as the fallback, optString returns null when scope_code is
                        // absent. The callback then gets null rather than an empty string.
                        val scopeCode = jsonObj.optString("scope_code", null)
                        val rawPermissionCodes = jsonObj.optJSONArray("permission_codes")
                        val permissionCodes = mutableListOf<String>()
                        if (rawPermissionCodes != null) {
                            for (index in 0 until rawPermissionCodes.length()) {
                                // Codes are trimmed and blanks are dropped. For example, [" A ",
                                // "", "B"] becomes ["A", "B"]. A missing array gives an empty
                                // list, not null.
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


@Synchronized
fun fetchDashboardStatsFromServer(baseUrl: String, syncToken: String, storeId: Int, startDate: String? = null, endDate: String? = null, chartRange: String? = null, callback: DashboardStatsCallback, topMonths: Int = 0, filterType: String? = null) {
    Thread {
        try {
            val cleanUrl = baseUrl.trimEnd('/').let { if (it.endsWith(".php")) it.substringBeforeLast("/") else it }
            val finalUrl = if (cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
            var urlString = "$finalUrl?action=get_dashboard_stats&token=$syncToken&store_id=$storeId&owner_id=$currentOwnerId"
            // Only non-empty values are added, so passing null or "" for a filter leaves it out of
            // the query entirely.
            if (!startDate.isNullOrEmpty()) urlString += "&start_date=${java.net.URLEncoder.encode(startDate, "UTF-8")}"
            if (!endDate.isNullOrEmpty()) urlString += "&end_date=${java.net.URLEncoder.encode(endDate, "UTF-8")}"
            if (!chartRange.isNullOrEmpty()) urlString += "&chart_range=$chartRange"
            if (topMonths > 0) urlString += "&top_months=$topMonths"
            if (!filterType.isNullOrEmpty()) urlString += "&filter_type=$filterType"
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setConnectTimeout(20000)
            connection.setReadTimeout(25000)
            // A non-200 status returns early through return@Thread, and the message carries only
            // the code.
            if (connection.responseCode != 200) {
                handler.post { callback.onResult(false, null, "HTTP ${connection.responseCode}") }
                return@Thread
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val jsonObj = org.json.JSONObject(body)
            if (jsonObj.optString("status") == "success") {
                // Success passes the data object unread. It may be null when the reply lacks data,
                // and the callback must then handle null on success.
                handler.post { callback.onResult(true, jsonObj.optJSONObject("data"), null) }
            } else {
                handler.post { callback.onResult(false, null, jsonObj.optString("message")) }
            }
        } catch (e: Exception) {
            handler.post { callback.onResult(false, null, e.message) }
        }
    }.start()
}

    /**
     * Runs on the executor. It fetches get_stores for currentOwnerId, rewrites the cached array on
     * success, and then builds the Store list for the callback.
     */
    private fun fetchStoresFromServerTask(serverUrl: String, syncToken: String, context: Context?, callback: SyncStoresCallback) {
        try {
            var baseUrl = serverUrl.trimEnd('/')
            if (baseUrl.endsWith(".php", ignoreCase = true)) baseUrl = baseUrl.substringBeforeLast("/")
            val endpoint = if (baseUrl.endsWith("/api")) "$baseUrl/api.php" else "$baseUrl/api/api.php"
            val url = URL("$endpoint?action=get_stores&token=$syncToken&owner_id=${currentOwnerId}")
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
                    // getJSONArray throws when data is missing, and the catch reports that as a
                    // connection failure without touching the cache.
                    val dataArray = jsonResponse.getJSONArray("data")

                    // Simpan data ke SharedPreferences
                    if (context != null) {
                        // The raw array is saved before the list is built, so the cache holds
                        // exactly what the server sent. apply writes it asynchronously without
                        // blocking this thread.
                        context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
                            .edit().putString("cached_stores_list", dataArray.toString()).apply()
                    }

                    val storeList = arrayListOf<Store>()
                    for (i in 0 until dataArray.length()) {
                        val storeObj = dataArray.getJSONObject(i)
                        // Stores from this path carry id, name, address and phone. is_frozen is
                        // not read here, although the cache path reads it.
                        storeList.add(
                            Store(
                                id = storeObj.optInt("id", 0),
                                storeName = storeObj.optString("store_name", ""),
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
     * Queues the cache refresh used after a cached list has been delivered; no callback is
     * involved.
     */
    private fun fetchStoresSilently(serverUrl: String, syncToken: String, context: Context) {
        executor.execute { fetchStoresSilentlyTask(serverUrl, syncToken, context) }
    }

    /**
     * Updates only the cached array. A non-200 reply, a non-success status or an exception leaves
     * the old cache in place, and nobody is told. The timeouts are shorter than those of the main
     * fetch.
     */
    private fun fetchStoresSilentlyTask(serverUrl: String, syncToken: String, context: Context) {
        try {
            var baseUrl = serverUrl.trimEnd('/')
            if (baseUrl.endsWith(".php", ignoreCase = true)) baseUrl = baseUrl.substringBeforeLast("/")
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
                if (jsonResponse.optString("status") == "success") {
                    val dataArray = jsonResponse.getJSONArray("data")
                    context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("cached_stores_list", dataArray.toString())
                        .apply()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the executor and turns each transaction row, with its nested items, into Transaction
     * and TransactionItem objects. Any missing required field fails the whole batch.
     */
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
            if (baseUrl.endsWith(".php", ignoreCase = true)) baseUrl = baseUrl.substringBeforeLast("/")
            val endpoint = if (baseUrl.endsWith("/api")) "$baseUrl/api.php" else "$baseUrl/api/api.php"
            var urlString = "$endpoint?action=get_transactions&token=$syncToken&store_id=$storeId&owner_id=${currentOwnerId}&limit=$limit&offset=$offset"

            // The dates and payment method are inserted as given, without URL encoding, unlike the
            // dashboard call.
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
                        // getJSONArray throws when a transaction has no items array, which fails
                        // the whole fetch as a connection error.
                        val itemsArray = txObj.getJSONArray("items")
                        val items = arrayListOf<TransactionItem>()
                        for (j in 0 until itemsArray.length()) {
                            val itemObj = itemsArray.getJSONObject(j)
                            // transactionId is taken from the parent transaction's id, since the
                            // item rows themselves are not read for it.
                            items.add(TransactionItem(
                                id = itemObj.optLong("id", 0L),
                                transactionId = txObj.optLong("id", 0L),
                                productId = itemObj.optLong("product_id", 0L),
                                productBarcode = itemObj.optString("barcode", null),
                                productName = itemObj.optString("product_name", itemObj.optString("name", "Unknown Product")),
                                quantity = itemObj.optInt("quantity", 0),
                                price = itemObj.optDouble("price", 0.0),
                                subtotal = itemObj.optDouble("subtotal", 0.0),
                                buyPrice = itemObj.optDouble("buy_price", 0.0),
                                discount = itemObj.optDouble("discount", 0.0),
                                returnedQuantity = itemObj.optInt("returned_quantity", itemObj.optInt("returned_qty", 0)),
                                note = itemObj.optString("note", ""),
                                negoPrice = itemObj.optDouble("nego_price", 0.0)
                            ))
                        }

                        // invoice_number and total_amount use the throwing getters, so either
                        // missing ends the fetch. cash_received defaults to the total: a total of
                        // 25000 with no cash field gives cashReceived 25000 and changeReturned 0.
                        // "kasbon" in any letter case becomes "Kasbon", and createdAt falls back
                        // to tx_date. The "null" checks drop the text org.json produces for a JSON
                        // null.
                        transactionList.add(Transaction(
                            id = txObj.optLong("id", 0L),
                            invoiceNumber = txObj.getString("invoice_number"),
                            totalAmount = txObj.getDouble("total_amount"),
                            cashReceived = txObj.optDouble("cash_received", txObj.getDouble("total_amount")),
                            changeReturned = txObj.optDouble("change_returned", 0.0),
                            paymentMethod = txObj.optString("payment_method", "CASH").let { m ->
                                if (m.equals("kasbon", ignoreCase = true)) "Kasbon" else m
                            },
                            createdAt = txObj.optString("created_at").takeIf { it.isNotEmpty() } ?: txObj.optString("tx_date", ""),
                            isSynced = 1,
                            storeId = txObj.optInt("store_id", storeId),
                            cashierUserId = txObj.optInt("cashier_user_id", 0),
                            status = txObj.optString("status", "Completed"),
                            cancelReason = txObj.optString("cancel_reason", null),
                            discount = txObj.optDouble("discount", 0.0),
                            customerName = txObj.optString("customer_name", null).takeIf { it != null && it.isNotEmpty() && it != "null" },
                            cashierName = txObj.optString("cashier_name", "").takeIf { it.isNotEmpty() },
                            cashierPhone = txObj.optString("cashier_phone", "").takeIf { it.isNotEmpty() },
                            storeName = txObj.optString("store_name", "").takeIf { it.isNotEmpty() },
                            storeAddress = txObj.optString("store_address", "").takeIf { it.isNotEmpty() },
                            storePhone = txObj.optString("store_phone", "").takeIf { it.isNotEmpty() },
                            isKasbonPaid = txObj.optInt("is_paid", 0),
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

    /**
     * Fetches the user list for the owner in currentUserId and searches it for targetUserId.
     * Finding nobody is not an error: the callback gets null with no message.
     */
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
            // currentUserId holds the owner id passed in by fetchUserVerificationStatus, so the
            // owner_id parameter here is the owner's id.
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
                    val dataArray = jsonResponse.optJSONArray("data") ?: JSONArray()
                    var foundStatus: Boolean? = null
                    for (i in 0 until dataArray.length()) {
                        val userObj = dataArray.getJSONObject(i)
                        // Rows without an id read as -1, so they match only when targetUserId is
                        // itself -1.
                        val uid = userObj.optInt("id", -1)
                        if (uid == targetUserId) {
                            foundStatus = userObj.optInt("is_verified", 0) == 1
                            break
                        }
                    }
                    // foundStatus is true only when is_verified is 1, false for any other value,
                    // and null when no row matched.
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
                callback.onResult(null, e.localizedMessage)
            }
        }
    }

    /**
     * Fire-and-forget POST ke action=log_activity. Tidak ada callback ke UI,
     * semua error diabaikan.
     * Harus dipanggil dari background thread (Thread {} / executor lain).
     */
    private fun logActivityOnServer(baseUrl: String, token: String, userId: Int, action: String, details: String, storeId: Int) {
        // Runs on the executor. Timeouts are 5 seconds so a slow server frees the pool thread
        // quickly. The reply is never read.
        try {
            var cleanUrl = baseUrl.trimEnd('/')
            if (cleanUrl.endsWith(".php")) cleanUrl = cleanUrl.substringBeforeLast("/")
            val endpoint = if (cleanUrl.endsWith("/api")) "$cleanUrl/api.php" else "$cleanUrl/api/api.php"
            val urlStr = "$endpoint?action=log_activity&token=$token"

            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // The short timeouts bound how long a lost log entry can hold a thread: at most
                // about 5 seconds to connect and 5 to read.
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject().apply {
                put("user_id", userId)
                put("action", action)
                put("details", details)
                // store_id is added only for positive ids, so 0 and negative values leave the
                // field out.
                if (storeId > 0) put("store_id", storeId)
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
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
        // Runs on the executor. It sends one request, or two when the first gets a 403, and then
        // sorts the outcome into no body, redirect, non-JSON, success or failure. Each outcome
        // posts exactly one notify helper.
        try {
            var cleanUrl = baseUrl.trimEnd('/')
            if (cleanUrl.endsWith(".php")) {
                cleanUrl = cleanUrl.substringBeforeLast("/")
            }
            val endpoint = if (cleanUrl.endsWith("/api")) "$cleanUrl/api.php"
                           else "$cleanUrl/api/api.php"
            val urlLogin = "$endpoint?action=login&token=$token"

            Log.d("LOGIN_DEBUG", "Target URL: $endpoint?action=login")

            // The first attempt sends JSON. Only a 403 triggers a second attempt with form
            // encoding, and that result replaces the first completely, code and body alike.
            var (code, responseStr) = doLoginRequest(urlLogin, token, username, password, isRetry = false)
            if (code == 403) {
                Log.d("LOGIN_DEBUG", "403 dari JSON POST, coba form-encoded...")
                val result = doLoginRequest(urlLogin, token, username, password, isRetry = true)
                code = result.first
                responseStr = result.second
            }

            // A null body means the error stream was null for this status. Any code other than 200
            // with an empty reply lands here.
            if (responseStr == null) {
                handler.post { notifyNoServerResponse(callback, code) }
                return
            }

            // Handle redirect 3xx
            if (responseStr.startsWith("REDIRECT:")) {
                // doLoginRequest marks 3xx replies with this prefix. The text after it is the
                // Location header, or "unknown" when that header is absent.
                val target = responseStr.removePrefix("REDIRECT:")
                handler.post { notifyLoginRedirect(callback, target) }
                return
            }

            // Validasi JSON sebelum parse
            if (!responseStr.startsWith("{") && !responseStr.startsWith("[")) {
                // A body not starting with { or [ is shown as a one-line preview of at most 150
                // characters, together with the full login URL.
                val lines = responseStr.take(150).replace("\n", " ")
                handler.post { notifyNonJsonResponse(callback, code, urlLogin, lines) }
                return
            }

            val jsonRes = JSONObject(responseStr)
            val status = jsonRes.optString("status", "")
            val msgServer = jsonRes.optString("message", "")

            // Success needs both status "success" and HTTP 200. A JSON body with any other status
            // or code goes to notifyLoginFailure with the whole reply object.
            if (status == "success" && code == 200) {
                val data = jsonRes.optJSONObject("data")
                handler.post { notifyLoginSuccess(callback, data) }
            } else {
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
        // Sends a single login attempt and returns the status with the trimmed body, or with a
        // "REDIRECT:" marker for 3xx replies. It blocks and throws on network errors, which
        // loginCashierOnServer catches.
        val conn = (URL(urlLogin).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 25000
            // Redirects are not followed, so a 3xx reaches the code below and its target can be
            // shown to the user.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Sync-Token", token)
            setRequestProperty("User-Agent", "SyvoFenPOS/1.0 Android")
            doOutput = true
        }

        if (isRetry) {
            // Format 2: application/x-www-form-urlencoded
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // URLEncoder uses form encoding. For example, username "a b&c" is sent as
            // "username=a+b%26c", so symbols in credentials cannot split the fields.
            val bodyStr = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
            conn.outputStream.write(bodyStr.toByteArray(StandardCharsets.UTF_8))
        } else {
            // Format 1: application/json
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val payload = JSONObject().apply {
                put("username", username)
                put("password", password)
            }
            val os = OutputStreamWriter(conn.outputStream, "UTF-8")
            os.write(payload.toString())
            os.flush()
            os.close()
        }

        val code = conn.responseCode
        Log.d("LOGIN_DEBUG", "HTTP Code (formEncoded=$isRetry): $code")

        // Handle redirect 3xx
        if (code in 300..399) {
            // A redirect without a Location header is still reported, with "unknown" as its
            // target.
            val location = conn.getHeaderField("Location") ?: "unknown"
            Log.d("LOGIN_DEBUG", "Redirect to: $location")
            conn.disconnect()
            return Pair(code, "REDIRECT:$location")
        }

        // Non-200 bodies come from errorStream, which can be null. That case ends as a null
        // responseStr and the "no response" message.
        val inputStream = if (code == 200) conn.inputStream else conn.errorStream
        // trim removes leading whitespace, so a JSON body that starts with a newline still passes
        // the { check in loginCashierOnServer.
        val responseStr = inputStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText().trim() }
        conn.disconnect()

        Log.d("LOGIN_DEBUG", "Response[$code]: ${responseStr?.take(200)}")
        return Pair(code, responseStr)
    }

    // ============================================================
    // HELPER: NOTIFIKASI CALLBACK KE UI THREAD
    // ============================================================
    private fun notifyNoServerResponse(callback: LoginCallback, code: Int) {
        // These notify helpers are called inside handler.post blocks, so each runs on the main
        // thread and invokes the callback once.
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
        // An empty server message is replaced with the wrong-credentials text. The reply object is
        // still passed along so the caller can read other fields.
        callback.onResult(false, jsonRes, msgServer.ifEmpty { "Username atau password salah." })
    }

    private fun notifyConnectionFailed(callback: LoginCallback) {
        callback.onResult(false, null, "Gagal Menyambung ke server")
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
        // Runs on the executor. It posts the invoice, user and paid time as JSON, and reads the
        // error body for non-200 replies so the server's reason can reach the user.
        try {
            var cleanUrl = baseUrl.trimEnd('/')
            if (cleanUrl.endsWith(".php")) {
                cleanUrl = cleanUrl.substringBeforeLast("/")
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
            // A null paid time is sent as an empty string, so the field is always present in the
            // body.
            requestObj.put("kasbon_paid_at", kasbonPaidAt ?: "")

            val outputStream = connection.outputStream
            outputStream.use { it.write(requestObj.toString().toByteArray(StandardCharsets.UTF_8)) }

            val responseCode = connection.responseCode

            // For a non-200 reply the JSON body is read from the error stream, so the server's
            // message still reaches the callback. A null error stream gives only "HTTP" and the
            // code.
            val inputStream = if (responseCode == 200) connection.inputStream else connection.errorStream
            if (inputStream == null) {
                handler.post { notifyMarkAsLunasHttpError(callback, responseCode) }
            } else {
                val responseStr = inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                // A non-JSON body throws here. The catch then reports the exception's localized
                // text, or "" when there is none.
                val responseJson = JSONObject(responseStr)

                val status = responseJson.optString("status", "")
                val msg = responseJson.optString("message", "")

                // status "success" alone is not enough: a success body returned with a non-200
                // code is still reported as a failure.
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
        callback.onResult(false, e.localizedMessage ?: "")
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
        // Runs on the executor. It follows the same send, stream choice and parse steps as
        // markAsLunasOnServer, with the cancelled items added as an array.
        try {
            var cleanUrl = baseUrl.trimEnd('/')
            if (cleanUrl.endsWith(".php")) {
                cleanUrl = cleanUrl.substringBeforeLast("/")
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
            // Each map entry becomes one row, in the map's iteration order. For example, {12=2,
            // 40=1} becomes [{"product_id":12,"quantity":2},{"product_id":40,"quantity":1}].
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
                // The caller's new total is sent alongside the items without being compared with
                // them.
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
            if (inputStream == null) {
                handler.post { notifyPartialCancelHttpError(callback, responseCode) }
            } else {
                val responseStr = inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                val responseJson = JSONObject(responseStr)

                val status = responseJson.optString("status", "")
                val msg = responseJson.optString("message", "")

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
        callback.onResult(false, e.localizedMessage ?: "")
    }

        /**
         * This method is public and blocking: called directly, it runs the request on the caller's
         * thread. receiveStockTransfer wraps it in the executor.
         */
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
                    cleanBase = cleanBase.substringBeforeLast("/")
                }
                val baseEndpoint = if (cleanBase.endsWith("/api")) "$cleanBase/api.php" else "$cleanBase/api/api.php"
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
                conn.outputStream.use { os ->
                    os.write(requestString.toByteArray(Charsets.UTF_8))
                }

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    val json = JSONObject(response.toString())
                    val status = json.optString("status")
                    // The same default text is used when a failure reply has no message, so a
                    // failure can show the success wording.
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
                handler.post { callback.onResult(false, "Gagal Menyambung ke server") }
            }
        }

        /**
         * Runs on the executor. store_id goes in the query and the pairs go in the body as
         * {"assignments":[{"product_id":..,"stock":..}]}. For example, [(7, 3)] becomes one row
         * with product_id 7 and stock 3.
         */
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
                    cleanBase = cleanBase.substringBeforeLast("/")
                }
                val baseEndpoint = if (cleanBase.endsWith("/api")) "$cleanBase/api.php" else "$cleanBase/api/api.php"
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

                // An empty list still sends {"assignments":[]}; nothing here skips the request.
                val jsonRoot = JSONObject()
                val assignArray = JSONArray()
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

        /**
         * Runs on the executor and posts one transfer from sourceStoreId to destStoreId. Only the
         * reply's status decides success.
         */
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
                    cleanBase = cleanBase.substringBeforeLast("/")
                }
                val baseEndpoint = if (cleanBase.endsWith("/api")) "$cleanBase/api.php" else "$cleanBase/api/api.php"
                val urlString = "$baseEndpoint?action=transfer_stock&token=${token}"

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 20000
                conn.readTimeout = 25000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-Sync-Token", token)

                val requestBody = JSONObject().apply {
                    put("source_store_id", sourceStoreId)
                    put("dest_store_id", destStoreId)
                    put("product_id", productId)
                    // dest_product_id is added only for a positive id. With 0 or less the field is
                    // absent from the body.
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

        /**
         * Runs on the executor. The token travels only in the X-Sync-Token header, and the query
         * holds just the action.
         */
        private fun updateBrandNameTask(baseUrl: String, token: String, userId: Int, brandName: String, callback: SyncActionCallback) {
            try {
                val requestBody = JSONObject().apply {
                    put("owner_id", userId)
                    put("brand_name", brandName)
                }

                var cleanBase = baseUrl.trimEnd('/')
                if (cleanBase.endsWith(".php")) cleanBase = cleanBase.substringBeforeLast("/")
                val baseEndpoint =
                    if (cleanBase.endsWith("/api")) "$cleanBase/api.php" else "$cleanBase/api/api.php"
                // Only the action is in the query; owner and brand travel in the body.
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
                // localizedMessage can be null, so SyncActionCallback may get a null message on
                // this path.
                handler.post { callback.onResult(false, e.localizedMessage) }
            }
        }
        /**
         * Runs on the executor and posts the profile fields as JSON. On success it reports a fixed
         * message and ignores any message from the server.
         */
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
                    // The old password is sent only with a new one. A call that changes only
                    // details sends neither field.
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
                    cleanBaseUrl = cleanBaseUrl.substringBeforeLast("/")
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
                        // The success text is fixed, so a server message on success is not shown.
                        handler.post { callback.onResult(true, "Berhasil update profil di server") }
                    } else {
                        handler.post { callback.onResult(false, json.optString("message", "Gagal update profil")) }
                    }
                } else {
                    handler.post { callback.onResult(false, "Server error: $code") }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception text is appended to the message.
                handler.post { callback.onResult(false, "Network error: ${e.message}") }
            }
        }

        /**
         * Runs on the executor and sends every transaction in one JSON array. The whole batch
         * succeeds or fails together, based on the reply's status.
         */
        private fun uploadTransactionsInBackground(transactions: List<Transaction>, baseUrl: String,
                                                   token: String,
                                                   callback: SyncActionCallback?) {
            try {
                val jsonArray = JSONArray()
                transactions.forEach { tx ->
                    val jsonTx = JSONObject().apply {
                        put("invoice_number", tx.invoiceNumber)
                        put("total_amount", tx.totalAmount)
                        put("cash_received", tx.cashReceived)
                        put("change_returned", tx.changeReturned)
                        put("payment_method", tx.paymentMethod)
                        put("created_at", tx.createdAt)
                        put("store_id", tx.storeId)
                        put("cashier_user_id", tx.cashierUserId)
                        // owner_id comes from currentOwnerId when the task runs, not from the
                        // transaction. Transactions queued for another owner take the current
                        // value.
                        put("owner_id", currentOwnerId.toInt())
                        put("status", tx.status)
                        // Null optional fields are sent as empty strings, so every key is present
                        // in each row.
                        put("cancel_reason", tx.cancelReason ?: "")
                        put("cancelled_at", tx.cancelledAt ?: "")
                        put("discount", tx.discount)
                        put("is_paid", tx.isKasbonPaid)
                        put("customer_name", tx.customerName ?: "")
                        put("kasbon_paid_at", tx.kasbonPaidAt ?: "")

                        val itemsArray = JSONArray()
                        tx.items.forEach { item ->
                            itemsArray.put(JSONObject().apply {
                                put("product_id", item.productId)
                                put("barcode", item.productBarcode ?: "")
                                put("name", item.productName)
                                put("quantity", item.quantity)
                                put("price", item.price)
                                put("subtotal", item.subtotal)
                                put("buy_price", item.buyPrice)
                                put("discount", item.discount)
                                put("nego_price", item.negoPrice)
                                put("note", item.note)
                                // Returned quantities go out as returned_qty.
                                // fetchTransactionsFromServerTask reads returned_quantity first
                                // and then returned_qty, so either spelling round-trips.
                                put("returned_qty", item.returnedQuantity)
                            })
                        }
                        put("items", itemsArray)
                    }
                    jsonArray.put(jsonTx)
                }

                val baseUrlTrim = baseUrl.trimEnd('/')
                val phpBase = if (baseUrlTrim.endsWith(".php")) {
                    baseUrlTrim.substringBeforeLast("/")
                } else {
                    baseUrlTrim
                }
                val endpoint = if (phpBase.endsWith("/api")) {
                    "$phpBase/api.php"
                } else {
                    "$phpBase/api/api.php"
                }
                val url = URL("$endpoint?action=upload_transactions&token=$token")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Sync-Token", token)
                conn.doOutput = true

                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(jsonArray.toString())
                writer.flush()
                writer.close()

                val responseCode = conn.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseBuilder = StringBuilder()
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        responseBuilder.append(line)
                    }
                    reader.close()

                    val resJson = JSONObject(responseBuilder.toString())
                    val status = resJson.optString("status")
                    val message = resJson.optString("message")

                    // The message is the server's text, or "" when it has none. The result covers
                    // the whole batch, with no per-invoice outcome.
                    if (status == "success") {
                        handler.post { callback?.onResult(true, message) }
                    } else {
                        handler.post { callback?.onResult(false, message) }
                    }
                } else {
                    handler.post { callback?.onResult(false, "Server HTTP Error: $responseCode") }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { callback?.onResult(false, "Gagal Menyambung ke server") }
            }
        }

        /**
         * Runs on the executor and sends all products with the given store id. The upload counter
         * is always lowered at the end.
         */
        private fun uploadProductsInBackground(products: List<Product>,
                                              baseUrl: String,
                                              token: String,
                                              storeId: Int,
                                              callback: SyncActionCallback) {
            try {
                val jsonArray = JSONArray()
                for (product in products) {
                    val obj = JSONObject()
                    // id is the local product id. Images are not part of this upload.
                    obj.put("id", product.id)
                    obj.put("barcode", product.barcode ?: "")
                    obj.put("name", product.name)
                    obj.put("category", product.category)
                    obj.put("buy_price", product.buyPrice)
                    obj.put("sell_price", product.sellPrice)
                    obj.put("pusat_price", product.pusatPrice)
                    obj.put("stock", product.stock)
                    // owner_id is read from currentOwnerId when the task runs, the same way the
                    // transaction upload reads it.
                    obj.put("owner_id", currentOwnerId.toInt())
                    obj.put("store_id", storeId)
                    jsonArray.put(obj)
                }

                var baseUrlTrim = baseUrl.trimEnd('/')
                if (baseUrlTrim.endsWith(".php")) {
                    baseUrlTrim = baseUrlTrim.substringBeforeLast("/")
                }
                val endpoint = if (baseUrlTrim.endsWith("/api")) {
                    "$baseUrlTrim/api.php"
                } else {
                    "$baseUrlTrim/api/api.php"
                }
                val url = URL("$endpoint?action=sync_products&token=$token&store_id=$storeId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Sync-Token", token)
                conn.doOutput = true

                val outputStream = OutputStreamWriter(conn.outputStream, "UTF-8")
                outputStream.write(jsonArray.toString())
                outputStream.flush()
                outputStream.close()

                val responseCode = conn.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseBuilder = StringBuilder()
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        responseBuilder.append(line)
                    }
                    reader.close()

                    val resJson = JSONObject(responseBuilder.toString())
                    val status = resJson.optString("status")
                    val message = resJson.optString("message")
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
            } finally {
                // This runs on every exit, whether success, failure or exception, and balances the
                // increment in uploadProductsToServer. Without it, one failed upload would make
                // fetchProductsFromServer refuse indefinitely.
                pendingUploads.decrementAndGet()
            }
        }

        /**
         * Runs on the executor against an already resolved api.php URL. The bitmap is compressed
         * to PNG and sent in Base64 as image_base64, with ownerId as user_id.
         */
        private fun uploadProfileInBackground(baseUrl: String,
                                              token: String,
                                              bitmap: Bitmap,
                                              ownerId: Int,
                                              callback: UploadProfileCallback) {
            try {
                // baseUrl here is the output of resolveUrl, so only the query string is added.
                val url = URL("$baseUrl?action=upload_profile")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-Sync-Token", token)
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                // Encode bitmap to Base64
                val outputStream = ByteArrayOutputStream()
                // PNG is lossless, so Android ignores the quality value 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
                val imageBytes = outputStream.toByteArray()
                // Base64.DEFAULT inserts a line break about every 76 characters. JSONObject
                // escapes them as \n inside the string.
                val base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT)

                val jsonPayload = JSONObject().apply {
                    put("token", token)
                    // The id goes out under the key user_id, although the parameter is named
                    // ownerId.
                    put("user_id", ownerId)
                    put("image_base64", base64Image)
                }

                val postData = jsonPayload.toString()
                connection.outputStream.use { os ->
                    val input = postData.toByteArray(Charset.forName("utf-8"))
                    os.write(input, 0, input.size)
                }

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = connection.inputStream.bufferedReader().use { it.readText() }

                    val jsonResponse = JSONObject(responseText)
                    val status = jsonResponse.optString("status")
                    val message = jsonResponse.optString("message")

                    if (status == "success") {
                        handler.post { callback.onResult(true, message) }
                    } else {
                        handler.post { callback.onResult(false, message) }
                    }
                } else {
                    handler.post { callback.onResult(false, "HTTP Error: $responseCode") }
                }
                connection.disconnect()
            } catch (e: Exception) {
                handler.post { callback.onResult(false, "Connection error: ${e.localizedMessage}") }
            }
        }

        /**
         * Runs on the executor and builds its own api.php URL from the raw host. The given string
         * is sent with owner_id and the token both in the body and in the header.
         */
        private fun uploadLogoInBackground(baseUrl: String,
                                           token: String,
                                           ownerId: Int,
                                           base64Logo: String,
                                           callback: SyncActionCallback) {
            try {
                val baseUrlTrim = baseUrl.trimEnd('/')
                val phpBase = if (baseUrlTrim.endsWith(".php")) {
                    baseUrlTrim.substringBeforeLast("/")
                } else {
                    baseUrlTrim
                }
                val endpoint = if (phpBase.endsWith("/api")) {
                    "$phpBase/api.php"
                } else {
                    "$phpBase/api/api.php"
                }
                val url = URL("$endpoint?action=upload_logo")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                // The 30-second timeouts are the longest in this object, giving a large Base64
                // payload more time to upload.
                conn.connectTimeout = 30000
                conn.readTimeout = 30000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("X-Sync-Token", token)

                val jsonPayload = JSONObject().apply {
                    put("token", token)
                    put("owner_id", ownerId)
                    put("image_base64", base64Logo)
                }

                val postData = jsonPayload.toString()
                conn.outputStream.use { os ->
                    val input = postData.toByteArray(Charset.forName("utf-8"))
                    os.write(input, 0, input.size)
                }

                val responseCode = conn.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    val jsonResponse = JSONObject(responseText)
                    val status = jsonResponse.optString("status")
                    val message = jsonResponse.optString("message")

                    if (status == "success") {
                        handler.post { onUploadLogoSuccess(callback, message) }
                    } else {
                        handler.post { onUploadLogoFailure(callback, message) }
                    }
                } else {
                    handler.post { onUploadLogoHttpError(callback, responseCode) }
                }
                conn.disconnect()
            } catch (e: Exception) {
                handler.post { onUploadLogoConnectionError(callback, e) }
            }
        }

        /**
         * These helpers run inside handler.post on the main thread. Each maps one outcome of
         * uploadLogoInBackground to the callback.
         */
        private fun onUploadLogoSuccess(callback: SyncActionCallback, message: String) {
            callback.onResult(true, message)
        }

        private fun onUploadLogoFailure(callback: SyncActionCallback, message: String) {
            callback.onResult(false, message)
        }

        private fun onUploadLogoHttpError(callback: SyncActionCallback, responseCode: Int) {
            callback.onResult(false, "HTTP Error: $responseCode")
        }

        private fun onUploadLogoConnectionError(callback: SyncActionCallback, e: Exception) {
            callback.onResult(false, "Connection error: ${e.localizedMessage}")
        }
        /**
         * Runs on the executor against an already resolved api.php URL. The photo is sent as JPEG
         * in Base64, keyed by barcode.
         */
        private fun uploadProductPhotoInBackground(baseUrl: String,
                                                   token: String,
                                                   bitmap: Bitmap,
                                                   barcode: String,
                                                   callback: UploadProductPhotoCallback) {
            try {
                val url = URL("$baseUrl?action=upload_product_photo")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-Sync-Token", token)
                connection.connectTimeout = 20000
                connection.readTimeout = 20000

                // Encode bitmap to Base64
                val outputStream = ByteArrayOutputStream()
                // JPEG at quality 85 keeps the payload much smaller than PNG for photos. The lost
                // detail is not recovered on the server.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                val imageBytes = outputStream.toByteArray()
                val base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT)

                val jsonPayload = JSONObject().apply {
                    put("token", token)
                    put("barcode", barcode)
                    put("image_base64", base64Image)
                }

                val postData = jsonPayload.toString()
                connection.outputStream.use { os ->
                    val input = postData.toByteArray(Charset.forName("utf-8"))
                    os.write(input, 0, input.size)
                }

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = connection.inputStream.bufferedReader().use { it.readText() }

                    val jsonResponse = JSONObject(responseText)
                    val status = jsonResponse.optString("status")
                    val message = jsonResponse.optString("message")
                    // optString returns "" when image_url is absent, so a success may carry an
                    // empty URL.
                    val imageUrl = jsonResponse.optString("image_url")

                    if (status == "success") {
                        handler.post { callback.onResult(true, message, imageUrl) }
                    } else {
                        handler.post { callback.onResult(false, message, null) }
                    }
                } else {
                    handler.post { callback.onResult(false, "HTTP Error: $responseCode", null) }
                }
                connection.disconnect()
            } catch (e: Exception) {
                handler.post { callback.onResult(false, "Connection error: ${e.localizedMessage}", null) }
            }
        }

    /**
     * These lists and messages are non-null. The adapters change null into an empty list or "".
     */
    interface SyncProductCallback {
        fun onResult(success: Boolean, products: List<Product>, message: String)
    }

    /**
     * On failure transactions is an empty list. On an upload success it holds copies of the sent
     * transactions.
     */
    interface SyncTransCallback {
        fun onResult(success: Boolean, transactions: List<Transaction>, message: String)
    }

    /**
     * Each StockTransfer keeps its items as raw JSON text for the caller to parse.
     */
    interface StockTransfersCallback {
        fun onResult(success: Boolean, transfers: List<StockTransfer>?, errorMessage: String?)
    }

    /**
     * serverOwnerId is meaningful only on an owner mismatch and is 0 otherwise.
     */
    interface StoreOperationCallback {
        fun onComplete(success: Boolean, message: String, stores: List<Store>?, serverOwnerId: Int)
    }

    fun fetchProductsFromServer(baseUrl: String, syncToken: String, storeId: Int = 0, callback: SyncProductCallback) =
        fetchProductsFromServer(baseUrl, syncToken, storeId, object : SyncProductsCallback {
            // null products and messages become an empty list and "". A caller can tell failure
            // apart only through success.
            override fun onResult(success: Boolean, products: List<Product>?, message: String?) = callback.onResult(success, products.orEmpty(), message.orEmpty())
        })

    fun fetchTransactionsFromServer(serverUrl: String, token: String, storeId: Int, limit: Int, offset: Int, startDate: String? = null, endDate: String? = null, paymentMethod: String? = null, callback: SyncTransCallback) =
        fetchTransactionsFromServer(serverUrl, token, storeId, limit, offset, startDate, endDate, paymentMethod, object : SyncTransactionsCallback {
            override fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?) = callback.onResult(success, transactions.orEmpty(), message.orEmpty())
        })

    /**
     * onSuccess fires only when success is true and a list is present. Every other outcome goes to
     * onError with the message or "".
     */
    fun fetchTransactionsFromServer(serverUrl: String, token: String, storeId: Int, limit: Int, offset: Int, startDate: String? = null, endDate: String? = null, paymentMethod: String? = null, callback: ApiCallback<List<Transaction>>) =
        fetchTransactionsFromServer(serverUrl, token, storeId, limit, offset, startDate, endDate, paymentMethod, object : SyncTransactionsCallback {
            // Exactly one of onSuccess or onError runs for each request.
            override fun onResult(success: Boolean, transactions: List<Transaction>?, message: String?) =
                if (success && transactions != null) callback.onSuccess(transactions) else callback.onError(message.orEmpty())
        })

    /**
     * The server answers upload_transactions for the whole batch, so on success every sent
     * transaction is reported as accepted (invoice numbers for ApiCallback, success = true rows
     * for SyncTransCallback).
     */
    fun uploadTransactionsToServer(serverUrl: String, token: String, transactions: List<Transaction>, callback: ApiCallback<List<String>>) =
        uploadTransactionsToServer(serverUrl, token, transactions, object : SyncActionCallback {
            // An empty input list succeeds at once on the caller's thread, so onSuccess receives
            // an empty list without any request.
            override fun onResult(success: Boolean, message: String?) =
                if (success) callback.onSuccess(transactions.map { it.invoiceNumber }) else callback.onError(message.orEmpty())
        })

    fun uploadTransactionsToServer(serverUrl: String, token: String, transactions: List<Transaction>, callback: SyncTransCallback) =
        uploadTransactionsToServer(serverUrl, token, transactions, object : SyncActionCallback {
            // On success every transaction is returned as a copy made by copy(success = true). On
            // failure the list is empty.
            override fun onResult(success: Boolean, message: String?) =
                callback.onResult(success, if (success) transactions.map { it.copy(success = true) } else emptyList(), message.orEmpty())
        })

    /**
     * This adapter keeps the cache behaviour. With useCache, onSuccess can fire with cached stores
     * while the silent refresh only updates the cache.
     */
    fun fetchStoresFromServer(baseUrl: String, token: String, callback: ApiCallback<List<Store>>, context: Context?, useCache: Boolean) =
        fetchStoresFromServer(baseUrl, token, object : SyncStoresCallback {
            override fun onResult(success: Boolean, stores: List<Store>?, message: String?) =
                if (success && stores != null) callback.onSuccess(stores) else callback.onError(message.orEmpty())
        }, context, useCache)

    /**
     * Transfer requests between stores, with their items, as OwnerMainActivity lists them.
     */
    fun fetchIncomingTransfers(baseUrl: String, syncToken: String, storeId: Int, ownerId: Int, callback: StockTransfersCallback) {
        // This overload uses action get_stock_transfers, not get_incoming_transfers; Kotlin
        // chooses it by the callback type. The from and to names are null when absent, and a
        // missing items array is stored as "[]".
        fetchList(baseUrl, syncToken, "action=get_stock_transfers&store_id=$storeId&owner_id=$ownerId", {
            StockTransfer(it.optInt("id"), it.optString("transfer_code"), it.optString("from_store_name", null), it.optString("to_store_name", null),
                it.optInt("to_store_id"), (it.optJSONArray("items") ?: JSONArray()).toString(), it.optString("status"), it.optString("created_at"))
        }, callback::onResult)
    }

    /**
     * The body carries transfer_id, status, store_id and owner_id. postAction sends it as a JSON
     * POST, and success depends only on the reply's status.
     */
    fun updateTransferStatus(baseUrl: String, token: String, transferId: Int, status: String, storeId: Int, ownerId: Int, callback: SyncActionCallback) {
        val body = JSONObject().put("transfer_id", transferId).put("status", status).put("store_id", storeId).put("owner_id", ownerId)
        postAction(baseUrl, token, "action=update_transfer_status", body, callback::onResult)
    }

    /**
     * Runs one GET or JSON POST to api.php?<query>&token=... and returns the reply as JSON. Blocks,
     * so it runs on the executor; a reply other than HTTP 200 throws.
     */
    private fun requestJson(baseUrl: String, token: String, query: String, body: JSONObject? = null): JSONObject {
        // query must hold only the part after "?", without the token. For example, "action=x&id=3"
        // becomes ".../api/api.php?action=x&id=3&token=" followed by the token.
        val conn = URL("${resolveUrl(baseUrl, "api.php")}?$query&token=$token").openConnection() as HttpURLConnection
        conn.connectTimeout = 20000
        conn.readTimeout = 25000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Sync-Token", token)
        // Without a body the request stays a GET, which is HttpURLConnection's default method.
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
        }
        // Throwing sends every non-200 reply to the caller's catch. postAction and fetchList then
        // report a connection failure, and any message in the error body is not read.
        if (conn.responseCode != 200) throw java.io.IOException("HTTP ${conn.responseCode}")
        // also disconnects only after the body has been read and parsed into the returned object.
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).also { conn.disconnect() }
    }

    /**
     * Wraps a single JSON POST on the executor. onResult receives whether status is "success" and
     * the reply's message ("" when absent), or the connection-failure text, always on the main
     * thread.
     */
    private fun postAction(baseUrl: String, token: String, query: String, body: JSONObject, onResult: (Boolean, String) -> Unit) {
        executor.execute {
            try {
                val resp = requestJson(baseUrl, token, query, body)
                // The message is posted for success and failure alike, so the server's text
                // reaches the caller in both cases.
                handler.post { onResult(resp.optString("status") == "success", resp.optString("message")) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { onResult(false, "Gagal Menyambung ke server") }
            }
        }
    }

    /**
     * Fetches a list on the executor. parse maps each data row to an item, and onResult gets the
     * list, the server's message, or the connection-failure text on the main thread.
     */
    private fun <T> fetchList(baseUrl: String, token: String, query: String, parse: (JSONObject) -> T, onResult: (Boolean, List<T>?, String?) -> Unit) {
        executor.execute {
            try {
                val resp = requestJson(baseUrl, token, query)
                if (resp.optString("status") == "success") {
                    // A missing data array counts as empty, so a success reply without rows gives
                    // an empty list.
                    val data = resp.optJSONArray("data") ?: JSONArray()
                    // The rows are parsed in order. An exception from parse or getJSONObject fails
                    // the whole list through the catch.
                    val list = (0 until data.length()).map { parse(data.getJSONObject(it)) }
                    handler.post { onResult(true, list, null) }
                } else handler.post { onResult(false, null, resp.optString("message", "Gagal mengambil data")) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { onResult(false, null, "Gagal Menyambung ke server") }
            }
        }
    }

    /** Tells the server that [userId] has seen the tutorial, as OnboardingActivity reports it; the reply is not needed. */
    fun completeTutorial(baseUrl: String, token: String, userId: Int) {
        // The empty lambda discards the outcome. A failed report leaves nothing for the caller to
        // retry.
        postAction(baseUrl, token, "action=complete_tutorial", JSONObject().put("user_id", userId)) { _, _ -> }
    }

    /** Checks the emailed sign-up code (VerifyOtpActivity); no token yet. */
    fun verifyOtp(baseUrl: String, email: String, otpCode: String, callback: SyncActionCallback) {
        // Runs on the executor and sends the email and code as JSON. This request carries no
        // token.
        executor.execute {
            try {
                // The URL holds only the action; the email and code travel in the body.
                val conn = URL("${resolveUrl(baseUrl, "api.php")}?action=verify_otp").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(JSONObject().put("email", email).put("otp_code", otpCode).toString().toByteArray(StandardCharsets.UTF_8)) }
                // A refused code may come with a non-200 status; its message is then in the error stream.
                val stream = if (conn.responseCode == 200) conn.inputStream else conn.errorStream
                // If the error stream is null, reading it throws, and the catch shows the
                // connection-failure text.
                val resp = JSONObject(stream.bufferedReader().use { it.readText() })
                handler.post { callback.onResult(resp.optString("status") == "success", resp.optString("message", "Verifikasi gagal")) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { callback.onResult(false, "Gagal Menyambung ke server") }
            }
        }
    }
}

/**
 * The adapter overloads call exactly one of these per request. Most calls arrive on the main
 * thread; the immediate result for an empty upload runs on the caller's thread.
 */
interface ApiCallback<T> {
    fun onSuccess(data: T)
    fun onError(message: String)
}
