package com.syvofen.pos

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request follows the same pattern: serialize to JSON, POST to the script with an action
 * query parameter, then map {"status","message"} onto a callback posted to the main thread.
 */
class NetworkClient {
    interface SyncActionCallback {
        /**
         * success is true only when the HTTP code is 200 and the reply's status is "success".
         * message is then the server's text, or a locally built error text.
         */
        fun onResult(success: Boolean, message: String)
    }
    interface UploadProductPhotoCallback {
        /**
         * imageUrl is non-null only when success is true.
         */
        fun onResult(success: Boolean, message: String, imageUrl: String?)
    }
    interface UploadProfileCallback {
        fun onResult(success: Boolean, message: String)
    }
    companion object {
        /**
         * Global and mutable. Every transaction and product is stamped with the value held at the
         * moment it is serialized, not with an owner taken from the record itself.
         */
        var currentOwnerId = 1
        private val pendingUploads = java.util.concurrent.atomic.AtomicInteger(0)
        /**
         * Bound to the main looper, so every callback runs on the main thread. The upload methods
         * themselves do blocking I/O and must be called off the main thread, because Android
         * rejects network access there.
         */
        private val handler = Handler(Looper.getMainLooper())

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
                        put("owner_id", currentOwnerId.toInt())
                        put("status", tx.status)
                        // Null values are replaced with "" because org.json removes a key when it
                        // is put with null. This way the key is always present.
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
                // The token is sent both in the query string and in the X-Sync-Token header. It is
                // appended to the URL as is, without encoding.
                val url = URL("$endpoint?action=upload_transactions&token=$token")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // Connecting and each read are bounded separately to 10 s. A slow server is
                // reported through the catch block.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-Sync-Token", token)
                conn.doOutput = true

                // The body must be fully written and the writer closed before responseCode is
                // read, since reading the code completes the request.
                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(jsonArray.toString())
                writer.flush()
                writer.close()

                // Only 200 counts as delivered. Any other code, including other 2xx codes, is
                // reported with its number and the body is not read.
                val responseCode = conn.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseBuilder = StringBuilder()
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        responseBuilder.append(line)
                    }
                    reader.close()

                    // A body that is not valid JSON throws here. It then ends in the catch block
                    // and is reported with the generic connection-failure message, not as a server
                    // reply.
                    val resJson = JSONObject(responseBuilder.toString())
                    // optString returns "" for a missing key. A reply without "status" therefore
                    // counts as failure, and one without "message" passes an empty message.
                    val status = resJson.optString("status")
                    val message = resJson.optString("message")

                    // Success requires the exact lowercase string "success".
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
                // With a null callback the failure is only printed and nothing reaches the caller.
                handler.post { callback?.onResult(false, "Gagal Menyambung ke server") }
            }
        }

        private fun uploadProductsInBackground(products: List<Product>,
                                              baseUrl: String,
                                              token: String,
                                              storeId: Int,
                                              callback: SyncActionCallback) {
            try {
                val jsonArray = JSONArray()
                for (product in products) {
                    val obj = JSONObject()
                    obj.put("id", product.id)
                    obj.put("barcode", product.barcode ?: "")
                    obj.put("name", product.name)
                    obj.put("category", product.category)
                    obj.put("buy_price", product.buyPrice)
                    obj.put("sell_price", product.sellPrice)
                    obj.put("pusat_price", product.pusatPrice)
                    obj.put("stock", product.stock)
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
                // store_id goes both in the query string and in every product object, and both
                // take the same storeId value.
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
                // Runs on every exit path, including exceptions and non-200 replies, so each call
                // lowers pendingUploads by exactly one. This method only decrements and never
                // increments.
                pendingUploads.decrementAndGet()
            }
        }

        private fun uploadProfileInBackground(baseUrl: String,
                                              token: String,
                                              bitmap: Bitmap,
                                              ownerId: Int,
                                              callback: UploadProfileCallback) {
            try {
                // Unlike the transaction, product and logo uploads, baseUrl is used exactly as
                // given, so it must already name the script that handles the action.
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
                // PNG is lossless, so Android ignores the quality value 90 here. The output size
                // depends only on the bitmap.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
                val imageBytes = outputStream.toByteArray()
                // Base64.DEFAULT wraps lines every 76 characters. JSON escapes those breaks as
                // "\n", so the server's decoder has to skip whitespace.
                val base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT)

                val jsonPayload = JSONObject().apply {
                    // The token is carried in three places: the header and the JSON body here, and
                    // the query string in the other upload methods.
                    put("token", token)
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
                // Exceptions from building the request, from compressing the image or from parsing
                // the reply all arrive here. They are reported with the exception's localized
                // message, which may itself be null.
                handler.post { callback.onResult(false, "Connection error: ${e.localizedMessage}") }
            }
        }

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
                // The longest timeouts in this class. Connecting and each read may take up to 30
                // s, so a failure can take a minute to be reported.
                conn.connectTimeout = 30000
                conn.readTimeout = 30000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("X-Sync-Token", token)

                val jsonPayload = JSONObject().apply {
                    put("token", token)
                    put("owner_id", ownerId)
                    // base64Logo is sent unchanged. The caller supplies it already encoded.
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
                        // These helpers run inside the posted block, so they are called on the
                        // main thread like the other callbacks.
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
                // JPEG at quality 85 is lossy and drops any alpha channel. Transparent areas do
                // not survive.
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
                    // On success imageUrl is "" rather than null when the reply has no
                    // "image_url". Null is passed only on failure.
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
    }
}
