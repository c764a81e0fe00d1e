/*
 * Answers shop questions typed in Indonesian: processQuestion lowercases the message, tests
 * keyword branches in a fixed order and hands the first match to one handler, which returns the
 * reply text. Most handlers run SQL on transactions, transaction_items and products through the
 * helper's readable database, narrowed by storeFilter and usually skipping cancelled or batal
 * rows, and format money with rp. Handlers that read dates take day and month words through
 * monthMap and assume the current year when none is written. restockMemory is the only state
 * carried between calls. Access is limited partly by branch order for operators and partly by
 * owner checks inside handlers.
 */
package com.syvofen.pos

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Being an object, it keeps a single rupiahFmt, monthMap and restockMemory for the whole process.
 * A running restock total left by one calculator question is therefore the starting value for the
 * next one, from any caller, until the restock reset in processQuestion puts it back to 0.
 */
object LocalAiEngine {

    /**
     * Formats amounts without decimals and with thousands grouping, so 1500000.0 becomes
     * 1.500.000. A fraction is rounded by DecimalFormat's default half-even mode, so 1234.5 gives
     * 1.234. Negatives keep their minus sign, which rp then places after the Rp prefix.
     */
    private val rupiahFmt = DecimalFormat("#,###").also {
        // Starts from the default locale's symbols and replaces only the grouping separator with a
        // dot, so grouping looks the same whatever locale the device uses.
        it.decimalFormatSymbols = DecimalFormatSymbols().apply { groupingSeparator = '.' }
    }

    // ========================================================
    // HELPER TANGGAL ID — dipakai bersama oleh beberapa handler
    // ========================================================
    private val monthMap = mapOf(
        "jan" to "01", "feb" to "02", "mar" to "03", "apr" to "04",
        "mei" to "05", "jun" to "06", "jul" to "07", "agu" to "08",
        "sep" to "09", "okt" to "10", "nov" to "11", "des" to "12",
        "januari" to "01", "februari" to "02", "maret" to "03",
        "april" to "04", "juni" to "06", "juli" to "07",
        "agustus" to "08", "september" to "09", "oktober" to "10",
        "november" to "11", "desember" to "12"
    )

    /** Filter SQL untuk toko tertentu (data dengan store_id 0 ikut disertakan). */
    private fun storeFilter(storeId: Int, prefix: String = ""): String {
        // A storeId of zero or below adds no clause at all, so the query then covers every store's
        // rows. processQuestion passes effectiveStoreId, which for operators is read from
        // preferences when the caller gives none.
        if (storeId <= 0) return ""
        // Queries that join transactions under the alias t pass "t" so the column is written as
        // t.store_id. Single-table queries leave the prefix empty.
        val column = if (prefix.isNotEmpty()) "$prefix.store_id" else "store_id"
        // Rows tagged with store 0 are always included alongside the chosen store. For
        // storeFilter(3, "t") the result is " AND (t.store_id = 3 OR t.store_id = 0)". Callers
        // paste it straight after a WHERE condition, hence the leading space and AND.
        return " AND ($column = $storeId OR $column = 0)"
    }

    // Akumulator kalkulator restock
    private var restockMemory = 0

    // ========================================================
    // HANDLERS
    // ========================================================

    private fun handleCalculator(msg: String): String {
        // Continues from the total left by earlier calculator questions rather than from zero.
        // processQuestion sends a message here only when it contains tambah or kurang followed by
        // digits and no earlier branch took it. For example, tambah stok 10 goes to the restock
        // history instead, because of its tambah stok phrase.
        var finalStok = restockMemory

        // Every tambah N in the message is applied, not just the first, so tambah 5 tambah 3 adds
        // 8.
        val tambahSequence = Regex("""tambah\s+(\d+)""").findAll(msg)
        // The optional i lets both kurang 4 and kurangi 4 subtract. The pattern is not anchored to
        // a word start, so berkurang 4 also matches.
        val kurangSequence = Regex("""kurang[i]?\s+(\d+)""").findAll(msg)

        // Additions are applied before subtractions whatever their order in the text. Clamping
        // happens only once afterwards, so this order does not change the result.
        for (match in tambahSequence) {
            finalStok += match.groupValues[1].toInt()
        }
        for (match in kurangSequence) {
            finalStok -= match.groupValues[1].toInt()
        }

        // Worked example: with a stored 5, the message kurangi 8 tambah 2 gives 5 + 2 - 8 = -1.
        // That is clamped to 0, answered with the no-restock line, and the stored total becomes 0.
        if (finalStok < 0) finalStok = 0
        // The clamped value is kept, so the following calculator question starts from it. The
        // restock reset branch in processQuestion is the only other place that rewrites it.
        restockMemory = finalStok

        // Only a strictly positive total is reported as a restock amount; a total of exactly 0
        // gets the same reply as a clamped negative one.
        return if (finalStok > 0) {
            "Maka restock = $finalStok"
        } else {
            "Berarti itu tidak di restock"
        }
    }

    /**
     * Builds a map from cashier id to display name for the two cashier rankings. It performs a
     * blocking HTTP GET on the calling thread, waiting up to the connect and read timeouts. Any
     * failure leaves the map with whatever entries were added before it, and at minimum the fixed
     * label under id 0. Failures include a non-200 reply, malformed JSON and a status other than
     * success.
     */
    private fun getUserMap(context: Context): Map<Int, String> {
        val map = mutableMapOf<Int, String>()
        // Id 0 is pre-filled with the owner label, so transactions attributed to cashier 0 show a
        // name even when the server is unreachable. A server entry that resolves to id 0
        // overwrites it.
        map[0] = "Kasir Utama (Owner)"
        // Reads the same qasir_prefs file that processQuestion uses for username and store_id.
        val prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("server_url", "") ?: ""
        val token = prefs.getString("sync_token", "") ?: ""
        // owner_id defaults to 1 when the preference has never been written.
        val ownerId = prefs.getInt("owner_id", 1)

        // With no server URL configured, the network call is skipped and only the id 0 entry is
        // returned.
        if (baseUrl.isNotEmpty()) {
            try {
                val apiUrl = NetworkClient.resolveUrl(baseUrl, "api.php")
                // Asks the get_users action for this owner. The reply is read as a JSON object
                // carrying a status string and a data array of objects with id and username.
                val url = URL("$apiUrl?action=get_users&token=$token&owner_id=$ownerId")
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "GET"
                    // Each timeout is 3000 ms. An unreachable server can hold up the ranking reply
                    // by about three seconds to connect, and a stalled server by up to three
                    // seconds per blocking read.
                    conn.connectTimeout = 3000
                    conn.readTimeout = 3000
                    // Any other status code is ignored without a message, and the map stays at its
                    // default entry.
                    if (conn.responseCode == 200) {
                        val reader = BufferedReader(InputStreamReader(conn.inputStream))
                        val sb = StringBuilder()
                        // use closes the reader, and through it the input stream, even if readLine
                        // throws. Lines are concatenated without separators, which does not affect
                        // JSON parsing.
                        reader.use {
                            var line: String?
                            while (reader.readLine().also { line = it } != null) sb.append(line)
                        }
                        // JSONObject throws on text that is not a JSON object. That exception,
                        // like getJSONArray throwing when data is absent, ends in the outer catch.
                        val json = JSONObject(sb.toString())
                        if (json.optString("status") == "success") {
                            val dataArr = json.getJSONArray("data")
                            for (i in 0 until dataArr.length()) {
                                val obj = dataArr.getJSONObject(i)
                                // optInt returns 0 when id is missing or not numeric, so such an
                                // entry lands on key 0 and replaces the owner label. optString
                                // gives an empty string for a missing username. A later entry with
                                // the same id replaces an earlier one.
                                map[obj.optInt("id")] = obj.optString("username")
                            }
                        }
                    }
                } finally {
                    // disconnect runs in finally, so the connection is released whether the body
                    // was read or an exception escaped.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Errors are only printed. Callers always get a map back and show an ID Kasir
                // label for any id it lacks.
                e.printStackTrace()
            }
        }
        return map
    }

    /**
     * Shared by handleSoldToday and handleSoldOnDate: lists every item name sold on the given
     * yyyy-MM-dd date with its summed quantity, largest first, then a total line. dateSql is bound
     * as a query argument and compared with DATE(t.created_at); dateLabel only appears in the
     * text. Quantities are raw ti.quantity, with returned_qty not deducted. Transactions with a
     * NULL status count as sold, while cancelled or batal in any letter case are left out.
     */
    private fun buildSoldOnDateResponse(
        helper: DatabaseHelper, storeId: Int,
        dateSql: String, dateLabel: String
    ): String {
        val db = helper.readableDatabase
        // Uses the t prefix because the store column is read from the transactions side of the
        // join.
        val filter = storeFilter(storeId, "t")
        val cursor = db.rawQuery(
            """SELECT ti.name, SUM(ti.quantity) as total_qty
               FROM transaction_items ti
               JOIN transactions t ON ti.transaction_id = t.id
               WHERE DATE(t.created_at) = ?
               $filter
               AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
               GROUP BY ti.name
               ORDER BY total_qty DESC""",
            arrayOf(dateSql)
        )
        // An empty result closes the cursor before returning, so each exit path releases it.
        if (!cursor.moveToFirst()) { cursor.close(); return "📋 Tidak ada produk yang terjual pada $dateLabel." }

        var res = "📋 Produk yang terjual pada $dateLabel:\n\n"
        var totalProduk = 0; var totalQty = 0
        do {
            // Each row is one distinct item name, so totalProduk counts names, not transactions.
            // Rows (A, 5) and (B, 2) end in Total: 2 jenis produk, 7 pcs.
            res += "- ${cursor.getString(0)} ${cursor.getInt(1)} pcs\n"
            totalProduk++; totalQty += cursor.getInt(1)
        } while (cursor.moveToNext())
        cursor.close()
        res += "\nTotal: $totalProduk jenis produk, $totalQty pcs"
        return res
    }

    /**
     * Turns a free-text date into yyyy-MM-dd for buildSoldOnDateResponse. It tries a day followed
     * by a month word first and a numeric day/month second, and both use the current year, so no
     * other year can be asked for here. When neither pattern yields a date, it asks the user to
     * rephrase instead of querying.
     */
    private fun handleSoldOnDate(msg: String, helper: DatabaseHelper, storeId: Int): String {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        var dateSql: String? = null

        // Only the first digits-then-word pair in the message is examined. In yang laku tanggal 10
        // juli that pair is 10 juli. If an earlier pair such as 2 pcs comes first, the month word
        // is never reached and the numeric fallback is tried.
        val textRegex = Regex("""(\d{1,2})\s+([a-z]+)""")
        val textMatch = textRegex.find(msg)
        if (textMatch != null) {
            // padStart turns 5 into 05, giving the fixed width that DATE() produces and the string
            // comparison needs.
            val day = textMatch.groupValues[1].padStart(2, '0')
            val mKey = textMatch.groupValues[2]
            for ((key, value) in monthMap) {
                // mapOf keeps insertion order, so keys are tried as listed and the first key
                // contained in the word wins. Every full month name contains its abbreviation,
                // which is listed earlier, so juli matches jul and gives 07. Any other word
                // containing a key, such as one containing mar, is read as that month.
                if (mKey.contains(key)) {
                    // Example: 10 juli becomes the current year followed by -07-10.
                    dateSql = "$currentYear-$value-$day"
                    break
                }
            }
        }
        if (dateSql == null) {
            // The numeric form is read day first: 10/7 and 10-7 both become the current year
            // followed by -07-10. A month-first reading is never tried.
            val numericRegex = Regex("""(\d{1,2})[/\-](\d{1,2})""")
            val match = numericRegex.find(msg)
            if (match != null) {
                val day = match.groupValues[1].padStart(2, '0')
                val month = match.groupValues[2].padStart(2, '0')
                dateSql = "$currentYear-$month-$day"
            }
        }

        if (dateSql == null) return "Maaf, saya tidak bisa membaca tanggalnya. Coba format seperti:\n\"yang laku tanggal 10 juli\""

        // The label uses Indonesian month names, for example 10 Juli followed by the year.
        val idDateFormat = SimpleDateFormat("d MMMM yyyy", Locale("id", "ID"))
        val sqlDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // SimpleDateFormat is lenient by default, so an impossible date such as day 31 of month 02
        // still parses and is labelled as a day early in the following month. The query keeps the
        // literal string. Only a parse failure falls back to showing dateSql itself.
        val dateLabel = try { idDateFormat.format(sqlDateFormat.parse(dateSql!!)!!) } catch (e: Exception) { dateSql!! }
        return buildSoldOnDateResponse(helper, storeId, dateSql!!, dateLabel)
    }

