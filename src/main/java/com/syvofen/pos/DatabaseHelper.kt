/*
 * Keeps the point-of-sale data in a local SQLite database: products, sales with their item rows,
 * the saved cart, customers and their debt payments, Kasbon records and a stock log, plus a store
 * list cached in shared preferences. DatabaseHelper creates and migrates the schema, and its
 * methods read rows into Product, Transaction, TransactionItem and similar objects or write them
 * back. Checkout, cancellation and editing move stock up or down and record each movement through
 * logRestock or logProductChange. Sync runs both ways: is_synced flags mark rows waiting for
 * upload, and the server-import methods merge rows matched by invoice number, product id, barcode,
 * or name, amount and date. Most multi-step writes run inside one SQLite transaction, so a failure
 * part way undoes the earlier steps.
 */
package com.syvofen.pos

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLiteOpenHelper opens the database file lazily on the first readableDatabase or
 * writableDatabase call. It then calls onCreate on a fresh install, or onUpgrade when the stored
 * version is below DATABASE_VERSION, and calls onOpen on every open after that. The context field
 * is kept so the store-cache methods and the sync code can reach shared preferences. Every method
 * here goes through the helper's single cached connection, so a method called from inside another
 * method's transaction joins that transaction.
 */
class DatabaseHelper(val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Builds every table at the latest schema in one pass, so a fresh install never runs
     * onUpgrade. A column added to a CREATE statement here also needs an ALTER step in onUpgrade,
     * and the reverse is true too; otherwise fresh and upgraded devices end up with different
     * tables. transaction_items is created after transactions because its foreign key refers to
     * that table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // product_id is UNIQUE, so the saved cart holds at most one row per product. saveCartItems
        // and getCartItems rely on that one-row-per-product shape.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS cart_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                product_id INTEGER UNIQUE,
                quantity INTEGER,
                manual_discount REAL DEFAULT 0.0,
                note TEXT DEFAULT '',
                use_buy_price INTEGER DEFAULT 0,
                nego_price REAL DEFAULT 0.0
            )
        """.trimIndent())

        // barcode is UNIQUE but may be NULL, and SQLite lets any number of rows hold NULL in a
        // UNIQUE column. That is why the writers turn blank barcodes or the text "null" into NULL
        // before inserting. is_synced defaults to 1, so a row counts as a server copy unless the
        // writer sets 0.
        db.execSQL("""
            CREATE TABLE $TABLE_PRODUCTS (
                $COL_PROD_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_PROD_BARCODE TEXT UNIQUE,
                $COL_PROD_NAME TEXT NOT NULL,
                $COL_PROD_CATEGORY TEXT DEFAULT 'Umum',
                $COL_PROD_BUY_PRICE REAL DEFAULT 0.0,
                $COL_PROD_SELL_PRICE REAL DEFAULT 0.0,
                $COL_PROD_PUSAT_PRICE REAL DEFAULT 0.0,
                $COL_PROD_STOCK INTEGER DEFAULT 0,
                $COL_PROD_IMAGE TEXT DEFAULT NULL,
                $COL_PROD_SYNCED INTEGER DEFAULT 1,
                $COL_PROD_STORE_ID INTEGER DEFAULT 0,
                $COL_PROD_CREATED_AT TEXT DEFAULT NULL,
                $COL_PROD_UPDATED_AT TEXT DEFAULT NULL
            )
        """.trimIndent())

        // invoice_number is UNIQUE NOT NULL and is the key the sync code matches on, while
        // is_synced defaults to 0 so a new sale waits for upload. Dates are stored as text in
        // yyyy-MM-dd HH:mm:ss form. Plain string comparison, BETWEEN and LIKE prefixes therefore
        // follow time order.
        db.execSQL("""
            CREATE TABLE $TABLE_TRANSACTIONS (
                $COL_TX_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_TX_INVOICE TEXT UNIQUE NOT NULL,
                $COL_TX_TOTAL REAL NOT NULL,
                $COL_TX_CASH REAL DEFAULT 0.0,
                $COL_TX_CHANGE REAL DEFAULT 0.0,
                $COL_TX_METHOD TEXT DEFAULT 'Cash',
                $COL_TX_DATE TEXT NOT NULL,
                $COL_TX_SYNCED INTEGER DEFAULT 0,
                $COL_TX_STORE_ID INTEGER DEFAULT 0,
                $COL_TX_CASHIER_USER_ID INTEGER DEFAULT 0,
                $COL_TX_STATUS TEXT DEFAULT 'Completed',
                $COL_TX_CANCEL_REASON TEXT DEFAULT NULL,
                $COL_TX_DISCOUNT REAL DEFAULT 0.0,
                $COL_TX_CUSTOMER_NAME TEXT DEFAULT NULL,
                $COL_TX_KASBON_PAID INTEGER DEFAULT 0,
                $COL_TX_CANCELLED_AT TEXT DEFAULT NULL,
                $COL_TX_KASBON_PAID_AT TEXT DEFAULT NULL
            )
        """.trimIndent())

        // Each item row copies the product's barcode, name, sell price and buy price at the time
        // of sale. Later product edits or deletes leave past sales unchanged. ON DELETE CASCADE
        // only fires when SQLite foreign keys are switched on. For that reason checkout and
        // deleteTransactionForEditing delete item rows themselves before the parent row.
        db.execSQL("""
            CREATE TABLE $TABLE_TX_ITEMS (
                $COL_ITEM_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_ITEM_TX_ID INTEGER NOT NULL,
                product_id INTEGER NOT NULL DEFAULT 0,
                $COL_ITEM_BARCODE TEXT,
                $COL_ITEM_NAME TEXT NOT NULL,
                $COL_ITEM_QTY INTEGER NOT NULL,
                $COL_ITEM_PRICE REAL,
                $COL_ITEM_BUY_PRICE REAL DEFAULT 0.0,
                $COL_ITEM_SUBTOTAL REAL,
                $COL_ITEM_DISCOUNT REAL DEFAULT 0.0,
                returned_qty INTEGER DEFAULT 0,
                $COL_ITEM_NOTE TEXT DEFAULT '',
                nego_price REAL DEFAULT 0.0,
                FOREIGN KEY ($COL_ITEM_TX_ID) REFERENCES $TABLE_TRANSACTIONS ($COL_TX_ID) ON DELETE CASCADE
            )
        """.trimIndent())

        // Holds one row per stock movement or product event. qty_added is the signed change,
        // stock_after minus stock_before. source is a text label that getProductStockLogs filters
        // on, so new labels for cancellations or edits must be added to that method's exclusion
        // list if they should stay hidden.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_STOCK_LOG (
                $COL_SL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_SL_PRODUCT_ID INTEGER NOT NULL,
                $COL_SL_PRODUCT_NAME TEXT NOT NULL,
                $COL_SL_QTY_ADDED INTEGER NOT NULL,
                $COL_SL_STOCK_BEFORE INTEGER NOT NULL,
                $COL_SL_STOCK_AFTER INTEGER NOT NULL,
                $COL_SL_CREATED_AT TEXT NOT NULL,
                $COL_SL_SOURCE TEXT DEFAULT 'edit',
                $COL_SL_STORE_ID INTEGER DEFAULT 0
            )
        """.trimIndent())

        // total_debt is the running debt that addDebtPayment lowers and never lets go below zero.
        // Other methods find customers by name, ignoring case, rather than by id.
        db.execSQL("""
            CREATE TABLE $TABLE_CUSTOMERS (
                $COL_CUST_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_CUST_NAME TEXT NOT NULL,
                $COL_CUST_PHONE TEXT,
                $COL_CUST_TOTAL_DEBT REAL DEFAULT 0.0,
                $COL_CUST_CREATED_AT TEXT NOT NULL
            )
        """.trimIndent())

        // Each payment row copies the customer name. The sync, cancel and cleanup code find 'Lunas
        // Kasbon' rows by name, amount and date text, not by a link to the sale.
        db.execSQL("""
            CREATE TABLE $TABLE_DEBT_PAYMENTS (
                $COL_DP_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_DP_CUST_ID INTEGER NOT NULL,
                $COL_DP_CUST_NAME TEXT NOT NULL,
                $COL_DP_AMOUNT REAL NOT NULL,
                $COL_DP_METHOD TEXT DEFAULT 'Cash',
                $COL_DP_CREATED_AT TEXT NOT NULL,
                $COL_DP_STORE_ID INTEGER DEFAULT 0,
                $COL_DP_CASHIER_ID INTEGER DEFAULT 0,
                $COL_DP_SYNCED INTEGER DEFAULT 0
            )
        """.trimIndent())

        // Holds one row per Kasbon sale, linked to it by transaction_id. checkout writes the row,
        // markKasbonAsPaid flips is_paid, and checkout with an existing invoice or
        // deleteTransactionForEditing deletes it along with the sale.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_KASBONS (
                $COL_KB_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_KB_TX_ID INTEGER,
                $COL_KB_CUST_ID INTEGER,
                $COL_KB_CUST_NAME TEXT,
                $COL_KB_AMOUNT REAL,
                $COL_KB_IS_PAID INTEGER DEFAULT 0,
                $COL_KB_PAID_AT TEXT DEFAULT NULL,
                $COL_KB_CREATED_AT TEXT NOT NULL,
                $COL_KB_STORE_ID INTEGER DEFAULT 0,
                $COL_KB_CASHIER_USER_ID INTEGER DEFAULT 0,
                $COL_KB_SYNCED INTEGER DEFAULT 0
            )
        """.trimIndent())
    }

    /**
     * Runs every step whose version is above oldVersion, in ascending order, so a device several
     * versions behind passes through each later step once. Most steps wrap their SQL in try/catch
     * and drop the error, so a column or table that already exists, for example one added by
     * onOpen, does not stop the remaining steps. newVersion is never read. Example: oldVersion 20
     * runs only the steps for versions below 21, 22 and 23.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // This first step has no try/catch, so a failing ALTER here throws out of onUpgrade and
        // the database does not open.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_STORE_ID INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_CASHIER_USER_ID INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_TX_ITEMS ADD COLUMN product_id INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            try { db.execSQL("ALTER TABLE $TABLE_TX_ITEMS ADD COLUMN $COL_ITEM_BUY_PRICE REAL DEFAULT 0.0") } catch (e: Exception) {}
        }
        if (oldVersion < 5) {
            try {
                db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_STATUS TEXT DEFAULT 'Completed'")
                db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_CANCEL_REASON TEXT DEFAULT NULL")
            } catch (e: Exception) {}
        }
        if (oldVersion < 6) {
            try { db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COL_PROD_PUSAT_PRICE REAL DEFAULT 0.0") } catch (e: Exception) {}
        }
        // Moves sales stored with store 0 onto store 1. This runs once, when upgrading past
        // version 6, so sales written later with store 0 keep it.
        if (oldVersion < 7) {
            try { db.execSQL("UPDATE $TABLE_TRANSACTIONS SET $COL_TX_STORE_ID = 1 WHERE $COL_TX_STORE_ID = 0") } catch (e: Exception) {}
        }
        if (oldVersion < 8) {
            try { db.execSQL("ALTER TABLE $TABLE_TX_ITEMS ADD COLUMN $COL_ITEM_DISCOUNT REAL DEFAULT 0.0") } catch (e: Exception) {}
        }
        if (oldVersion < 9) {
            try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_DISCOUNT REAL DEFAULT 0.0") } catch (e: Exception) {}
        }
        if (oldVersion < 10) {
            try { db.execSQL("ALTER TABLE $TABLE_TX_ITEMS ADD COLUMN returned_qty INTEGER DEFAULT 0") } catch (e: Exception) {}
        }
        // The column and both customer tables share one try block. If the ALTER throws, the two
        // CREATE statements after it are skipped as well.
        if (oldVersion < 11) {
            try {
                db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_CUSTOMER_NAME TEXT DEFAULT NULL")
                db.execSQL("""
                    CREATE TABLE $TABLE_CUSTOMERS (
                        $COL_CUST_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $COL_CUST_NAME TEXT NOT NULL,
                        $COL_CUST_PHONE TEXT,
                        $COL_CUST_TOTAL_DEBT REAL DEFAULT 0.0,
                        $COL_CUST_CREATED_AT TEXT NOT NULL
                    )
                """.trimIndent())
                db.execSQL("""
                    CREATE TABLE $TABLE_DEBT_PAYMENTS (
                        $COL_DP_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $COL_DP_CUST_ID INTEGER NOT NULL,
                        $COL_DP_CUST_NAME TEXT NOT NULL,
                        $COL_DP_AMOUNT REAL NOT NULL,
                        $COL_DP_METHOD TEXT DEFAULT 'Cash',
                        $COL_DP_CREATED_AT TEXT NOT NULL,
                        $COL_DP_STORE_ID INTEGER DEFAULT 0,
                        $COL_DP_CASHIER_ID INTEGER DEFAULT 0,
                        $COL_DP_SYNCED INTEGER DEFAULT 0
                    )
                """.trimIndent())
            } catch (e: Exception) {}
        }
        // The products sync flag is added with default 1, so every product already on the device
        // counts as a synced server copy after this step.
        if (oldVersion < 12) {
            try {
                db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COL_PROD_SYNCED INTEGER DEFAULT 1")
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS cart_items (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        product_id INTEGER UNIQUE,
                        quantity INTEGER,
                        manual_discount REAL DEFAULT 0.0,
                        note TEXT DEFAULT '',
                        use_buy_price INTEGER DEFAULT 0,
                        nego_price REAL DEFAULT 0.0
                    )
                """.trimIndent())
            } catch (e: Exception) {}
        }
        // This CREATE has no store_id column. The version-23 step and onOpen add that column
        // afterwards.
        if (oldVersion < 13) {
            try {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS $TABLE_STOCK_LOG (
                        $COL_SL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $COL_SL_PRODUCT_ID INTEGER NOT NULL,
                        $COL_SL_PRODUCT_NAME TEXT NOT NULL,
                        $COL_SL_QTY_ADDED INTEGER NOT NULL,
                        $COL_SL_STOCK_BEFORE INTEGER NOT NULL,
                        $COL_SL_STOCK_AFTER INTEGER NOT NULL,
                        $COL_SL_CREATED_AT TEXT NOT NULL,
                        $COL_SL_SOURCE TEXT DEFAULT 'edit'
                    )
                """.trimIndent())
            } catch (e: Exception) {}
        }
        if (oldVersion < 14) {
            try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_KASBON_PAID INTEGER DEFAULT 0") } catch (e: Exception) {}
        }
        if (oldVersion < 15) {
            try { db.execSQL("ALTER TABLE cart_items ADD COLUMN use_buy_price INTEGER DEFAULT 0") } catch (e: Exception) {}
        }
        if (oldVersion < 16) {
            try { db.execSQL("ALTER TABLE $TABLE_TX_ITEMS ADD COLUMN $COL_ITEM_NOTE TEXT DEFAULT ''") } catch (e: Exception) {}
        }
        if (oldVersion < 17) {
            try { db.execSQL("ALTER TABLE cart_items ADD COLUMN nego_price REAL DEFAULT 0.0") } catch (e: Exception) {}
        }
        if (oldVersion < 18) {
            try { db.execSQL("ALTER TABLE $TABLE_TX_ITEMS ADD COLUMN nego_price REAL DEFAULT 0.0") } catch (e: Exception) {}
        }
        if (oldVersion < 19) {
            try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_CANCELLED_AT TEXT DEFAULT NULL") } catch (e: Exception) {}
        }
        if (oldVersion < 20) {
            try { db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COL_PROD_STORE_ID INTEGER DEFAULT 0") } catch (e: Exception) {}
        }
        // Moves pusat_price into sell_price and zeroes pusat_price wherever it is above 0.
        // Example: sell 0 and pusat 12000 become sell 12000 and pusat 0. onOpen repeats the same
        // statement on every open.
        if (oldVersion < 20) {
            try { db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_SELL_PRICE = $COL_PROD_PUSAT_PRICE, $COL_PROD_PUSAT_PRICE = 0.0 WHERE $COL_PROD_PUSAT_PRICE > 0.0") } catch (e: Exception) {}
        }
        if (oldVersion < 21) {
            try { db.execSQL("ALTER TABLE $TABLE_TRANSACTIONS ADD COLUMN $COL_TX_KASBON_PAID_AT TEXT DEFAULT NULL") } catch (e: Exception) {}
        }
        if (oldVersion < 22) {
            // Migration: Create kasbons table and backfill from existing transactions
            try {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS $TABLE_KASBONS (
                        $COL_KB_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $COL_KB_TX_ID INTEGER,
                        $COL_KB_CUST_ID INTEGER,
                        $COL_KB_CUST_NAME TEXT,
                        $COL_KB_AMOUNT REAL,
                        $COL_KB_IS_PAID INTEGER DEFAULT 0,
                        $COL_KB_PAID_AT TEXT DEFAULT NULL,
                        $COL_KB_CREATED_AT TEXT NOT NULL,
                        $COL_KB_STORE_ID INTEGER DEFAULT 0,
                        $COL_KB_CASHIER_USER_ID INTEGER DEFAULT 0,
                        $COL_KB_SYNCED INTEGER DEFAULT 0
                    )
                """.trimIndent())
            } catch (e: Exception) {}
            // Creates one kasbons row per Kasbon sale, whatever the case of the method text. The
            // amount is the sale total, and the paid flag and paid time are copied from the sale.
            // The row is marked synced with 1. The customer id comes from a match on the
            // lower-cased name and stays 0 when the name is empty, is 'Pelanggan Umum', or matches
            // no customer.
            try {
                // Backfill from existing transactions with payment_method 'Kasbon'
                val cursor = db.rawQuery("SELECT $COL_TX_ID, $COL_TX_TOTAL, $COL_TX_CUSTOMER_NAME, $COL_TX_STORE_ID, $COL_TX_CASHIER_USER_ID, $COL_TX_DATE, $COL_TX_KASBON_PAID, $COL_TX_KASBON_PAID_AT FROM $TABLE_TRANSACTIONS WHERE LOWER($COL_TX_METHOD) = 'kasbon'", null)
                if (cursor.moveToFirst()) {
                    val idIdx = cursor.getColumnIndex(COL_TX_ID)
                    val totalIdx = cursor.getColumnIndex(COL_TX_TOTAL)
                    val nameIdx = cursor.getColumnIndex(COL_TX_CUSTOMER_NAME)
                    val storeIdx = cursor.getColumnIndex(COL_TX_STORE_ID)
                    val cashierIdx = cursor.getColumnIndex(COL_TX_CASHIER_USER_ID)
                    val dateIdx = cursor.getColumnIndex(COL_TX_DATE)
                    val paidIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID)
                    val paidAtIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID_AT)
                    
                    do {
                        val txId = if (idIdx != -1) cursor.getLong(idIdx) else 0L
                        val total = if (totalIdx != -1) cursor.getDouble(totalIdx) else 0.0
                        val name = if (nameIdx != -1) cursor.getString(nameIdx) else null
                        val storeId = if (storeIdx != -1) cursor.getInt(storeIdx) else 0
                        val cashierId = if (cashierIdx != -1) cursor.getInt(cashierIdx) else 0
                        val date = if (dateIdx != -1) (cursor.getString(dateIdx) ?: "") else ""
                        val isPaid = if (paidIdx != -1) cursor.getInt(paidIdx) else 0
                        val paidAt = if (paidAtIdx != -1) cursor.getString(paidAtIdx) else null

                        var custId = 0L
                        if (!name.isNullOrEmpty() && name != "Pelanggan Umum") {
                            val searchCursor = db.rawQuery("SELECT $COL_CUST_ID FROM $TABLE_CUSTOMERS WHERE LOWER($COL_CUST_NAME) = ?", arrayOf(name.lowercase(Locale.US)))
                            if (searchCursor.moveToFirst()) {
                                custId = searchCursor.getLong(0)
                            }
                            searchCursor.close()
                        }

                        val values = ContentValues().apply {
                            put(COL_KB_TX_ID, txId)
                            put(COL_KB_CUST_ID, custId)
                            put(COL_KB_CUST_NAME, name)
                            put(COL_KB_AMOUNT, total)
                            put(COL_KB_IS_PAID, isPaid)
                            put(COL_KB_PAID_AT, paidAt)
                            put(COL_KB_CREATED_AT, date)
                            put(COL_KB_STORE_ID, storeId)
                            put(COL_KB_CASHIER_USER_ID, cashierId)
                            put(COL_KB_SYNCED, 1)
                        }
                        db.insert(TABLE_KASBONS, null, values)
                    } while (cursor.moveToNext())
                }
                // Errors are printed and swallowed, so the upgrade still reaches the version-23
                // step when the backfill stops part way. Rows already inserted by then stay.
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The column may already exist here, for instance from onOpen, in which case the error is
        // dropped.
        if (oldVersion < 23) {
            try { db.execSQL("ALTER TABLE $TABLE_STOCK_LOG ADD COLUMN $COL_SL_STORE_ID INTEGER DEFAULT 0") } catch (e: Exception) {}
        }
    }

    /**
     * Runs after onCreate or onUpgrade on every open, fresh installs included. Each statement
     * either changes nothing on a second run or has its error dropped. Any pusat_price above 0
     * that addProduct, updateProduct or the server sync writes later is moved into sell_price at
     * the next open.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Pindahkan nilai pusat_price ke sell_price bila masih ada
        try {
            db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_SELL_PRICE = $COL_PROD_PUSAT_PRICE, $COL_PROD_PUSAT_PRICE = 0.0 WHERE $COL_PROD_PUSAT_PRICE > 0.0")
        } catch (e: Exception) {}
        // Tambahkan kolom bila belum ada; error karena kolom sudah ada diabaikan
        try {
            // The product timestamp columns are added only here, never in onUpgrade. Older
            // databases therefore gain them at the first open on the new version.
            db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COL_PROD_CREATED_AT TEXT DEFAULT NULL")
        } catch (e: Exception) {}
        try {
            db.execSQL("ALTER TABLE $TABLE_PRODUCTS ADD COLUMN $COL_PROD_UPDATED_AT TEXT DEFAULT NULL")
        } catch (e: Exception) {}
        try {
            db.execSQL("ALTER TABLE $TABLE_STOCK_LOG ADD COLUMN $COL_SL_STORE_ID INTEGER DEFAULT 0")
        } catch (e: Exception) {}
    }

    /**
     * Maps the row the cursor is on; the caller moves and closes the cursor. The first nine
     * columns are required, and getColumnIndexOrThrow throws when one is missing. The sync flag,
     * store id and both timestamps fall back to 1, 0, null and null when their column is absent.
     */
    private fun extractProductFromCursor(cursor: Cursor): Product {
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_PROD_ID))
        val barcode = cursor.getString(cursor.getColumnIndexOrThrow(COL_PROD_BARCODE))
        val name = cursor.getString(cursor.getColumnIndexOrThrow(COL_PROD_NAME))
        val category = cursor.getString(cursor.getColumnIndexOrThrow(COL_PROD_CATEGORY))
        val buyPrice = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_PROD_BUY_PRICE))
        val sellPrice = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_PROD_SELL_PRICE))
        val pusatPrice = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_PROD_PUSAT_PRICE))
        val stock = cursor.getInt(cursor.getColumnIndexOrThrow(COL_PROD_STOCK))
        val image = cursor.getString(cursor.getColumnIndexOrThrow(COL_PROD_IMAGE))
        var isSynced = 1
        try {
            isSynced = cursor.getInt(cursor.getColumnIndexOrThrow(COL_PROD_SYNCED))
        } catch (e: Exception) {}

        var storeId = 0
        try {
            storeId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_PROD_STORE_ID))
        } catch (e: Exception) {}

        var createdAt: String? = null
        var updatedAt: String? = null
        try { createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_PROD_CREATED_AT)) } catch(e: Exception) {}
        try { updatedAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_PROD_UPDATED_AT)) } catch(e: Exception) {}

        return Product(id, barcode, name, category, buyPrice, sellPrice, pusatPrice, stock, image, isSynced, storeId, createdAt, updatedAt)
    }

    /**
     * Builds five zero-padded digits from 0 to 99999 followed by three capital letters. Example:
     * 42 gives 00042 and letters such as QXB, an eight-character invoice. Uniqueness is not
     * checked here; a clash makes the insert into the UNIQUE invoice column fail, and checkout
     * then returns null.
     */
    private fun generateRandomInvoiceNumber(): String {
        val digits = String.format("%05d", Random().nextInt(100000))
        val letters = (1..3).map { ('A'..'Z').random() }
        return digits + letters.joinToString("")
    }

    /**
     * Writes the sale header only. It adds no item rows, changes no stock, writes no kasbons row,
     * and leaves cancelled_at NULL. Returns the new row id, or -1 when SQLiteDatabase.insert
     * fails, for instance on a duplicate invoice number.
     */
    fun insertTransaction(tx: Transaction): Long {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_TX_INVOICE, tx.invoiceNumber)
            put(COL_TX_TOTAL, tx.totalAmount)
            put(COL_TX_CASH, tx.cashReceived)
            put(COL_TX_CHANGE, tx.changeReturned)
            put(COL_TX_METHOD, tx.paymentMethod)
            put(COL_TX_DATE, tx.createdAt)
            put(COL_TX_SYNCED, tx.isSynced)
            put(COL_TX_STORE_ID, tx.storeId)
            put(COL_TX_CASHIER_USER_ID, tx.cashierUserId)
            put(COL_TX_STATUS, tx.status)
            put(COL_TX_CANCEL_REASON, tx.cancelReason)
            put(COL_TX_DISCOUNT, tx.discount)
            put(COL_TX_CUSTOMER_NAME, tx.customerName)
            put(COL_TX_KASBON_PAID, tx.isKasbonPaid)
            put(COL_TX_KASBON_PAID_AT, tx.kasbonPaidAt)
        }
        return db.insert(TABLE_TRANSACTIONS, null, values)
    }

    /**
     * Inserts a server transaction under its own id, with its items, as synced. A store id of 0
     * takes fallbackStoreId. A clash on id or invoice throws and nothing is written. Stock is not
     * changed.
     */
    fun insertTransactionWithId(tx: Transaction, fallbackStoreId: Int = 0) {
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            val txId = db.insertOrThrow(TABLE_TRANSACTIONS, null, ContentValues().apply {
                // When tx.id is 0 or less, AUTOINCREMENT assigns the key. The items below are
                // linked to the txId that insertOrThrow returns, not to tx.id.
                if (tx.id > 0) put(COL_TX_ID, tx.id)
                put(COL_TX_INVOICE, tx.invoiceNumber)
                put(COL_TX_TOTAL, tx.totalAmount)
                put(COL_TX_CASH, tx.cashReceived)
                put(COL_TX_CHANGE, tx.changeReturned)
                put(COL_TX_METHOD, tx.paymentMethod)
                put(COL_TX_DATE, tx.createdAt)
                put(COL_TX_SYNCED, 1)
                put(COL_TX_STORE_ID, if (tx.storeId == 0) fallbackStoreId else tx.storeId)
                put(COL_TX_CASHIER_USER_ID, tx.cashierUserId)
                put(COL_TX_STATUS, tx.status)
                put(COL_TX_CANCEL_REASON, tx.cancelReason)
                put(COL_TX_CANCELLED_AT, tx.cancelledAt)
                put(COL_TX_DISCOUNT, tx.discount)
                put(COL_TX_CUSTOMER_NAME, tx.customerName)
                put(COL_TX_KASBON_PAID, tx.isKasbonPaid)
                put(COL_TX_KASBON_PAID_AT, tx.kasbonPaidAt)
            })
            for (item in tx.items) {
                db.insertOrThrow(TABLE_TX_ITEMS, null, ContentValues().apply {
                    put(COL_ITEM_TX_ID, txId)
                    put("product_id", item.productId)
                    put(COL_ITEM_BARCODE, item.productBarcode)
                    put(COL_ITEM_NAME, item.productName)
                    put(COL_ITEM_QTY, item.quantity)
                    put(COL_ITEM_PRICE, item.price)
                    put(COL_ITEM_BUY_PRICE, item.buyPrice)
                    put(COL_ITEM_SUBTOTAL, item.subtotal)
                    put(COL_ITEM_DISCOUNT, item.discount)
                    put("returned_qty", item.returnedQuantity)
                    put(COL_ITEM_NOTE, item.note)
                    put("nego_price", item.negoPrice)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Sets the flag on the sale header only, since item rows have no sync flag of their own. An
     * unknown id updates no row.
     */
    fun markAsSynced(txId: Long) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_TX_SYNCED, 1)
        }
        db.update(TABLE_TRANSACTIONS, values, "$COL_TX_ID = ?", arrayOf(txId.toString()))
    }

    /**
     * The local row keeps its own id; there is no column for the server id.
     */
    fun markTransactionAsSynced(localId: Long, serverId: Int) = markAsSynced(localId)

    /**
     * Runs one UPDATE per invoice number. Invoices with no local row are skipped without error,
     * and repeated entries only write the same value again.
     */
    fun markTransactionsAlreadySynced(invoiceNumbers: List<String>) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_TX_SYNCED, 1)
        }
        for (inv in invoiceNumbers) {
            db.update(TABLE_TRANSACTIONS, values, "$COL_TX_INVOICE = ?", arrayOf(inv))
        }
    }

    /**
     * Local stock was already taken at checkout, so only the synced flag changes here.
     */
    fun markTransactionsAsSyncedAndAdjustStock(transactions: List<Transaction>) {
        for (tx in transactions) markAsSynced(tx.id)
    }

    /**
     * Loads item rows in one query and groups them by transaction id, so list screens avoid one
     * query per sale. The ids are joined straight into an IN list. A null or empty set leaves the
     * selection null, which loads every item row. Example: ids {3, 7} give transaction_id IN (3,7)
     * and a map keyed 3 and 7 for whichever sales have items. Optional columns read as 0, 0.0 or
     * empty text when absent.
     */
    private fun getAllTransactionItemsMap(txIds: Set<Long>? = null): Map<Long, MutableList<TransactionItem>> {
        val map = mutableMapOf<Long, MutableList<TransactionItem>>()
        val db = this.readableDatabase
        val selection = if (txIds != null && txIds.isNotEmpty()) "$COL_ITEM_TX_ID IN (${txIds.joinToString(",")})" else null
        val cursor = db.query(
            TABLE_TX_ITEMS, null,
            selection, null, null, null, null
        )
        if (cursor.moveToFirst()) {
            val txIdIdx = cursor.getColumnIndexOrThrow(COL_ITEM_TX_ID)
            val idIdx = cursor.getColumnIndexOrThrow(COL_ITEM_ID)
            val prodIdIdx = cursor.getColumnIndexOrThrow("product_id")
            val barcodeIdx = cursor.getColumnIndexOrThrow(COL_ITEM_BARCODE)
            val nameIdx = cursor.getColumnIndexOrThrow(COL_ITEM_NAME)
            val qtyIdx = cursor.getColumnIndexOrThrow(COL_ITEM_QTY)
            val priceIdx = cursor.getColumnIndexOrThrow(COL_ITEM_PRICE)
            val subtotalIdx = cursor.getColumnIndexOrThrow(COL_ITEM_SUBTOTAL)
            val buyPriceIdx = cursor.getColumnIndex(COL_ITEM_BUY_PRICE)
            val discountIdx = cursor.getColumnIndex(COL_ITEM_DISCOUNT)
            val noteIdx = cursor.getColumnIndex(COL_ITEM_NOTE)
            val negoPriceIdx = cursor.getColumnIndex("nego_price")
            val returnedQtyIdx = cursor.getColumnIndex("returned_qty")
            do {
                val item = TransactionItem(
                    cursor.getLong(idIdx),
                    cursor.getLong(txIdIdx),
                    cursor.getLong(prodIdIdx),
                    cursor.getString(barcodeIdx),
                    cursor.getString(nameIdx),
                    cursor.getInt(qtyIdx),
                    cursor.getDouble(priceIdx),
                    cursor.getDouble(subtotalIdx),
                    buyPriceIdx.let { if (it != -1) cursor.getDouble(it) else 0.0 },
                    discountIdx.let { if (it != -1) cursor.getDouble(it) else 0.0 },
                    note = noteIdx.let { if (it != -1) cursor.getString(it) ?: "" else "" },
                    negoPrice = negoPriceIdx.let { if (it != -1) cursor.getDouble(it) else 0.0 },
                    returnedQuantity = returnedQtyIdx.let { if (it != -1) cursor.getInt(it) else 0 }
                )
                val list = map.getOrPut(cursor.getLong(txIdIdx)) { mutableListOf() }
                list.add(item)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return map
    }

    /**
     * Reads the items of one sale with an indexed-by-name lookup on every row. Buy price, discount
     * and returned quantity fall back to 0 when their columns are missing. The transaction id is
     * taken from the argument rather than the row.
     */
    private fun getTransactionItems(txId: Long): List<TransactionItem> {
        val items = mutableListOf<TransactionItem>()
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_TX_ITEMS, null,
            "$COL_ITEM_TX_ID = ?", arrayOf(txId.toString()),
            null, null, null
        )
        if (cursor.moveToFirst()) {
            do {
                items.add(TransactionItem(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ITEM_ID)),
                    transactionId = txId,
                    productId = cursor.getLong(cursor.getColumnIndexOrThrow("product_id")),
                    productBarcode = cursor.getString(cursor.getColumnIndexOrThrow(COL_ITEM_BARCODE)),
                    productName = cursor.getString(cursor.getColumnIndexOrThrow(COL_ITEM_NAME)),
                    quantity = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ITEM_QTY)),
                    price = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_ITEM_PRICE)),
                    subtotal = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_ITEM_SUBTOTAL)),
                    buyPrice = cursor.getColumnIndex(COL_ITEM_BUY_PRICE).let { if (it != -1) cursor.getDouble(it) else 0.0 },
                    discount = cursor.getColumnIndex(COL_ITEM_DISCOUNT).let { if (it != -1) cursor.getDouble(it) else 0.0 },
                    returnedQuantity = cursor.getColumnIndex("returned_qty").let { if (it != -1) cursor.getInt(it) else 0 }
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return items
    }

    /**
     * Counts every product row, across all stores and both sync states.
     */
    fun getProductCount(): Int {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_PRODUCTS", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    /**
     * Matches the store exactly and sorts by name. Products saved with store 0 show up only when
     * storeId is 0.
     */
    fun getProductsByStore(storeId: Int): List<Product> {
        val list = mutableListOf<Product>()
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_PRODUCTS, null,
            "$COL_PROD_STORE_ID = ?", arrayOf(storeId.toString()),
            null, null, "$COL_PROD_NAME ASC"
        )
        if (cursor.moveToFirst()) {
            do {
                list.add(extractProductFromCursor(cursor))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun repairOrphanProducts(storeId: Int) {}

    /**
     * Appends each filter as an AND clause with its own bound argument, in the order search,
     * category, exclusion, so the argument list lines up with the placeholders. Example: query
     * "tea" and category "Drinks" with isArchiveCashier true give (name LIKE ? OR barcode LIKE ?)
     * AND category = ? AND category != ?, with args %tea%, %tea%, Drinks and the excluded
     * category. A blank query, or a null, blank, 'All' or 'Semua' category, adds no clause.
     */
    fun getAllProducts(query: String? = null, category: String? = null, isArchiveCashier: Boolean = true): List<Product> {
        val list = mutableListOf<Product>()
        val db = this.readableDatabase
        var selection: String? = null
        val selectionArgsList = mutableListOf<String>()
        
        if (!query.isNullOrBlank()) {
            selection = "($COL_PROD_NAME LIKE ? OR $COL_PROD_BARCODE LIKE ?)"
            selectionArgsList.add("%$query%")
            selectionArgsList.add("%$query%")
        }
        
        if (!category.isNullOrBlank() && category != "All" && category != "Semua") {
            selection = if (selection != null) "$selection AND $COL_PROD_CATEGORY = ?" else "$COL_PROD_CATEGORY = ?"
            selectionArgsList.add(category)
        }
        
        // The exclusion is skipped when the caller asks for that very category, so its products
        // can still be listed on their own.
        if (isArchiveCashier && category != "Arsip Qasir Lama") {
            selection = if (selection != null) "$selection AND $COL_PROD_CATEGORY != ?" else "$COL_PROD_CATEGORY != ?"
            selectionArgsList.add("Arsip Qasir Lama")
        }
        
        val cursor = db.query(
            TABLE_PRODUCTS, null,
            selection, if (selectionArgsList.isNotEmpty()) selectionArgsList.toTypedArray() else null,
            null, null, "$COL_PROD_NAME ASC"
        )
        if (cursor.moveToFirst()) {
            do {
                list.add(extractProductFromCursor(cursor))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * DISTINCT compares case-sensitively, so categories that differ only in letter case come back
     * as separate entries.
     */
    fun getUniqueCategories(): List<String> {
        val categories = mutableListOf<String>()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT DISTINCT $COL_PROD_CATEGORY FROM $TABLE_PRODUCTS WHERE $COL_PROD_CATEGORY IS NOT NULL AND $COL_PROD_CATEGORY != '' ORDER BY $COL_PROD_CATEGORY ASC", null)
        if (cursor.moveToFirst()) {
            do {
                categories.add(cursor.getString(0))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return categories
    }

    /**
     * Matches the barcode exactly and case-sensitively. Because the barcode column is UNIQUE, at
     * most one row can match a non-null barcode; null is returned when none does.
     */
    fun getProductByBarcode(barcode: String): Product? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_PRODUCTS, null,
            "$COL_PROD_BARCODE = ?", arrayOf(barcode),
            null, null, null
        )
        var product: Product? = null
        if (cursor.moveToFirst()) {
            product = extractProductFromCursor(cursor)
        }
        cursor.close()
        return product
    }

    fun getProductById(productId: Long): Product? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_PRODUCTS, null,
            "$COL_PROD_ID = ?", arrayOf(productId.toString()),
            null, null, null
        )
        var product: Product? = null
        if (cursor.moveToFirst()) {
            product = extractProductFromCursor(cursor)
        }
        cursor.close()
        return product
    }

    /**
     * Turns the cart into a stored sale inside one SQLite transaction. It writes the header, one
     * item row per cart line, one stock decrement per line and, for Kasbon, a kasbons row. Returns
     * the built Transaction, or null on an empty cart, a failed header insert or any exception. In
     * every null case after the transaction starts nothing is committed, including the removal of
     * an old sale with the same invoice. A non-null invNumber re-saves an edited sale under its
     * old invoice.
     */
    fun checkout(
        cartItems: List<CartItem>,
        paymentMethod: String,
        cashReceived: Double,
        storeId: Int = 0,
        cashierUserId: Int = 0,
        invNumber: String? = null,
        createdAt: String? = null,
        isSynced: Int = 0,
        status: String = "Completed",
        cancelReason: String? = null,
        subtotalOverride: Double? = null,
        discount: Double = 0.0,
        customerName: String? = null
    ): Transaction? {
        if (cartItems.isEmpty()) return null
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            // subtotalOverride, when given, replaces the sum of line subtotals as the stored
            // total. Example: lines of 20000 and 15000 give 35000 unless an override is passed.
            val dynamicSubtotal = subtotalOverride ?: cartItems.sumOf { it.subtotal }

            // Change never goes below zero. Cash 50000 against a total of 42500 gives 7500, while
            // cash 40000 gives 0.0.
            val change = if (cashReceived >= dynamicSubtotal) cashReceived - dynamicSubtotal else 0.0
            
            val invNum = invNumber ?: generateRandomInvoiceNumber()

            // Saat mengedit, hapus transaksi lama dengan nomor invoice yang sama
            if (invNumber != null) {
                val c = db.rawQuery("SELECT $COL_TX_ID FROM $TABLE_TRANSACTIONS WHERE $COL_TX_INVOICE = ?", arrayOf(invNumber))
                var id = -1L
                if (c.moveToFirst()) id = c.getLong(0)
                c.close()
                // The old sale's items and kasbons row are deleted before its header. No stock is
                // restored and no debt payment is removed here; startEditingTransaction has
                // already put the old quantities back, and the new cart is taken out below.
                if (id != -1L) {
                    db.delete(TABLE_TX_ITEMS, "$COL_ITEM_TX_ID = ?", arrayOf(id.toString()))
                    db.delete(TABLE_KASBONS, "$COL_KB_TX_ID = ?", arrayOf(id.toString()))
                    db.delete(TABLE_TRANSACTIONS, "$COL_TX_ID = ?", arrayOf(id.toString()))
                }
            }

            // A timestamp passed in by the caller is stored exactly as given, without
            // reformatting; otherwise the current time is used in the fixed format.
            val dateStr = createdAt ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            
            // A positive discount argument wins. Otherwise the per-unit manual discounts are
            // multiplied out: 500 off on 3 units plus 0 on another line gives 1500. A zero or
            // negative argument also falls through to that sum.
            val calculatedDiscount = if (discount > 0.0) discount else {
                cartItems.sumOf { it.manualDiscount * it.quantity }
            }
            
            val txValues = ContentValues().apply {
                put(COL_TX_INVOICE, invNum)
                put(COL_TX_TOTAL, dynamicSubtotal)
                put(COL_TX_CASH, cashReceived)
                put(COL_TX_CHANGE, change)
                put(COL_TX_METHOD, paymentMethod)
                put(COL_TX_DATE, dateStr)
                put(COL_TX_SYNCED, isSynced)
                put(COL_TX_STORE_ID, storeId)
                put(COL_TX_CASHIER_USER_ID, cashierUserId)
                put(COL_TX_STATUS, status)
                put(COL_TX_CANCEL_REASON, cancelReason)
                put(COL_TX_DISCOUNT, calculatedDiscount)
                put(COL_TX_CUSTOMER_NAME, customerName)
                // A Kasbon method, in any case, starts unpaid with 0, and every other method
                // counts as paid with 1. The returned object repeats the same rule.
                put(COL_TX_KASBON_PAID, if (paymentMethod.equals("Kasbon", ignoreCase = true)) 0 else 1)
            }
            val txId = db.insert(TABLE_TRANSACTIONS, null, txValues)
            // Returning here skips setTransactionSuccessful, so the finally block rolls back the
            // earlier deletion of the old invoice as well.
            if (txId == -1L) return null

            val capturedItems = mutableListOf<TransactionItem>()
            for (c in cartItems) {
                val itemSubtotal = c.subtotal
                
                val txItemValues = ContentValues().apply {
                    put(COL_ITEM_TX_ID, txId)
                    put("product_id", c.product.id)
                    put(COL_ITEM_BARCODE, c.product.barcode)
                    put(COL_ITEM_NAME, c.product.name)
                    put(COL_ITEM_NOTE, c.note)
                    put(COL_ITEM_QTY, c.quantity)
                    // The line's activePrice is stored as the unit price and the product's current
                    // buy price as the cost. Reports then keep these figures even after the
                    // product changes.
                    put(COL_ITEM_PRICE, c.activePrice)
                    put(COL_ITEM_BUY_PRICE, c.product.buyPrice)
                    put(COL_ITEM_SUBTOTAL, itemSubtotal)
                    put(COL_ITEM_DISCOUNT, c.manualDiscount)
                    put("nego_price", c.negoPrice)
                }
                db.insert(TABLE_TX_ITEMS, null, txItemValues)

                // The decrement is keyed on the product id. A line whose product row no longer
                // exists updates nothing, and the sale still goes through. Sales write no
                // stock-log row.
                db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_STOCK = $COL_PROD_STOCK - ? WHERE $COL_PROD_ID = ?", arrayOf(c.quantity, c.product.id))

                // The inserted item ids are not captured, so the returned items keep
                // TransactionItem's default id.
                capturedItems.add(TransactionItem(
                    transactionId = txId,
                    productId = c.product.id,
                    productBarcode = c.product.barcode,
                    productName = c.product.name,
                    quantity = c.quantity,
                    price = c.activePrice,
                    subtotal = itemSubtotal,
                    buyPrice = c.product.buyPrice,
                    discount = c.manualDiscount,
                    note = c.note,
                    negoPrice = c.negoPrice
                ))
            }

            val isKasbon = paymentMethod.equals("Kasbon", ignoreCase = true)
            if (isKasbon) {
                var customerId = 0L
                // The name is lower-cased with Locale.US on the Kotlin side and with LOWER() in
                // SQLite. A name with no customer row leaves customerId 0, but the name is still
                // stored.
                if (!customerName.isNullOrEmpty() && customerName != "Pelanggan Umum") {
                    val customerCursor = db.rawQuery("SELECT $COL_CUST_ID FROM $TABLE_CUSTOMERS WHERE LOWER($COL_CUST_NAME) = ?", arrayOf(customerName.lowercase(Locale.US)))
                    if (customerCursor.moveToFirst()) customerId = customerCursor.getLong(0)
                    customerCursor.close()
                }

                val kbValues = ContentValues().apply {
                    put(COL_KB_TX_ID, txId)
                    put(COL_KB_CUST_ID, customerId)
                    put(COL_KB_CUST_NAME, customerName ?: "Pelanggan Umum")
                    put(COL_KB_AMOUNT, dynamicSubtotal)
                    put(COL_KB_IS_PAID, 0)
                    put(COL_KB_PAID_AT, null as String?)
                    put(COL_KB_CREATED_AT, dateStr)
                    put(COL_KB_STORE_ID, storeId)
                    put(COL_KB_CASHIER_USER_ID, cashierUserId)
                    // The kasbons row takes the sale's isSynced value, so both upload flags start
                    // out equal.
                    put(COL_KB_SYNCED, isSynced)
                }
                db.insert(TABLE_KASBONS, null, kbValues)
            }

            db.setTransactionSuccessful()
            return Transaction(
                id = txId,
                invoiceNumber = invNum,
                totalAmount = dynamicSubtotal,
                cashReceived = cashReceived,
                changeReturned = change,
                paymentMethod = paymentMethod,
                createdAt = dateStr,
                isSynced = isSynced,
                items = capturedItems,
                storeId = storeId,
                cashierUserId = cashierUserId,
                status = status,
                cancelReason = cancelReason,
                discount = calculatedDiscount,
                customerName = customerName,
                isKasbonPaid = if (paymentMethod.equals("Kasbon", ignoreCase = true)) 0 else 1
            )
        } catch (e: Exception) {
            // Errors are printed and turned into null. The finally block then rolls back every
            // write this call made.
            e.printStackTrace()
            return null
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns every sale, newest first by stored date text, with items from one batch query and,
     * for Kasbon sales, the matching customer's current debt. The customer match tries the exact
     * name first, then a case-insensitive scan over all customers.
     */
    fun getAllTransactions(): List<Transaction> {
        val transactionsList = mutableListOf<Transaction>()
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_TRANSACTIONS, null, null, null, null, null,
            "$COL_TX_DATE DESC"
        )
        val allItemsMap = getAllTransactionItemsMap()

        val allCustomers = getAllCustomers()
        // associateBy keeps the last customer for a repeated name, so an exact-name match picks
        // the last one in name order.
        val customerMap = allCustomers.associateBy { it.name }

        if (cursor.moveToFirst()) {
            val idIdx = cursor.getColumnIndexOrThrow(COL_TX_ID)
            val invoiceIdx = cursor.getColumnIndexOrThrow(COL_TX_INVOICE)
            val totalIdx = cursor.getColumnIndexOrThrow(COL_TX_TOTAL)
            val cashIdx = cursor.getColumnIndexOrThrow(COL_TX_CASH)
            val changeIdx = cursor.getColumnIndexOrThrow(COL_TX_CHANGE)
            val methodIdx = cursor.getColumnIndexOrThrow(COL_TX_METHOD)
            val dateIdx = cursor.getColumnIndexOrThrow(COL_TX_DATE)
            val syncedIdx = cursor.getColumnIndexOrThrow(COL_TX_SYNCED)
            val storeIdIdx = cursor.getColumnIndexOrThrow(COL_TX_STORE_ID)
            val cashierIdx = cursor.getColumnIndexOrThrow(COL_TX_CASHIER_USER_ID)
            val statusIdx = cursor.getColumnIndex(COL_TX_STATUS)
            val cancelReasonIdx = cursor.getColumnIndex(COL_TX_CANCEL_REASON)
            val discountIdx = cursor.getColumnIndex(COL_TX_DISCOUNT)
            val customerNameIdx = cursor.getColumnIndex(COL_TX_CUSTOMER_NAME)
            val kasbonPaidIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID)
            val cancelledAtIdx = cursor.getColumnIndex(COL_TX_CANCELLED_AT)
            val kasbonPaidAtIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID_AT)

            do {
                val txId = cursor.getLong(idIdx)
                val invoiceNum = cursor.getString(invoiceIdx)
                val totalAmt = cursor.getDouble(totalIdx)
                val cashReceived = cursor.getDouble(cashIdx)
                val changeRet = cursor.getDouble(changeIdx)
                val method = cursor.getString(methodIdx)
                val createdDate = cursor.getString(dateIdx)
                val synced = cursor.getInt(syncedIdx)
                val storeId = cursor.getInt(storeIdIdx)
                val cashierId = cursor.getInt(cashierIdx)

                val status = if (statusIdx != -1) (cursor.getString(statusIdx) ?: "Completed") else "Completed"
                val cancelReason = if (cancelReasonIdx != -1) cursor.getString(cancelReasonIdx) else null
                val discount = if (discountIdx != -1) cursor.getDouble(discountIdx) else 0.0
                val custName = if (customerNameIdx != -1) cursor.getString(customerNameIdx) else null
                // When the paid column is missing, a Kasbon method means unpaid (0) and any other
                // method means paid (1).
                val kasbonPaid = if (kasbonPaidIdx != -1) cursor.getInt(kasbonPaidIdx) else if(method.equals("Kasbon", ignoreCase = true)) 0 else 1
                val cancelledAt = if (cancelledAtIdx != -1) cursor.getString(cancelledAtIdx) else null
                val kasbonPaidAt = if (kasbonPaidAtIdx != -1) cursor.getString(kasbonPaidAtIdx) else null

                val txItems = allItemsMap[txId] ?: emptyList()
                // The debt lookup needs the method to be exactly 'Kasbon'. customerCurrentDebt is
                // set to 1.0 when there is no match or the sale is not Kasbon.
                val debtCustomer = if (method == "Kasbon" && !custName.isNullOrEmpty()) {
                    customerMap[custName] ?: customerMap.values.find { it.name.equals(custName, ignoreCase = true) }
                } else null

                transactionsList.add(Transaction(
                    txId,
                    invoiceNum,
                    totalAmt,
                    cashReceived,
                    changeRet,
                    method,
                    createdDate,
                    synced,
                    txItems,
                    storeId,
                    cashierId,
                    status = status,
                    cancelReason = cancelReason,
                    discount = discount,
                    customerName = custName,
                    customerCurrentDebt = debtCustomer?.totalDebt ?: 1.0,
                    isKasbonPaid = kasbonPaid,
                    cancelledAt = cancelledAt,
                    kasbonPaidAt = kasbonPaidAt
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return transactionsList
    }

    /**
     * Makes a first pass to collect the ids of unsynced sales, so the item query covers only those
     * sales. It then rewinds the cursor and builds the objects in a second pass. Results are
     * oldest first by stored date. With no unsynced rows it returns an empty list before any item
     * query runs.
     */
    fun getUnsyncedTransactions(): List<Transaction> {
        val unsyncedList = mutableListOf<Transaction>()
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_TRANSACTIONS, null,
            "$COL_TX_SYNCED = 0", null, null, null,
            "$COL_TX_DATE ASC"
        )
        
        val unsyncedIds = mutableSetOf<Long>()
        if (cursor.moveToFirst()) {
            do {
                unsyncedIds.add(cursor.getLong(cursor.getColumnIndexOrThrow(COL_TX_ID)))
            } while (cursor.moveToNext())
            cursor.moveToFirst()
        } else {
            cursor.close()
            return unsyncedList
        }

        val allItemsMap = getAllTransactionItemsMap(unsyncedIds)

        val idIdx = cursor.getColumnIndexOrThrow(COL_TX_ID)
        val invoiceIdx = cursor.getColumnIndexOrThrow(COL_TX_INVOICE)
        val totalIdx = cursor.getColumnIndexOrThrow(COL_TX_TOTAL)
        val cashIdx = cursor.getColumnIndexOrThrow(COL_TX_CASH)
        val changeIdx = cursor.getColumnIndexOrThrow(COL_TX_CHANGE)
        val methodIdx = cursor.getColumnIndexOrThrow(COL_TX_METHOD)
        val dateIdx = cursor.getColumnIndexOrThrow(COL_TX_DATE)
        val syncedIdx = cursor.getColumnIndexOrThrow(COL_TX_SYNCED)
        val storeIdIdx = cursor.getColumnIndexOrThrow(COL_TX_STORE_ID)
        val cashierIdx = cursor.getColumnIndexOrThrow(COL_TX_CASHIER_USER_ID)
        val statusIdx = cursor.getColumnIndex(COL_TX_STATUS)
        val cancelReasonIdx = cursor.getColumnIndex(COL_TX_CANCEL_REASON)
        val discountIdx = cursor.getColumnIndex(COL_TX_DISCOUNT)
        val customerNameIdx = cursor.getColumnIndex(COL_TX_CUSTOMER_NAME)
        val kasbonPaidIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID)
        val kasbonPaidAtIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID_AT)

        if (cursor.moveToFirst()) {
            do {
                val txId = cursor.getLong(idIdx)
                val invoiceNum = cursor.getString(invoiceIdx)
                val totalAmt = cursor.getDouble(totalIdx)
                val cashReceived = cursor.getDouble(cashIdx)
                val changeRet = cursor.getDouble(changeIdx)
                val method = cursor.getString(methodIdx)
                val createdDate = cursor.getString(dateIdx)
                val synced = cursor.getInt(syncedIdx)
                val storeId = cursor.getInt(storeIdIdx)
                val cashierId = cursor.getInt(cashierIdx)

                val status = if (statusIdx != -1) (cursor.getString(statusIdx) ?: "Completed") else "Completed"
                val cancelReason = if (cancelReasonIdx != -1) cursor.getString(cancelReasonIdx) else null
                val discount = if (discountIdx != -1) cursor.getDouble(discountIdx) else 0.0
                val custName = if (customerNameIdx != -1) cursor.getString(customerNameIdx) else null
                val kasbonPaid = if (kasbonPaidIdx != -1) cursor.getInt(kasbonPaidIdx) else if(method.equals("Kasbon", ignoreCase = true)) 0 else 1
                val kasbonPaidAt = if (kasbonPaidAtIdx != -1) cursor.getString(kasbonPaidAtIdx) else null

                val txItems = allItemsMap[txId] ?: emptyList()

                unsyncedList.add(Transaction(
                    txId,
                    invoiceNum,
                    totalAmt,
                    cashReceived,
                    changeRet,
                    method,
                    createdDate,
                    synced,
                    txItems,
                    storeId,
                    cashierId,
                    status = status,
                    cancelReason = cancelReason,
                    discount = discount,
                    customerName = custName,
                    isKasbonPaid = kasbonPaid,
                    kasbonPaidAt = kasbonPaidAt
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return unsyncedList
    }

    /**
     * Loads one sale and its items by exact invoice number and returns null when no row matches.
     * customerCurrentDebt is fixed at 0.0, and the argument is used as the sale's invoice number.
     */
    fun getTransactionByInvoice(invoiceNumber: String): Transaction? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_TRANSACTIONS, null,
            "$COL_TX_INVOICE = ?", arrayOf(invoiceNumber),
            null, null, null
        )
        var tx: Transaction? = null
        if (cursor.moveToFirst()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TX_ID))
            val totalAmt = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_TX_TOTAL))
            val cashReceived = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_TX_CASH))
            val changeRet = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_TX_CHANGE))
            val method = cursor.getString(cursor.getColumnIndexOrThrow(COL_TX_METHOD))
            val createdDate = cursor.getString(cursor.getColumnIndexOrThrow(COL_TX_DATE))
            val synced = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TX_SYNCED))
            val storeId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TX_STORE_ID))
            val cashierId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TX_CASHIER_USER_ID))

            val statusIdx = cursor.getColumnIndex(COL_TX_STATUS)
            val cancelReasonIdx = cursor.getColumnIndex(COL_TX_CANCEL_REASON)
            val discountIdx = cursor.getColumnIndex(COL_TX_DISCOUNT)
            val customerNameIdx = cursor.getColumnIndex(COL_TX_CUSTOMER_NAME)
            val kasbonPaidIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID)
            val cancelledAtIdx = cursor.getColumnIndex(COL_TX_CANCELLED_AT)
            val kasbonPaidAtIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID_AT)

            val status = if (statusIdx != -1) (cursor.getString(statusIdx) ?: "Completed") else "Completed"
            val cancelReason = if (cancelReasonIdx != -1) cursor.getString(cancelReasonIdx) else null
            val discount = if (discountIdx != -1) cursor.getDouble(discountIdx) else 0.0
            val custName = if (customerNameIdx != -1) cursor.getString(customerNameIdx) else null
            val kasbonPaid = if (kasbonPaidIdx != -1) cursor.getInt(kasbonPaidIdx) else if(method.equals("Kasbon", ignoreCase = true)) 0 else 1
            val cancelledAt = if (cancelledAtIdx != -1) cursor.getString(cancelledAtIdx) else null
            val kasbonPaidAt = if (kasbonPaidAtIdx != -1) cursor.getString(kasbonPaidAtIdx) else null

            val txItems = getTransactionItems(id)

            tx = Transaction(
                id,
                invoiceNumber,
                totalAmt,
                cashReceived,
                changeRet,
                method,
                createdDate,
                synced,
                txItems,
                storeId,
                cashierId,
                status = status,
                cancelReason = cancelReason,
                discount = discount,
                customerName = custName,
                customerCurrentDebt = 0.0,
                isKasbonPaid = kasbonPaid,
                cancelledAt = cancelledAt,
                kasbonPaidAt = kasbonPaidAt
            )
        }
        cursor.close()
        return tx
    }

    /**
     * Deletes only the product row and returns how many rows went, 0 or 1. Past sale items keep
     * their copied name and barcode. A saved cart row for the product is skipped by getCartItems
     * once the product lookup fails.
     */
    fun deleteProduct(productId: Long): Int {
        val db = this.writableDatabase
        return db.delete(TABLE_PRODUCTS, "$COL_PROD_ID = ?", arrayOf(productId.toString()))
    }

    /**
     * Inserts with CONFLICT_REPLACE: a row with the same id, or with the same non-null barcode, is
     * deleted and replaced in full by this one. A positive product.id is kept as the key;
     * otherwise SQLite assigns one. A null, blank or "null" barcode is stored as NULL, so many
     * products can lack a barcode under the UNIQUE index.
     */
    fun addProduct(product: Product): Long {
        val db = this.writableDatabase
        val cv = ContentValues().apply {
            if (product.id > 0) {
                put(COL_PROD_ID, product.id)
            }
            val cleanBc = product.barcode
            val final = if (cleanBc == "null" || cleanBc == null || cleanBc.isBlank()) null else cleanBc.trim()
            put(COL_PROD_BARCODE, final)
            put(COL_PROD_NAME, product.name.trim())
            put(COL_PROD_CATEGORY, product.category.trim())
            put(COL_PROD_BUY_PRICE, product.buyPrice)
            put(COL_PROD_SELL_PRICE, product.sellPrice)
            put(COL_PROD_PUSAT_PRICE, product.pusatPrice)
            put(COL_PROD_STOCK, product.stock)
            put(COL_PROD_IMAGE, product.image)
            put(COL_PROD_SYNCED, product.isSynced)
            put(COL_PROD_STORE_ID, product.storeId)
            // Timestamps here use the device's default locale, while sale dates use Locale.US. A
            // createdAt or updatedAt carried by the product is stored unchanged.
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            put(COL_PROD_CREATED_AT, product.createdAt ?: dateStr)
            put(COL_PROD_UPDATED_AT, product.updatedAt ?: dateStr)
        }
        val id = db.insertWithOnConflict(TABLE_PRODUCTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        // Catat produk baru ke log stok
        if (id > 0 && product.id <= 0) {
            // Logs only products that arrive without an id, as a zero-quantity entry. Rows written
            // under an existing id are not logged, even when REPLACE overwrote them.
            logProductChange(
                productId = id,
                name = product.name,
                stockAfter = product.stock,
                source = "Produk baru",
                storeId = product.storeId
            )
        }
        return id
    }

    /**
     * Reads the stored row before writing, so the old buy and sell prices can be compared with
     * exact Double inequality. Returns the number of rows updated, which is 0 for an unknown id,
     * and nothing is logged in that case. updated_at is set to now on every call, while created_at
     * is written only when the product carries one.
     */
    fun updateProduct(product: Product): Int {
        // Ambil data lama dulu untuk bandingkan harga
        val old = getProductById(product.id)

        // Generate keterangan perubahan harga
        var priceNote = ""
        var hasPriceChange = false
        if (old != null) {
            val modalChanged = old.buyPrice != product.buyPrice
            val jualChanged = old.sellPrice != product.sellPrice
            if (modalChanged || jualChanged) {
                hasPriceChange = true
                // Prints whole amounts with '.' as the thousands separator and no decimals, so
                // 12500.0 prints as 12.500. The note lists both prices even when only one moved,
                // for example Modal Rp10.000->Rp12.000, Jual Rp15.000->Rp15.000.
                val fmt = DecimalFormat("#,###").apply {
                    val s = DecimalFormatSymbols()
                    s.groupingSeparator = '.'
                    decimalFormatSymbols = s
                }
                priceNote = "Modal Rp${fmt.format(old.buyPrice)}->Rp${fmt.format(product.buyPrice)}, Jual Rp${fmt.format(old.sellPrice)}->Rp${fmt.format(product.sellPrice)}"
            }
        }

        val db = this.writableDatabase
        val cv = ContentValues().apply {
            val cleanBc = product.barcode
            put(COL_PROD_BARCODE, if (cleanBc != null) cleanBc.trim() else null)
            put(COL_PROD_NAME, product.name.trim())
            put(COL_PROD_CATEGORY, product.category.trim())
            put(COL_PROD_BUY_PRICE, product.buyPrice)
            put(COL_PROD_SELL_PRICE, product.sellPrice)
            put(COL_PROD_PUSAT_PRICE, product.pusatPrice)
            put(COL_PROD_STOCK, product.stock)
            put(COL_PROD_IMAGE, product.image)
            put(COL_PROD_SYNCED, product.isSynced)
            put(COL_PROD_STORE_ID, product.storeId)
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            if (!product.createdAt.isNullOrBlank()) {
                put(COL_PROD_CREATED_AT, product.createdAt)
            }
            put(COL_PROD_UPDATED_AT, dateStr)
        }
        val count = db.update(TABLE_PRODUCTS, cv, "$COL_PROD_ID = ?", arrayOf(product.id.toString()))

        // Log perubahan harga ke History Restock jika ada perubahan
        if (count > 0 && hasPriceChange) {
            logProductChange(
                productId = product.id,
                name = product.name,
                stockAfter = product.stock,
                source = "Harga diubah: $priceNote",
                storeId = product.storeId
            )
        }

        return count
    }

    /**
     * Flags one product as matching the server, so getUnsyncedProducts stops returning it. An
     * unknown id updates nothing.
     */
    fun markProductAsSynced(productId: Long) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_PROD_SYNCED, 1)
        }
        db.update(TABLE_PRODUCTS, values, "$COL_PROD_ID = ?", arrayOf(productId.toString()))
    }

    /**
     * Returns products whose flag is 0, across all stores, in no particular order.
     */
    fun getUnsyncedProducts(): List<Product> {
        val list = mutableListOf<Product>()
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_PRODUCTS, null,
            "$COL_PROD_SYNCED = 0", null,
            null, null, null
        )
        if (cursor.moveToFirst()) {
            do {
                list.add(extractProductFromCursor(cursor))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * Rebuilds one store's server copy of the catalogue inside a single SQLite transaction. That
     * store's synced rows are deleted first, and each product in the list is then written back.
     * Server products missing from the list disappear, while local rows with is_synced 0 stay.
     * With storeId below 0 the store comes from the first product, or is 0 for an empty list.
     */
    fun syncProductsFromServer(products: List<Product>, storeId: Int = -1) {
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            // Tentukan store_id yang akan dibersihkan kalau storeId tidak diberikan langsung
            val activeStoreId = if (storeId < 0) products.firstOrNull()?.storeId ?: 0 else storeId
            // Hapus hanya cache server yang lama milik cabang ini
            db.delete(TABLE_PRODUCTS, "$COL_PROD_SYNCED = 1 AND $COL_PROD_STORE_ID = ?", arrayOf(activeStoreId.toString()))

            for (product in products) {
                val cleanedBarcode = product.barcode
                val bcValue: String? = if (cleanedBarcode == "null" || cleanedBarcode == null || cleanedBarcode.isBlank()) null else cleanedBarcode
                val cv = ContentValues().apply {
                    put(COL_PROD_ID, product.id)
                    put(COL_PROD_BARCODE, bcValue)
                    put(COL_PROD_NAME, product.name)
                    put(COL_PROD_CATEGORY, product.category)
                    put(COL_PROD_BUY_PRICE, product.buyPrice)
                    put(COL_PROD_SELL_PRICE, product.sellPrice)
                    put(COL_PROD_PUSAT_PRICE, product.pusatPrice)
                    put(COL_PROD_STOCK, product.stock)
                    put(COL_PROD_IMAGE, product.image)
                    put(COL_PROD_SYNCED, 1)
                    put(COL_PROD_STORE_ID, product.storeId)
                    if (!product.createdAt.isNullOrBlank()) {
                        put(COL_PROD_CREATED_AT, product.createdAt)
                    }
                    if (!product.updatedAt.isNullOrBlank()) {
                        put(COL_PROD_UPDATED_AT, product.updatedAt)
                    }
                }
                // Tries a match on the server id first, then on the non-null barcode, then
                // inserts. The barcode branch also writes the server id into the row it finds,
                // because cv carries the id. The insert uses REPLACE, so a clash on id or barcode
                // overwrites the existing row.
                var updatedRows = db.update(TABLE_PRODUCTS, cv, "$COL_PROD_ID = ?", arrayOf(product.id.toString()))
                if (updatedRows == 0 && bcValue != null) {
                    updatedRows = db.update(TABLE_PRODUCTS, cv, "$COL_PROD_BARCODE = ?", arrayOf(bcValue))
                }
                if (updatedRows == 0) {
                    db.insertWithOnConflict(TABLE_PRODUCTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            // Ubah barcode berisi teks "null" menjadi NULL
            db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_BARCODE = NULL WHERE $COL_PROD_BARCODE = 'null'")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Passes no store, so the default -1 applies and the store to clear comes from the first
     * product.
     */
    fun insertOrUpdateProductsFromServer(products: List<Product>) = syncProductsFromServer(products)

    /**
     * Sorts with SQLite's default binary collation, so names starting with upper-case letters come
     * before those starting with lower-case ones.
     */
    fun getAllCustomers(): List<Customer> {
        val list = mutableListOf<Customer>()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_CUSTOMERS ORDER BY $COL_CUST_NAME ASC", null)
        if (cursor.moveToFirst()) {
            do {
                list.add(Customer(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_CUST_ID)),
                    name = cursor.getString(cursor.getColumnIndexOrThrow(COL_CUST_NAME)),
                    phone = cursor.getString(cursor.getColumnIndexOrThrow(COL_CUST_PHONE)),
                    totalDebt = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_CUST_TOTAL_DEBT)),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_CUST_CREATED_AT))
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * Looks the name up ignoring ASCII case through COLLATE NOCASE and returns the first match's
     * id. Otherwise it inserts a customer with zero debt and returns the new id, or -1 when the
     * insert fails. The phone is used only on creation and never updates an existing customer.
     */
    fun getOrCreateCustomer(name: String, phone: String? = null): Long {
        val db = this.writableDatabase
        val c = db.rawQuery("SELECT $COL_CUST_ID FROM $TABLE_CUSTOMERS WHERE $COL_CUST_NAME = ? COLLATE NOCASE", arrayOf(name))
        var id = -1L
        if (c.moveToFirst()) {
            id = c.getLong(0)
        }
        c.close()
        if (id == -1L) {
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val cv = ContentValues().apply {
                put(COL_CUST_NAME, name)
                put(COL_CUST_PHONE, phone)
                put(COL_CUST_TOTAL_DEBT, 0.0)
                put(COL_CUST_CREATED_AT, dateStr)
            }
            id = db.insert(TABLE_CUSTOMERS, null, cv)
        }
        return id
    }

    /**
     * Creates a customer for every distinct name found on Kasbon sales, skipping null, empty and
     * 'Pelanggan Umum'. DISTINCT is case-sensitive but getOrCreateCustomer is not, so names
     * differing only in case end up as one customer. A second run adds nothing for names already
     * present.
     */
    fun populateCustomersFromTransactions() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val cursor = db.rawQuery("SELECT DISTINCT $COL_TX_CUSTOMER_NAME FROM $TABLE_TRANSACTIONS WHERE $COL_TX_CUSTOMER_NAME IS NOT NULL AND $COL_TX_CUSTOMER_NAME != '' AND $COL_TX_CUSTOMER_NAME != 'Pelanggan Umum' AND LOWER($COL_TX_METHOD) = 'kasbon'", null)
            if (cursor.moveToFirst()) {
                do {
                    getOrCreateCustomer(cursor.getString(0))
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Records the payment as unsynced and lowers the customer's debt in one transaction. The new
     * debt never goes below zero: 100000 owed less 30000 leaves 70000, and a 150000 payment leaves
     * 0.0. An unknown custId reads a debt of 0 and the UPDATE touches no row, but the payment row
     * is still written. Returns the payment row id, or -1 if that insert failed.
     */
    fun addDebtPayment(custId: Long, custName: String, amount: Double, paymentMethod: String, storeId: Int, cashierUserId: Int): Long {
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val cv = ContentValues().apply {
                put(COL_DP_CUST_ID, custId)
                put(COL_DP_CUST_NAME, custName)
                put(COL_DP_AMOUNT, amount)
                put(COL_DP_METHOD, paymentMethod)
                put(COL_DP_CREATED_AT, dateStr)
                put(COL_DP_STORE_ID, storeId)
                put(COL_DP_CASHIER_ID, cashierUserId)
                put(COL_DP_SYNCED, 0)
            }
            val paymentId = db.insert(TABLE_DEBT_PAYMENTS, null, cv)

            // Get current debt
            var currentDebt = 0.0
            val c = db.rawQuery("SELECT $COL_CUST_TOTAL_DEBT FROM $TABLE_CUSTOMERS WHERE $COL_CUST_ID = ?", arrayOf(custId.toString()))
            if (c.moveToFirst()) {
                currentDebt = c.getDouble(0)
            }
            c.close()

            val newDebt = maxOf(0.0, currentDebt - amount)
            val cvUpdate = ContentValues().apply {
                put(COL_CUST_TOTAL_DEBT, newDebt)
            }
            db.update(TABLE_CUSTOMERS, cvUpdate, "$COL_CUST_ID = ?", arrayOf(custId.toString()))

            db.setTransactionSuccessful()
            return paymentId
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns payments with is_synced 0 in no particular order. isSynced is set to 0 in each
     * object without reading the column.
     */
    fun getUnsyncedDebtPayments(): List<DebtPayment> {
        val list = mutableListOf<DebtPayment>()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_DEBT_PAYMENTS WHERE $COL_DP_SYNCED = 0", null)
        if (cursor.moveToFirst()) {
            do {
                list.add(DebtPayment(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_DP_ID)),
                    customerId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_DP_CUST_ID)),
                    customerName = cursor.getString(cursor.getColumnIndexOrThrow(COL_DP_CUST_NAME)),
                    amount = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_DP_AMOUNT)),
                    paymentMethod = cursor.getString(cursor.getColumnIndexOrThrow(COL_DP_METHOD)),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_DP_CREATED_AT)),
                    storeId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_DP_STORE_ID)),
                    cashierUserId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_DP_CASHIER_ID)),
                    isSynced = 0
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * Builds one SQL query from the filters and returns one page of sales with their items. Values
     * are bound through args in the same order as their placeholders are appended. Sort order and
     * every date filter use an effective date: the paid time for a paid Kasbon sale, falling back
     * to created_at when that time is null, and created_at for all other sales. Unrecognised
     * filter values add no clause.
     */
    fun getFilteredTransactions(
        limit: Int,
        offset: Int,
        storeId: Int,
        cashierUserId: Int,
        searchQuery: String,
        filterStatus: String,
        filterType: String,
        filterDateType: String,
        filterDateValue: String,
        kasbonStatus: String? = null
    ): List<Transaction> {
        val transactionsList = mutableListOf<Transaction>()
        val db = readableDatabase

        val allCustomers = getAllCustomers()
        val customerMap = allCustomers.associateBy { it.name }

        // 1=1 lets every later clause begin with AND, whether or not an earlier clause was added.
        var whereClause = "1=1"
        val args = mutableListOf<String>()

        // A storeId or cashierUserId of 0 or less means no filter on that column.
        if (storeId > 0) {
            whereClause += " AND t.$COL_TX_STORE_ID = ?"
            args.add(storeId.toString())
        }
        if (cashierUserId > 0) {
            whereClause += " AND t.$COL_TX_CASHIER_USER_ID = ?"
            args.add(cashierUserId.toString())
        }

        // 'Berhasil' keeps every status except cancelled and batal, in any case, and keeps NULL or
        // empty status too. Other values such as 'Batal Sebagian' lower-case to text outside that
        // list, so they count as kept.
        if (filterStatus == "Berhasil") {
            whereClause += " AND (LOWER(t.$COL_TX_STATUS) NOT IN ('cancelled', 'batal') OR t.$COL_TX_STATUS IS NULL OR t.$COL_TX_STATUS = '')"
        } else if (filterStatus == "Batal") {
            whereClause += " AND (LOWER(t.$COL_TX_STATUS) IN ('cancelled', 'batal'))"
        }

        // filterType is upper-cased first, so 'kasbon' and 'KASBON' choose the same branch. The
        // method filters use substring LIKE on the lower-cased method, so a method such as 'Bank
        // Transfer' matches TRANSFER.
        when (filterType.uppercase(Locale.US)) {
            "KASBON" -> {
                whereClause += " AND (LOWER(t.$COL_TX_METHOD) LIKE '%kasbon%' OR LOWER(t.$COL_TX_METHOD) LIKE '%utang%' OR LOWER(t.$COL_TX_METHOD) LIKE '%hutang%')"
                // kasbonStatus counts only inside the KASBON branch: 'Pending' keeps unpaid rows,
                // 'Paid' keeps paid rows, and any other value keeps both.
                if (kasbonStatus == "Pending") {
                    whereClause += " AND t.$COL_TX_KASBON_PAID = 0"
                } else if (kasbonStatus == "Paid") {
                    whereClause += " AND t.$COL_TX_KASBON_PAID = 1"
                }
            }
            "TRANSFER" -> whereClause += " AND (LOWER(t.$COL_TX_METHOD) LIKE '%transfer%' OR LOWER(t.$COL_TX_METHOD) LIKE '%tf%')"
            "TF" -> whereClause += " AND (LOWER(t.$COL_TX_METHOD) LIKE '%transfer%' OR LOWER(t.$COL_TX_METHOD) LIKE '%tf%')"
            "CASH" -> whereClause += " AND (LOWER(t.$COL_TX_METHOD) LIKE '%cash%' OR LOWER(t.$COL_TX_METHOD) LIKE '%tunai%')"
            "QRIS" -> whereClause += " AND LOWER(t.$COL_TX_METHOD) LIKE '%qris%'"
            "DIBATALKAN" -> whereClause += " AND (LOWER(t.$COL_TX_STATUS) IN ('cancelled', 'batal'))"
            "BELUM SYNC" -> whereClause += " AND t.$COL_TX_SYNCED = 0"
            "DISKON/NEGO" -> whereClause += " AND t.$COL_TX_ID IN (SELECT $COL_ITEM_TX_ID FROM $TABLE_TX_ITEMS WHERE $COL_ITEM_DISCOUNT > 0 OR (nego_price IS NOT NULL AND nego_price > 0) OR ($COL_ITEM_NOTE IS NOT NULL AND $COL_ITEM_NOTE != ''))"
            "BATAL" -> whereClause += " AND (LOWER(t.$COL_TX_STATUS) IN ('cancelled', 'batal'))"
        }

        when (filterDateType) {
            "Minggu" -> {
                // Steps back to this week's Monday and then a further seven days, giving the
                // previous Monday to Sunday. Example: on a Wednesday DAY_OF_WEEK is 4, so the
                // calendar moves back 2 days to Monday, then 7 more, and the range ends 6 days
                // after that start. Sunday is mapped to 8, so it belongs to the week that began
                // six days earlier.
                val cal = Calendar.getInstance()
                var day = cal.get(Calendar.DAY_OF_WEEK)
                if (day == Calendar.SUNDAY) day = 8
                cal.add(Calendar.DAY_OF_YEAR, -(day - 2))

                cal.add(Calendar.DAY_OF_YEAR, -7)
                val startDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
                cal.add(Calendar.DAY_OF_YEAR, 6)
                val endDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
                whereClause += " AND (CASE WHEN LOWER(t.$COL_TX_METHOD) = 'kasbon' AND t.$COL_TX_KASBON_PAID = 1 THEN COALESCE(t.$COL_TX_KASBON_PAID_AT, t.$COL_TX_DATE) ELSE t.$COL_TX_DATE END) BETWEEN ? AND ?"
                // The bounds cover whole days as text. BETWEEN compares strings, which follows
                // time order for the yyyy-MM-dd HH:mm:ss form.
                args.add("$startDate 00:00:00")
                args.add("$endDate 23:59:59")
            }
            "Bulan" -> {
                // filterDateValue is used as a text prefix, so a yyyy-MM value selects a month and
                // a yyyy-MM-dd value selects a day. An empty value falls back to the current month
                // from the device clock.
                if (filterDateValue.isNotEmpty()) {
                    whereClause += " AND (CASE WHEN LOWER(t.$COL_TX_METHOD) = 'kasbon' AND t.$COL_TX_KASBON_PAID = 1 THEN COALESCE(t.$COL_TX_KASBON_PAID_AT, t.$COL_TX_DATE) ELSE t.$COL_TX_DATE END) LIKE ?"
                    args.add("$filterDateValue%")
                } else {
                    val curMonth = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
                    whereClause += " AND (CASE WHEN LOWER(t.$COL_TX_METHOD) = 'kasbon' AND t.$COL_TX_KASBON_PAID = 1 THEN COALESCE(t.$COL_TX_KASBON_PAID_AT, t.$COL_TX_DATE) ELSE t.$COL_TX_DATE END) LIKE ?"
                    args.add("$curMonth%")
                }
            }
            "Pilih" -> {
                // 'Pilih' with an empty value adds no date clause at all.
                if (filterDateValue.isNotEmpty()) {
                    whereClause += " AND (CASE WHEN LOWER(t.$COL_TX_METHOD) = 'kasbon' AND t.$COL_TX_KASBON_PAID = 1 THEN COALESCE(t.$COL_TX_KASBON_PAID_AT, t.$COL_TX_DATE) ELSE t.$COL_TX_DATE END) LIKE ?"
                    args.add("$filterDateValue%")
                }
            }
            "Tahun" -> {
                // Uses the device's current calendar year as a four-digit prefix of the effective
                // date.
                val year = Calendar.getInstance().get(Calendar.YEAR).toString()
                whereClause += " AND (CASE WHEN LOWER(t.$COL_TX_METHOD) = 'kasbon' AND t.$COL_TX_KASBON_PAID = 1 THEN COALESCE(t.$COL_TX_KASBON_PAID_AT, t.$COL_TX_DATE) ELSE t.$COL_TX_DATE END) LIKE ?"
                args.add("$year%")
            }
        }

        var fromTable = "$TABLE_TRANSACTIONS t"
        // Searching joins the items so that an item name can match; the LEFT JOIN keeps sales that
        // have no items. A sale joined to several items yields several rows, which SELECT DISTINCT
        // t.* folds back into one.
        if (searchQuery.isNotEmpty()) {
            whereClause += " AND (t.$COL_TX_INVOICE LIKE ? OR i.$COL_ITEM_NAME LIKE ?)"
            args.add("%$searchQuery%")
            args.add("%$searchQuery%")
            fromTable += " LEFT JOIN $TABLE_TX_ITEMS i ON t.$COL_TX_ID = i.$COL_ITEM_TX_ID"
        }

        // limit and offset are written into the text as integers. Example: limit 20 with offset 40
        // returns the third page of 20.
        val sqlQuery = "SELECT DISTINCT t.* FROM $fromTable WHERE $whereClause ORDER BY (CASE WHEN LOWER(t.$COL_TX_METHOD) = 'kasbon' AND t.$COL_TX_KASBON_PAID = 1 THEN COALESCE(t.$COL_TX_KASBON_PAID_AT, t.$COL_TX_DATE) ELSE t.$COL_TX_DATE END) DESC LIMIT $limit OFFSET $offset"

        val cursor = db.rawQuery(sqlQuery, args.toTypedArray())
        val txIds = mutableSetOf<Long>()
        val results = mutableListOf<Transaction>()

        if (cursor.moveToFirst()) {
            val idIdx = cursor.getColumnIndexOrThrow(COL_TX_ID)
            val invoiceIdx = cursor.getColumnIndexOrThrow(COL_TX_INVOICE)
            val totalIdx = cursor.getColumnIndexOrThrow(COL_TX_TOTAL)
            val cashIdx = cursor.getColumnIndexOrThrow(COL_TX_CASH)
            val changeIdx = cursor.getColumnIndexOrThrow(COL_TX_CHANGE)
            val methodIdx = cursor.getColumnIndexOrThrow(COL_TX_METHOD)
            val dateIdx = cursor.getColumnIndexOrThrow(COL_TX_DATE)
            val syncedIdx = cursor.getColumnIndexOrThrow(COL_TX_SYNCED)
            val storeIdIdx = cursor.getColumnIndexOrThrow(COL_TX_STORE_ID)
            val cashierIdx = cursor.getColumnIndexOrThrow(COL_TX_CASHIER_USER_ID)
            val statusIdx = cursor.getColumnIndex(COL_TX_STATUS)
            val cancelReasonIdx = cursor.getColumnIndex(COL_TX_CANCEL_REASON)
            val discountIdx = cursor.getColumnIndex(COL_TX_DISCOUNT)
            val custNameIdx = cursor.getColumnIndex(COL_TX_CUSTOMER_NAME)
            val kasbonPaidIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID)
            val cancelledAtIdx = cursor.getColumnIndex(COL_TX_CANCELLED_AT)
            val kasbonPaidAtIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID_AT)

            do {
                val txId = cursor.getLong(idIdx)
                txIds.add(txId)

                val status = if (statusIdx != -1) (cursor.getString(statusIdx) ?: "Completed") else "Completed"
                val cancelReason = if (cancelReasonIdx != -1) cursor.getString(cancelReasonIdx) else null
                val discount = if (discountIdx != -1) cursor.getDouble(discountIdx) else 0.0
                val custName = if (custNameIdx != -1) cursor.getString(custNameIdx) else null
                val method = cursor.getString(methodIdx)
                val kasbonPaid = if (kasbonPaidIdx != -1) cursor.getInt(kasbonPaidIdx) else if(method.equals("Kasbon", ignoreCase = true)) 0 else 1
                val cancelledAt = if (cancelledAtIdx != -1) cursor.getString(cancelledAtIdx) else null
                val kasbonPaidAt = if (kasbonPaidAtIdx != -1) cursor.getString(kasbonPaidAtIdx) else null

                // The debt lookup needs the method to be exactly 'Kasbon', while the effective
                // date below compares the method ignoring case.
                val debtCustomer = if (method == "Kasbon" && !custName.isNullOrEmpty()) {
                    customerMap[custName] ?: customerMap.values.find { it.name.equals(custName, ignoreCase = true) }
                } else null

                // Kasbon yang sudah lunas ditampilkan dengan tanggal pelunasannya
                val effectiveDate = if (method.equals("Kasbon", ignoreCase = true) && kasbonPaid == 1 && !kasbonPaidAt.isNullOrEmpty()) {
                    kasbonPaidAt
                } else {
                    cursor.getString(dateIdx)
                }

                // createdAt carries the effective date used for display and sorting, while
                // originalCreatedAt keeps the stored created_at. Items start empty and are filled
                // in after the cursor closes.
                results.add(Transaction(
                    id = txId,
                    invoiceNumber = cursor.getString(invoiceIdx),
                    totalAmount = cursor.getDouble(totalIdx),
                    cashReceived = cursor.getDouble(cashIdx),
                    changeReturned = cursor.getDouble(changeIdx),
                    paymentMethod = method,
                    createdAt = effectiveDate,
                    isSynced = cursor.getInt(syncedIdx),
                    items = emptyList(),
                    storeId = cursor.getInt(storeIdIdx),
                    cashierUserId = cursor.getInt(cashierIdx),
                    status = status,
                    cancelReason = cancelReason,
                    discount = discount,
                    customerName = custName,
                    customerCurrentDebt = debtCustomer?.totalDebt ?: 1.0,
                    isKasbonPaid = kasbonPaid,
                    cancelledAt = cancelledAt,
                    kasbonPaidAt = kasbonPaidAt,
                    originalCreatedAt = cursor.getString(dateIdx)
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()

        val itemsMap = getAllTransactionItemsMap(txIds)

        for (tx in results) {
            tx.items = itemsMap[tx.id] ?: emptyList()
            transactionsList.add(tx)
        }

        return transactionsList
    }

    /**
     * A storeId of 0 or less counts every sale, whatever its store or status.
     */
    fun getTotalTransactionsCount(storeId: Int): Int {
        val db = readableDatabase
        var count = 0
        val selection = if (storeId > 0) "$COL_TX_STORE_ID = ?" else null
        val selectionArgs = if (storeId > 0) arrayOf(storeId.toString()) else null
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_TRANSACTIONS" + if (selection != null) " WHERE $selection" else "", selectionArgs)
        if (cursor.moveToFirst()) count = cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * Merges server sales into the local tables inside one SQLite transaction, matching on invoice
     * number. Existing sales get their status, total, discount and Kasbon fields overwritten and
     * are marked synced; stock is returned when the server newly reports a cancel or a lower item
     * quantity. Unknown invoices are inserted with their items. A Kasbon found paid gets a 'Lunas
     * Kasbon' payment unless one with the same name, amount and day already exists.
     */
    fun syncTransactionsFromServer(serverTxs: List<Transaction>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Invoices are read once up front. Each newly inserted invoice is added to the set, so
            // a repeat of it later in the same batch takes the update path.
            val existingInvoices = mutableSetOf<String>()
            val cursorInv = db.rawQuery("SELECT $COL_TX_INVOICE FROM $TABLE_TRANSACTIONS", null)
            if (cursorInv.moveToFirst()) {
                do {
                    existingInvoices.add(cursorInv.getString(0))
                } while (cursorInv.moveToNext())
            }
            cursorInv.close()

            for (tx in serverTxs) {
                if (existingInvoices.contains(tx.invoiceNumber)) {
                    // Hitung wasNotCancelled dan isNowCancelled
                    val preCursor = db.rawQuery(
                        "SELECT $COL_TX_STATUS, $COL_TX_KASBON_PAID, $COL_TX_KASBON_PAID_AT FROM $TABLE_TRANSACTIONS WHERE $COL_TX_INVOICE = ?",
                        arrayOf(tx.invoiceNumber)
                    )
                    var currentStatus = ""
                    var wasKasbonPaid = 0
                    var localKasbonPaidAt: String? = null
                    if (preCursor.moveToFirst()) {
                        currentStatus = preCursor.getString(0) ?: ""
                        wasKasbonPaid = preCursor.getInt(1)
                        val idxPaidAt = preCursor.getColumnIndex(COL_TX_KASBON_PAID_AT)
                        if (idxPaidAt != -1) localKasbonPaidAt = preCursor.getString(idxPaidAt)
                    }
                    preCursor.close()
                    
                    // A cancel is detected as a change: local status not Cancelled or Batal,
                    // server status Cancelled or Batal, in any case. A sale already cancelled
                    // locally does not have its stock returned a second time.
                    val wasNotCancelled = !currentStatus.equals("Cancelled", ignoreCase = true) && !currentStatus.equals("Batal", ignoreCase = true)
                    val isNowCancelled = tx.status.equals("Cancelled", ignoreCase = true) || tx.status.equals("Batal", ignoreCase = true)

                    // kasbonPaidAt dari server, lalu cadangan lokal, lalu createdAt transaksi
                    val syncedPaidAt: String? = if (!tx.kasbonPaidAt.isNullOrEmpty() && tx.kasbonPaidAt != "null") {
                        // A literal "null" string counts as absent in both the server and the
                        // local paid time.
                        tx.kasbonPaidAt
                    } else if (!localKasbonPaidAt.isNullOrEmpty() && localKasbonPaidAt != "null") {
                        localKasbonPaidAt
                    } else if (tx.isKasbonPaid == 1 && tx.createdAt.isNotEmpty()) {
                        tx.createdAt
                    } else {
                        null
                    }

                    // Catat pelunasan kasbon bila baru lunas dari server
                    if (wasKasbonPaid == 0 && tx.isKasbonPaid == 1) {
                         // A missing or empty name is recorded as 'Pelanggan Umum' with customer
                         // id 0. Any other name is found or created ignoring case.
                         val custNameForPayment = tx.customerName?.takeIf { it.isNotEmpty() } ?: "Pelanggan Umum"
                         val custId = if (custNameForPayment == "Pelanggan Umum") 0L else {
                             getOrCreateCustomer(custNameForPayment)
                         }
                         // A sale with store 0 is charged to the selected_store_id saved in shared
                         // preferences, or 0 if none is saved.
                         val assignedStoreId = if (tx.storeId == 0) context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE).getInt("selected_store_id", 0) else tx.storeId
                         // The payment time is the synced paid time, else the sale's date, else
                         // now.
                         val timestamp = syncedPaidAt ?: if (tx.createdAt.isNotEmpty()) tx.createdAt else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                         // Only the first ten characters, the yyyy-MM-dd part, take part in the
                         // check below. Any earlier payment for the same name and amount on that
                         // day, from any source, stops this one from being written.
                         val datePart = if (timestamp.length >= 10) timestamp.substring(0, 10) else timestamp
                         
                         // Cegah pembayaran ganda dengan COUNT pada nama, jumlah, dan tanggal
                         val countCursor = db.rawQuery(
                             "SELECT COUNT(*) FROM $TABLE_DEBT_PAYMENTS WHERE $COL_DP_CUST_NAME = ? AND $COL_DP_AMOUNT = ? AND SUBSTR($COL_DP_CREATED_AT, 1, 10) = ?",
                             arrayOf(custNameForPayment, tx.totalAmount.toString(), datePart)
                         )
                         var isDuplicate = false
                         if (countCursor.moveToFirst() && countCursor.getInt(0) > 0) {
                             isDuplicate = true
                         }
                         countCursor.close()
                         
                         // The payment is stored as already synced (1), so it is never uploaded
                         // back. The customer's total_debt is not changed here.
                         if (!isDuplicate) {
                             val paymentValues = ContentValues().apply {
                                 put(COL_DP_CUST_ID, custId)
                                 put(COL_DP_CUST_NAME, custNameForPayment)
                                 put(COL_DP_AMOUNT, tx.totalAmount)
                                 put(COL_DP_METHOD, "Lunas Kasbon")
                                 put(COL_DP_CREATED_AT, timestamp)
                                 put(COL_DP_STORE_ID, assignedStoreId)
                                 put(COL_DP_CASHIER_ID, tx.cashierUserId)
                                 put(COL_DP_SYNCED, 1)
                             }
                             db.insert(TABLE_DEBT_PAYMENTS, null, paymentValues)
                         }
                    }
                    
                    // Only these header fields follow the server. Cash, change, method, date,
                    // customer name, store and cashier keep their local values.
                    val updateTxValues = ContentValues().apply {
                        put(COL_TX_STATUS, tx.status)
                        put(COL_TX_TOTAL, tx.totalAmount)
                        put(COL_TX_CANCEL_REASON, tx.cancelReason)
                        put(COL_TX_CANCELLED_AT, tx.cancelledAt)
                        put(COL_TX_DISCOUNT, tx.discount)
                        put(COL_TX_KASBON_PAID, tx.isKasbonPaid)
                        put(COL_TX_KASBON_PAID_AT, syncedPaidAt)
                        put(COL_TX_SYNCED, 1)
                    }
                    db.update(TABLE_TRANSACTIONS, updateTxValues, "$COL_TX_INVOICE = ?", arrayOf(tx.invoiceNumber))
                    
                    // Update local items quantity/status
                    val cTx = db.rawQuery("SELECT $COL_TX_ID FROM $TABLE_TRANSACTIONS WHERE $COL_TX_INVOICE = ?", arrayOf(tx.invoiceNumber))
                    if (cTx.moveToFirst()) {
                        val txId = cTx.getLong(0)
                        
                        // Uses the local items as they stood before the item updates below. Each
                        // full quantity goes back to stock and is logged under the server's store
                        // id.
                        if (wasNotCancelled && isNowCancelled) {
                            val localItems = getTransactionItems(txId)
                            for (item in localItems) {
                                val prodC = db.rawQuery("SELECT $COL_PROD_STOCK, $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                                var stockBefore = 0
                                var productName = ""
                                if (prodC.moveToFirst()) {
                                    stockBefore = prodC.getInt(0)
                                    productName = prodC.getString(1)
                                }
                                prodC.close()
                                db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_STOCK = $COL_PROD_STOCK + ? WHERE $COL_PROD_ID = ?", arrayOf(item.quantity, item.productId))
                                logRestock(
                                    item.productId,
                                    productName,
                                    stockBefore,
                                    stockBefore + item.quantity,
                                    source = "Batal Transaksi Sync",
                                    storeId = tx.storeId
                                )
                            }
                        }
                        
                        // Sync Item changes
                        for (item in tx.items) {
                            // A placeholder or empty server name is replaced by the local
                            // product's name when that product exists. If the name is still a
                            // placeholder, it is left out of cvItem, so an existing row keeps its
                            // stored name.
                            val resolvedName = if (item.productName == "Unknown" || item.productName == "null" || item.productName.isBlank()) {
                                val fetchCursor = db.rawQuery("SELECT $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                                var name = item.productName
                                if (fetchCursor.moveToFirst()) {
                                    name = fetchCursor.getString(0)
                                }
                                fetchCursor.close()
                                name
                            } else item.productName

                            val cvItem = ContentValues().apply {
                                if (resolvedName != "null" && resolvedName != "Unknown" && !resolvedName.isBlank()) {
                                    put(COL_ITEM_NAME, resolvedName)
                                }
                                put(COL_ITEM_QTY, item.quantity)
                                put("returned_qty", item.returnedQuantity)
                                put(COL_ITEM_SUBTOTAL, item.subtotal)
                                put(COL_ITEM_DISCOUNT, item.discount)
                                put(COL_ITEM_NOTE, item.note)
                                put("nego_price", item.negoPrice)
                            }
                            
                            var itemFound = false
                            var oldItemQty = 0
                            // Items are matched by transaction id and product id. The first
                            // matching row's quantity drives the comparison, and the UPDATE below
                            // writes to every row with that pair.
                            val checkCursor = db.rawQuery("SELECT $COL_ITEM_ID, $COL_ITEM_QTY FROM $TABLE_TX_ITEMS WHERE $COL_ITEM_TX_ID = ? AND product_id = ?", arrayOf(txId.toString(), item.productId.toString()))
                            if (checkCursor.moveToFirst()) {
                                itemFound = true
                                oldItemQty = checkCursor.getInt(1)
                            }
                            checkCursor.close()
                            
                            if (itemFound) {
                                // Cek apakah kuantitas dikurangi (Batal Sebagian)
                                if (!isNowCancelled && item.quantity < oldItemQty) {
                                    val diffQty = oldItemQty - item.quantity
                                    val prodC = db.rawQuery("SELECT $COL_PROD_STOCK, $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                                    var stockBefore = 0
                                    var productName = ""
                                    if (prodC.moveToFirst()) {
                                        stockBefore = prodC.getInt(0)
                                        productName = prodC.getString(1)
                                    }
                                    prodC.close()
                                    db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_STOCK = $COL_PROD_STOCK + ? WHERE $COL_PROD_ID = ?", arrayOf(diffQty, item.productId))
                                    logRestock(
                                        item.productId,
                                        productName,
                                        stockBefore,
                                        stockBefore + diffQty,
                                        source = "Batal Sebagian Sync",
                                        storeId = tx.storeId
                                    )
                                }
                                db.update(TABLE_TX_ITEMS, cvItem, "$COL_ITEM_TX_ID = ? AND product_id = ?", arrayOf(txId.toString(), item.productId.toString()))
                            } else {
                                // A server item with no local row is added without any stock
                                // change.
                                cvItem.put(COL_ITEM_TX_ID, txId)
                                cvItem.put("product_id", item.productId)
                                cvItem.put(COL_ITEM_BARCODE, item.productBarcode)
                                cvItem.put(COL_ITEM_PRICE, item.price)
                                cvItem.put(COL_ITEM_BUY_PRICE, item.buyPrice)
                                db.insert(TABLE_TX_ITEMS, null, cvItem)
                            }
                        }
                    }
                    cTx.close()

                } else {
                    // Transaksi baru yang kasbonnya sudah lunas: catat pelunasannya
                    if (tx.isKasbonPaid == 1 && tx.paymentMethod.equals("Kasbon", ignoreCase = true)) {
                        val custNameForPayment = tx.customerName?.takeIf { it.isNotEmpty() } ?: "Pelanggan Umum"
                        val custId = if (custNameForPayment == "Pelanggan Umum") 0L else {
                            getOrCreateCustomer(custNameForPayment)
                        }
                        val assignedStoreId = if (tx.storeId == 0) context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE).getInt("selected_store_id", 0) else tx.storeId
                        // A new sale has no local paid time to fall back on, so the paid time is
                        // the server value or the sale's date.
                        val paidAt: String? = if (!tx.kasbonPaidAt.isNullOrEmpty() && tx.kasbonPaidAt != "null") {
                            tx.kasbonPaidAt
                        } else if (tx.isKasbonPaid == 1 && tx.paymentMethod.equals("Kasbon", ignoreCase = true) && tx.createdAt.isNotEmpty()) {
                            tx.createdAt
                        } else {
                            null
                        }
                        val timestamp = paidAt ?: if (tx.createdAt.isNotEmpty()) tx.createdAt else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                        val datePart = if (timestamp.length >= 10) timestamp.substring(0, 10) else timestamp

                        val countCursor = db.rawQuery(
                            "SELECT COUNT(*) FROM $TABLE_DEBT_PAYMENTS WHERE $COL_DP_CUST_NAME = ? AND $COL_DP_AMOUNT = ? AND SUBSTR($COL_DP_CREATED_AT, 1, 10) = ?",
                            arrayOf(custNameForPayment, tx.totalAmount.toString(), datePart)
                        )
                        var isDuplicate = false
                        if (countCursor.moveToFirst() && countCursor.getInt(0) > 0) {
                            isDuplicate = true
                        }
                        countCursor.close()

                        if (!isDuplicate) {
                            val paymentValues = ContentValues().apply {
                                put(COL_DP_CUST_ID, custId)
                                put(COL_DP_CUST_NAME, custNameForPayment)
                                put(COL_DP_AMOUNT, tx.totalAmount)
                                put(COL_DP_METHOD, "Lunas Kasbon")
                                put(COL_DP_CREATED_AT, timestamp)
                                put(COL_DP_STORE_ID, assignedStoreId)
                                put(COL_DP_CASHIER_ID, tx.cashierUserId)
                                put(COL_DP_SYNCED, 1)
                            }
                            db.insert(TABLE_DEBT_PAYMENTS, null, paymentValues)
                        }
                    }

                    // Inserts the new sale as synced, with every header field taken from the
                    // server. db.insert returns -1 on failure, for example on an invoice clash,
                    // and the items are then skipped.
                    val cvTx = ContentValues().apply {
                        put(COL_TX_INVOICE, tx.invoiceNumber)
                        put(COL_TX_TOTAL, tx.totalAmount)
                        put(COL_TX_CASH, tx.cashReceived)
                        put(COL_TX_CHANGE, tx.changeReturned)
                        put(COL_TX_METHOD, tx.paymentMethod)
                        put(COL_TX_DATE, tx.createdAt)
                        put(COL_TX_SYNCED, 1)
                        put(COL_TX_STORE_ID, tx.storeId)
                        put(COL_TX_CASHIER_USER_ID, tx.cashierUserId)
                        put(COL_TX_STATUS, tx.status)
                        put(COL_TX_CANCEL_REASON, tx.cancelReason)
                        put(COL_TX_CANCELLED_AT, tx.cancelledAt)
                        put(COL_TX_DISCOUNT, tx.discount)
                        put(COL_TX_CUSTOMER_NAME, tx.customerName)
                        put(COL_TX_KASBON_PAID, tx.isKasbonPaid)
                        
                        val syncedPaidAt = if (!tx.kasbonPaidAt.isNullOrEmpty() && tx.kasbonPaidAt != "null") {
                            tx.kasbonPaidAt
                        } else if (tx.isKasbonPaid == 1 && tx.createdAt.isNotEmpty()) {
                            tx.createdAt
                        } else {
                            null as String?
                        }
                        put(COL_TX_KASBON_PAID_AT, syncedPaidAt)
                    }
                    val txId = db.insert(TABLE_TRANSACTIONS, null, cvTx)
                    if (txId != -1L) {
                        existingInvoices.add(tx.invoiceNumber)

                        for (item in tx.items) {
                            val resolvedName = if (item.productName == "Unknown" || item.productName == "null" || item.productName.isBlank()) {
                                val fetchCursor = db.rawQuery("SELECT $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                                var name = item.productName
                                if (fetchCursor.moveToFirst()) {
                                    name = fetchCursor.getString(0)
                                }
                                fetchCursor.close()
                                name
                            } else item.productName
                            
                            // A name that is still a placeholder after the product lookup is
                            // stored as 'Produk Dihapus', so the NOT NULL name column receives
                            // text.
                            val finalName = if (resolvedName == "Unknown" || resolvedName == "null" || resolvedName.isBlank()) "Produk Dihapus" else resolvedName

                            val cvItem = ContentValues().apply {
                                put(COL_ITEM_TX_ID, txId)
                                put("product_id", item.productId)
                                put(COL_ITEM_BARCODE, item.productBarcode)
                                put(COL_ITEM_NAME, finalName)
                                put(COL_ITEM_QTY, item.quantity)
                                put(COL_ITEM_PRICE, item.price)
                                put(COL_ITEM_BUY_PRICE, item.buyPrice)
                                put(COL_ITEM_SUBTOTAL, item.subtotal)
                                put(COL_ITEM_DISCOUNT, item.discount)
                                put("returned_qty", item.returnedQuantity)
                                put(COL_ITEM_NOTE, item.note)
                                put("nego_price", item.negoPrice)
                            }
                            db.insert(TABLE_TX_ITEMS, null, cvItem)

                        }
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Reached only when the block above did not throw. It runs after the commit, so its
        // deletes are separate writes outside that transaction.
        cleanUpDuplicateTransactions()
    }

    /**
     * Inserts or updates each transaction by invoice number, as syncTransactionsFromServer does.
     */
    fun upsertTransactions(transactions: List<Transaction>) = syncTransactionsFromServer(transactions)

    /**
     * The two deletes are not wrapped in a transaction, so the first stands even if the second
     * fails; errors are logged and dropped. The second delete compares whole timestamp strings, so
     * it removes only payments whose time matches a sale's created_at down to the second.
     */
    private fun cleanUpDuplicateTransactions() {
        val db = writableDatabase
        try {
            // 1. Hapus transaksi duplikat yang memiliki invoice_number sama, pertahankan rowid terkecil (data asli yang dibuat pertama)
            db.execSQL("DELETE FROM $TABLE_TRANSACTIONS WHERE rowid NOT IN (SELECT MIN(rowid) FROM $TABLE_TRANSACTIONS GROUP BY $COL_TX_INVOICE)")
            
            // 2. Hapus 'Lunas Kasbon' yang waktunya sama dengan transaksi non-kasbon
            db.execSQL("""
                DELETE FROM $TABLE_DEBT_PAYMENTS 
                WHERE $COL_DP_METHOD = 'Lunas Kasbon' 
                AND $COL_DP_CREATED_AT IN (
                    SELECT $COL_TX_DATE FROM $TABLE_TRANSACTIONS WHERE LOWER($COL_TX_METHOD) != 'kasbon'
                )
            """)
        } catch (e: Exception) {
            Log.e("DB_CLEANUP", "Error cleaning up duplicates: ${e.message}")
        }
    }

    /**
     * Sets the sale to 'Batal Sebagian', unsynced, and stores subtractAmount as the new total. For
     * each item whose product id appears in itemsReturned, that many units go back to stock with a
     * log row. The subtotal shrinks by the average unit price: quantity 5, subtotal 50000 and 2
     * returned give a unit of 10000, quantity 3, subtotal 30000 and returned_qty up by 2. A fully
     * returned line gets subtotal 0.0.
     */
    fun partialCancelTransaction(txId: Long, itemsReturned: Map<Long, Int>, reason: String, subtractAmount: Double) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val cvUpdateTx = ContentValues().apply {
                put(COL_TX_STATUS, "Batal Sebagian")
                put(COL_TX_CANCEL_REASON, reason)
                put(COL_TX_CANCELLED_AT, dateStr)
                put(COL_TX_TOTAL, subtractAmount)
                put(COL_TX_SYNCED, 0)
            }
            db.update(TABLE_TRANSACTIONS, cvUpdateTx, "$COL_TX_ID = ?", arrayOf(txId.toString()))

            val cTx = db.rawQuery("SELECT $COL_TX_STORE_ID FROM $TABLE_TRANSACTIONS WHERE $COL_TX_ID = ?", arrayOf(txId.toString()))
            var storeId = 0
            if (cTx.moveToFirst()) storeId = cTx.getInt(0)
            cTx.close()

            val items = getTransactionItems(txId)
            for (item in items) {
                // The map is keyed by product id, so every line of that product in the sale gets
                // the same return count. Counts of zero or below are skipped.
                if (itemsReturned.containsKey(item.productId)) {
                    val returnQty = itemsReturned[item.productId] ?: 0
                    if (returnQty > 0) {
                        val newQuantity = item.quantity - returnQty
                        val newReturnedQty = item.returnedQuantity + returnQty
                        // With quantity 0 the stored unit price is used instead, which avoids a
                        // division by zero.
                        val unitPrice = if (item.quantity > 0) item.subtotal / item.quantity else item.price
                        val cvItem = ContentValues().apply {
                            put(COL_ITEM_QTY, newQuantity)
                            put("returned_qty", newReturnedQty)
                            put(COL_ITEM_SUBTOTAL, if (newQuantity > 0) item.subtotal - (unitPrice * returnQty) else 0.0)
                        }
                        db.update(TABLE_TX_ITEMS, cvItem, "$COL_ITEM_ID = ?", arrayOf(item.id.toString()))
                        
                        val prodC = db.rawQuery("SELECT $COL_PROD_STOCK, $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                        var stockBefore = 0
                        var productName = ""
                        if (prodC.moveToFirst()) {
                            stockBefore = prodC.getInt(0)
                            productName = prodC.getString(1)
                        }
                        prodC.close()
                        db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_STOCK = $COL_PROD_STOCK + ? WHERE $COL_PROD_ID = ?", arrayOf(returnQty, item.productId))
                        logRestock(
                            item.productId,
                            productName,
                            stockBefore,
                            stockBefore + returnQty,
                            source = "Batal Sebagian",
                            storeId = storeId
                        )
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Marks the sale Cancelled and unsynced, and returns every item quantity to stock with a log
     * row. For a Kasbon that was already paid, it also clears the paid flag and deletes the newest
     * 'Lunas Kasbon' payment with that customer name and amount. All of this shares one
     * transaction. The kasbons row and the customer's total_debt are not touched.
     */
    fun cancelTransaction(txId: Long, reason: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val cvTx = ContentValues().apply {
                put(COL_TX_STATUS, "Cancelled")
                put(COL_TX_CANCEL_REASON, reason)
                put(COL_TX_CANCELLED_AT, dateStr)
                put(COL_TX_SYNCED, 0)
            }
            
            // Retrieve pre-update transaction info to determine if it was a paid Kasbon
            var wasKasbon = false
            var amountToDelete = 0.0
            var customerNameToDelete = ""
            var storeId = 0
            // The method and paid flag must be read before the UPDATE below, while the paid Kasbon
            // state is still stored.
            val cTx = db.rawQuery("SELECT $COL_TX_METHOD, $COL_TX_KASBON_PAID, $COL_TX_TOTAL, $COL_TX_CUSTOMER_NAME, $COL_TX_STORE_ID FROM $TABLE_TRANSACTIONS WHERE $COL_TX_ID = ?", arrayOf(txId.toString()))
            if (cTx.moveToFirst()) {
                val method = cTx.getString(0) ?: ""
                val kasbonPaid = cTx.getInt(1)
                if (method.equals("Kasbon", ignoreCase = true) && kasbonPaid == 1) {
                    wasKasbon = true
                    amountToDelete = cTx.getDouble(2)
                    customerNameToDelete = cTx.getString(3) ?: ""
                }
                storeId = cTx.getInt(4)
            }
            cTx.close()

            // If it was a Kasbon that was marked as paid, delete the 'Lunas Kasbon' debt payment record
            if (wasKasbon) {
                cvTx.put(COL_TX_KASBON_PAID, 0)
                // Delete only the most recent matching payment (LIMIT 1)
                db.execSQL("DELETE FROM $TABLE_DEBT_PAYMENTS WHERE $COL_DP_ID = (SELECT $COL_DP_ID FROM $TABLE_DEBT_PAYMENTS WHERE $COL_DP_CUST_NAME = ? AND $COL_DP_AMOUNT = ? AND $COL_DP_METHOD = 'Lunas Kasbon' ORDER BY $COL_DP_ID DESC LIMIT 1)", arrayOf(customerNameToDelete, amountToDelete))
            }

            db.update(TABLE_TRANSACTIONS, cvTx, "$COL_TX_ID = ?", arrayOf(txId.toString()))

            val items = getTransactionItems(txId)
            for (item in items) {
                val prodC = db.rawQuery("SELECT $COL_PROD_STOCK, $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                var stockBefore = 0
                var productName = ""
                if (prodC.moveToFirst()) {
                    stockBefore = prodC.getInt(0)
                    productName = prodC.getString(1)
                }
                prodC.close()
                db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_STOCK = $COL_PROD_STOCK + ? WHERE $COL_PROD_ID = ?", arrayOf(item.quantity, item.productId))
                logRestock(
                    item.productId,
                    productName,
                    stockBefore,
                    stockBefore + item.quantity,
                    source = "Batal Transaksi",
                    storeId = storeId
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Sets the paid flag and paid time on both the sale and its kasbons row, and marks both
     * unsynced. A null kasbonPaidAt means now. The two updates do not share a transaction. No debt
     * payment is written and total_debt stays as it was.
     */
    fun markKasbonAsPaid(txId: Long, kasbonPaidAt: String? = null) {
        val db = writableDatabase
        val paidAtStr = kasbonPaidAt ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        
        val cvTx = ContentValues().apply {
            put(COL_TX_KASBON_PAID, 1)
            put(COL_TX_KASBON_PAID_AT, paidAtStr)
            put(COL_TX_SYNCED, 0)
        }
        db.update(TABLE_TRANSACTIONS, cvTx, "$COL_TX_ID = ?", arrayOf(txId.toString()))

        val cvKb = ContentValues().apply {
            put(COL_KB_IS_PAID, 1)
            put(COL_KB_PAID_AT, paidAtStr)
            put(COL_KB_SYNCED, 0)
        }
        db.update(TABLE_KASBONS, cvKb, "$COL_KB_TX_ID = ?", arrayOf(txId.toString()))
    }

    /**
     * Writes a zero-quantity entry whose stock before and after both equal stockAfter. It records
     * an event such as a new product or a price change without a stock movement. Insert errors are
     * printed and dropped.
     */
    fun logProductChange(productId: Long, name: String, stockAfter: Int, source: String, storeId: Int = 0) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val db = this.writableDatabase
        val cv = ContentValues().apply {
            put(COL_SL_PRODUCT_ID, productId)
            put(COL_SL_PRODUCT_NAME, name)
            put(COL_SL_QTY_ADDED, 0)
            put(COL_SL_STOCK_BEFORE, stockAfter)
            put(COL_SL_STOCK_AFTER, stockAfter)
            put(COL_SL_CREATED_AT, sdf.format(Date()))
            put(COL_SL_SOURCE, source)
            put(COL_SL_STORE_ID, storeId)
        }
        try { db.insert(TABLE_STOCK_LOG, null, cv) } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Skips the write when the stock is unchanged; otherwise it records the signed difference, so
     * 10 to 7 stores -3 and 10 to 12 stores 2. It opens no transaction of its own, so a call made
     * inside one commits or rolls back with it.
     */
    fun logRestock(productId: Long, productName: String, oldStock: Int, newStock: Int, source: String = "edit", storeId: Int = 0) {
        if (newStock == oldStock) return
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val db = writableDatabase
        val cv = ContentValues().apply {
            put(COL_SL_PRODUCT_ID, productId)
            put(COL_SL_PRODUCT_NAME, productName)
            put(COL_SL_QTY_ADDED, newStock - oldStock)
            put(COL_SL_STOCK_BEFORE, oldStock)
            put(COL_SL_STOCK_AFTER, newStock)
            put(COL_SL_CREATED_AT, sdf.format(Date()))
            put(COL_SL_SOURCE, source)
            put(COL_SL_STORE_ID, storeId)
        }
        try { db.insert(TABLE_STOCK_LOG, null, cv) } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * The modifiers 'now', '-7 days', 'localtime' give local time seven days back, and created_at
     * is written as local time, so the comparison happens in local time. storeId is placed into
     * the SQL text, and 0 or less means all stores. Newest entries come first.
     */
    fun getRestockLast7Days(storeId: Int = 0): List<StockLogEntry> {
        val list = mutableListOf<StockLogEntry>()
        val db = readableDatabase
        val cursor = db.rawQuery("""SELECT * FROM $TABLE_STOCK_LOG
               WHERE datetime($COL_SL_CREATED_AT) >= datetime('now', '-7 days', 'localtime')
               ${if (storeId > 0) "AND $COL_SL_STORE_ID = $storeId" else ""}
               ORDER BY $COL_SL_CREATED_AT DESC""", null)
        if (cursor.moveToFirst()) {
            do {
                list.add(StockLogEntry(
                    id            = cursor.getLong(cursor.getColumnIndexOrThrow(COL_SL_ID)),
                    productId     = cursor.getLong(cursor.getColumnIndexOrThrow(COL_SL_PRODUCT_ID)),
                    productName   = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_PRODUCT_NAME)),
                    qtyAdded      = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_QTY_ADDED)),
                    stockBefore   = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_STOCK_BEFORE)),
                    stockAfter    = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_STOCK_AFTER)),
                    createdAt     = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_CREATED_AT)),
                    source        = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_SOURCE))
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * period selects one date condition, and unknown periods fall back to the last seven days.
     * 'minggu_ini' is also a rolling seven days from today's local date, not a calendar week. Only
     * 'hari_spesifik' binds a parameter, the given yyyy-MM-dd date.
     */
    fun getRestockFiltered(period: String, specificDate: String? = null, storeId: Int = 0): List<StockLogEntry> {
        val list = mutableListOf<StockLogEntry>()
        val db = readableDatabase
        val dateCondition = when (period) {
            "hari_ini"    -> "DATE($COL_SL_CREATED_AT) = DATE('now', 'localtime')"
            "kemarin"     -> "DATE($COL_SL_CREATED_AT) = DATE('now', 'localtime', '-1 day')"
            "minggu_ini"  -> "DATE($COL_SL_CREATED_AT) >= DATE('now', 'localtime', '-7 days')"
            "bulan_ini"   -> "strftime('%Y-%m', $COL_SL_CREATED_AT) = strftime('%Y-%m', 'now', 'localtime')"
            "hari_spesifik" -> "DATE($COL_SL_CREATED_AT) = ?"
            else          -> "DATE($COL_SL_CREATED_AT) >= DATE('now', 'localtime', '-7 days')"
        }
        val storeCondition = if (storeId > 0) "AND $COL_SL_STORE_ID = $storeId" else ""
        val rawArgs = if (period == "hari_spesifik" && specificDate != null) arrayOf(specificDate) else null

        val cursor = db.rawQuery("""SELECT * FROM $TABLE_STOCK_LOG
               WHERE $dateCondition
               $storeCondition
               ORDER BY $COL_SL_CREATED_AT DESC""", rawArgs)

        if (cursor.moveToFirst()) {
            do {
                list.add(StockLogEntry(
                    id            = cursor.getLong(cursor.getColumnIndexOrThrow(COL_SL_ID)),
                    productId     = cursor.getLong(cursor.getColumnIndexOrThrow(COL_SL_PRODUCT_ID)),
                    productName   = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_PRODUCT_NAME)),
                    qtyAdded      = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_QTY_ADDED)),
                    stockBefore   = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_STOCK_BEFORE)),
                    stockAfter    = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_STOCK_AFTER)),
                    createdAt     = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_CREATED_AT)),
                    source        = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_SOURCE))
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * Removes the same rolling seven-day window that getRestockLast7Days shows, for one store, or
     * for all stores when storeId is 0 or less.
     */
    fun clearRestockLast7Days(storeId: Int = 0) {
        val db = writableDatabase
        val storeCondition = if (storeId > 0) "AND $COL_SL_STORE_ID = $storeId" else ""
        try {
            db.execSQL("DELETE FROM $TABLE_STOCK_LOG WHERE datetime($COL_SL_CREATED_AT) >= datetime('now', '-7 days', 'localtime') $storeCondition")
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Adds a server stock-log entry unless a local entry already matches on product name (trimmed,
     * ignoring case), stock before and after, store or store 0, and a date no more than one day
     * either side. Example: a server entry dated day D matches a local entry with the same numbers
     * on D-1, D or D+1. Without a positive productId, the product is looked up by name and the id
     * stays unchanged if none is found.
     */
    fun syncRestockLogFromServer(
        productId: Long, productName: String,
        qtyAdded: Int, stockBefore: Int, stockAfter: Int,
        createdAt: String, source: String, storeId: Int = 0
    ) {
        val db = writableDatabase
        val storeCondition = if (storeId > 0) "AND ($COL_SL_STORE_ID = $storeId OR $COL_SL_STORE_ID = 0)" else ""
        val exists = db.rawQuery(
            """SELECT 1 FROM $TABLE_STOCK_LOG 
               WHERE LOWER(TRIM($COL_SL_PRODUCT_NAME)) = LOWER(TRIM(?)) 
               AND $COL_SL_STOCK_BEFORE = ? 
               AND $COL_SL_STOCK_AFTER = ? 
               $storeCondition
               AND (DATE($COL_SL_CREATED_AT) = DATE(?) 
                    OR DATE($COL_SL_CREATED_AT) = DATE(?, '-1 day') 
                    OR DATE($COL_SL_CREATED_AT) = DATE(?, '+1 day'))""",
            arrayOf(productName, stockBefore.toString(), stockAfter.toString(), createdAt, createdAt, createdAt)
        ).let { c -> val found = c.moveToFirst(); c.close(); found }

        if (!exists) {
            var finalProductId = productId
            if (finalProductId <= 0) {
                // Fallback search by name
                try {
                    val searchCursor = db.rawQuery("SELECT $COL_PROD_ID FROM $TABLE_PRODUCTS WHERE LOWER(TRIM($COL_PROD_NAME)) = LOWER(TRIM(?)) LIMIT 1", arrayOf(productName))
                    if (searchCursor.moveToFirst()) {
                        finalProductId = searchCursor.getLong(0)
                    }
                    searchCursor.close()
                } catch (e: Exception) {
                }
            }
            val cv = ContentValues().apply {
                put(COL_SL_PRODUCT_ID,    finalProductId)
                put(COL_SL_PRODUCT_NAME,  productName)
                put(COL_SL_QTY_ADDED,     qtyAdded)
                put(COL_SL_STOCK_BEFORE,  stockBefore)
                put(COL_SL_STOCK_AFTER,   stockAfter)
                put(COL_SL_CREATED_AT,    createdAt)
                put(COL_SL_SOURCE,        source)
                put(COL_SL_STORE_ID,      storeId)
            }
            try { db.insert(TABLE_STOCK_LOG, null, cv) } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Computes dashboard figures for one store, or for all when storeId is 0, between two
     * yyyy-MM-dd dates inclusive, using the same effective date as the sale list. Cancelled or
     * Batal sales and unpaid Kasbon sales are left out of every figure. net_profit is revenue
     * minus cost of goods, so revenue 200000 against cost 150000 gives 50000. Discounts are
     * reported but not subtracted.
     */
    fun getLocalDashboardStats(storeId: Int, startDate: String, endDate: String): JSONObject {
        val db = readableDatabase
        val topProductsArray = JSONArray()

        // storeId is written into the SQL text, while the two dates are bound through dateArgs.
        val storeCondition = if (storeId == 0) "1=1" else "t.$COL_TX_STORE_ID = $storeId"
        val dateCondition = "date((CASE WHEN LOWER(IFNULL(t.$COL_TX_METHOD, '')) = 'kasbon' AND t.$COL_TX_KASBON_PAID = 1 THEN COALESCE(t.$COL_TX_KASBON_PAID_AT, t.$COL_TX_DATE) ELSE t.$COL_TX_DATE END)) >= ? AND date((CASE WHEN LOWER(IFNULL(t.$COL_TX_METHOD, '')) = 'kasbon' AND t.$COL_TX_KASBON_PAID = 1 THEN COALESCE(t.$COL_TX_KASBON_PAID_AT, t.$COL_TX_DATE) ELSE t.$COL_TX_DATE END)) <= ?"
        val dateArgs = arrayOf(startDate, endDate)

        // 1. Hitung Revenue & Total Diskon Transaksi
        val revCursor = db.rawQuery("""
            SELECT 
                SUM($COL_TX_TOTAL) as total_revenue,
                SUM($COL_TX_DISCOUNT) as total_tx_discount
            FROM $TABLE_TRANSACTIONS t
            WHERE $storeCondition AND $dateCondition AND (LOWER(IFNULL(t.$COL_TX_STATUS, '')) NOT IN ('cancelled', 'batal')) AND (LOWER(IFNULL(t.$COL_TX_METHOD, '')) != 'kasbon' OR t.$COL_TX_KASBON_PAID = 1)
        """, dateArgs)

        var revenue = 0.0
        var txDiscount = 0.0
        if (revCursor.moveToFirst()) {
            revenue = revCursor.getDouble(0)
            txDiscount = revCursor.getDouble(1)
        }
        revCursor.close()

        // 2. Hitung Total Modal (Harga Beli) & Akumulasi Diskon Per Produk
        var totalModal = 0.0
        var totalItemDiscount = 0.0
        val modalCursor = db.rawQuery("""
            SELECT 
                SUM(i.$COL_ITEM_QTY * i.$COL_ITEM_BUY_PRICE) as total_modal,
                SUM(i.$COL_ITEM_QTY * i.$COL_ITEM_DISCOUNT) as total_item_discount
            FROM $TABLE_TX_ITEMS i
            INNER JOIN $TABLE_TRANSACTIONS t ON t.$COL_TX_ID = i.$COL_ITEM_TX_ID
            WHERE $storeCondition AND $dateCondition AND (LOWER(IFNULL(t.$COL_TX_STATUS, '')) NOT IN ('cancelled', 'batal')) AND (LOWER(IFNULL(t.$COL_TX_METHOD, '')) != 'kasbon' OR t.$COL_TX_KASBON_PAID = 1)
        """, dateArgs)
        
        if (modalCursor.moveToFirst()) {
            totalModal = modalCursor.getDouble(0)
            val akumulasiItemDiscount = modalCursor.getDouble(1)
            // Pakai diskon item bila ada, selain itu diskon transaksi
            totalItemDiscount = if (akumulasiItemDiscount > 0.0) akumulasiItemDiscount else txDiscount
        }
        modalCursor.close()

        val netProfit = revenue - totalModal

        // 3. Hitung Top Products
        val productCursor = db.rawQuery("""
            SELECT 
                i.$COL_ITEM_NAME, 
                SUM(i.$COL_ITEM_QTY) as total_qty 
            FROM $TABLE_TX_ITEMS i
            INNER JOIN $TABLE_TRANSACTIONS t ON t.$COL_TX_ID = i.$COL_ITEM_TX_ID
            WHERE $storeCondition AND $dateCondition AND (LOWER(IFNULL(t.$COL_TX_STATUS, '')) NOT IN ('cancelled', 'batal')) AND (LOWER(IFNULL(t.$COL_TX_METHOD, '')) != 'kasbon' OR t.$COL_TX_KASBON_PAID = 1)
            GROUP BY i.$COL_ITEM_NAME
            ORDER BY total_qty DESC
            LIMIT 5
        """, dateArgs)

        // A new cursor sits before its first row, so moveToNext on its own visits every row.
        while (productCursor.moveToNext()) {
            val prodObj = JSONObject()
            prodObj.put("name", productCursor.getString(0))
            prodObj.put("sold", productCursor.getInt(1))
            topProductsArray.put(prodObj)
        }
        productCursor.close()

        val resultJson = JSONObject()
        resultJson.put("revenue", revenue)
        resultJson.put("net_profit", netProfit)
        resultJson.put("total_modal", totalModal)
        resultJson.put("total_discount", totalItemDiscount)
        resultJson.put("top_products", topProductsArray)

        return resultJson
    }

    /**
     * Matches by id when it is positive, or by trimmed name ignoring case, and includes store-0
     * rows whatever store is asked for. Entries whose source is one of the sale-cancel or edit
     * labels are dropped, leaving restocks, edits and product events. Newest first.
     */
    fun getProductStockLogs(productId: Long, productName: String, storeId: Int = 0): List<StockLogEntry> {
        val list = mutableListOf<StockLogEntry>()
        val db = readableDatabase
        val cursor = db.rawQuery("""SELECT * FROM $TABLE_STOCK_LOG 
               WHERE (($COL_SL_PRODUCT_ID = ? AND $COL_SL_PRODUCT_ID > 0) OR LOWER(TRIM($COL_SL_PRODUCT_NAME)) = LOWER(TRIM(?)))
               ${if (storeId > 0) "AND ($COL_SL_STORE_ID = $storeId OR $COL_SL_STORE_ID = 0)" else ""}
               AND $COL_SL_SOURCE NOT IN ('Batal Transaksi','Batal Sebagian','Batal Transaksi Sync','Batal Sebagian Sync','Start Edit Kasbon (Restock)','Cancel Edit Kasbon (De-stock)','Edit Transaksi Kasbon (Restock)')
               ORDER BY datetime($COL_SL_CREATED_AT) DESC""", arrayOf(productId.toString(), productName))
        if (cursor.moveToFirst()) {
            do {
                list.add(StockLogEntry(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_SL_ID)),
                    productId = cursor.getLong(cursor.getColumnIndexOrThrow(COL_SL_PRODUCT_ID)),
                    productName = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_PRODUCT_NAME)),
                    qtyAdded = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_QTY_ADDED)),
                    stockBefore = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_STOCK_BEFORE)),
                    stockAfter = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SL_STOCK_AFTER)),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_CREATED_AT)),
                    source = cursor.getString(cursor.getColumnIndexOrThrow(COL_SL_SOURCE))
                ))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * Finds every sale that contains the product: by id when positive, by trimmed name ignoring
     * case, or by barcode when one is given. It returns one record per sale. Several lines of the
     * product in one sale are combined: 2 at 5000 and 1 at 4500 give qty_sold 3, item_price 5000
     * (the highest) and the two subtotals added. All item rows of each sale are then attached from
     * one batch query.
     */
    fun getProductSalesHistory(productId: Long, productName: String, productBarcode: String?, storeId: Int = 0): List<ProductSalesRecord> {
        val list = mutableListOf<ProductSalesRecord>()
        val db = readableDatabase
        val storeCondition = if (storeId > 0) "AND t.$COL_TX_STORE_ID = $storeId" else ""
        val bcParam = productBarcode?.trim() ?: ""
        val cursor = db.rawQuery("""
            SELECT 
                t.$COL_TX_ID,
                t.$COL_TX_INVOICE,
                t.$COL_TX_TOTAL,
                t.$COL_TX_CASH,
                t.$COL_TX_CHANGE,
                t.$COL_TX_METHOD,
                t.$COL_TX_DATE,
                t.$COL_TX_SYNCED,
                t.$COL_TX_STATUS,
                t.$COL_TX_CANCEL_REASON,
                t.$COL_TX_STORE_ID,
                t.$COL_TX_CASHIER_USER_ID,
                t.$COL_TX_DISCOUNT,
                t.$COL_TX_CUSTOMER_NAME,
                t.$COL_TX_KASBON_PAID,
                t.$COL_TX_CANCELLED_AT,
                t.$COL_TX_KASBON_PAID_AT,
                SUM(ti.$COL_ITEM_QTY) as qty_sold,
                MAX(ti.$COL_ITEM_PRICE) as item_price,
                SUM(ti.$COL_ITEM_SUBTOTAL) as item_subtotal
            FROM $TABLE_TX_ITEMS ti
            INNER JOIN $TABLE_TRANSACTIONS t ON ti.$COL_ITEM_TX_ID = t.$COL_TX_ID
            WHERE (
                (ti.product_id = ? AND ti.product_id > 0)
                OR LOWER(TRIM(ti.$COL_ITEM_NAME)) = LOWER(TRIM(?))
                OR (? != '' AND ti.$COL_ITEM_BARCODE = ?)
            )
            $storeCondition
            GROUP BY t.$COL_TX_ID
            ORDER BY datetime(t.$COL_TX_DATE) DESC
        """.trimIndent(), arrayOf(productId.toString(), productName, bcParam, bcParam))
        
        val txIds = mutableSetOf<Long>()
        val resultList = mutableListOf<Pair<Transaction, Triple<Int, Double, Double>>>()
        if (cursor.moveToFirst()) {
            val idIdx = cursor.getColumnIndexOrThrow(COL_TX_ID)
            val invoiceIdx = cursor.getColumnIndexOrThrow(COL_TX_INVOICE)
            val totalIdx = cursor.getColumnIndexOrThrow(COL_TX_TOTAL)
            val cashIdx = cursor.getColumnIndexOrThrow(COL_TX_CASH)
            val changeIdx = cursor.getColumnIndexOrThrow(COL_TX_CHANGE)
            val methodIdx = cursor.getColumnIndexOrThrow(COL_TX_METHOD)
            val dateIdx = cursor.getColumnIndexOrThrow(COL_TX_DATE)
            val syncedIdx = cursor.getColumnIndexOrThrow(COL_TX_SYNCED)
            val storeIdIdx = cursor.getColumnIndexOrThrow(COL_TX_STORE_ID)
            val cashierIdx = cursor.getColumnIndexOrThrow(COL_TX_CASHIER_USER_ID)
            val statusIdx = cursor.getColumnIndex(COL_TX_STATUS)
            val cancelReasonIdx = cursor.getColumnIndex(COL_TX_CANCEL_REASON)
            val discountIdx = cursor.getColumnIndex(COL_TX_DISCOUNT)
            val customerNameIdx = cursor.getColumnIndex(COL_TX_CUSTOMER_NAME)
            val kasbonPaidIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID)
            val cancelledAtIdx = cursor.getColumnIndex(COL_TX_CANCELLED_AT)
            val kasbonPaidAtIdx = cursor.getColumnIndex(COL_TX_KASBON_PAID_AT)
            val qtySoldIdx = cursor.getColumnIndexOrThrow("qty_sold")
            val itemPriceIdx = cursor.getColumnIndexOrThrow("item_price")
            val itemSubtotalIdx = cursor.getColumnIndexOrThrow("item_subtotal")

            do {
                val txId = cursor.getLong(idIdx)
                txIds.add(txId)
                val status = if (statusIdx != -1) (cursor.getString(statusIdx) ?: "Completed") else "Completed"
                val cancelReason = if (cancelReasonIdx != -1) cursor.getString(cancelReasonIdx) else null
                val discount = if (discountIdx != -1) cursor.getDouble(discountIdx) else 0.0
                val customerName = if (customerNameIdx != -1) cursor.getString(customerNameIdx) else null
                val method = cursor.getString(methodIdx)
                // When the column is missing, the sale counts as paid here, whatever its method.
                val kasbonPaid = if (kasbonPaidIdx != -1) cursor.getInt(kasbonPaidIdx) else 1
                val cancelledAt = if (cancelledAtIdx != -1) cursor.getString(cancelledAtIdx) else null
                val kasbonPaidAt = if (kasbonPaidAtIdx != -1) cursor.getString(kasbonPaidAtIdx) else null

                val qtySold = cursor.getInt(qtySoldIdx)
                val itemPrice = cursor.getDouble(itemPriceIdx)
                val itemSubtotal = cursor.getDouble(itemSubtotalIdx)

                val tx = Transaction(
                    id = txId,
                    invoiceNumber = cursor.getString(invoiceIdx),
                    totalAmount = cursor.getDouble(totalIdx),
                    cashReceived = cursor.getDouble(cashIdx),
                    changeReturned = cursor.getDouble(changeIdx),
                    paymentMethod = method,
                    createdAt = cursor.getString(dateIdx),
                    isSynced = cursor.getInt(syncedIdx),
                    items = emptyList(),
                    storeId = cursor.getInt(storeIdIdx),
                    cashierUserId = cursor.getInt(cashierIdx),
                    status = status,
                    cancelReason = cancelReason,
                    discount = discount,
                    customerName = customerName,
                    customerCurrentDebt = 0.0,
                    isKasbonPaid = kasbonPaid,
                    cancelledAt = cancelledAt,
                    kasbonPaidAt = kasbonPaidAt,
                    originalCreatedAt = cursor.getString(dateIdx)
                )
                resultList.add(Pair(tx, Triple(qtySold, itemPrice, itemSubtotal)))
            } while (cursor.moveToNext())
        }
        cursor.close()

        val itemsMap = getAllTransactionItemsMap(txIds)

        for (pair in resultList) {
            val (tx, data) = pair
            tx.items = itemsMap[tx.id] ?: emptyList()
            list.add(ProductSalesRecord(
                transaction = tx,
                qtySold = data.first,
                itemPrice = data.second,
                itemSubtotal = data.third,
                date = tx.createdAt
            ))
        }
        return list
    }

    /**
     * Deletes a sale after returning its item quantities to stock, logged with store 0. For a
     * Kasbon with a customer name, it also writes an offsetting payment through addDebtPayment,
     * which lowers that customer's debt by the sale total. An unknown invoice changes nothing.
     * addDebtPayment's own transaction nests inside this one, so everything commits together or
     * not at all.
     */
    fun deleteTransactionForEditing(invoiceNumber: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val cursor = db.rawQuery("SELECT $COL_TX_ID FROM $TABLE_TRANSACTIONS WHERE $COL_TX_INVOICE = ?", arrayOf(invoiceNumber))
            var txId = -1L
            if (cursor.moveToFirst()) txId = cursor.getLong(0)
            cursor.close()
            
            if (txId != -1L) {
                val items = getTransactionItems(txId)
                for (item in items) {
                    val prodCursor = db.rawQuery("SELECT $COL_PROD_STOCK, $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                    var stockBefore = 0
                    var productName = ""
                    if (prodCursor.moveToFirst()) {
                        stockBefore = prodCursor.getInt(0)
                        productName = prodCursor.getString(1)
                    }
                    prodCursor.close()
                    db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_STOCK = $COL_PROD_STOCK + ? WHERE $COL_PROD_ID = ?", arrayOf(item.quantity, item.productId))
                    logRestock(
                        item.productId,
                        productName,
                        stockBefore,
                        stockBefore + item.quantity,
                        source = "Edit Transaksi Kasbon (Restock)",
                        storeId = 0
                    )
                }

                // Revert customer debt if it was a kasbon transaction being edited
                val txCursor = db.rawQuery("SELECT $COL_TX_METHOD, $COL_TX_TOTAL, $COL_TX_CUSTOMER_NAME FROM $TABLE_TRANSACTIONS WHERE $COL_TX_ID = ?", arrayOf(txId.toString()))
                if (txCursor.moveToFirst()) {
                    val method = txCursor.getString(0) ?: ""
                    val total = txCursor.getDouble(1)
                    val custName = txCursor.getString(2) ?: ""
                    if (method.equals("Kasbon", ignoreCase = true) && custName.isNotEmpty()) {
                        val custId = getOrCreateCustomer(custName)
                        addDebtPayment(custId, custName, total, "Revert Kasbon (Edit)", 0, 0)
                    }
                }
                txCursor.close()

                // Child rows are removed explicitly before the header row.
                db.delete(TABLE_TX_ITEMS, "$COL_ITEM_TX_ID = ?", arrayOf(txId.toString()))
                db.delete(TABLE_KASBONS, "$COL_KB_TX_ID = ?", arrayOf(txId.toString()))
                db.delete(TABLE_TRANSACTIONS, "$COL_TX_ID = ?", arrayOf(txId.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns every sold quantity to stock and sets the status to "Editing". It pairs with
     * cancelEditingTransaction, which takes the same quantities out again. It also pairs with
     * checkout called with the same invoice number, which deletes the old row without touching
     * stock and then decrements stock for the new cart. Either way each unit is counted once. Log
     * entries are written with store 0. The sale is marked unsynced, so the server learns of the
     * returned stock at the next upload.
     */
    fun startEditingTransaction(invoiceNumber: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val cursor = db.rawQuery("SELECT $COL_TX_ID FROM $TABLE_TRANSACTIONS WHERE $COL_TX_INVOICE = ?", arrayOf(invoiceNumber))
            var txId = -1L
            if (cursor.moveToFirst()) txId = cursor.getLong(0)
            cursor.close()
            
            if (txId != -1L) {
                val items = getTransactionItems(txId)
                for (item in items) {
                    val prodCursor = db.rawQuery("SELECT $COL_PROD_STOCK, $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                    var stockBefore = 0
                    var productName = ""
                    if (prodCursor.moveToFirst()) {
                        stockBefore = prodCursor.getInt(0)
                        productName = prodCursor.getString(1)
                    }
                    prodCursor.close()
                    db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_STOCK = $COL_PROD_STOCK + ? WHERE $COL_PROD_ID = ?", arrayOf(item.quantity, item.productId))
                    logRestock(
                        item.productId,
                        productName,
                        stockBefore,
                        stockBefore + item.quantity,
                        source = "Start Edit Kasbon (Restock)",
                        storeId = 0
                    )
                }
                val cvTx = ContentValues().apply {
                    put(COL_TX_STATUS, "Editing")
                    put(COL_TX_SYNCED, 0)
                }
                db.update(TABLE_TRANSACTIONS, cvTx, "$COL_TX_ID = ?", arrayOf(txId.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reverses startEditingTransaction: each item quantity is taken out of stock again, logged as
     * a negative movement with store 0. The status is then set back to Completed and the sale
     * marked unsynced. An unknown invoice changes nothing.
     */
    fun cancelEditingTransaction(invoiceNumber: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val cursor = db.rawQuery("SELECT $COL_TX_ID FROM $TABLE_TRANSACTIONS WHERE $COL_TX_INVOICE = ?", arrayOf(invoiceNumber))
            var txId = -1L
            if (cursor.moveToFirst()) txId = cursor.getLong(0)
            cursor.close()
            
            if (txId != -1L) {
                val items = getTransactionItems(txId)
                for (item in items) {
                    val prodCursor = db.rawQuery("SELECT $COL_PROD_STOCK, $COL_PROD_NAME FROM $TABLE_PRODUCTS WHERE $COL_PROD_ID = ?", arrayOf(item.productId.toString()))
                    var stockBefore = 0
                    var productName = ""
                    if (prodCursor.moveToFirst()) {
                        stockBefore = prodCursor.getInt(0)
                        productName = prodCursor.getString(1)
                    }
                    prodCursor.close()
                    db.execSQL("UPDATE $TABLE_PRODUCTS SET $COL_PROD_STOCK = $COL_PROD_STOCK - ? WHERE $COL_PROD_ID = ?", arrayOf(item.quantity, item.productId))
                    logRestock(
                        item.productId,
                        productName,
                        stockBefore,
                        stockBefore - item.quantity,
                        source = "Cancel Edit Kasbon (De-stock)",
                        storeId = 0
                    )
                }
                val cvTx = ContentValues().apply {
                    put(COL_TX_STATUS, "Completed")
                    put(COL_TX_SYNCED, 0)
                }
                db.update(TABLE_TRANSACTIONS, cvTx, "$COL_TX_ID = ?", arrayOf(txId.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces the stored cart with the given list in one transaction. Because product_id is
     * UNIQUE, a product listed twice makes db.insert return -1 for the second row, so only the
     * first is kept.
     */
    fun saveCartItems(items: List<CartItem>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("cart_items", null, null)
            for (item in items) {
                val cv = ContentValues().apply {
                    put("product_id", item.product.id)
                    put("quantity", item.quantity)
                    put("manual_discount", item.manualDiscount)
                    put("note", item.note)
                    put("use_buy_price", if (item.useBuyPrice) 1 else 0)
                    put("nego_price", item.negoPrice)
                }
                db.insert("cart_items", null, cv)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rebuilds the cart from stored rows, reloading each product by id so current prices and stock
     * are used. This takes one extra query per row. Rows whose product no longer exists are left
     * out, and they stay stored until the next save or clear.
     */
    fun getCartItems(): List<CartItem> {
        val list = mutableListOf<CartItem>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM cart_items", null)
        if (cursor.moveToFirst()) {
            do {
                val prodId = cursor.getLong(cursor.getColumnIndexOrThrow("product_id"))
                val qty = cursor.getInt(cursor.getColumnIndexOrThrow("quantity"))
                val discount = cursor.getDouble(cursor.getColumnIndexOrThrow("manual_discount"))
                val note = cursor.getString(cursor.getColumnIndexOrThrow("note"))
                val useBuyPrice = cursor.getInt(cursor.getColumnIndexOrThrow("use_buy_price")) == 1
                val negoPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("nego_price"))
                val product = getProductById(prodId)
                if (product != null) {
                    list.add(CartItem(product, qty, discount, note, useBuyPrice, negoPrice))
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * Empties the saved cart and touches no other table.
     */
    fun clearCartItems() {
        val db = writableDatabase
        db.delete("cart_items", null, null)
    }

    /**
     * Deletes every row from all tables except cart_items, child tables first. Each delete is its
     * own statement with no shared transaction. AUTOINCREMENT counters are not reset, so new rows
     * continue from the old ids.
     */
    fun clearAllData() {
        val db = writableDatabase
        db.delete(TABLE_TX_ITEMS, null, null)
        db.delete(TABLE_TRANSACTIONS, null, null)
        db.delete(TABLE_PRODUCTS, null, null)
        db.delete(TABLE_DEBT_PAYMENTS, null, null)
        db.delete(TABLE_CUSTOMERS, null, null)
        db.delete(TABLE_STOCK_LOG, null, null)
        db.delete(TABLE_KASBONS, null, null)
    }

    /**
     * There is no stores table: these read and write the server's store list cached in prefs
     * cached_stores_list. A null ownerId or type matches any; frozen stores are not active.
     */
    fun getStoresByOwner(ownerId: Int): List<Store> = getCachedStores { it.optInt("owner_id") == ownerId }

    fun getActiveStores(ownerId: Int?, type: String?): List<Store> = getCachedStores {
        it.optInt("is_frozen", 0) == 0 && (ownerId == null || it.optInt("owner_id") == ownerId) && (type == null || it.optString("type") == type)
    }

    /**
     * A missing preference reads as an empty array, giving an empty list. Each kept object becomes
     * a Store, with optInt and optString supplying 0 or empty text for absent fields.
     */
    private fun getCachedStores(keep: (JSONObject) -> Boolean): List<Store> {
        val arr = JSONArray(context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE).getString("cached_stores_list", null) ?: "[]")
        return (0 until arr.length()).map { arr.getJSONObject(it) }.filter(keep)
            .map { Store(it.optInt("id"), it.optString("store_name"), it.optString("address"), it.optString("phone"), it.optInt("is_frozen")) }
    }

    /**
     * Rewrites the id of every cached store whose id equals localId, then saves the list back.
     * With no cached list it returns before writing anything. getJSONObject hands back the element
     * held in the array, so put changes the array in place.
     */
    fun updateStoreRemoteId(localId: Int, remoteId: Int) {
        val prefs = context.getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        val arr = JSONArray(prefs.getString("cached_stores_list", null) ?: return)
        for (i in 0 until arr.length()) {
            if (arr.getJSONObject(i).optInt("id") == localId) arr.getJSONObject(i).put("id", remoteId)
        }
        prefs.edit().putString("cached_stores_list", arr.toString()).apply()
    }

    /**
     * Holds the names shared by all SQL in the class. Several tables reuse the column names id,
     * created_at, store_id and is_synced, so the joined queries qualify them with the t., i. or
     * ti. prefixes.
     */
    companion object {
        private const val DATABASE_NAME = "qasir_local.db"
        /**
         * Must equal the highest step in onUpgrade, which is oldVersion < 23. Raising it also
         * needs a new step there, or devices will be stamped with the new version without any
         * schema change.
         */
        private const val DATABASE_VERSION = 23

        private const val TABLE_PRODUCTS = "products"
        private const val COL_PROD_ID = "id"
        private const val COL_PROD_BARCODE = "barcode"
        private const val COL_PROD_NAME = "name"
        private const val COL_PROD_CATEGORY = "category"
        private const val COL_PROD_BUY_PRICE = "buy_price"
        private const val COL_PROD_SELL_PRICE = "sell_price"
        private const val COL_PROD_PUSAT_PRICE = "pusat_price"
        private const val COL_PROD_STOCK = "stock"
        private const val COL_PROD_IMAGE = "image"
        private const val COL_PROD_SYNCED = "is_synced"
        private const val COL_PROD_STORE_ID = "store_id"
        private const val COL_PROD_CREATED_AT = "created_at"
        private const val COL_PROD_UPDATED_AT = "updated_at"

        private const val TABLE_TRANSACTIONS = "transactions"
        private const val COL_TX_ID = "id"
        private const val COL_TX_INVOICE = "invoice_number"
        private const val COL_TX_TOTAL = "total_amount"
        private const val COL_TX_CASH = "cash_received"
        private const val COL_TX_CHANGE = "change_returned"
        private const val COL_TX_METHOD = "payment_method"
        /**
         * The sale date column has the same name, created_at, as the date columns of the other
         * tables.
         */
        private const val COL_TX_DATE = "created_at"
        private const val COL_TX_SYNCED = "is_synced"
        private const val COL_TX_STORE_ID = "store_id"
        private const val COL_TX_CASHIER_USER_ID = "cashier_user_id"
        private const val COL_TX_STATUS = "status"
        private const val COL_TX_CANCEL_REASON = "cancel_reason"
        private const val COL_TX_DISCOUNT = "discount"
        private const val COL_TX_CUSTOMER_NAME = "customer_name"
        private const val COL_TX_KASBON_PAID = "is_kasbon_paid"
        private const val COL_TX_CANCELLED_AT = "cancelled_at"
        private const val COL_TX_KASBON_PAID_AT = "kasbon_paid_at"

        private const val TABLE_TX_ITEMS = "transaction_items"
        private const val COL_ITEM_ID = "id"
        private const val COL_ITEM_TX_ID = "transaction_id"
        private const val COL_ITEM_BARCODE = "barcode"
        private const val COL_ITEM_NAME = "name"
        private const val COL_ITEM_NOTE = "note"
        private const val COL_ITEM_QTY = "quantity"
        private const val COL_ITEM_PRICE = "price"
        private const val COL_ITEM_BUY_PRICE = "buy_price"
        private const val COL_ITEM_SUBTOTAL = "subtotal"
        private const val COL_ITEM_DISCOUNT = "discount"

        private const val TABLE_STOCK_LOG = "stock_log"
        private const val COL_SL_ID            = "id"
        private const val COL_SL_PRODUCT_ID    = "product_id"
        private const val COL_SL_PRODUCT_NAME  = "product_name"
        private const val COL_SL_QTY_ADDED     = "qty_added"
        private const val COL_SL_STOCK_BEFORE  = "stock_before"
        private const val COL_SL_STOCK_AFTER   = "stock_after"
        private const val COL_SL_CREATED_AT    = "created_at"
        private const val COL_SL_SOURCE        = "source"
        private const val COL_SL_STORE_ID      = "store_id"

        private const val TABLE_CUSTOMERS = "customers"
        private const val COL_CUST_ID = "id"
        private const val COL_CUST_NAME = "name"
        private const val COL_CUST_PHONE = "phone"
        private const val COL_CUST_TOTAL_DEBT = "total_debt"
        private const val COL_CUST_CREATED_AT = "created_at"

        private const val TABLE_DEBT_PAYMENTS = "debt_payments"
        private const val COL_DP_ID = "id"
        private const val COL_DP_CUST_ID = "customer_id"
        private const val COL_DP_CUST_NAME = "customer_name"
        private const val COL_DP_AMOUNT = "amount"
        private const val COL_DP_METHOD = "payment_method"
        private const val COL_DP_CREATED_AT = "created_at"
        private const val COL_DP_STORE_ID = "store_id"
        private const val COL_DP_CASHIER_ID = "cashier_user_id"
        private const val COL_DP_SYNCED = "is_synced"

        private const val TABLE_KASBONS = "kasbons"
        private const val COL_KB_ID = "id"
        private const val COL_KB_TX_ID = "transaction_id"
        private const val COL_KB_CUST_ID = "customer_id"
        private const val COL_KB_CUST_NAME = "customer_name"
        private const val COL_KB_AMOUNT = "amount"
        private const val COL_KB_IS_PAID = "is_paid"
        private const val COL_KB_PAID_AT = "paid_at"
        private const val COL_KB_CREATED_AT = "created_at"
        private const val COL_KB_STORE_ID = "store_id"
        private const val COL_KB_CASHIER_USER_ID = "cashier_user_id"
        private const val COL_KB_SYNCED = "is_synced"
    }
}