    /**
     * Today's date is taken from the device clock in yyyy-MM-dd and handed to the shared builder
     * with the label hari ini.
     */
    private fun handleSoldToday(helper: DatabaseHelper, storeId: Int): String {
        val dateSql = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
        return buildSoldOnDateResponse(helper, storeId, dateSql, "hari ini")
    }

    /**
     * Owner-only report of cancelled transactions grouped by cancel_reason, most frequent reason
     * first. It takes no store id and applies no storeFilter, so it counts cancellations from
     * every store in the database. The period is today or the current month when the message names
     * one, and all time otherwise.
     */
    private fun handleCancelledTransactions(msg: String, helper: DatabaseHelper, role: String): String {
        // The comparison ignores case, so Owner or OWNER also pass.
        if (!role.equals("owner", ignoreCase = true)) {
            return "🔒 Maaf, laporan transaksi batal/refund hanya dapat dilihat oleh Owner toko."
        }
        val db = helper.readableDatabase
        var dateFilter = ""
        var periodName = "Keseluruhan Waktu"
        
        // hari ini is tested before bulan ini, so a message containing both reports today.
        if (msg.contains("hari ini")) {
            // Compared with SQLite's 'now' shifted to local time, so the day boundary follows the
            // device's time zone rather than UTC.
            dateFilter = "AND DATE(created_at) = DATE('now', 'localtime')"
            periodName = "Hari Ini"
        } else if (msg.contains("bulan ini") || msg.contains("sebulan")) {
            // Matches rows whose created_at year and month equal the current local year and month.
            dateFilter = "AND strftime('%Y-%m', created_at) = strftime('%Y-%m', 'now', 'localtime')"
            periodName = "Bulan Ini"
        }

        // A NULL status makes LOWER(status) NULL, which is not IN the list. Transactions without a
        // status therefore never count as cancelled here, consistent with the other reports
        // treating them as valid sales.
        val cursor = db.rawQuery(
            """SELECT cancel_reason, COUNT(*) as cancel_count 
               FROM transactions 
               WHERE (LOWER(status) IN ('cancelled','batal'))
               $dateFilter
               GROUP BY cancel_reason 
               ORDER BY cancel_count DESC""", null
        )

        if (!cursor.moveToFirst()) {
            cursor.close()
            return "✅ Hebat! Belum ada transaksi yang dibatalkan untuk periode $periodName."
        }

        var res = "⚠️ Laporan Transaksi Batal/Refund ($periodName):\n\n"
        var totalCancels = 0
        do {
            // GROUP BY puts all rows with a NULL reason into one group, shown as Tanpa alasan.
            val reason = cursor.getString(0) ?: "Tanpa alasan"
            val count = cursor.getInt(1)
            res += "- $reason ($count kali)\n"
            totalCancels += count
        } while (cursor.moveToNext())
        cursor.close()
        // totalCancels sums the group counts, so it equals the number of cancelled rows in the
        // period.
        res += "\nTotal transaksi batal: $totalCancels transaksi. 📝"
        return res
    }

    // ========================================================
    // HANDLER: RINGKASAN HARIAN / TANGGAL
    // dipakai oleh: ringkasan hari ini / kemarin / [tanggal] / rekap
    // ========================================================
    private fun handleDailyClosing(msg: String, helper: DatabaseHelper, storeId: Int, role: String): String {
        // Builds the day-closing summary in four steps. It resolves one date from the message and
        // aggregates that day's takings by payment method and discount. It then adds profit for
        // the owner and lists net quantity per item. processQuestion sends ringkasan, rekap,
        // tutup, omzet, pendapatan and transaksi hari ini questions here.
        val db = helper.readableDatabase
        val filter = storeFilter(storeId, "t")
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        var dateSql: String? = null

        // kemarin or yesterday anywhere in the message overrides any date that is also written in
        // it.
        if (msg.contains("kemarin") || msg.contains("yesterday")) {
            val c = Calendar.getInstance()
            // Calendar.add rolls across month and year boundaries, so asking on the first of a
            // month gives the last day of the previous month.
            c.add(Calendar.DAY_OF_YEAR, -1)
            dateSql = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
        } else {
            // The patterns run from most to least specific, and the order matters. On a four-digit
            // year followed by -07-10, the later day/month pattern would find the last two year
            // digits and 07, giving a wrong day. On 10/07 followed by a year, the short day/month
            // pattern would drop the year.
            val regexFullYyyy = Regex("""(\d{4})[/\-](\d{1,2})[/\-](\d{1,2})""")
            val matchFullYyyy = regexFullYyyy.find(msg)
            if (matchFullYyyy != null) {
                val year = matchFullYyyy.groupValues[1]
                val month = matchFullYyyy.groupValues[2].padStart(2, '0')
                val day = matchFullYyyy.groupValues[3].padStart(2, '0')
                dateSql = "$year-$month-$day"
            }
            if (dateSql == null) {
                // A day, a month word and a four-digit year keep the written year. This pattern is
                // tried before the year-less one, which would match the same day and word but use
                // the current year.
                val textRegex = Regex("""(\d{1,2})\s+([a-z]+)\s+(\d{4})""")
                val textMatch = textRegex.find(msg)
                if (textMatch != null) {
                    val day = textMatch.groupValues[1].padStart(2, '0')
                    val mKey = textMatch.groupValues[2]
                    val year = textMatch.groupValues[3]
                    for ((key, value) in monthMap) {
                        if (mKey.contains(key)) {
                            dateSql = "$year-$value-$day"
                            break
                        }
                    }
                }
            }
            if (dateSql == null) {
                // Same day-and-month-word parse as handleSoldOnDate, again looking only at the
                // first digits-then-word pair.
                val textRegexNoYear = Regex("""(\d{1,2})\s+([a-z]+)""")
                val textMatchNoYear = textRegexNoYear.find(msg)
                if (textMatchNoYear != null) {
                    val day = textMatchNoYear.groupValues[1].padStart(2, '0')
                    val mKey = textMatchNoYear.groupValues[2]
                    for ((key, value) in monthMap) {
                        if (mKey.contains(key)) {
                            dateSql = "$currentYear-$value-$day"
                            break
                        }
                    }
                }
            }
            if (dateSql == null) {
                // Day, month and four-digit year separated by / or -, read day first.
                val regexNumUyy = Regex("""(\d{1,2})[/\-](\d{1,2})[/\-](\d{4})""")
                val matchNumUyy = regexNumUyy.find(msg)
                if (matchNumUyy != null) {
                    val day = matchNumUyy.groupValues[1].padStart(2, '0')
                    val month = matchNumUyy.groupValues[2].padStart(2, '0')
                    val year = matchNumUyy.groupValues[3]
                    dateSql = "$year-$month-$day"
                }
            }
            if (dateSql == null) {
                // Last pattern before today: day/month with the current year.
                val regexNumUm = Regex("""(\d{1,2})[/\-](\d{1,2})""")
                val matchNumUm = regexNumUm.find(msg)
                if (matchNumUm != null) {
                    val day = matchNumUm.groupValues[1].padStart(2, '0')
                    val month = matchNumUm.groupValues[2].padStart(2, '0')
                    dateSql = "$currentYear-$month-$day"
                }
            }
        }

        // Any message without a recognisable date, such as ringkasan hari ini, falls back to
        // today. This is how the today summaries get their date.
        if (dateSql == null) dateSql = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)

        // The label includes the Indonesian weekday name, for example Rabu, 10 Juli and the year.
        val idDateFormat = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID"))
        val sqlDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // A failed parse shows the raw yyyy-MM-dd string instead.
        val dateLabel = try { idDateFormat.format(sqlDateFormat.parse(dateSql)!!) } catch (e: Exception) { dateSql }

        // An aggregate without GROUP BY returns one row even when nothing matches, with COUNT 0
        // and NULL sums, so tx_count is checked after moveToFirst. Payments are bucketed by
        // lower-cased payment_method: cash, kasbon, and everything else as QRIS/transfer. A NULL
        // method lands in none of the three, so the buckets can add up to less than the total.
        // Each transaction's discount is its header discount plus each item's discount times net
        // quantity.
        val cursor = db.rawQuery(
            """SELECT 
                 COUNT(t.id) as tx_count,
                 SUM(t.total_amount) as total_omzet,
                 SUM(CASE WHEN LOWER(t.payment_method) = 'cash' THEN t.total_amount ELSE 0 END) as cash_omzet,
                 SUM(CASE WHEN LOWER(t.payment_method) != 'cash' AND LOWER(t.payment_method) != 'kasbon' THEN t.total_amount ELSE 0 END) as qris_omzet,
                 SUM(CASE WHEN LOWER(t.payment_method) = 'kasbon' THEN t.total_amount ELSE 0 END) as kasbon_omzet,
                 SUM(
                   COALESCE(t.discount, 0) + 
                   COALESCE((
                     SELECT SUM(COALESCE(ti.discount, 0) * (ti.quantity - COALESCE(ti.returned_qty, 0)))
                     FROM transaction_items ti 
                     WHERE ti.transaction_id = t.id
                   ), 0)
                 ) as total_discount
               FROM transactions t
               WHERE DATE(t.created_at) = ?
               $filter
               AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))""",
            arrayOf(dateSql)
        )

        // moveToFirst fails only on an empty cursor; the usual no-sales day arrives as a count of
        // 0 and is handled on the next check.
        if (!cursor.moveToFirst()) { cursor.close(); return "📋 Belum ada transaksi / penjualan pada $dateLabel." }
        val txCount = cursor.getInt(0)
        // Zero transactions, the normal empty case for this aggregate, returns the same no-sales
        // message.
        if (txCount == 0) { cursor.close(); return "📋 Belum ada transaksi / penjualan pada $dateLabel." }
        val omzet = cursor.getDouble(1)
        val cashOmzet = cursor.getDouble(2)
        val qrisOmzet = cursor.getDouble(3)
        val kasbonOmzet = cursor.getDouble(4)
        // Example: a transaction with header discount 2000 and one item line with discount 500,
        // quantity 3 and 1 returned contributes 2000 + 500 × 2 = 3000.
        val totalDiscount = cursor.getDouble(5)
        cursor.close()

        val res = StringBuilder("📊 Ringkasan Pendapatan & Kasir\n$dateLabel\n\n")
        // Omzet here is the plain sum of total_amount, so unpaid kasbon sales are included, unlike
        // the revenue used for profit below.
        res.append("💵 Omzet Kasir: ${rp(omzet)}\n")
        res.append("🧾 Total Transaksi: $txCount setruk\n")
        res.append("💸 Diskon Diberikan: ${rp(totalDiscount)}\n\n")
        res.append("💳 Pembayaran Tunai: ${rp(cashOmzet)}\n")
        res.append("📱 Pembayaran QRIS/Transfer: ${rp(qrisOmzet)}\n")
        res.append("📓 Nyangkut di Kasbon: ${rp(kasbonOmzet)}\n\n")

        // This check compares the role exactly, while the other owner checks ignore case, so a
        // role of Owner sees the locked line here.
        if (role == "owner") {
            // Each item line's cost is its own buy_price when non-zero, else the product's current
            // buy_price through the LEFT JOIN, else 0, times net quantity. Kasbon sales are
            // skipped until is_kasbon_paid is 1, so unpaid credit adds neither cost nor revenue.
            // The date is written into the SQL text as the digits-and-dashes string built above.
            val profitCursor = db.rawQuery(
                """SELECT SUM(COALESCE(NULLIF(ti.buy_price, 0), p.buy_price, 0) * (ti.quantity - COALESCE(ti.returned_qty, 0))) 
                   FROM transaction_items ti 
                   JOIN transactions t ON ti.transaction_id = t.id 
                   LEFT JOIN products p ON ti.product_id = p.id
                   WHERE DATE(t.created_at) = '$dateSql'
                   $filter
                   AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
                   AND (LOWER(t.payment_method) != 'kasbon' OR t.is_kasbon_paid = 1)""", null
            )
            var totalModal = 0.0
            if (profitCursor.moveToFirst()) { totalModal = profitCursor.getDouble(0) }
            profitCursor.close()

            // Revenue for profit uses the same paid-kasbon condition as the cost query, so both
            // sides cover the same transactions.
            val finalOmzetCursor = db.rawQuery(
                """SELECT SUM(t.total_amount) 
                   FROM transactions t
                   WHERE DATE(t.created_at) = '$dateSql'
                   $filter
                   AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
                   AND (LOWER(t.payment_method) != 'kasbon' OR t.is_kasbon_paid = 1)""", null
            )
            var finalOmzet = 0.0
            if (finalOmzetCursor.moveToFirst()) { finalOmzet = finalOmzetCursor.getDouble(0) }
            finalOmzetCursor.close()

            // Example: paid revenue 100000 and cost 70000 give Laba Bersih Rp 30.000. A day whose
            // cost exceeds paid revenue shows a negative amount.
            val keuntungan = finalOmzet - totalModal
            res.append("💰 Laba Bersih: ${rp(keuntungan)}\n\n")
        } else {
            res.append("🔒 Laba Bersih hanya dapat dilihat oleh Owner.\n\n")
        }

        // --- Rincian Produk Terjual ---
        val itemsCursor = db.rawQuery(
            """SELECT ti.name, SUM(ti.quantity - COALESCE(ti.returned_qty, 0)) as total_qty
               FROM transaction_items ti
               JOIN transactions t ON ti.transaction_id = t.id
               WHERE DATE(t.created_at) = '$dateSql'
               $filter
               AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
               GROUP BY ti.name
               HAVING total_qty > 0
               ORDER BY total_qty DESC""", null
        )

        // Items come from a separate query that nets out returns and, through HAVING, drops names
        // whose net quantity is 0 or less. Fully returned items are therefore not listed, and the
        // section is omitted when nothing remains.
        if (itemsCursor.moveToFirst()) {
            res.append("📦 Rincian Produk Terjual:\n")
            do {
                res.append(" • ${itemsCursor.getString(0)} (${itemsCursor.getInt(1)} pcs)\n")
            } while (itemsCursor.moveToNext())
            res.append("\n")
        }
        itemsCursor.close()

        res.append("✨ Terima kasih, silakan tutup toko dan selamat beristirahat!")
        return res.toString()
    }


    // ========================================================
    // HANDLER: LAPORAN DISKON / POTONGAN
    // ========================================================
    private fun handleDiscountReport(msg: String, helper: DatabaseHelper, storeId: Int, role: String): String {
        // Reports discounts over one period: yesterday, the current month, the last seven days or
        // a single parsed date, defaulting to today. It first totals header plus item discounts
        // over transactions with any discount, then lists up to ten item names by discount
        // received. dateCondition is one SQL fragment written into both queries, so both always
        // cover the same period.
        val db = helper.readableDatabase
        val filter = storeFilter(storeId, "t")
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        var dateCondition: String
        var dateLabel: String

        // The first matching keyword decides, so a message with both kemarin and bulan ini reports
        // yesterday.
        when {
            msg.contains("kemarin") || msg.contains("yesterday") -> {
                val c = Calendar.getInstance()
                c.add(Calendar.DAY_OF_YEAR, -1)
                val sqlDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
                dateCondition = "DATE(t.created_at) = '$sqlDate'"
                val idFormat = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID"))
                dateLabel = idFormat.format(c.time)
            }
            // The label comes from a fresh Calendar, the same current month used for sqlMonth.
            msg.contains("bulan ini") || msg.contains("sebulan") || msg.contains("bulan berjalan") -> {
                val sqlMonth = SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().time)
                val idFormat = SimpleDateFormat("MMMM yyyy", Locale("id", "ID"))
                dateCondition = "strftime('%Y-%m', t.created_at) = '$sqlMonth'"
                dateLabel = "bulan ${idFormat.format(Calendar.getInstance().time)}"
            }
            msg.contains("minggu ini") || msg.contains("7 hari") || msg.contains("seminggu") -> {
                // The bound is inclusive, so today and the seven dates before it all match, eight
                // calendar dates in total, counted on the local date.
                dateCondition = "DATE(t.created_at) >= date('now', 'localtime', '-7 days')"
                dateLabel = "7 hari terakhir"
            }
            else -> {
                // Coba parse tanggal spesifik
                val regexFullYyyy = Regex("""(\d{4})[/\-](\d{1,2})[/\-](\d{1,2})""")
                // Same date cascade as handleDailyClosing. The four-digit-year form is checked
                // first so its digits are not misread by the shorter patterns.
                val matchFullYyyy = regexFullYyyy.find(msg)
                var dateSql: String? = null

                if (matchFullYyyy != null) {
                    val year = matchFullYyyy.groupValues[1]
                    val month = matchFullYyyy.groupValues[2].padStart(2, '0')
                    val day = matchFullYyyy.groupValues[3].padStart(2, '0')
                    dateSql = "$year-$month-$day"
                } else {
                    // Reached only when no year-first date was found.
                    val textRegex = Regex("""(\d{1,2})\s+([a-z]+)\s+(\d{4})""")
                    val textMatch = textRegex.find(msg)
                    if (textMatch != null) {
                        val day = textMatch.groupValues[1].padStart(2, '0')
                        val mKey = textMatch.groupValues[2]
                        val year = textMatch.groupValues[3]
                        for ((key, value) in monthMap) {
                            if (mKey.contains(key)) {
                                dateSql = "$year-$value-$day"
                                break
                            }
                        }
                    }
                    if (dateSql == null) {
                        // Day and month word with the current year, again looking only at the
                        // first digits-then-word pair.
                        val textRegexNoYear = Regex("""(\d{1,2})\s+([a-z]+)""")
                        val textMatchNoYear = textRegexNoYear.find(msg)
                        if (textMatchNoYear != null) {
                            val day = textMatchNoYear.groupValues[1].padStart(2, '0')
                            val mKey = textMatchNoYear.groupValues[2]
                            for ((key, value) in monthMap) {
                                if (mKey.contains(key)) {
                                    dateSql = "$currentYear-$value-$day"
                                    break
                                }
                            }
                        }
                    }
                    if (dateSql == null) {
                        // Day, month and four-digit year, day first, tried before the year-less
                        // numeric form so a written year is kept.
                        val regexNumUyy = Regex("""(\d{1,2})[/\-](\d{1,2})[/\-](\d{4})""")
                        val matchNumUyy = regexNumUyy.find(msg)
                        if (matchNumUyy != null) {
                            val day = matchNumUyy.groupValues[1].padStart(2, '0')
                            val month = matchNumUyy.groupValues[2].padStart(2, '0')
                            val year = matchNumUyy.groupValues[3]
                            dateSql = "$year-$month-$day"
                        }
                    }
                    if (dateSql == null) {
                        // Day/month with the current year, the last chance before today.
                        val regexNumUm = Regex("""(\d{1,2})[/\-](\d{1,2})""")
                        val matchNumUm = regexNumUm.find(msg)
                        if (matchNumUm != null) {
                            val day = matchNumUm.groupValues[1].padStart(2, '0')
                            val month = matchNumUm.groupValues[2].padStart(2, '0')
                            dateSql = "$currentYear-$month-$day"
                        }
                    }
                }

                // A resolved date becomes an equality on DATE(t.created_at), and the label uses
                // the weekday form.
                if (dateSql != null) {
                    dateCondition = "DATE(t.created_at) = '$dateSql'"
                    val idFormat = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID"))
                    val sqlFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    dateLabel = try { idFormat.format(sqlFormat.parse(dateSql)!!) } catch (e: Exception) { dateSql }
                } else {
                    // No keyword and no date in the message means today.
                    val sqlToday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
                    dateCondition = "DATE(t.created_at) = '$sqlToday'"
                    dateLabel = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("id", "ID")).format(Calendar.getInstance().time)
                }
            }
        }

        // Query total diskon transaksi (header discount + item-level discount) dari transaksi normal
        val cursor = db.rawQuery(
            """SELECT 
                 COUNT(DISTINCT t.id) as count_tx,
                 SUM(
                   COALESCE(t.discount, 0) + 
                   COALESCE((
                     SELECT SUM(COALESCE(ti.discount, 0) * (ti.quantity - COALESCE(ti.returned_qty, 0)))
                     FROM transaction_items ti 
                     WHERE ti.transaction_id = t.id
                   ), 0)
                 ) as total_disc
               FROM transactions t
               WHERE $dateCondition
               $filter
               AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
               AND (
                 t.discount > 0 
                 OR EXISTS (
                   SELECT 1 FROM transaction_items ti 
                   WHERE ti.transaction_id = t.id AND ti.discount > 0
                 )
               )""", null
        )

        // countTx counts distinct transactions with a header discount above 0 or at least one item
        // discount above 0.
        var countTx = 0
        var totalDisc = 0.0

        // The aggregate returns a row even for an empty period, with a count of 0.
        if (cursor.moveToFirst()) {
            countTx = cursor.getInt(0)
            totalDisc = cursor.getDouble(1)
        }
        cursor.close()

        // A period whose only discounted item line was fully returned sums to 0 and also gets the
        // no-discount reply.
        if (countTx == 0 || totalDisc <= 0.0) {
            return "💸 Laporan Diskon ($dateLabel):\n\n✅ Tidak ada diskon atau potongan harga yang diberikan pada periode $dateLabel."
        }

        // The header repeats dateLabel, which is either a period phrase or a formatted date
        // depending on the branch taken above.
        val res = StringBuilder("💸 Laporan Diskon & Potongan Harga\nPeriode: $dateLabel\n\n")
        res.append("🔸 Total Diskon Diberikan: ${rp(totalDisc)}\n")
        res.append("🔸 Jumlah Transaksi Berdiskon: $countTx transaksi\n\n")

        // Tampilkan produk-produk yang mendapat diskon
        val itemsCursor = db.rawQuery(
            """SELECT 
                 ti.name, 
                 SUM(COALESCE(ti.discount, 0) * (ti.quantity - COALESCE(ti.returned_qty, 0))) as total_item_disc,
                 SUM(ti.quantity - COALESCE(ti.returned_qty, 0)) as total_qty
               FROM transaction_items ti
               JOIN transactions t ON ti.transaction_id = t.id
               WHERE $dateCondition
               $filter
               AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
               AND ti.discount > 0
               GROUP BY ti.name
               ORDER BY total_item_disc DESC
               LIMIT 10""", null
        )

        // Item rows are limited to lines with ti.discount above 0, and only the ten names with the
        // largest discount are listed. Header-only discounts appear in the total but not in this
        // list.
        if (itemsCursor.moveToFirst()) {
            res.append("📦 Rincian Produk dengan Diskon:\n")
            do {
                val prodName = itemsCursor.getString(0)
                val prodDiscAmount = itemsCursor.getDouble(1)
                val prodDiscQty = itemsCursor.getInt(2)
                // Each line shows net quantity and total item discount; a discount of 500 on a net
                // 4 pcs shows hemat Rp 2.000.
                res.append(" • $prodName ($prodDiscQty pcs) → hemat ${rp(prodDiscAmount)}\n")
            } while (itemsCursor.moveToNext())
            res.append("\n")
        }
        itemsCursor.close()

        res.append("✨ Selalu pantau pemberian diskon untuk menjaga margin keuntungan toko Anda!")
        return res.toString()
    }

    // ========================================================
    // HANDLER: RATA-RATA BELANJA
    // ========================================================
    private fun handleAverageSpend(helper: DatabaseHelper, storeId: Int): String {
        // Average receipt value for the current local month: the total_amount sum divided by the
        // number of non-cancelled transactions, unpaid kasbon included.
        val db = helper.readableDatabase
        val filter = storeFilter(storeId)
        val cursor = db.rawQuery("""
            SELECT SUM(total_amount), COUNT(id) 
            FROM transactions 
            WHERE strftime('%Y-%m', created_at) = strftime('%Y-%m', 'now', 'localtime')
            $filter
            AND (status IS NULL OR LOWER(status) NOT IN ('cancelled','batal'))
        """, null)
        // The aggregate normally returns one row; an empty month shows up as count 0 below.
        if (!cursor.moveToFirst()) { cursor.close(); return "Belum ada transaksi bulan ini." }
        val omzet = cursor.getDouble(0)
        val count = cursor.getInt(1)
        cursor.close()
        // Checking count before dividing keeps the average from being taken over zero
        // transactions.
        if (count == 0) return "Belum ada transaksi."
        // Example: 1500000 over 60 transactions shows Rp 25.000 per struk.
        return "🛒 Rata-rata Belanja Pelanggan:\nSetiap orang yang masuk ke toko Anda bulan ini rata-rata menghabiskan ${rp(omzet / count)} per struk."
    }

    // ========================================================
    // HANDLER: HARI TERIRAMAI
    // ========================================================
    private fun handleBusiestDay(helper: DatabaseHelper, storeId: Int): String {
        // Finds the weekday with the most non-cancelled transactions over the store's whole
        // recorded history.
        val db = helper.readableDatabase
        val filter = storeFilter(storeId)
        // strftime('%w') yields 0 for Sunday through 6 for Saturday, matching the order of hariMap
        // below. Ties between weekdays go to whichever row SQLite returns first under LIMIT 1.
        val sql = """
            SELECT strftime('%w', created_at) as dow, COUNT(*) as tx_count, SUM(total_amount) as omzet 
            FROM transactions 
            WHERE (status IS NULL OR LOWER(status) NOT IN ('cancelled','batal'))
            $filter
            GROUP BY dow 
            ORDER BY tx_count DESC 
            LIMIT 1
        """.trimIndent()

        val cursor = db.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            // A NULL or non-numeric weekday, as strftime gives for a created_at it cannot parse,
            // is read as 0 and so named Minggu.
            val dowInt = cursor.getString(0)?.toIntOrNull() ?: 0
            val txCount = cursor.getInt(1)
            val omzet = cursor.getDouble(2)
            cursor.close()

            val hariMap = arrayOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
            // An index outside the array falls back to the text Hari ini.
            val namaHari = try { hariMap[dowInt] } catch (e: Exception) { "Hari ini" }
            return "🔥 Toko Anda biasanya paling ramai di hari $namaHari (berdasarkan total $txCount transaksi, omzet ${rp(omzet)})."
        }
        cursor.close()
        return "Belum ada data transaksi yang cukup untuk dianalisa."
    }

    // ========================================================
    // HANDLER: PREDIKSI OMZET BULAN INI
    // ========================================================
    private fun handleRevenuePrediction(helper: DatabaseHelper, storeId: Int): String {
        // Day of month and month length both come from the same Calendar instance, so they
        // describe the same month.
        val calendar = Calendar.getInstance()
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        // getActualMaximum gives 28 to 31 depending on month and year.
        val totalDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        val filter = storeFilter(storeId)

        val db = helper.readableDatabase
        val cursor = db.rawQuery("""
            SELECT SUM(total_amount) 
            FROM transactions 
            WHERE strftime('%Y-%m', created_at) = strftime('%Y-%m', 'now', 'localtime') 
            $filter
            AND (status IS NULL OR LOWER(status) NOT IN ('cancelled','batal'))
        """, null)

        // moveToFirst succeeds for this aggregate even in an empty month; the zero check below
        // handles that case.
        if (!cursor.moveToFirst()) { cursor.close(); return "Belum ada omzet bulan ini." }
        val omzetCurrent = cursor.getDouble(0)
        cursor.close()

        // A zero month total returns early, so no projection is made from nothing.
        if (omzetCurrent == 0.0) return "Belum ada omzet bulan ini, ayo semangat jualan!"

        // Linear projection: average per elapsed calendar day times days in the month. Rp
        // 3.000.000 by day 10 of a 30-day month projects Rp 9.000.000. currentDay is at least 1,
        // and days without sales still count as elapsed.
        val estRevenue = (omzetCurrent / currentDay) * totalDaysInMonth
        return "📈 Prediksi Omzet Bulan Ini:\n\nOmzet Anda saat ini (hari ke-$currentDay): ${rp(omzetCurrent)}\n\nBerdasarkan laju penjualan ini, diprediksi omzet Anda akhir bulan mencapai ${rp(estRevenue)}."
    }

    // ========================================================
    // HANDLER: STATISTIK OMZET BULAN INI
    // ========================================================
    private fun handleMonthlyStats(helper: DatabaseHelper, storeId: Int): String {
        // One Calendar supplies both the bound yyyy-MM value and the Indonesian month label, so
        // they name the same month.
        val calendar = Calendar.getInstance()
        val sqlMonth = SimpleDateFormat("yyyy-MM", Locale.US).format(calendar.time)
        val monthLabel = SimpleDateFormat("MMMM yyyy", Locale("id", "ID")).format(calendar.time)
        val filter = storeFilter(storeId)
        val db = helper.readableDatabase

        // Counts only paid revenue, skipping kasbon sales until is_kasbon_paid is 1. active_days
        // counts distinct dates with at least one such sale.
        val cursor = db.rawQuery(
            """SELECT COUNT(*) as tx_count, SUM(total_amount) as total_omzet,
                      COUNT(DISTINCT DATE(created_at)) as active_days
               FROM transactions
               WHERE strftime('%Y-%m', created_at) = ?
               $filter
               AND (status IS NULL OR LOWER(status) NOT IN ('cancelled','batal'))
               AND (LOWER(payment_method) != 'kasbon' OR is_kasbon_paid = 1)""",
            arrayOf(sqlMonth)
        )
        // The aggregate always returns a row, so an empty month is detected by a count of 0.
        if (!cursor.moveToFirst() || cursor.getInt(0) == 0) {
            cursor.close()
            return "📊 Belum ada data transaksi untuk bulan $monthLabel."
        }
        val txCount = cursor.getInt(0)
        val totalOmzet = cursor.getDouble(1)
        // Minimal 1 hari agar rata-rata tidak dibagi nol
        val activeDays = cursor.getInt(2).takeIf { it > 0 } ?: 1
        cursor.close()
        // Averages over active days, not calendar days: Rp 4.500.000 over 15 selling days gives Rp
        // 300.000, however far the month has progressed.
        val avgPerDay = totalOmzet / activeDays

        // Picks the single date with the most qualifying transactions; ties go to SQLite's row
        // order.
        val busiestCursor = db.rawQuery(
            """SELECT DATE(created_at) as tgl, COUNT(*) as cnt
               FROM transactions
               WHERE strftime('%Y-%m', created_at) = ?
               $filter
               AND (status IS NULL OR LOWER(status) NOT IN ('cancelled','batal'))
               AND (LOWER(payment_method) != 'kasbon' OR is_kasbon_paid = 1)
               GROUP BY tgl ORDER BY cnt DESC LIMIT 1""",
            arrayOf(sqlMonth)
        )
        val busiestInfo = if (busiestCursor.moveToFirst()) {
            var dayLabel = busiestCursor.getString(0)
            val cnt = busiestCursor.getInt(1)
            val idFormat = SimpleDateFormat("d MMMM", Locale("id", "ID"))
            val sqlFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // On a parse failure the raw yyyy-MM-dd string stays as the label.
            try { dayLabel = idFormat.format(sqlFormat.parse(dayLabel)!!) } catch (e: Exception) { }
            "\n🔸 Hari paling ramai: $dayLabel ($cnt transaksi)"
        } else {
            ""
        }
        busiestCursor.close()

        // The closing conclusion sentence is fixed text and does not depend on the figures.
        return "📊 Ringkasan Omzet Bulan $monthLabel:\n\n" +
                "🔸 Total transaksi: $txCount transaksi\n" +
                "🔸 Total omzet: ${rp(totalOmzet)}\n" +
                "🔸 Rata-rata omzet/hari: ${rp(avgPerDay)}\n" +
                "🔸 Hari aktif jualan: $activeDays hari$busiestInfo" +
                "\n\n✨ Kesimpulan: Performa Anda sejauh ini berjalan dengan baik. Tetap semangat jualan! 🚀"
    }

    // ========================================================
    // HANDLER: RANKING KASIR PALING AKTIF
    // ========================================================
    private fun handleTopCashier(helper: DatabaseHelper, context: Context, role: String): String {
        // Ignores case, so Owner also passes.
        if (!role.equals("owner", ignoreCase = true)) {
            return "🔒 Maaf, informasi peringkat penjualan kasir hanya dapat dilihat oleh Owner toko."
        }
        val db = helper.readableDatabase
        // Ranks cashiers by current-month revenue across all stores, since no storeFilter is
        // applied. Unpaid kasbon counts as revenue here.
        val cursor = db.rawQuery(
            """SELECT cashier_user_id, COUNT(*) as tx_count, SUM(total_amount) as omzet 
               FROM transactions 
               WHERE strftime('%Y-%m', created_at) = strftime('%Y-%m', 'now', 'localtime')
               AND (status IS NULL OR LOWER(status) NOT IN ('cancelled','batal'))
               GROUP BY cashier_user_id 
               ORDER BY omzet DESC""", null
        )
        // getUserMap, and with it the network request, runs only once there is at least one row to
        // name.
        if (!cursor.moveToFirst()) { cursor.close(); return "Belum ada data penjualan kasir bulan ini." }

        val userMap = getUserMap(context)
        val res = StringBuilder("🏅 Peringkat Kasir Bulan Ini:\n\n")
        var rank = 1
        // At most five rows are printed. After the fifth, moveToNext runs first, and rank, by then
        // 6, ends the loop.
        do {
            val userId = cursor.getInt(0)
            val count = cursor.getInt(1)
            val omzet = cursor.getDouble(2)
            // Ids without a name from the server show as ID Kasir followed by the id.
            val username = userMap[userId] ?: "ID Kasir $userId"
            res.append("$rank. $username → $count transaksi (${rp(omzet)})\n")
            rank++
        } while (cursor.moveToNext() && rank <= 5)
        cursor.close()
        return res.toString()
    }

    /**
     * Owner-only ranking of cashiers by total discount given, over all time and all stores, using
     * the same header-plus-item discount formula as the daily summary. Only transactions with a
     * header discount or at least one discounted item count, and at most five cashiers are listed.
     * processQuestion sends diskon questions here when they also mention kasir.
     */
    private fun handleTopDiscountCashier(helper: DatabaseHelper, context: Context, role: String): String {
        if (!role.equals("owner", ignoreCase = true)) {
            return "🔒 Maaf, laporan pemberian diskon kasir hanya dapat dilihat oleh Owner toko."
        }
        val db = helper.readableDatabase
        val cursor = db.rawQuery(
            """SELECT 
                 t.cashier_user_id, 
                 COUNT(DISTINCT t.id) as count_diskon, 
                 SUM(
                   COALESCE(t.discount, 0) + 
                   COALESCE((
                     SELECT SUM(COALESCE(ti.discount, 0) * (ti.quantity - COALESCE(ti.returned_qty, 0)))
                     FROM transaction_items ti 
                     WHERE ti.transaction_id = t.id
                   ), 0)
                 ) as total_diskon 
               FROM transactions t
               WHERE (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
               AND (
                 t.discount > 0 
                 OR EXISTS (
                   SELECT 1 FROM transaction_items ti 
                   WHERE ti.transaction_id = t.id AND ti.discount > 0
                 )
               )
               GROUP BY t.cashier_user_id 
               ORDER BY total_diskon DESC""", null
        )
        // Reached when no transaction in any store carries a discount.
        if (!cursor.moveToFirst()) { cursor.close(); return "✅ Tidak ada kasir yang memberikan diskon/potongan." }

        // The user map is fetched after the empty check, so a reply with no rows makes no network
        // request.
        val userMap = getUserMap(context)
        val res = StringBuilder("📉 Laporan Pemberian Diskon Kasir:\n\n")
        var rank = 1
        do {
            val userId = cursor.getInt(0)
            val count = cursor.getInt(1)
            val totalDiskon = cursor.getDouble(2)
            val username = userMap[userId] ?: "ID Kasir $userId"
            res.append("$rank. $username memberi ${count} kali diskon (Total: ${rp(totalDiskon)})\n")
            rank++
        } while (cursor.moveToNext() && rank <= 5)
        cursor.close()
        return res.toString()
    }

    // ========================================================
    // HANDLER: BARANG PALING LARIS
    // ========================================================
    private fun handleTopSelling(helper: DatabaseHelper, storeId: Int, period: String): String {
        // Lists up to ten item names by raw quantity sold since a start date, with returns not
        // deducted.
        val db = helper.readableDatabase
        val calendar = Calendar.getInstance()
        var dateCondition: String
        var periodLabel: String

        if (period == "week") {
            // For week the start date is seven days before today, inclusive, so today and the
            // seven previous dates are covered.
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val sqlDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
            dateCondition = sqlDate
            periodLabel = "7 hari terakhir"
        } else {
            // Any other period value starts from the first day of the current month;
            // processQuestion passes only week or month.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            val sqlDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
            dateCondition = sqlDate
            // The label uses a new Calendar because the one above has already been moved to the
            // first of the month.
            periodLabel = "bulan ${SimpleDateFormat("MMMM yyyy", Locale("id", "ID")).format(Calendar.getInstance().time)}"
        }

        val filter = storeFilter(storeId, "t")

        val sql = """SELECT ti.name, SUM(ti.quantity) as total_qty
                     FROM transaction_items ti
                     JOIN transactions t ON ti.transaction_id = t.id
                     WHERE DATE(t.created_at) >= ?
                     $filter
                     AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
                     GROUP BY ti.name
                     ORDER BY total_qty DESC
                     LIMIT 10"""

        // The start date is bound and compared with DATE(t.created_at) by >=, with no upper bound.
        val cursor = db.rawQuery(sql, arrayOf(dateCondition))

        if (!cursor.moveToFirst()) { cursor.close(); return "🏆 Belum ada data penjualan untuk $periodLabel." }

        val res = StringBuilder("🏆 Barang paling laris $periodLabel:\n\n")
        var count = 1
        do {
            val name = cursor.getString(0)
            val qty = cursor.getInt(1)
            // Places 1 to 3 get medals and the rest their number.
            val medal = when (count) {
                1 -> "🥇"
                2 -> "🥈"
                3 -> "🥉"
                else -> "$count."
            }
            res.append("$medal $name — $qty pcs\n")
            count++
        } while (cursor.moveToNext())
        cursor.close()
        return res.toString()
    }

    // ========================================================
    // HANDLER: PROFIT / KEUNTUNGAN
    // ========================================================
    private fun handleProfit(helper: DatabaseHelper, storeId: Int, role: String, msg: String): String {
        // Owner-only, ignoring case. The message decides the period: bulan anywhere means the
        // current month, anything else means today.
        if (!role.equals("owner", ignoreCase = true)) return "🔒 Maaf, informasi keuntungan hanya bisa dilihat oleh Owner toko."
        val db = helper.readableDatabase
        val filter = storeFilter(storeId, "t")
        val dateCondition: String
        val dateLabel: String

        if (msg.contains("bulan")) {
            val sqlMonth = SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().time)
            dateCondition = "strftime('%Y-%m', t.created_at) = '$sqlMonth'"
            val idFormat = SimpleDateFormat("MMMM yyyy", Locale("id", "ID"))
            dateLabel = "bulan ${idFormat.format(Calendar.getInstance().time)}"
        } else {
            val sqlToday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
            dateCondition = "DATE(t.created_at) = '$sqlToday'"
            dateLabel = "hari ini"
        }

        // Same cost formula as the daily summary: item buy_price when non-zero, else the
        // product's, else 0, times net quantity, with unpaid kasbon excluded.
        val profitCursor = db.rawQuery(
            """SELECT SUM(COALESCE(NULLIF(ti.buy_price, 0), p.buy_price, 0) * (ti.quantity - COALESCE(ti.returned_qty, 0))) as modal
               FROM transaction_items ti
               JOIN transactions t ON ti.transaction_id = t.id
               LEFT JOIN products p ON ti.product_id = p.id
               WHERE $dateCondition
               $filter
               AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
               AND (LOWER(t.payment_method) != 'kasbon' OR t.is_kasbon_paid = 1)""", null
        )
        var totalModal = 0.0
        if (profitCursor.moveToFirst()) totalModal = profitCursor.getDouble(0)
        profitCursor.close()

        // Uses the same paid-kasbon rule as the cost query. A NULL payment_method makes the kasbon
        // test NULL, so such rows count only when is_kasbon_paid is 1.
        val omzetCursor = db.rawQuery(
            """SELECT SUM(total_amount) as omzet
               FROM transactions t
               WHERE $dateCondition
               $filter
               AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
               AND (LOWER(t.payment_method) != 'kasbon' OR t.is_kasbon_paid = 1)""", null
        )
        var totalOmzet = 0.0
        if (omzetCursor.moveToFirst()) totalOmzet = omzetCursor.getDouble(0)
        omzetCursor.close()

        // Example: omzet Rp 2.000.000 and cost Rp 1.400.000 give laba Rp 600.000.
        val keuntungan = totalOmzet - totalModal
        return "💰 Laporan laba bersih $dateLabel:\n\n- Omzet: ${rp(totalOmzet)}\n- Modal terjual: ${rp(totalModal)}\n- Laba bersih: ${rp(keuntungan)}"
    }

    // ========================================================
    // HANDLER: PELANGGAN PALING SETIA
    // ========================================================
    private fun handleTopCustomer(helper: DatabaseHelper, storeId: Int): String {
        // Returns the top five customer names by number of non-cancelled purchases over all time.
        val db = helper.readableDatabase
        val filter = storeFilter(storeId)
        // Names are grouped exactly as stored, so different spellings or letter case count as
        // separate customers. Empty and NULL names are excluded.
        val cursor = db.rawQuery("""
            SELECT customer_name, COUNT(*) as freq, SUM(total_amount) as spent 
            FROM transactions 
            WHERE customer_name IS NOT NULL AND customer_name != '' 
            $filter
            AND (status IS NULL OR LOWER(status) NOT IN ('cancelled','batal'))
            GROUP BY customer_name 
            ORDER BY freq DESC 
            LIMIT 5
        """, null)
        // No named customer in any qualifying transaction gives this reply.
        if (!cursor.moveToFirst()) { cursor.close(); return "Belum ada data nama pelanggan yang dicatat di transaksi." }
        val res = StringBuilder("❤️ Pelanggan Paling Setia:\n\n")
        var count = 1
        do {
            // Each line shows the purchase count and the summed total_amount of those purchases.
            res.append("$count. ${cursor.getString(0)} → ${cursor.getInt(1)} kali belanja (${rp(cursor.getDouble(2))})\n")
            count++
        } while (cursor.moveToNext())
        cursor.close()
        return res.toString()
    }

    // ========================================================
    // HANDLER: BARANG TIDAK LAKU
    // ========================================================
    private fun handleUnsoldProducts(helper: DatabaseHelper, storeId: Int): String {
        // Lists products with stock left that sold nothing this month but have sold at least once
        // at some time.
        val db = helper.readableDatabase
        val filter = storeFilter(storeId, "t")
        // The products table is not filtered by store; storeFilter only narrows which of this
        // month's sales rule a product out. The final IN clause skips products absent from every
        // transaction_items row, so new stock is not reported as unsold.
        val cursor = db.rawQuery("""
            SELECT name, stock 
            FROM products 
            WHERE stock > 0 AND id NOT IN (
                SELECT DISTINCT ti.product_id 
                FROM transaction_items ti 
                JOIN transactions t ON ti.transaction_id = t.id 
                WHERE strftime('%Y-%m', t.created_at) = strftime('%Y-%m', 'now', 'localtime')
                $filter
            ) AND id IN (SELECT DISTINCT product_id FROM transaction_items)
        """, null)
        // An empty result is presented as every product having sold this month.
        if (!cursor.moveToFirst()) { cursor.close(); return "✅ Semua produk Anda laku/terjual setidaknya 1 kali bulan ini. Lanjutkan!" }
        val res = StringBuilder("📉 Barang yang sama sekali BELUM laku bulan ini:\n\n")
        var count = 0
        // At most 15 names are printed.
        do {
            res.append("- ${cursor.getString(0)} (stok: ${cursor.getInt(1)})\n")
            count++
        } while (cursor.moveToNext() && count < 15)
        // After the 15th row the loop has already called moveToNext. If a 16th row exists the
        // cursor sits on it and isAfterLast is false, so the suffix is added. With exactly 15
        // rows, moveToNext moved past the end and no suffix appears.
        val hasMore = count == 15 && !cursor.isAfterLast
        cursor.close()
        if (hasMore) res.append("- ...dan lainnya.\n")
        return res.toString()
    }

    // ========================================================
    // HANDLER: TOTAL PRODUK / KATALOG
    // ========================================================
    private fun handleTotalProducts(helper: DatabaseHelper, storeId: Int): String {
        // The count comes from the store's product list when a store is set, otherwise from the
        // helper's overall count.
        val count = if (storeId > 0) helper.getProductsByStore(storeId).size else helper.getProductCount()
        return "📦 Total produk aktif di toko: $count produk."
    }

    // ========================================================
    // HANDLER: STOK RENDAH
    // ========================================================
    private fun handleLowStock(helper: DatabaseHelper, storeId: Int): String {
        // Loads the store's products when a store is set, otherwise all products, then filters in
        // Kotlin.
        val allProducts = if (storeId > 0) helper.getProductsByStore(storeId) else helper.getAllProducts()
        // Only stock from 1 to 3 inclusive counts as low, products at 0 are left out, and the rest
        // are sorted lowest first.
        val products = allProducts
            .filter { it.stock in 1..3 }
            .sortedBy { it.stock }
        // No product in the 1 to 3 range gives the all-safe reply.
        if (products.isEmpty()) return "✅ Tidak ada produk dengan stok rendah saat ini. Semua stok aman!"

        val res = StringBuilder("⚠️ Produk dengan stok rendah (1–3 pcs):\n\n")
        products.forEach {
            res.append("- ${it.name} → sisa ${it.stock} pcs\n")
        }
        res.append("\nTotal: ${products.size} produk perlu diperhatikan.")
        return res.toString()
    }

    // ========================================================
    // HANDLER: STOK PRODUK SPESIFIK
    // ========================================================
    private fun handleSpecificProductStock(msg: String, helper: DatabaseHelper, storeId: Int): String {
        // Finds products whose name or barcode contains the text left after removing a leading
        // stock phrase. msg arrives trimmed and lowercased by processQuestion.
        var productNameQuery = msg
        // Longer phrases come before their shorter prefixes, so cek stok barang nixx loses the
        // whole phrase and leaves nixx. If cek stok were tried first, it would leave barang nixx.
        val keywordsToRemove = listOf("cek stok barang", "cek stock barang", "cek stok produk", "cek stock produk", "cek sisa stok", "cek sisa stock", "cek stok", "cek stock", "sisa stok barang", "sisa stock barang", "sisa stok produk", "sisa stock produk", "sisa stok", "sisa stock", "stok/stock", "stok produk", "stock produk", "stok barang", "stock barang", "stok", "stock", "berapa sisa", "berapa stok")
        for (kw in keywordsToRemove) {
            // Only the first matching prefix is removed. A message that reached here because it
            // contains stok with a space elsewhere, such as tolong cek stok nixx, keeps its whole
            // text as the search term.
            if (msg.startsWith(kw)) {
                productNameQuery = msg.removePrefix(kw).trim()
                break
            }
        }

        // berapa and sisa are removed anywhere in the text, including from inside a product name
        // that contains those letters.
        val cleanName = productNameQuery
            .replace("berapa", "")
            .replace("sisa", "")
            .trim()

        // A message made only of the stock phrase gets a prompt for a product name.
        if (cleanName.isEmpty()) {
            return "Silakan ketik nama barang yang ingin dicek stoknya. Contoh: *Stok Nixx*"
        }

        // The product list is loaded for the store when one is set, otherwise across all stores,
        // then filtered in memory below.
        val allProducts = if (storeId > 0) helper.getProductsByStore(storeId) else helper.getAllProducts()

        // Matching is by substring, so the query nix matches every name containing nix. Names are
        // lowercased with the Indonesian locale to compare against the already lowercased query.
        val matchedProducts = allProducts.filter { prod ->
            val nameLower = prod.name.lowercase(Locale("id", "ID"))
            val qLower = cleanName
            // A product with a null barcode is matched on name only.
            nameLower.contains(qLower) || (prod.barcode != null && prod.barcode!!.lowercase(Locale("id", "ID")).contains(qLower))
        }

        if (matchedProducts.isEmpty()) {
            return "Produk \"$cleanName\" tidak ditemukan di toko ini."
        }

        // One match gives a single line with name and stock.
        if (matchedProducts.size == 1) {
            val prod = matchedProducts.first()
            return "Stok ${prod.name} ${prod.stock}"
        }

        // Two to five matches list each on its own line.
        if (matchedProducts.size in 2..5) {
            val res = StringBuilder()
            matchedProducts.forEachIndexed { index, prod ->
                if (index > 0) res.append("\n")
                res.append("Stok ${prod.name} ${prod.stock}")
            }
            return res.toString()
        }

        val res = StringBuilder()
        // Six or more matches print at most eight: six to eight are shown in full, and beyond that
        // the rest are counted. For example, 12 matches show 8 lines and (dan 4 produk lainnya).
        val limit = 8
        val topProducts = if (matchedProducts.size > limit) matchedProducts.take(limit) else matchedProducts
        topProducts.forEachIndexed { index, prod ->
            if (index > 0) res.append("\n")
            res.append("Stok ${prod.name} ${prod.stock}")
        }
        if (matchedProducts.size > limit) {
            res.append("\n(dan ${matchedProducts.size - limit} produk lainnya)")
        }
        // trim removes any surrounding whitespace left by the line joins.
        return res.toString().trim()
    }

    // ========================================================
    // HANDLER: TOTAL TRANSAKSI HARI INI
    // ========================================================
    private fun handleTodayTransactions(helper: DatabaseHelper, storeId: Int): String {
        val today = Calendar.getInstance()
        val todaySql = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.time)
        val filter = storeFilter(storeId)
        val db = helper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*), SUM(total_amount) FROM transactions WHERE DATE(created_at) = ? $filter AND (status IS NULL OR LOWER(status) NOT IN ('cancelled','batal')) AND (LOWER(payment_method) != 'kasbon' OR is_kasbon_paid = 1)",
            arrayOf(todaySql)
        )
        if (!cursor.moveToFirst()) { cursor.close(); return "Belum ada transaksi hari ini." }
        val count = cursor.getInt(0)
        val omzet = cursor.getDouble(1)
        cursor.close()
        if (count == 0) return "Belum ada transaksi hari ini."
        return "🧾 Transaksi hari ini:\n\n- Jumlah transaksi: $count transaksi\n- Total omzet: ${rp(omzet)}"
    }

    // ========================================================
    // HANDLER: RIWAYAT RESTOCK
    // ========================================================
    private fun handleRestock(msg: String, helper: DatabaseHelper, storeId: Int = 0): String {
        // Deteksi periode berdasarkan keyword
        var period = "minggu_ini"
        // Chooses a period from keywords, asks the helper for matching restock records and renders
        // one line per record by source. The period codes passed on are hari_ini, kemarin,
        // bulan_ini, minggu_ini and hari_spesifik. specificDate is non-null only with
        // hari_spesifik.
        var specificDate: String? = null
        var periodLabel: String

        // Keywords are tested in this order, so hari ini wins over kemarin and any date, and
        // tanggal counts only when no named period is present.
        when {
            msg.contains("hari ini") || msg.contains("today") -> {
                period = "hari_ini"
                periodLabel = "hari ini"
            }
            msg.contains("kemarin") || msg.contains("yesterday") -> {
                period = "kemarin"
                periodLabel = "kemarin"
            }
            msg.contains("bulan ini") || msg.contains("bulan berjalan") || msg.contains("sebulan") -> {
                period = "bulan_ini"
                periodLabel = "bulan ini"
            }
            msg.contains("minggu ini") || msg.contains("7 hari") || msg.contains("seminggu") -> {
                period = "minggu_ini"
                periodLabel = "minggu ini"
            }
            // A tanggal question is parsed like handleSoldOnDate: day plus month word first, then
            // numeric day/month, both in the current year.
            msg.contains("tanggal") || msg.contains("pada tanggal") -> {
                period = "hari_spesifik"
                val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                var parsedDate: String? = null

                // Only the first digits-then-word pair is examined, and the month is found by
                // substring through monthMap.
                val textRegex = Regex("""(\d{1,2})\s+([a-z]+)""")
                val textMatch = textRegex.find(msg)
                if (textMatch != null) {
                    val day = textMatch.groupValues[1].padStart(2, '0')
                    val mKey = textMatch.groupValues[2]
                    for ((key, value) in monthMap) {
                        if (mKey.contains(key)) {
                            parsedDate = "$currentYear-$value-$day"
                            break
                        }
                    }
                }
                if (parsedDate == null) {
                    // Numeric day/month, day first.
                    val numericRegex = Regex("""(\d{1,2})[/\-](\d{1,2})""")
                    val numericMatch = numericRegex.find(msg)
                    if (numericMatch != null) {
                        val day = numericMatch.groupValues[1].padStart(2, '0')
                        val month = numericMatch.groupValues[2].padStart(2, '0')
                        parsedDate = "$currentYear-$month-$day"
                    }
                }

                // The parsed date is passed on as specificDate, and the label uses the Indonesian
                // month name.
                if (parsedDate != null) {
                    specificDate = parsedDate
                    val idFormat = SimpleDateFormat("d MMMM yyyy", Locale("id", "ID"))
                    val sqlFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    periodLabel = try { idFormat.format(sqlFormat.parse(specificDate)!!) } catch (e: Exception) { specificDate!! }
                } else {
                    // An unparsable tanggal question falls back to the weekly period with the
                    // label 7 hari terakhir rather than an error.
                    period = "minggu_ini"
                    periodLabel = "7 hari terakhir"
                }
            }
            else -> {
                // With no period keyword the weekly period is used and labelled 7 hari terakhir,
                // while an explicit minggu ini keeps the label minggu ini.
                period = "minggu_ini"
                periodLabel = "7 hari terakhir"
            }
        }

        // processQuestion passes effectiveStoreId; the default 0 applies only to callers that
        // leave it out.
        val restocks = helper.getRestockFiltered(period, specificDate, storeId)

        if (restocks.isEmpty()) {
            return "📦 Tidak ada aktivitas restock atau penambahan produk untuk toko Anda pada periode $periodLabel."
        }

        // createdAt is parsed as yyyy-MM-dd HH:mm:ss and shown as day, short Indonesian month and
        // time.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val outSdf = SimpleDateFormat("d MMM HH:mm", Locale("id", "ID"))

        val res = StringBuilder("🔄 Riwayat Restock Toko Anda ($periodLabel):\n\n")
        restocks.forEach {
            // If createdAt does not parse, its first 16 characters, date plus hours and minutes in
            // that layout, are shown instead.
            val fmt = try { outSdf.format(sdf.parse(it.createdAt)!!) } catch (e: Exception) { it.createdAt.take(16) }
            // The source text chooses the wording in this order. The branches cover Produk baru, a
            // Harga diubah prefix with price details after the colon, the three edit sources, and
            // everything else as a stock adjustment.
            if (it.source == "Produk baru") {
                res.append("✨ ${it.productName} → Produk Baru ditambahkan (${it.stockAfter} pcs) pada $fmt\n")
            } else if (it.source.startsWith("Harga diubah")) {
                // removePrefix keeps only the text after Harga diubah and the colon; if the exact
                // prefix with its space is absent, the whole source is shown.
                val hargaInfo = it.source.removePrefix("Harga diubah: ")
                res.append("🏷️ ${it.productName} → Harga diubah ($hargaInfo) pada $fmt\n")
            } else if (it.source == "quick_edit" || it.source == "kasir_quick_edit" || it.source == "edit_detail") {
                // The sign only picks the verb, and the amount is shown as its absolute value; a
                // qtyAdded of 0 is worded as dikurangi 0.
                val arah = if (it.qtyAdded > 0) "ditambah" else "dikurangi"
                res.append("✏️ ${it.productName} → Stok diedit ($arah ${Math.abs(it.qtyAdded)} pcs) pada $fmt\n")
            } else {
                // Any source not named above, including unknown ones, is described as a stock
                // adjustment.
                val tambah = if (it.qtyAdded > 0) "ditambah" else "dikurangi"
                res.append("📦 ${it.productName} → Penyesuaian stok $tambah ${Math.abs(it.qtyAdded)} pcs pada $fmt\n")
            }
        }
        // The total counts every record returned, whatever its source.
        res.append("\nTotal: ${restocks.size} aktivitas tercatat. 📋")
        return res.toString()
    }

    // ========================================================
    // HANDLER: GREETING
    // ========================================================
    private fun handleGreeting(namaUser: String): String {
        // Uses the device's local hour from 0 to 23.
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // Before 11 is pagi, 11 to 14 siang, 15 to 17 sore and 18 or later malam, so at 14:59 the
        // greeting is still Selamat siang.
        val greeting = when {
            hour < 11 -> "Selamat pagi"
            hour < 15 -> "Selamat siang"
            hour < 18 -> "Selamat sore"
            else -> "Selamat malam"
        }
        return "$greeting Kak $namaUser! 👋 Saya asisten cerdas toko Anda ✨\n\n" +
                "Saya bisa membantu Anda memeriksa stok, melihat penjualan, menganalisa tren, dan banyak lagi.\n\n" +
                "(Coba tanya: \"ringkasan tanggal 10 juli\" atau \"prediksi omzet bulan ini\")\n\n" +
                "Ketik \"bantuan\" untuk melihat semua yang bisa saya bantu! 😊"
    }

    // ========================================================
    // HANDLER: BANTUAN
    // ========================================================
    private fun handleHelp(role: String): String {
        // Operators, in any letter case, get only the three capabilities they can reach before the
        // operator gate in processQuestion.
        if (role.equals("operator", ignoreCase = true)) {
            return "📋 Halo Operator! Berikut 3 kemampuan yang bisa Anda tanyakan:\n\n" +
                    "1. 📦 Cek Stok Barang:\n" +
                    "- \"stok [nama barang]\" (cth: stok nixx)\n" +
                    "- \"sisa stok [nama barang]\"\n" +
                    "- \"stok rendah\" / \"stok kritis\"\n" +
                    "- \"total produk\"\n\n" +
                    "2. 💰 Ringkasan Pendapatan:\n" +
                    "- \"ringkasan pendapatan hari ini\"\n" +
                    "- \"ringkasan pendapatan kemarin\"\n" +
                    "- \"ringkasan tanggal [cth: 10 juli]\"\n" +
                    "- \"transaksi hari ini\"\n\n" +
                    "3. 🔄 Riwayat Restock (Khusus Toko Anda):\n" +
                    "- \"riwayat restock hari ini\"\n" +
                    "- \"riwayat restock kemarin\"\n" +
                    "- \"riwayat restock minggu ini\"\n" +
                    "- \"riwayat restock bulan ini\"\n" +
                    "- \"riwayat restock tanggal [cth: 10 juli]\" "
        }

        // Every role other than operator starts from this shared list.
        val res = StringBuilder()
        res.append("📋 Berikut hal-hal yang bisa saya bantu:\n\n")
        res.append("📦 Stok & Produk:\n")
        res.append("- stok rendah\n")
        res.append("- riwayat restock (hari ini/kemarin/bulan ini/tanggal [tgl])\n")
        res.append("- total produk\n\n")
        res.append("📊 Penjualan:\n")
        res.append("- produk terjual hari ini\n")
        res.append("- produk meningkat dan menurun\n")
        res.append("- yang laku tanggal [tanggal] (cth: tanggal 10 juli)\n")
        res.append("- ringkasan tanggal [tanggal] (cth: ringkasan tanggal 10 juli)\n")
        res.append("- ringkasan pendapatan hari ini / kemarin\n")
        res.append("- barang paling laris minggu ini\n")
        res.append("- barang paling laris bulan ini\n\n")
        res.append("💰 Keuangan & Diskon:\n")
        res.append("- diskon diberikan (hari ini / kemarin / bulan ini / tanggal [tgl])\n")
        res.append("- rata-rata omzet bulan ini\n")
        res.append("- transaksi hari ini")
        // The owner tail is added only for a role exactly equal to owner, so for any other
        // non-operator role the list ends at transaksi hari ini.
        if (role == "owner") {
            res.append("\n- keuntungan hari ini (khusus Owner)\n\n")
            res.append("❓ Panduan:\n")
            res.append("- cara sync\n")
            res.append("- cara tambah produk\n")
            res.append("- cara edit cepat\n")
            res.append("- harga pusat itu apa")
        }
        return res.toString()
    }

    // ========================================================
    // HANDLER: FAQ - CARA SYNC
    // ========================================================
    private fun handleFaqSync(): String =
        "🔄 Cara Sinkronisasi:\n\n" +
                "1. Pastikan perangkat terhubung ke internet\n" +
                "2. Buka menu utama → ketuk ikon sync atau tarik halaman ke bawah (pull to refresh)\n" +
                "3. Tunggu hingga muncul notifikasi \"Sinkronisasi berhasil\"\n\n" +
                "Catatan: Transaksi yang belum sync akan otomatis terkirim saat ada koneksi."

    // ========================================================
    // HANDLER: FAQ - CARA TAMBAH PRODUK
    // ========================================================
    private fun handleFaqAddProduct(): String =
        "📦 Cara Tambah Produk Baru:\n\n" +
                "1. Buka halaman Inventori Barang\n" +
                "2. Ketuk tombol \"+\" di pojok kanan bawah\n" +
                "3. Isi nama, kategori, harga modal, harga jual, dan stok\n" +
                "4. (Opsional) Isi harga pusat jika ada\n" +
                "5. Ketuk \"Simpan\" — produk otomatis disinkronkan ke server"

    // ========================================================
    // HANDLER: FAQ - HARGA PUSAT
    // ========================================================
    private fun handleFaqPusatPrice(): String =
        "📌 Harga Pusat vs Harga Jual:\n\n" +
                "- Harga Jual: harga yang Anda set sendiri untuk produk ini\n" +
                "- Harga Pusat: harga resmi yang ditetapkan oleh pusat/supplier\n\n" +
                "Jika Harga Pusat diisi, maka harga yang digunakan di kasir dan inventori " +
                "adalah Harga Pusat (bukan Harga Jual).\n\n" +
                "Ini berguna jika toko Anda merupakan cabang dan harga ditentukan oleh kantor pusat."

    // ========================================================
    // HANDLER: FAQ - CARA EDIT CEPAT
    // ========================================================
    private fun handleFaqQuickEdit(): String =
        "⚡ Cara Menggunakan Edit Cepat:\n\n" +
                "1. Buka halaman Inventori Barang\n" +
                "2. Ketuk tombol \"Edit Cepat\" di samping nama produk\n" +
                "3. Ubah jumlah stok dengan tombol + / - atau ketik langsung\n" +
                "4. Ubah harga jual jika perlu\n" +
                "5. Ketuk \"Simpan Perubahan\"\n\n" +
                "Edit Cepat otomatis mencatat riwayat restock jika stok bertambah."

    // ========================================================
    // HANDLER: ANALISA TREN PENJUALAN PRODUK
    // ========================================================
    private fun handleProductSalesTrends(helper: DatabaseHelper, storeId: Int): String {
        // Any database error is caught and turned into the failure message rather than thrown.
        try {
            // Compares each product's quantity sold in the last seven days with the seven days
            // before, and sorts it into rising or falling lists.
            val db = helper.readableDatabase
            // Used inside the LEFT JOIN's ON clause below, where it starts with AND right after
            // the status condition.
            val filter = storeFilter(storeId, "t")
            // Hitung penjualan per produk untuk 7 hari terakhir vs 7 hari sebelumnya
            val sql = """
                SELECT p.name,
                       COALESCE(SUM(CASE WHEN t.created_at >= date('now', '-7 days', 'localtime') THEN ti.quantity ELSE 0 END), 0) AS current_week,
                       COALESCE(SUM(CASE WHEN t.created_at >= date('now', '-14 days', 'localtime') AND t.created_at < date('now', '-7 days', 'localtime') THEN ti.quantity ELSE 0 END), 0) AS prev_week
                FROM products p
                LEFT JOIN transaction_items ti ON ti.product_id = p.id
                LEFT JOIN transactions t ON ti.transaction_id = t.id AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled', 'batal'))$filter
                GROUP BY p.id, p.name
                HAVING prev_week > 0 OR current_week > 0
            """.trimIndent()
            
            // Status and store conditions sit in the LEFT JOIN's ON clause, so item lines from
            // cancelled transactions or other stores keep a NULL transaction. Their created_at
            // comparisons are then NULL and add 0 to both weeks. The products table itself is not
            // filtered by store, and HAVING drops products with no sales in either window.
            val cursor = db.rawQuery(sql, null)
            val naik = mutableListOf<String>()
            val turun = mutableListOf<String>()
            
            // rawQuery returns a cursor positioned before the first row, so the first moveToNext
            // lands on the first row.
            while (cursor.moveToNext()) {
                val name = cursor.getString(0) ?: "Produk"
                val cw = cursor.getInt(1)
                val pw = cursor.getInt(2)
                
                // Equal weeks land in neither list.
                if (cw > pw) {
                    // Growth is the rounded percent change over the previous week, so 10 to 15 pcs
                    // shows meningkat 50%. A product with nothing last week is listed with its
                    // current quantity instead of a percentage.
                    val growth = if (pw > 0) Math.round(((cw - pw).toDouble() / pw.toDouble()) * 100).toInt() else 100
                    if (pw > 0) {
                        naik.add("- $name: meningkat $growth% ($pw ➔ $cw pcs)")
                    } else {
                        naik.add("- $name: meningkat (terjual $cw pcs minggu ini)")
                    }
                } else if (cw < pw && pw > 0) {
                    // Example: 20 to 5 pcs gives a 75% drop, and a product that sold nothing this
                    // week after 8 last week shows turun 100%.
                    val drop = Math.round(((pw - cw).toDouble() / pw.toDouble()) * 100).toInt()
                    turun.add("- $name: turun $drop% ($pw ➔ $cw pcs)")
                }
            }
            cursor.close()
            
            // Reached when every product with sales had equal quantities in both weeks, or when no
            // product sold in either.
            if (naik.isEmpty() && turun.isEmpty()) {
                return "Belum ada data tren penjualan produk yang cukup (butuh data transaksi 7-14 hari terakhir untuk menganalisis produk meningkat/menurun)."
            }
            
            val res = StringBuilder("📊 Analisis Tren Penjualan Produk (7 Hari Terakhir vs 7 Hari Sebelumnya):\n\n")
            
            if (naik.isNotEmpty()) {
                res.append("📈 Penjualan Produk Meningkat:\n")
                naik.forEach { res.append(it).append("\n") }
                res.append("\n")
            } else {
                res.append("📈 Penjualan Produk Meningkat:\n")
                res.append("- Belum ada produk yang penjualannya meningkat minggu ini.\n\n")
            }
            
            if (turun.isNotEmpty()) {
                res.append("📉 Penjualan Produk Menurun:\n")
                turun.forEach { res.append(it).append("\n") }
                res.append("\n")
            } else {
                res.append("📉 Penjualan Produk Menurun:\n")
                res.append("- Belum ada produk yang penjualannya menurun minggu ini.\n\n")
            }
            
            res.append("💡 Saran: Tingkatkan stok untuk produk yang penjualannya meningkat, dan berikan promosi/diskon untuk produk yang penjualannya menurun.")
            // trim drops the trailing newline from the final line.
            return res.toString().trim()
        } catch (e: Exception) {
            // The stack trace is printed before the fixed failure text is returned.
            e.printStackTrace()
            return "Gagal mengambil data tren penjualan produk."
        }
    }

    // ========================================================
    // HELPER: RUPIAH
    // ========================================================
    private fun rp(amount: Double) = "Rp ${rupiahFmt.format(amount)}"

    // ========================================================
    // FUNGSI UTAMA
    // role: "owner" | "operator"
    // ========================================================
    fun processQuestion(input: String, helper: DatabaseHelper, storeId: Int, role: String, context: Context): String {
        // Every keyword test below runs on this trimmed, lowercased copy. Handlers given q rather
        // than input therefore see lowercased text, including the product names used in stock and
        // sales lookups.
        val q = input.trim().lowercase(Locale("id", "ID"))
        val prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        // The stored username appears only in the greeting and the operator refusal; Kak is used
        // when none is stored.
        val currentUserName = prefs.getString("username", "Kak") ?: "Kak"

        // Branches above the operator gate in the when below are open to operators, except that
        // the restock reset refuses them; everything after it is reachable only for other roles.
        // The gate checks for "operator" alone, ignoring case, so any other role string,
        // including an empty one, passes it.
        val isOperator = role.equals("operator", ignoreCase = true)

        // Operator tanpa store_id memakai store_id dari preferensi
        val effectiveStoreId = if (isOperator && storeId <= 0) prefs.getInt("store_id", 0) else storeId

        // Branches are tested top to bottom and the first true one answers, so the order is the
        // routing policy. The substring tests are broad: any message containing pagi, siang, sore,
        // malam, hai, halo, hei or selamat gets the greeting, so omzet kemarin malam is greeted.
        // In conditions, && binds tighter than ||; for example, apa saja needs tanya to reach
        // help. The restock reset precedes the history because its phrases also contain restock.
        return when {
            // ---- GREETING (Bebas untuk semua role) ----
            q.contains("halo") || q.contains("hai") || q.contains("hei") ||
                    q.contains("selamat") || q.contains("assalamu") || q.contains("pagi") ||
                    q.contains("siang") || q.contains("malam") || q.contains("sore") ->
                handleGreeting(currentUserName)

            // ---- HELP / BANTUAN (Bebas untuk semua role) ----
            q.contains("bantuan") || q.contains("help") || q.contains("bisa apa") ||
                    q.contains("apa saja") && q.contains("tanya") || q == "?" ->
                handleHelp(role)

            // ---- CEK STOK SPESIFIK BARANG ----
            (q.startsWith("stok ") || q.startsWith("stock ") || q.startsWith("stok/stock ") ||
                    q.startsWith("cek stok ") || q.startsWith("cek stock ") ||
                    q.startsWith("sisa stok ") || q.startsWith("sisa stock ") ||
                    q.contains("stok ") || q.contains("stock ")) &&
                    !(q.contains("rendah") || q.contains("kritis") || q.contains("restock") ||
                    q.contains("tambah") || q.contains("terjual") || q.contains("laku")) ->
                handleSpecificProductStock(q, helper, effectiveStoreId)

            // ---- STOK RENDAH ----
            q.contains("stok rendah") || q.contains("mau habis") ||
                    q.contains("hampir habis") || q.contains("stok kritis") ||
                    q.contains("segera restock") ->
                handleLowStock(helper, effectiveStoreId)

            // ---- TOTAL PRODUK ----
            q.contains("total produk") || q.contains("berapa produk") ||
                    q.contains("jumlah produk") || q.contains("total barang") ->
                handleTotalProducts(helper, effectiveStoreId)

            // ---- TUTUP KASIR / RINGKASAN ----
            q.contains("tutup kasir") || q.contains("ringkasan tutup") ||
                    q.contains("laporan harian") || q.contains("tutup toko") ||
                    q.contains("ringkasan hari ini") || q.contains("ringkasan kemarin") ||
                    q.contains("ringkasan tanggal") || q.contains("ringkasan pendapatan") ||
                    q.contains("ringkasan omzet") || q.contains("ringkasan penjualan") ||
                    q.contains("rekap pendapatan") || q.contains("rekap omzet") ||
                    q.contains("rekap harian") || q.contains("rekap penjualan") ||
                    q.contains("omzet hari ini") || q.contains("omzet kemarin") ||
                    q.contains("pendapatan hari ini") || q.contains("pendapatan kemarin") ||
                    q.contains("transaksi hari ini") || q.contains("berapa transaksi") &&
                    q.contains("hari ini") ->
                handleDailyClosing(q, helper, effectiveStoreId, role)

            // ---- RESET RESTOCK ----
            q.contains("reset restock") || q.contains("hapus restock") -> if (isOperator) {
                "🔒 Maaf, riwayat restock hanya bisa dihapus oleh Owner toko."
            } else {
                // Clears the calculator total shared through the object as well as the stored
                // history, so the next tambah or kurang question starts from 0.
                restockMemory = 0
                // effectiveStoreId decides which store's records the helper clears.
                helper.clearRestockLast7Days(effectiveStoreId)
                "Memori restock dan riwayat restock 7 hari terakhir telah dihapus."
            }

            // ---- RIWAYAT RESTOCK ----
            q.contains("restock") ||
                    q.contains("penambahan") && q.contains("stok") ||
                    q.contains("penambahan barang") ||
                    q.contains("tambah stok") || q.contains("tambah barang") ->
                handleRestock(q, helper, effectiveStoreId)

            // --- BLOKIR OPERATOR ---
            isOperator -> {
                "🔒 Maaf Kak $currentUserName, sebagai Operator Anda hanya memiliki akses untuk 3 hal:\n\n" +
                        "1. 📦 Cek Stok Barang (cth: \"stok nama barang\", \"stok rendah\")\n" +
                        "2. 💰 Ringkasan Pendapatan (cth: \"ringkasan pendapatan hari ini\", \"transaksi hari ini\")\n" +
                        "3. 🔄 Riwayat Restock Toko Sendiri (cth: \"riwayat restock hari ini\", \"riwayat restock\")\n\n" +
                        "Untuk analisa laba/profit, ranking kasir, dan laporan bisnis lainnya, silakan hubungi Owner toko. 😊"
            }

            // ---- PRODUK TERJUAL SPESIFIK HARIAN (BEBAS) ----
            q.contains("terjual hari ini") || q.contains("laku hari ini") ||
                    q.contains("terjual today") || q.contains("yang laku hari ini") ||
                    (q.contains("produk") && q.contains("hari ini") && (q.contains("terjual") || q.contains("terbeli"))) ->
                handleSoldToday(helper, effectiveStoreId)

            // ---- PRODUK TERJUAL TANGGAL TERTENTU (BEBAS) ----
            q.contains("laku tanggal") || q.contains("terjual tanggal") ||
                    q.contains("yang laku pada") || q.contains("penjualan tanggal") ->
                handleSoldOnDate(q, helper, effectiveStoreId)

            // ---- PRODUK LAKU SPESIFIK (CONTOH: NIX LAKU BERAPA MINGGU INI) ----
            q.contains("laku berapa") ->
                handleSpecificProductSales(q, helper, effectiveStoreId)

            // ---- BARANG PALING LARIS ----
            (q.contains("laris") || q.contains("terlaris") || q.contains("terbanyak")) &&
                    (q.contains("minggu ini") || q.contains("7 hari") || q.contains("seminggu")) ->
                handleTopSelling(helper, effectiveStoreId, "week")

            (q.contains("laris") || q.contains("terlaris") || q.contains("terbanyak")) &&
                    (q.contains("bulan ini") || q.contains("bulan berjalan") || q.contains("sebulan")) ->
                handleTopSelling(helper, effectiveStoreId, "month")

            // ---- PREDIKSI OMZET BULAN INI ----
            q.contains("prediksi") || q.contains("perkiraan") ||
                    q.contains("proyeksi") || q.contains("kira-kira") && (q.contains("omzet") ||
                    q.contains("pendapatan") || q.contains("mencapai")) ->
                handleRevenuePrediction(helper, effectiveStoreId)

            // ---- STATISTIK & RATA-RATA ----
            (q.contains("rata") && (q.contains("omzet") || q.contains("pendapatan") || q.contains("transaksi"))) ||
                    q.contains("omzet bulan") || q.contains("pendapatan bulan") ||
                    q.contains("statistik") || q.contains("ringkasan bulan") ->
                handleMonthlyStats(helper, effectiveStoreId)

            // ---- PROFIT / KEUNTUNGAN ----
            q.contains("keuntungan") || q.contains("laba") || q.contains("profit") || q.contains("untung") ->
                handleProfit(helper, effectiveStoreId, role, q)

            // ---- CARA SYNC ----
            q.contains("cara sync") || q.contains("sinkronisasi") || q.contains("cara sinkron") ->
                handleFaqSync()

            // ---- CARA TAMBAH PRODUK ----
            q.contains("cara tambah") && q.contains("produk") || q.contains("tambah barang baru") ->
                handleFaqAddProduct()

            // ---- CARA MENGGUNAKAN EDIT CEPAT ----
            q.contains("edit cepat") || q.contains("cara edit") && q.contains("cepat") ->
                handleFaqQuickEdit()

            // ---- HARGA PUSAT ----
            q.contains("harga pusat") || q.contains("pusat price") ->
                handleFaqPusatPrice()

            // ---- KALKULATOR / ROBOT ----
            q.contains("tambah") && Regex("""tambah\s+(\d+)""").containsMatchIn(q) ||
            q.contains("kurang") && Regex("""kurang[i]?\s+(\d+)""").containsMatchIn(q) ->
                handleCalculator(q)

            // ---- ANALISA TREN PENJUALAN PRODUK (NAIK/TURUN) ----
            q.contains("meningkat") || q.contains("menurun") || q.contains("naik turun") ||
                    q.contains("penjualan") && (q.contains("naik") || q.contains("turun") || q.contains("tren")) ||
                    q.contains("tren produk") || q.contains("tren penjualan") ->
                handleProductSalesTrends(helper, effectiveStoreId)

            // ---- ANALISA BARANG TIDAK LAKU ----
            q.contains("tidak laku") || q.contains("mati") ||
                    q.contains("sepi") || q.contains("gak laku") ->
                handleUnsoldProducts(helper, effectiveStoreId)

            // ---- HARI TERIRAMAI ----
            q.contains("hari") && (q.contains("ramai") || q.contains("tersibuk")) ->
                handleBusiestDay(helper, effectiveStoreId)

            // ---- KASIR PALING AKTIF ----
            q.contains("kasir") && (q.contains("paling banyak") || q.contains("transaksi terbanyak") ||
                    q.contains("jualan terbanyak") || q.contains("jualan paling")) ->
                handleTopCashier(helper, context, role)

            // ---- TRANSAKSI BATAL / REFUND ----
            q.contains("batal") || q.contains("cancel") ->
                handleCancelledTransactions(q, helper, role)

            // ---- LAPORAN DISKON & POTONGAN ----
            q.contains("diskon") || q.contains("potongan harga") || q.contains("potongan") ->
                if (q.contains("kasir")) handleTopDiscountCashier(helper, context, role)
                else handleDiscountReport(q, helper, effectiveStoreId, role)

            // ---- PELANGGAN PALING SETIA ----
            q.contains("pelanggan") && (q.contains("setia") || q.contains("paling sering") ||
                    q.contains("banyak beli") || q.contains("sering beli") ||
                    q.contains("terbanyak")) ->
                handleTopCustomer(helper, effectiveStoreId)

            // ---- RATA-RATA BELANJA PELANGGAN ----
            q.contains("rata-rata belanja") || q.contains("rata rata belanja") ||
                    q.contains("rata belanja") ->
                handleAverageSpend(helper, effectiveStoreId)

            else -> "Maaf, saya belum bisa menjawab pertanyaan itu. 😊\n\nKetik \"bantuan\" untuk melihat daftar pertanyaan yang bisa saya jawab."
        }
    }

    // ========================================================
    // HANDLER: PENJUALAN PRODUK SPESIFIK
    // ========================================================
    private fun handleSpecificProductSales(msg: String, helper: DatabaseHelper, storeId: Int): String {
        // Ekstrak nama produk (format: [nama produk] laku berapa [periode/tanggal])
        val regex = Regex("""(.*)\s+laku\s+berapa\s+(.*)""")
        // Expects a product name, laku berapa, then a period. The pattern needs whitespace after
        // berapa and before laku, and the message is already trimmed. So nixx laku berapa alone,
        // or a message starting with laku berapa, gets the format hint.
        val match = regex.find(msg) ?: return "Maaf, formatnya kurang tepat. Coba ketik: \"[nama produk] laku berapa minggu ini\" atau \"[nama produk] laku berapa 10 juli\""
        
        // Group 1 is greedy, so everything before the last laku berapa in the message becomes the
        // product name.
        val productNameInput = match.groupValues[1].trim()
        // The period text after laku berapa is matched by its own keywords, separate from the
        // product name.
        val periodQuery = match.groupValues[2].trim()
        
        var dateCondition = ""
        var periodLabel = ""
        
        // Period words are tested on the text after laku berapa only. minggu ini compares
        // created_at as text with the date seven days back, inclusive.
        if (periodQuery.contains("minggu ini") || periodQuery.contains("7 hari") || periodQuery.contains("seminggu")) {
            dateCondition = "t.created_at >= date('now', 'localtime', '-7 days')"
            periodLabel = "minggu ini"
        } else if (periodQuery.contains("bulan ini") || periodQuery.contains("sebulan")) {
            dateCondition = "strftime('%Y-%m', t.created_at) = strftime('%Y-%m', 'now', 'localtime')"
            periodLabel = "bulan ini"
        } else if (periodQuery.contains("hari ini") || periodQuery.contains("today")) {
            dateCondition = "DATE(t.created_at) = DATE('now', 'localtime')"
            periodLabel = "hari ini"
        } else {
            // Parse tanggal spesifik
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            var dateSql: String? = null
            
            // Only the first digits-then-word pair in the period text is examined, and the month
            // is found by substring through monthMap.
            val textRegex = Regex("""(\d{1,2})\s+([a-z]+)""")
            val textMatch = textRegex.find(periodQuery)
            if (textMatch != null) {
                val day = textMatch.groupValues[1].padStart(2, '0')
                val mKey = textMatch.groupValues[2]
                for ((key, value) in monthMap) {
                    if (mKey.contains(key)) {
                        dateSql = "$currentYear-$value-$day"
                        break
                    }
                }
            }
            if (dateSql == null) {
                // Numeric day/month, day first, in the current year.
                val numericRegex = Regex("""(\d{1,2})[/\-](\d{1,2})""")
                val numericMatch = numericRegex.find(periodQuery)
                if (numericMatch != null) {
                    val day = numericMatch.groupValues[1].padStart(2, '0')
                    val month = numericMatch.groupValues[2].padStart(2, '0')
                    dateSql = "$currentYear-$month-$day"
                }
            }
            
            // The resolved date is written into the condition as a digits-and-dashes string, and
            // the label uses the Indonesian month name.
            if (dateSql != null) {
                dateCondition = "DATE(t.created_at) = '$dateSql'"
                val idFormat = SimpleDateFormat("d MMMM yyyy", Locale("id", "ID"))
                val sqlFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                periodLabel = try { idFormat.format(sqlFormat.parse(dateSql!!)!!) } catch (e: Exception) { dateSql!! }
            } else {
                // An unrecognised period returns a hint built from the user's own product name.
                return "Maaf, saya tidak mengenali periode/tanggalnya. Coba: \"$productNameInput laku berapa minggu ini\" atau \"$productNameInput laku berapa 10 juli\""
            }
        }
        
        val db = helper.readableDatabase
        val filter = storeFilter(storeId, "t")
        
        // The name must equal the item name exactly after lowercasing, not just contain it, so
        // nixx does not find nixx mint. SQLite's LOWER folds only ASCII letters, while the
        // argument is lowercased in Kotlin.
        val sql = """SELECT ti.name, SUM(ti.quantity) as total_qty
                     FROM transaction_items ti
                     JOIN transactions t ON ti.transaction_id = t.id
                     WHERE LOWER(ti.name) = ?
                     AND $dateCondition
                     $filter
                     AND (t.status IS NULL OR LOWER(t.status) NOT IN ('cancelled','batal'))
                     GROUP BY ti.name
                     ORDER BY total_qty DESC"""
        
        // Locale.ROOT gives locale-independent lowercasing for the bound name.
        val cursor = db.rawQuery(sql, arrayOf(productNameInput.lowercase(Locale.ROOT)))
        
        // No matching sale in the period gives the belum laku reply.
        if (!cursor.moveToFirst()) {
            cursor.close()
            return "📋 Produk '$productNameInput' belum laku pada $periodLabel."
        }
        
        val res = StringBuilder("📋 Data penjualan '$productNameInput' pada $periodLabel:\n\n")
        var totalQty = 0
        do {
            val name = cursor.getString(0)
            val qty = cursor.getInt(1)
            res.append("- ${name}: $qty pcs\n")
            totalQty += qty
        } while (cursor.moveToNext())
        cursor.close()
        
        // The total line appears only when the sum is positive. GROUP BY ti.name can still give
        // more than one row when stored names differ only in letter case.
        if (totalQty > 0) {
            res.append("\nTotal terjual: $totalQty pcs")
        }
        return res.toString()
    }
}
