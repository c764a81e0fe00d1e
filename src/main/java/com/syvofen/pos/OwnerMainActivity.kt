/*
 * Runs the owner home screen of the point-of-sale app. It admits only a stored owner login, wires
 * the navigation drawer and the premium-gated menus, and fills revenue and net-profit cards for
 * the month and for today, a top-three branch ranking and per-branch cards. Dashboard figures are
 * drawn first from JSON cached in the qasir_prefs preferences. They are then refreshed by
 * uploading unsynced local transactions and firing four independent NetworkClient requests, and
 * each callback redraws its own section and rewrites its cache. Per-branch daily figures come from
 * the local DatabaseHelper, while monthly branch figures come from the server's branch list. A
 * bell button turns red when pending stock transfers exist and opens a dialog where transfers can
 * be approved or rejected.
 */
package com.syvofen.pos

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

/**
 * Owner landing activity. prefs, dbHelper, tvOwnerLastRefreshed, swipeRefreshOwner,
 * fetchServerStats and the UI update methods are public, so code outside the class can reach them.
 * fetchServerStats hands this activity to FetchServerStatsSyncCallback.
 */
class OwnerMainActivity : AppCompatActivity() {

    /**
     * Local database access. It is created in onCreate only after the role guard passes, so every
     * method that touches it relies on onCreate having got past the guard.
     */
    lateinit var dbHelper: DatabaseHelper
    /**
     * Handle to the qasir_prefs store that holds the login, server settings and dashboard caches.
     * onCreate assigns it, and checkOwnerRoleGuard assigns it itself if it is still uninitialized.
     */
    lateinit var prefs: SharedPreferences
    private lateinit var drawerLayoutOwner: DrawerLayout
    lateinit var tvOwnerLastRefreshed: TextView
    /**
     * Pull-to-refresh wrapper whose listener reruns loadDashboardStats. Its spinner is cleared
     * either when no server config exists or 1500 ms after fetchServerStats fires its requests.
     */
    lateinit var swipeRefreshOwner: androidx.swiperefreshlayout.widget.SwipeRefreshLayout

    // KPI TextViews
    private lateinit var tvOwnerMonthRevenue: TextView
    private lateinit var tvOwnerMonthNetProfit: TextView
    private lateinit var tvOwnerMonthPct: TextView
    private lateinit var tvOwnerMonthNetProfitPct: TextView
    private lateinit var tvOwnerTodayRevenue: TextView
    private lateinit var tvOwnerTodayNetProfit: TextView
    private lateinit var tvOwnerTodayPct: TextView
    private lateinit var tvOwnerTodayNetProfitPct: TextView
    private lateinit var llOwnerTopProducts: android.widget.LinearLayout
    // TextViews Raport
    private lateinit var llOwnerBranchBattlePreview: android.widget.LinearLayout
    private lateinit var llOwnerPerStoreContainer: android.widget.LinearLayout

    /**
     * Set to true right after the first load in onCreate, so the onResume that follows onCreate
     * does not load the dashboard a second time.
     */
    private var isDataLoaded = false
    /**
     * Theme name read before applyTheme in onCreate. onResume compares it with the current setting
     * and recreates the activity when they differ, so a theme changed on another screen takes
     * effect on return.
     */
    private var currentAppliedTheme: String = ""

    /**
     * Stays true for the 2000 ms after a first back press. A second press inside that window
     * closes the whole task.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Main-thread handler used only to schedule the reset of doubleBackToExitPressedOnce.
     */
    private val backExitHandler = Handler(Looper.getMainLooper())
    /**
     * Clears the exit flag. It is posted 2000 ms after the first back press, so a slower second
     * press starts the cycle again.
     */
    private val backExitRunnable = Runnable { doubleBackToExitPressedOnce = false }

    /**
     * Returns true only when prefs holds a non-zero user_id and a role equal to owner, ignoring
     * case. Otherwise it starts MainActivity as a fresh task, finishes this activity and returns
     * false, and callers must return at once. Example: role Owner with user_id 7 passes, while
     * role kasir or user_id 0 redirects.
     */
    private fun checkOwnerRoleGuard(): Boolean {
        // onResume also calls this guard, so prefs is initialized here when needed rather than
        // relying on onCreate having done it.
        if (!::prefs.isInitialized) {
            prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        }
        val userId = prefs.getInt("user_id", 0)
        val userRole = prefs.getString("role", "") ?: ""
        if (userId == 0 || !userRole.equals("owner", ignoreCase = true)) {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK drops this activity and everything under it from
            // the back stack, so pressing back in MainActivity cannot return to the owner screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
            return false
        }
        return true
    }

    /**
     * Setup runs in a fixed order: theme, layout, role guard, database, drawer and menu listeners,
     * KPI views and refresh wiring. The first data loads and the optional tutorial come last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is captured and applied before super.onCreate and setContentView so the
        // inflated layout uses it. onResume later compares against the captured name.
        currentAppliedTheme = ThemeHelper.INSTANCE.getCurrentTheme(this)
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_owner_main)

        prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)

        // Stops here for a non-owner session, because the guard has already redirected. dbHelper
        // and the views stay uninitialized, so nothing below may run.
        if (!checkOwnerRoleGuard()) return

        dbHelper = DatabaseHelper(this)

        tvOwnerLastRefreshed = findViewById(R.id.tvOwnerLastRefreshed)

        val ownerName = prefs.getString("username", "Owner")
        val tvOwnerHeaderName = findViewById<TextView>(R.id.tvOwnerHeaderName)
        // For a premium user the header reads Halo, <username>! (PRO); otherwise it just ends with
        // the exclamation mark. The username falls back to Owner when none is stored.
        val proLabel = if (PremiumUtil.isPremium(this)) "! (PRO)" else "!"
        tvOwnerHeaderName.text = "Halo, $ownerName$proLabel"

        // Hamburger Menu
        drawerLayoutOwner = findViewById(R.id.drawerLayoutOwner)
        // DrawerUtil fills only the profile picture part of the drawer. Every menu row below is
        // wired in this activity.
        com.syvofen.pos.DrawerUtil.setupProfilePicOnly(this, drawerLayoutOwner)
        findViewById<android.widget.ImageButton>(R.id.btnOwnerNavMenu).setOnClickListener {
            drawerLayoutOwner.openDrawer(GravityCompat.START)
        }
        // Notifications Button -> Open native Transfer Dialog
        val btnNotifications = findViewById<android.widget.ImageButton>(R.id.btnNotificationsOwner)
        btnNotifications.setOnClickListener {
            showIncomingTransfersDialog()
        }
        // Tints the bell once at startup from the pending transfer count. The count is not
        // rechecked on resume.
        checkIncomingTransfers(btnNotifications)

        // Custom Cancel Button inside Drawer
        findViewById<View>(R.id.btnOwnerDrawerClose).setOnClickListener {
            drawerLayoutOwner.closeDrawers()
        }

        // Setup navigation targets
        // Beranda (menuHome)
        val menuHome = findViewById<View>(R.id.menuHome)
        // The rows menuHome, menuSync, menuCustomerService and menuCheckUpdate are null-checked.
        // menuCashier, menuManage, menuHistory, menuDashboard, menuAi, menuSettings and
        // menuDrawerLogout are dereferenced directly, so the layout must contain them.
        if (menuHome != null) {
            menuHome.visibility = View.VISIBLE
            // Home is this screen, so tapping it only closes the drawer.
            menuHome.setOnClickListener {
                drawerLayoutOwner.closeDrawers()
            }
        }
        // Switching to the cashier finishes this activity, so back from the cashier screen does
        // not return here.
        findViewById<View>(R.id.menuCashier).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.menuManage).setOnClickListener {
            startActivity(Intent(this, ProductActivity::class.java))
        }
        findViewById<View>(R.id.menuHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        val menuSync = findViewById<View>(R.id.menuSync)
        if (menuSync != null) {
            menuSync.setOnClickListener {
                startActivity(Intent(this, SyncActivity::class.java))
            }
        }

        // Dashboard, AI chat and Branch Battle each check PremiumUtil.isPremium at tap time, so a
        // premium change is seen without recreating the activity. Non-premium users get the
        // paywall with a feature title instead.
        findViewById<View>(R.id.menuDashboard).setOnClickListener {
            if (PremiumUtil.isPremium(this)) {
                startActivity(Intent(this, DashboardActivity::class.java))
            } else {
                PremiumUtil.showPremiumPaywall(this, "Dashboard & Analitik Rapor")
            }
        }
        findViewById<View>(R.id.menuAi).setOnClickListener {
            if (PremiumUtil.isPremium(this)) {
                startActivity(Intent(this, AiChatActivity::class.java))
            } else {
                PremiumUtil.showPremiumPaywall(this, "Asisten AI Cerdas")
            }
        }

        // Menu khusus owner: Audit, Admin, Stock Transfer, Branch Battle
        val userRole = prefs.getString("role", "") ?: ""
        // The owner-only rows become visible only when the stored role is owner (ignoring case) or
        // empty.
        if (userRole.equals("owner", ignoreCase = true) || userRole.isEmpty()) {
            val auditMenu = findViewById<View>(R.id.menuAudit)
            if (auditMenu != null) {
                auditMenu.visibility = View.VISIBLE
            }
            // auditMenu and adminMenu use null-checked calls, so a layout without those rows skips
            // them.
            auditMenu?.setOnClickListener {
                startActivity(Intent(this, AuditActivity::class.java))
            }

            val adminMenu = findViewById<View>(R.id.menuAdmin)
            if (adminMenu != null) {
                adminMenu.visibility = View.VISIBLE
            }
            adminMenu?.setOnClickListener {
                val intent = Intent(this, AdminPanelActivity::class.java)
                startActivity(intent)
            }

            // Stock Transfer Menu
            val stockTransferMenu = findViewById<View>(R.id.menuStockTransfer)
            if (stockTransferMenu != null) {
                stockTransferMenu.visibility = View.VISIBLE
                // Stock transfer and Branch Battle close the drawer before navigating, while audit
                // and admin leave it open behind the new screen.
                stockTransferMenu.setOnClickListener {
                    drawerLayoutOwner.closeDrawers()
                    startActivity(Intent(this, StockTransferActivity::class.java))
                }
            }

            // Branch Battle Menu
            val branchBattleMenu = findViewById<View>(R.id.menuBranchBattle)
            if (branchBattleMenu != null) {
                branchBattleMenu.visibility = View.VISIBLE
                branchBattleMenu.setOnClickListener {
                    drawerLayoutOwner.closeDrawers()
                    if (PremiumUtil.isPremium(this)) {
                        startActivity(Intent(this, BranchBattleActivity::class.java))
                    } else {
                        PremiumUtil.showPremiumPaywall(this, "Kompetisi Branch Battle")
                    }
                }
            }
        }

        findViewById<View>(R.id.menuSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        val menuCustomerService = findViewById<View>(R.id.menuCustomerService)
        if (menuCustomerService != null) {
            menuCustomerService.setOnClickListener {
                startActivity(Intent(this, CustomerServiceActivity::class.java))
            }
        }

        // Logout closes the drawer and hands both the confirmation and the sign-out itself to
        // DrawerUtil.
        findViewById<View>(R.id.menuDrawerLogout).setOnClickListener {
            drawerLayoutOwner.closeDrawers()
            DrawerUtil.showLogoutConfirmDialog(this)
        }

        val menuCheckUpdate = findViewById<View>(R.id.menuCheckUpdate)
        if (menuCheckUpdate != null) {
            menuCheckUpdate.setOnClickListener {
                // Update checking is delegated entirely to UpdateHelper, with this activity as the
                // context.
                com.syvofen.pos.UpdateHelper.INSTANCE.checkAppUpdate(this)
            }
        }

        // KPI TextViews Initialization
        tvOwnerMonthRevenue = findViewById(R.id.tvOwnerMonthRevenue)
        tvOwnerMonthPct = findViewById(R.id.tvOwnerMonthPct)
        tvOwnerMonthNetProfit = findViewById(R.id.tvOwnerMonthNetProfit)
        tvOwnerMonthNetProfitPct = findViewById(R.id.tvOwnerMonthNetProfitPct)
        tvOwnerTodayRevenue = findViewById(R.id.tvOwnerTodayRevenue)
        tvOwnerTodayPct = findViewById(R.id.tvOwnerTodayPct)
        tvOwnerTodayNetProfit = findViewById(R.id.tvOwnerTodayNetProfit)
        tvOwnerTodayNetProfitPct = findViewById(R.id.tvOwnerTodayNetProfitPct)
        llOwnerTopProducts = findViewById(R.id.llOwnerTopProducts)
        llOwnerBranchBattlePreview = findViewById(R.id.llOwnerBranchBattlePreview)
        llOwnerPerStoreContainer = findViewById(R.id.llOwnerPerStoreContainer)

        // Tombol Lihat Semua serta kartu Branch Battle dan Produk Terlaris
        findViewById<View>(R.id.tvOwnerLihatSemua).setOnClickListener {
            // The See All link opens the same premium-gated dashboard as the drawer's Dashboard
            // row.
            if (PremiumUtil.isPremium(this)) {
                startActivity(Intent(this, DashboardActivity::class.java))
            } else {
                PremiumUtil.showPremiumPaywall(this, "Dashboard & Analitik Rapor")
            }
        }
        findViewById<View>(R.id.cvOwnerBranchBattle)?.setOnClickListener {
            if (PremiumUtil.isPremium(this)) {
                startActivity(Intent(this, BranchBattleActivity::class.java))
            } else {
                PremiumUtil.showPremiumPaywall(this, "Kompetisi Branch Battle")
            }
        }

        // The top products card opens DashboardActivity with the scrollToTopProducts extra set to
        // true, or shows the paywall for non-premium users.
        findViewById<View>(R.id.cvOwnerTopProducts)?.setOnClickListener {
            if (PremiumUtil.isPremium(this)) {
                val intent = Intent(this, DashboardActivity::class.java)
                intent.putExtra("scrollToTopProducts", true)
                startActivity(intent)
            } else {
                PremiumUtil.showPremiumPaywall(this, "Produk Terlaris")
            }
        }

        // Initialize and Set up SwipeRefreshLayout
        swipeRefreshOwner = findViewById(R.id.swipeRefreshOwner)
        // A pull reruns the whole load: cache render, unsynced upload, then the four server
        // requests.
        swipeRefreshOwner.setOnRefreshListener {
            loadDashboardStats()
        }

        // Memicu sinkronisasi ulang otomatis seluruh katalog produk dari server jika lokal masih kosong
        autoDownloadProducts()

        // Setup standard double press to exit
        setupDoubleBackToExit()

        // Lakukan fetch dashboard stats (KPI utama, produk, branch, per cabang)
        loadDashboardStats()
        // The broadcast check runs on its own thread and does not wait for the dashboard requests.
        fetchBroadcast()
        isDataLoaded = true

        // ownerId here is the user_id key and is passed to every tutorial call. The transfer code
        // further down reads a separate owner_id key.
        val ownerId = prefs.getInt("user_id", 0)
        // When the launching intent carries the stage AI_REPORT, only the two-step drawer tour
        // runs, and the return below skips the first-run tutorial check.
        val startTourStage = intent.getStringExtra("EXTRA_START_TUTORIAL_STAGE")
        
        if (startTourStage == "AI_REPORT") {
            drawerLayoutOwner.openDrawer(GravityCompat.START) // Open drawer automatically
            // The tour starts 450 ms after openDrawer is called and looks up its targets only
            // then, so the drawer has had that time to open before its rows are highlighted.
            window.decorView.postDelayed({
                // Highlight AI menu in sidebar first
                val steps = listOf(
                    InAppTutorialHelper.TutorialStep(
                        { findViewById<View>(R.id.menuAi) },
                        1,
                        2,
                        "Tanya AI Asisten",
                        "Gunakan asisten AI pintar TokoMaju untuk menganalisis penjualan, saran promo produk, dan konsultasi strategi bisnis toko Anda.",
                        "FITUR BISNIS 1/2",
                        isLastStep = false
                    ),
                    InAppTutorialHelper.TutorialStep(
                        { findViewById<View>(R.id.menuDashboard) },
                        2,
                        2,
                        "Laporan & Insight Bisnis",
                        "Pantau laba bersih real-time, grafik tren omzet penjualan, performa tiap cabang, serta unduh laporan pembukuan PDF/Excel!",
                        "FITUR BISNIS 2/2",
                        "Selesai Panduan & Siap Jualan! 🎉",
                        true
                    )
                )
                // Step targets are lambdas, so each view is looked up only when its step is shown.
                // The first callback adds the success toast; both callbacks end with
                // drawerLayoutOwner.closeDrawers().
                InAppTutorialHelper.showGuidedTour(this, ownerId, steps, true, {
                    drawerLayoutOwner.closeDrawers()
                    Toast.makeText(this, "🎉 Selamat! Toko Anda siap beroperasi!", Toast.LENGTH_LONG).show()
                }, {
                    drawerLayoutOwner.closeDrawers()
                })
            }, 450L)
            // Returning here stops the first-run welcome tutorial from also appearing on top of
            // the guided tour.
            return
        }
        
        // An explicit EXTRA_START_TUTORIAL extra wins even when it is false. Without it, the local
        // shouldShowTutorial check decides.
        val shouldStartTutorial = if (intent.hasExtra("EXTRA_START_TUTORIAL")) {
            intent.getBooleanExtra("EXTRA_START_TUTORIAL", false)
        } else {
            InAppTutorialHelper.shouldShowTutorial(this, ownerId)
        }

        if (shouldStartTutorial) {
            // Check the tutorial status in the cloud before showing the welcome dialog
            InAppTutorialHelper.checkCloudTutorialStatus(this, ownerId) { isTutorialSeen ->
                if (!isTutorialSeen && InAppTutorialHelper.shouldShowTutorial(this, ownerId)) {
                    // Waits 400 ms before showing the welcome dialog. Its action opens
                    // ProductActivity with EXTRA_START_TUTORIAL true, so the tutorial continues on
                    // the product screen.
                    window.decorView.postDelayed({
                        InAppTutorialHelper.showWelcomeDialog(this, ownerId, {
                            val intent = Intent(this, ProductActivity::class.java)
                            intent.putExtra("EXTRA_START_TUTORIAL", true)
                            startActivity(intent)
                        })
                    }, 400L)
                }
            }
        }
    }

    /**
     * Each resume repeats the role guard and recreates the activity when the theme setting differs
     * from the one applied in onCreate. It reloads stats only if they were never loaded and
     * retries the empty-catalogue product download.
     */
    override fun onResume() {
        super.onResume()
        if (!checkOwnerRoleGuard()) return
        val currentSelectedTheme = ThemeHelper.INSTANCE.getCurrentTheme(this)
        if (currentSelectedTheme != currentAppliedTheme) {
            // recreate reruns onCreate with the new theme, so the rest of the resume work is
            // skipped here.
            recreate()
            return
        }
        if (!isDataLoaded) {
            loadDashboardStats()
            isDataLoaded = true
        }
        // Refresh list produk secara diam-diam tiap kali Owner membuka/kembali ke aplikasi
        autoDownloadProducts()
    }

    /**
     * Tarik otomatis daftar produk dari server untuk cabang aktif jika data produk lokal masih kosong.
     */
    private fun autoDownloadProducts() {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        // Store id falls back from "selected_store_id" to "store_id" to 0.
        val storeId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
        // Without a server URL or a sync token nothing is downloaded; both default to empty
        // strings when unset.
        if (serverUrl.isEmpty()) return
        if (syncToken.isEmpty()) return

        // The download happens only when getAllProducts returns an empty list, so this path never
        // refreshes an existing catalogue. Products fetched for storeId are written through
        // syncProductsFromServer, and a failed fetch is dropped without a message.
        val localProducts = dbHelper.getAllProducts(null, null, false)
        if (localProducts.isEmpty()) {
            NetworkClient.fetchProductsFromServer(serverUrl, syncToken, storeId, object : NetworkClient.SyncProductsCallback {
                override fun onResult(success: Boolean, products: List<Product>?, error: String?) {
                    if (success && products != null) {
                        dbHelper.syncProductsFromServer(products, storeId)
                    }
                }
            })
        }
    }
    private fun setupDoubleBackToExit() {
        // Registers a back callback tied to this activity's lifecycle that replaces default back
        // handling. An open drawer is closed first, a first press arms a 2000 ms window and shows
        // a toast, and a second press inside that window calls finishAffinity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // First, check if the navigation drawer is open and close it
                if (::drawerLayoutOwner.isInitialized && drawerLayoutOwner.isDrawerOpen(GravityCompat.START)) {
                    // Closing the drawer consumes the press and does not arm the exit window.
                    drawerLayoutOwner.closeDrawers()
                    return
                }
                
                if (doubleBackToExitPressedOnce) {
                    finishAffinity() // Kill entire task/app fully
                    return
                }
                doubleBackToExitPressedOnce = true
                Toast.makeText(this@OwnerMainActivity, "Tekan sekali lagi untuk keluar dari aplikasi", Toast.LENGTH_SHORT).show()
                // Each first press posts a fresh reset 2000 ms later. Example: presses at 0 ms and
                // 1500 ms exit, while presses at 0 ms and 2500 ms only show the toast twice.
                backExitHandler.postDelayed(backExitRunnable, 2000)
            }
        })
    }

    /**
     * Fetches the active broadcast on a plain background thread. It shows each broadcast id in a
     * non-cancelable dialog on the UI thread until that id is acknowledged.
     */
    private fun fetchBroadcast() {
        // This local prefs shadows the field and opens the same qasir_prefs file, so the worker
        // thread does not touch the lateinit field.
        val prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        val rawUrl = prefs.getString("server_url", "https://pos-server.example/") ?: "https://pos-server.example/"
        // The endpoint is built by trimming a trailing slash, dropping a final segment that ends
        // in .php, and appending api.php under /api. Example: base/api/sync.php becomes base/api,
        // then base/api/api.php; base/ becomes base/api/api.php.
        var baseUrl = rawUrl.trimEnd('/')
        if (baseUrl.endsWith(".php")) {
            baseUrl = baseUrl.substringBeforeLast("/")
        }
        val finalEndpoint = if (baseUrl.endsWith("/api")) "$baseUrl/api.php" else "$baseUrl/api/api.php"

        val token = prefs.getString("sync_token", "YOUR_SYNC_TOKEN") ?: "YOUR_SYNC_TOKEN"

        Thread(object : Runnable {
            override fun run() {
                try {
                    val url = java.net.URL("$finalEndpoint?action=get_active_broadcast")
                    val connection = url.openConnection() as java.net.HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("X-Sync-Token", token)
                    // Both timeouts are 10000 ms. A server that does not answer ends the thread
                    // after the timeout with only a printed stack trace.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000

                    // Any response code other than 200 is skipped without notice.
                    if (connection.responseCode == 200) {
                        val sb = java.lang.StringBuilder()
                        java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream)).use { br ->
                            var line: String? = br.readLine()
                            while (line != null) {
                                sb.append(line)
                                line = br.readLine()
                            }
                        }
                        val json = org.json.JSONObject(sb.toString())
                        // The dialog needs status success, a non-null data object and a non-empty
                        // message. A missing id reads as -1.
                        if (json.optString("status") == "success" && !json.isNull("data")) {
                            val dataObj = json.getJSONObject("data")
                            val message = dataObj.optString("message", "")
                            if (message.isNotEmpty()) {
                                val broadcastId = dataObj.optInt("id", -1)
                                val lastSeenId = prefs.getInt("last_broadcast_id", -1)
                                // last_broadcast_id is written only when the positive button is
                                // tapped, and the dialog cannot be cancelled. The same broadcast
                                // therefore appears on every launch of this screen until the user
                                // acknowledges it.
                                if (broadcastId != lastSeenId) {
                                    // UI work is posted with runOnUiThread because this code runs
                                    // on the worker thread.
                                    runOnUiThread {
                                        val builder = AlertDialog.Builder(this@OwnerMainActivity)
                                        builder.setTitle("📢 Pengumuman")
                                        builder.setMessage(message)
                                        builder.setPositiveButton("Tutup & Mengerti") { _, _ ->
                                            prefs.edit().putInt("last_broadcast_id", broadcastId).apply()
                                        }
                                        builder.setCancelable(false)
                                        builder.show()
                                    }
                                }
                            }
                        }
                    }
                    connection.disconnect()
                } catch (e: Exception) {
                    // Network, stream and JSON errors all end here and only print a stack trace.
                    e.printStackTrace()
                }
            }
        }).start()
    }
    /**
     * Renders cached figures first. When a server URL and sync token are set, it then uploads
     * unsynced local transactions. The stats requests start only from the upload callback, or at
     * once when there is nothing to upload.
     */
    private fun loadDashboardStats() {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""

        // Dates use yyyy-MM-dd with Locale.US so the digits stay ASCII whatever the device locale.
        // Example: on the 15th, monthStartStr is the 1st of the same month and yesterdayStr is the
        // 14th; on the 1st, yesterday falls in the previous month.
        val sdf = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val todayStr = sdf.format(Date())
        val monthCal = Calendar.getInstance()
        monthCal.set(Calendar.DAY_OF_MONTH, 1)
        val monthStartStr = sdf.format(monthCal.time)
        val yesterdayCal = Calendar.getInstance()
        yesterdayCal.add(Calendar.DAY_OF_MONTH, -1)
        val yesterdayStr = sdf.format(yesterdayCal.time)

        // Indonesian currency format with no fraction digits. The dialogs and the branch code
        // build the same format again themselves.
        val format = NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID"))
        format.maximumFractionDigits = 0

        // Muat cache terlebih dahulu secara lokal agar tampilan instan & tidak menimpa dengan 0
        loadCachedStats(format, todayStr, yesterdayStr)

        // Without server config only the cached view is shown. A pull's spinner is stopped here
        // because fetchServerStats, which normally stops it, never runs.
        if (serverUrl.isEmpty() || syncToken.isEmpty()) {
            swipeRefreshOwner.isRefreshing = false
            return
        }

        val unsyncedTrx = dbHelper.getUnsyncedTransactions()
        // On upload success the batch is marked synced and stock is adjusted locally. On failure
        // the transactions stay unsynced for the next load. The stats fetch runs either way.
        if (unsyncedTrx.isNotEmpty()) {
            NetworkClient.uploadTransactionsToServer(serverUrl, syncToken, unsyncedTrx, object : NetworkClient.SyncActionCallback {
                override fun onResult(success: Boolean, message: String?) {
                    if (success) {
                        dbHelper.markTransactionsAsSyncedAndAdjustStock(unsyncedTrx)
                        fetchServerStats(serverUrl, syncToken, monthStartStr, todayStr, yesterdayStr, format)
                    } else {
                        fetchServerStats(serverUrl, syncToken, monthStartStr, todayStr, yesterdayStr, format)
                    }
                }
            })
        } else {
            fetchServerStats(serverUrl, syncToken, monthStartStr, todayStr, yesterdayStr, format)
        }
    }

    /**
     * Fills the profit breakdown layout with the given figures, shown as passed and not
     * recomputed. Example: omzet 1,000,000, diskon 50,000, totalModal 650,000 and labaBersih
     * 300,000 give a formula text of 1,000,000 − 50,000 = 950,000 net sales, then 950,000 −
     * 650,000 = 300,000.
     */
    private fun showBreakdownDialog(title: String, omzet: Double, diskon: Double, labaBersih: Double, totalModal: Double) {
        val view = layoutInflater.inflate(R.layout.dialog_profit_breakdown, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val dialog = builder.create()
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val format = NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID"))
        format.maximumFractionDigits = 0

        val tvTitle = view.findViewById<TextView>(R.id.tvBreakdownTitle)
        val tvOmzet = view.findViewById<TextView>(R.id.tvBreakdownOmzet)
        val tvDiskon = view.findViewById<TextView>(R.id.tvBreakdownDiscount)
        val tvModal = view.findViewById<TextView>(R.id.tvBreakdownModal)
        val tvLabaBersih = view.findViewById<TextView>(R.id.tvBreakdownNetProfit)
        val tvFormula = view.findViewById<TextView>(R.id.tvBreakdownFormula)
        val btnClose = view.findViewById<Button>(R.id.btnCloseBreakdown)

        tvTitle.text = title
        // The Rp replacement inserts a space after the currency symbol in each amount. The formula
        // text below keeps the unspaced form.
        tvOmzet.text = format.format(omzet).replace("Rp", "Rp ", false)
        tvDiskon.text = "-" + format.format(diskon).replace("Rp", "Rp ", false)
        tvModal.text = format.format(totalModal).replace("Rp", "Rp ", false)
        tvLabaBersih.text = format.format(labaBersih).replace("Rp", "Rp ", false)
        tvFormula.text = "Perhitungan:\n• Omzet Bersih = Omzet (${format.format(omzet)}) - Diskon (${format.format(diskon)})\n• Laba Bersih = Omzet Bersih - Total Modal (${format.format(totalModal)})\n= ${format.format(labaBersih)}"

        // btnClose is null-checked. Without that button the dialog closes only through the
        // AlertDialog default cancel behaviour.
        btnClose?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Paints the last cached month, today and branch results so the screen shows figures before
     * the network answers. Each cache is parsed on its own, and a parse failure leaves that
     * section as it was.
     */
    private fun loadCachedStats(format: NumberFormat, todayStr: String, yesterdayStr: String) {
        // last_refresh_time is only read here. When it is empty, the label keeps its current text.
        val lastRefreshed = prefs.getString("last_refresh_time", "") ?: ""
        if (lastRefreshed.isNotEmpty()) {
            tvOwnerLastRefreshed.text = "🔄 Terakhir diperbarui: $lastRefreshed"
        }

        // 1. Pakai cache Month stats
        val cachedMonthStr = prefs.getString("cached_owner_month_stats", null)
        if (!cachedMonthStr.isNullOrEmpty()) {
            try {
                val cachedJson = JSONObject(cachedMonthStr)
                updateMonthStatsUI(cachedJson, format)
            } catch (e: Exception) {}
        }

        // 2. Pakai cache Today stats
        val cachedTodayStr = prefs.getString("cached_owner_today_stats", null)
        if (!cachedTodayStr.isNullOrEmpty()) {
            try {
                val cachedJson = JSONObject(cachedTodayStr)
                updateTodayStatsUI(cachedJson, format)
            } catch (e: Exception) {}
        }

        // 3. Pakai cache Branch battle
        val cachedBranchStr = prefs.getString("cached_owner_branch_battle", null)
        if (!cachedBranchStr.isNullOrEmpty()) {
            try {
                // The branch cache is the JSON array that fetchServerStats writes, so the keys
                // here must match the ones put there. Missing grade fields fall back to A and
                // Baik.
                val arr = org.json.JSONArray(cachedBranchStr)
                val branchList = mutableListOf<BranchPerformance>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    branchList.add(BranchPerformance(
                        obj.optInt("id"),
                        obj.optString("name"),
                        obj.optString("address"),
                        obj.optDouble("revenue"),
                        obj.optDouble("profit"),
                        obj.optInt("tx_count"),
                        obj.optInt("items_sold"),
                        obj.optDouble("aov"),
                        obj.optDouble("growth"),
                        obj.optString("grade", "A"),
                        obj.optString("grade_text", "Baik"),
                        obj.optString("strength", ""),
                        obj.optString("weakness", ""),
                        obj.optString("insight", ""),
                        obj.optInt("ads_checked", 0)
                    ))
                }
                // An empty cached array renders nothing and leaves both branch sections untouched.
                if (branchList.isNotEmpty()) {
                    populateBranchBattlePreview(branchList)
                    updatePerStoreFromBranchBattle(branchList, todayStr, yesterdayStr)
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Starts four requests without waiting for one another: month totals, today totals, branch
     * battle and recent transactions. Each callback updates only its own section, so they may
     * finish in any order. Month and today results are cached only on success.
     */
    fun fetchServerStats(serverUrl: String, syncToken: String, monthStartStr: String, todayStr: String, yesterdayStr: String, format: NumberFormat) {
        // 1. Get overall month total stats
        NetworkClient.fetchDashboardStatsFromServer(
            serverUrl, syncToken, 0, "$monthStartStr 00:00:00", "$todayStr 23:59:59", null,
            object : NetworkClient.DashboardStatsCallback {
                override fun onResult(success: Boolean, stats: JSONObject?, error: String?) {
                    if (success && stats != null) {
                        updateMonthStatsUI(stats, format)
                        prefs.edit().putString("cached_owner_month_stats", stats.toString()).apply()
                    } else if (!success) {
                        tvOwnerLastRefreshed.text = "⚠️ Gagal sinkronisasi ke server: $error"
                    }
                }
            },
            0,
            "month"
        )

        // 2. Get overall today total stats
        NetworkClient.fetchDashboardStatsFromServer(
            serverUrl, syncToken, 0, "$todayStr 00:00:00", "$todayStr 23:59:59", null,
            object : NetworkClient.DashboardStatsCallback {
                override fun onResult(success: Boolean, stats: JSONObject?, error: String?) {
                    if (success && stats != null) {
                        updateTodayStatsUI(stats, format)
                        prefs.edit().putString("cached_owner_today_stats", stats.toString()).apply()
                    }
                }
            },
            0,
            "today"
        )

        // 3. Get branch battle performance
        NetworkClient.fetchBranchBattle(
            serverUrl, "$monthStartStr 00:00:00", "$todayStr 23:59:59",
            syncToken, "monthly", "live",
            object : NetworkClient.BranchBattleCallback {
                override fun onResult(success: Boolean, branches: List<BranchPerformance>?, error: String?) {
                    // Only a successful, non-empty branch list is rendered and cached. Failure or
                    // an empty list shows the empty preview and leaves the previous cache and
                    // per-store cards as they were.
                    if (success && branches != null && branches.isNotEmpty()) {
                        populateBranchBattlePreview(branches)
                        updatePerStoreFromBranchBattle(branches, todayStr, yesterdayStr)
                        
                        // Simpan hasil fetch ke cache agar bisa ditampilkan instan saat resume berikutnya
                        val arr = org.json.JSONArray()
                        for (b in branches) {
                            arr.put(org.json.JSONObject().apply {
                                put("id", b.id)
                                put("name", b.name)
                                put("address", b.address)
                                put("revenue", b.revenue)
                                put("profit", b.profit)
                                put("tx_count", b.txCount)
                                put("items_sold", b.itemsSold)
                                put("aov", b.aov)
                                put("growth", b.growth)
                                put("grade", b.grade)
                                put("grade_text", b.gradeText)
                                put("strength", b.strength)
                                put("weakness", b.weakness)
                                put("insight", b.insight)
                                put("ads_checked", b.adsChecked)
                            })
                        }
                        prefs.edit().putString("cached_owner_branch_battle", arr.toString()).apply()
                    } else {
                        showEmptyBranchBattlePreview()
                    }
                }
            }
        )

        // 4. Ambil riwayat transaksi terbaru
        NetworkClient.fetchTransactionsFromServer(
            serverUrl, syncToken, 0, 1000, 0, null, null, null,
            FetchServerStatsSyncCallback(this)
        )
        
        // Hentikan animasi refresh visual
        swipeRefreshOwner.postDelayed({
            // The spinner is stopped after a fixed 1500 ms, not when the responses arrive, and
            // only if it is still spinning.
            if (swipeRefreshOwner.isRefreshing) {
                swipeRefreshOwner.isRefreshing = false
            }
        }, 1500)
    }

    /**
     * Writes month revenue and net profit with their percent badges and attaches comparison-dialog
     * listeners to both figures and their parents. It also rebuilds the top products list. Both
     * the cache loader and the server callback call it, and repeated runs are handled by replacing
     * text and listeners and clearing the list first.
     */
    fun updateMonthStatsUI(jsonStats: JSONObject, format: NumberFormat) {
        val revenue = jsonStats.optDouble("revenue", 0.0)
        val revenuePct = jsonStats.optDouble("revenue_percent", 0.0)
        tvOwnerMonthRevenue.text = format.format(revenue).replace("Rp", "Rp ", false)
        // A zero percent counts as growth and gets the up arrow; a negative one shows its absolute
        // value with the down arrow. The one-decimal format uses the device default locale.
        if (revenuePct >= 0) {
            tvOwnerMonthPct.text = "↑ ${"%.1f".format(revenuePct)}% vs bulan lalu"
            tvOwnerMonthPct.setTextColor(android.graphics.Color.parseColor("#4ADE80"))
        } else {
            tvOwnerMonthPct.text = "↓ ${"%.1f".format(Math.abs(revenuePct))}% vs bulan lalu"
            tvOwnerMonthPct.setTextColor(android.graphics.Color.parseColor("#F87171"))
        }

        val profit = jsonStats.optDouble("net_profit", 0.0)
        val profitPct = jsonStats.optDouble("net_profit_percent", 0.0)
        val discount = jsonStats.optDouble("total_discount", 0.0)
        // Cost prefers total_modal, then total_cost, and is otherwise derived as revenue minus
        // discount minus profit. Example: revenue 1,000,000, discount 50,000 and profit 300,000
        // give 650,000. A negative result is clamped to 0 when passed to the dialog.
        val cost = if (jsonStats.has("total_modal")) jsonStats.optDouble("total_modal") else if (jsonStats.has("total_cost")) jsonStats.optDouble("total_cost") else revenue - discount - profit

        tvOwnerMonthNetProfit.text = format.format(profit).replace("Rp", "Rp ", false)
        if (profitPct >= 0) {
            tvOwnerMonthNetProfitPct.text = "↑ ${"%.1f".format(profitPct)}% vs bulan lalu"
            tvOwnerMonthNetProfitPct.setTextColor(android.graphics.Color.parseColor("#4ADE80"))
        } else {
            tvOwnerMonthNetProfitPct.text = "↓ ${"%.1f".format(Math.abs(profitPct))}% vs bulan lalu"
            tvOwnerMonthNetProfitPct.setTextColor(android.graphics.Color.parseColor("#F87171"))
        }

        // Hitung nilai bulan lalu untuk kebutuhan dialog perbandingan persentase
        val previousRevenue = if (jsonStats.has("prev_revenue")) {
            jsonStats.optDouble("prev_revenue", 0.0)
        } else if (revenuePct == 0.0) {
            revenue
        } else if (revenuePct <= -100.0) {
            // The growth figure cannot be reversed here, so no previous value is derived.
            0.0
        } else {
            revenue / (1.0 + revenuePct / 100.0)
        }
        
        // Same rule for profit, using prev_net_profit and net_profit_percent.
        val previousProfit = if (jsonStats.has("prev_net_profit")) {
            jsonStats.optDouble("prev_net_profit", 0.0)
        } else if (profitPct == 0.0) {
            profit
        } else if (profitPct <= -100.0) {
            0.0
        } else {
            profit / (1.0 + profitPct / 100.0)
        }

        // Listener untuk Nominal & Persen Omzet Bulan Ini
        val monthRevenueListener = View.OnClickListener {
            showStatComparisonDialog(
                title = "Perbandingan Penjualan Bulan Ini",
                subtitle = "Bulan Ini vs Bulan Lalu",
                currentTitle = "Penjualan Bulan Ini",
                currentValue = revenue,
                previousTitle = "Penjualan Bulan Lalu",
                previousValue = previousRevenue,
                diffPercent = revenuePct,
                discount = discount,
                modal = Math.max(0.0, cost),
                laba = profit
            )
        }
        // Setting the listener on the parent too makes the surrounding card tappable, replacing
        // any listener the parent had before.
        tvOwnerMonthRevenue.setOnClickListener(monthRevenueListener)
        (tvOwnerMonthRevenue.parent as? View)?.setOnClickListener(monthRevenueListener)

        // Listener untuk Nominal & Persen Laba Bersih Bulan Ini
        val monthProfitListener = View.OnClickListener {
            showStatComparisonDialog(
                title = "Perbandingan Laba Bersih Bulan Ini",
                subtitle = "Bulan Ini vs Bulan Lalu",
                currentTitle = "Laba Bersih Bulan Ini",
                currentValue = profit,
                previousTitle = "Laba Bersih Bulan Lalu",
                previousValue = previousProfit,
                diffPercent = profitPct,
                discount = discount,
                modal = Math.max(0.0, cost),
                laba = profit
            )
        }
        tvOwnerMonthNetProfit.setOnClickListener(monthProfitListener)
        (tvOwnerMonthNetProfit.parent as? View)?.setOnClickListener(monthProfitListener)

        // Render Top Products dari server
        llOwnerTopProducts.removeAllViews()
        val topProductsArr = jsonStats.optJSONArray("top_products")
        if (topProductsArr != null && topProductsArr.length() > 0) {
            // Shows at most five products, in the order the server sends them, each with its name
            // and sold count.
            val limit = Math.min(topProductsArr.length(), 5)
            for (i in 0 until limit) {
                val prodJson = topProductsArr.getJSONObject(i)
                val prodName = prodJson.optString("name", "")
                val prodSold = prodJson.optInt("sold", 0)
                val tv = TextView(this)
                tv.text = "${i + 1}. $prodName ($prodSold terjual)"
                tv.textSize = 14f
                tv.setTextColor(android.graphics.Color.parseColor("#2C3E50"))
                tv.setPadding(0, 8, 0, 8)
                llOwnerTopProducts.addView(tv)
            }
        } else {
            // A missing or empty top_products array shows this placeholder row instead.
            val tv = TextView(this)
            tv.text = "Belum ada produk terjual periode ini."
            tv.textSize = 14f
            tv.setTextColor(android.graphics.Color.parseColor("#7F8C8D"))
            tv.setPadding(0, 8, 0, 8)
            llOwnerTopProducts.addView(tv)
        }
    }

    /**
     * Today counterpart of updateMonthStatsUI, with badges against yesterday. It leaves the top
     * products list untouched.
     */
    fun updateTodayStatsUI(jsonStats: JSONObject, format: NumberFormat) {
        val revenue = jsonStats.optDouble("revenue", 0.0)
        val revenuePct = jsonStats.optDouble("revenue_percent", 0.0)
        tvOwnerTodayRevenue.text = format.format(revenue).replace("Rp", "Rp ", false)
        if (revenuePct >= 0) {
            tvOwnerTodayPct.text = "↑ ${"%.1f".format(revenuePct)}% vs kemarin"
            tvOwnerTodayPct.setTextColor(android.graphics.Color.parseColor("#4ADE80"))
        } else {
            tvOwnerTodayPct.text = "↓ ${"%.1f".format(Math.abs(revenuePct))}% vs kemarin"
            tvOwnerTodayPct.setTextColor(android.graphics.Color.parseColor("#F87171"))
        }

        val profit = jsonStats.optDouble("net_profit", 0.0)
        val profitPct = jsonStats.optDouble("net_profit_percent", 0.0)
        val discount = jsonStats.optDouble("total_discount", 0.0)
        val cost = if (jsonStats.has("total_modal")) jsonStats.optDouble("total_modal") else if (jsonStats.has("total_cost")) jsonStats.optDouble("total_cost") else revenue - discount - profit

        tvOwnerTodayNetProfit.text = format.format(profit).replace("Rp", "Rp ", false)
        if (profitPct >= 0) {
            tvOwnerTodayNetProfitPct.text = "↑ ${"%.1f".format(profitPct)}% vs kemarin"
            tvOwnerTodayNetProfitPct.setTextColor(android.graphics.Color.parseColor("#4ADE80"))
        } else {
            tvOwnerTodayNetProfitPct.text = "↓ ${"%.1f".format(Math.abs(profitPct))}% vs kemarin"
            tvOwnerTodayNetProfitPct.setTextColor(android.graphics.Color.parseColor("#F87171"))
        }

        // Hitung nilai kemarin untuk kebutuhan dialog perbandingan persentase
        val previousRevenue = if (jsonStats.has("prev_revenue")) {
            jsonStats.optDouble("prev_revenue", 0.0)
        } else if (revenuePct == 0.0) {
            revenue
        } else {
            revenue / (1.0 + revenuePct / 100.0)
        }
        
        val previousProfit = if (jsonStats.has("prev_net_profit")) {
            jsonStats.optDouble("prev_net_profit", 0.0)
        } else if (profitPct == 0.0) {
            profit
        } else {
            profit / (1.0 + profitPct / 100.0)
        }

        // Listener untuk Nominal & Persen Omzet Hari Ini
        val todayRevenueListener = View.OnClickListener {
            showStatComparisonDialog(
                title = "Perbandingan Penjualan Hari Ini",
                subtitle = "Hari Ini vs Kemarin",
                currentTitle = "Penjualan Hari Ini",
                currentValue = revenue,
                previousTitle = "Penjualan Kemarin",
                previousValue = previousRevenue,
                diffPercent = revenuePct,
                discount = discount,
                modal = Math.max(0.0, cost),
                laba = profit
            )
        }
        // The figure and its parent card share the listener, as for the month figures.
        tvOwnerTodayRevenue.setOnClickListener(todayRevenueListener)
        (tvOwnerTodayRevenue.parent as? View)?.setOnClickListener(todayRevenueListener)

        // Listener untuk Nominal & Persen Laba Bersih Hari Ini
        val todayProfitListener = View.OnClickListener {
            showStatComparisonDialog(
                title = "Perbandingan Laba Bersih Hari Ini",
                subtitle = "Hari Ini vs Kemarin",
                currentTitle = "Laba Bersih Hari Ini",
                currentValue = profit,
                previousTitle = "Laba Bersih Kemarin",
                previousValue = previousProfit,
                diffPercent = profitPct,
                discount = discount,
                modal = Math.max(0.0, cost),
                laba = profit
            )
        }
        tvOwnerTodayNetProfit.setOnClickListener(todayProfitListener)
        (tvOwnerTodayNetProfit.parent as? View)?.setOnClickListener(todayProfitListener)
    }

    /**
     * Shows current and previous values, their difference and a percent badge. When any of modal,
     * discount or laba is positive, it also shows a breakdown. diffPercent is displayed as given
     * and is not recalculated from the two values.
     */
    private fun showStatComparisonDialog(
        title: String,
        subtitle: String,
        currentTitle: String,
        currentValue: Double,
        previousTitle: String,
        previousValue: Double,
        diffPercent: Double,
        discount: Double = 0.0,
        modal: Double = 0.0,
        laba: Double = 0.0,
        isCurrency: Boolean = true
    ) {
        val view = layoutInflater.inflate(R.layout.dialog_stat_comparison, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val format = NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID"))
        format.maximumFractionDigits = 0

        val tvTitle = view.findViewById<TextView>(R.id.tvCompTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvCompSubtitle)
        val tvCurrentTitle = view.findViewById<TextView>(R.id.tvCompCurrentTitle)
        val tvCurrentVal = view.findViewById<TextView>(R.id.tvCompCurrentVal)
        val tvPreviousTitle = view.findViewById<TextView>(R.id.tvCompPreviousTitle)
        val tvPreviousVal = view.findViewById<TextView>(R.id.tvCompPreviousVal)
        val tvDiffVal = view.findViewById<TextView>(R.id.tvCompDiffVal)
        val tvPctBadge = view.findViewById<TextView>(R.id.tvCompPctBadge)
        val llBreakdown = view.findViewById<View>(R.id.llCompBreakdown)
        val tvModal = view.findViewById<TextView>(R.id.tvCompModal)
        val tvDiscount = view.findViewById<TextView>(R.id.tvCompDiscount)
        val tvNetProfit = view.findViewById<TextView>(R.id.tvCompNetProfit)
        val btnClose = view.findViewById<Button>(R.id.btnCompClose)

        tvTitle.text = title
        tvSubtitle.text = subtitle
        tvCurrentTitle.text = currentTitle
        tvPreviousTitle.text = previousTitle

        // With isCurrency true, amounts are shown in Rupiah. Otherwise values are truncated to
        // whole numbers and labelled Tx.
        if (isCurrency) {
            tvCurrentVal.text = format.format(currentValue).replace("Rp", "Rp ", false)
            tvPreviousVal.text = format.format(previousValue).replace("Rp", "Rp ", false)

            // Example: current 1,200,000 and previous 1,000,000 give +Rp 200.000, and the reverse
            // gives -Rp 200.000. The sign is added by hand because the absolute value is what gets
            // formatted.
            val diffVal = currentValue - previousValue
            val diffStr = if (diffVal >= 0) {
                "+" + format.format(diffVal).replace("Rp", "Rp ", false)
            } else {
                "-" + format.format(Math.abs(diffVal)).replace("Rp", "Rp ", false)
            }
            tvDiffVal.text = diffStr
            tvDiffVal.setTextColor(if (diffVal >= 0) android.graphics.Color.parseColor("#10B981") else android.graphics.Color.parseColor("#EF4444"))
        } else {
            tvCurrentVal.text = "${currentValue.toInt()} Tx"
            tvPreviousVal.text = "${previousValue.toInt()} Tx"

            // The difference is taken before truncating to Int, so 10.0 minus 7.6 shows +2 Tx.
            val diffVal = (currentValue - previousValue).toInt()
            val diffStr = if (diffVal >= 0) {
                "+$diffVal Tx"
            } else {
                "$diffVal Tx"
            }
            tvDiffVal.text = diffStr
            tvDiffVal.setTextColor(if (diffVal >= 0) android.graphics.Color.parseColor("#10B981") else android.graphics.Color.parseColor("#EF4444"))
        }

        // Format badge persentase
        if (diffPercent >= 0) {
            tvPctBadge.text = "↑ +${"%.1f".format(Locale.US, diffPercent)}% Naik"
            tvPctBadge.setTextColor(android.graphics.Color.parseColor("#10B981"))
            tvPctBadge.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#E8F5E9"))
        } else {
            tvPctBadge.text = "↓ -${"%.1f".format(Locale.US, Math.abs(diffPercent))}% Turun"
            tvPctBadge.setTextColor(android.graphics.Color.parseColor("#EF4444"))
            tvPctBadge.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#FEE2E2"))
        }

        // Tampilkan rincian kalkulasi jika disediakan data modal / diskon / laba
        if (modal > 0 || discount > 0 || laba > 0) {
            llBreakdown.visibility = View.VISIBLE
            tvModal.text = format.format(modal).replace("Rp", "Rp ", false)
            tvDiscount.text = "-" + format.format(discount).replace("Rp", "Rp ", false)
            tvNetProfit.text = format.format(laba).replace("Rp", "Rp ", false)
        } else {
            llBreakdown.visibility = View.GONE
        }

        btnClose?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Replaces the ranking preview with a single placeholder row.
     */
    private fun showEmptyBranchBattlePreview() {
        llOwnerBranchBattlePreview.removeAllViews()
        val tv = TextView(this)
        tv.text = "Belum ada data peringkat cabang."
        tv.textSize = 14f
        tv.setTextColor(android.graphics.Color.parseColor("#7F8C8D"))
        tv.setPadding(0, 8, 0, 8)
        llOwnerBranchBattlePreview.addView(tv)
    }

    /**
     * Draws the first three branches in the order given, so the list order is the ranking. Each
     * row holds a numbered circle, the name with revenue and profit, and a grade badge.
     */
    fun populateBranchBattlePreview(branches: List<BranchPerformance>) {
        llOwnerBranchBattlePreview.removeAllViews()
        val nfCur = NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID"))
        nfCur.maximumFractionDigits = 0
        
        // Take up to 3 branches
        val limit = Math.min(branches.size, 3)
        for (i in 0 until limit) {
            val b = branches[i]
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { lp -> lp.setMargins(0, dpToPx(8), 0, dpToPx(8)) }
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            
            val tvRank = TextView(this).apply {
                // All sizes and margins go through dpToPx so they scale with screen density.
                layoutParams = android.widget.LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)).also { lp -> lp.marginEnd = dpToPx(12) }
                gravity = android.view.Gravity.CENTER
                textSize = 12f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(android.graphics.Color.WHITE)
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(
                        when (i + 1) {
                            1 -> android.graphics.Color.parseColor("#F59E0B") // Gold
                            2 -> android.graphics.Color.parseColor("#94A3B8") // Silver
                            else -> android.graphics.Color.parseColor("#B45309") // Bronze
                        }
                    )
                }
                text = (i + 1).toString()
            }
            
            val llInfo = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvName = TextView(this).apply {
                text = b.name
                textSize = 14f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(android.graphics.Color.parseColor("#2C3E50"))
            }
            val tvRev = TextView(this).apply {
                val revFmt = nfCur.format(b.revenue).replace("Rp", "Rp ", false)
                val proFmt = nfCur.format(b.profit).replace("Rp", "Rp ", false)
                text = "Omzet: $revFmt | Laba: $proFmt"
                textSize = 11f
                setTextColor(android.graphics.Color.parseColor("#7F8C8D"))
            }
            llInfo.addView(tvName)
            llInfo.addView(tvRev)
            
            // Grade badge
            val tvGrade = TextView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(dpToPx(36), dpToPx(24))
                gravity = android.view.Gravity.CENTER
                text = b.grade
                textSize = 11f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(android.graphics.Color.WHITE)
                val bg = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = dpToPx(6).toFloat()
                    // A+ and A share a colour. Any grade outside A+, A, B and C, including an
                    // empty one, gets the last colour.
                    setColor(
                        when (b.grade) {
                            "A+" -> android.graphics.Color.parseColor("#10B981") // Emerald
                            "A" -> android.graphics.Color.parseColor("#10B981")
                            "B" -> android.graphics.Color.parseColor("#3B82F6")
                            "C" -> android.graphics.Color.parseColor("#F59E0B")
                            else -> android.graphics.Color.parseColor("#EF4444")
                        }
                    )
                }
                background = bg
            }
            
            row.addView(tvRank)
            row.addView(llInfo)
            row.addView(tvGrade)
            
            llOwnerBranchBattlePreview.addView(row)
        }
    }

    /**
     * Builds one card per branch, with today's figures from the local database and month figures
     * from the server list. It does this only when there are at least two branches.
     */
    fun updatePerStoreFromBranchBattle(branches: List<BranchPerformance>, todayStr: String, yesterdayStr: String) {
        // An empty list is treated the same as a single branch.
        if (branches.size <= 1) {
            // Jika user hanya punya 1 cabang, sembunyikan seluruh area 'Raport per Cabang' yang rendundant
            llOwnerPerStoreContainer.removeAllViews()
            llOwnerPerStoreContainer.visibility = View.GONE
            return
        }
        
        llOwnerPerStoreContainer.visibility = View.VISIBLE
        val format = java.text.NumberFormat.getCurrencyInstance(java.util.Locale("in", "ID"))
        format.maximumFractionDigits = 0

        val newCards = mutableListOf<View>()
        for (b in branches) {
            // Kalkulasi Hari Ini (Live Today)
            val todayStats = dbHelper.getLocalDashboardStats(b.id, todayStr, todayStr)
            val yesterdayStats = dbHelper.getLocalDashboardStats(b.id, yesterdayStr, yesterdayStr)
            val todayRev = todayStats.optDouble("revenue", 0.0)
            val yesterdayRev = yesterdayStats.optDouble("revenue", 0.0)
            // With yesterday above 0 the change is relative; with no sales yesterday but some
            // today it is 100; otherwise it is 0. Example: 200,000 yesterday and 250,000 today
            // give 25.0, and 0 then 80,000 give 100.0.
            val todayPct = if (yesterdayRev > 0) {
                ((todayRev - yesterdayRev) / yesterdayRev) * 100.0
            } else if (todayRev > 0) {
                100.0
            } else 0.0

            val todayProfit = todayStats.optDouble("net_profit", 0.0)
            val yesterdayProfit = yesterdayStats.optDouble("net_profit", 0.0)
            // Same rule applied to net profit.
            val todayProfitPct = if (yesterdayProfit > 0) {
                ((todayProfit - yesterdayProfit) / yesterdayProfit) * 100.0
            } else if (todayProfit > 0) {
                100.0
            } else 0.0

            // Inflated with the container as parent for its layout params but not attached. Cards
            // are collected in newCards and added at the end.
            val cardView = layoutInflater.inflate(R.layout.item_owner_store_dashboard, llOwnerPerStoreContainer, false)
            
            cardView.findViewById<TextView>(R.id.tvStoreNameTitle).text = b.name
            
            val tvTodayRev = cardView.findViewById<TextView>(R.id.tvStoreTodayRevenue)
            val tvTodayProf = cardView.findViewById<TextView>(R.id.tvStoreTodayNetProfit)
            tvTodayRev.text = format.format(todayRev).replace("Rp", "Rp ", false)
            tvTodayProf.text = format.format(todayProfit).replace("Rp", "Rp ", false)
            
            val tvMonthRev = cardView.findViewById<TextView>(R.id.tvStoreMonthRevenue)
            val tvMonthProf = cardView.findViewById<TextView>(R.id.tvStoreMonthNetProfit)
            // Monthly figures are the branch's revenue and profit from the server list.
            tvMonthRev.text = format.format(b.revenue).replace("Rp", "Rp ", false)
            tvMonthProf.text = format.format(b.profit).replace("Rp", "Rp ", false)
            
            val tvTodayPct = cardView.findViewById<TextView>(R.id.tvStoreTodayPct)
            if (todayPct >= 0) {
                tvTodayPct.text = "↑ ${"%.1f".format(todayPct)}% vs kemarin"
                tvTodayPct.setTextColor(android.graphics.Color.parseColor("#4ADE80"))
            } else {
                tvTodayPct.text = "↓ ${"%.1f".format(Math.abs(todayPct))}% vs kemarin"
                tvTodayPct.setTextColor(android.graphics.Color.parseColor("#F87171"))
            }
            
            val tvTodayProfPct = cardView.findViewById<TextView>(R.id.tvStoreTodayNetProfitPct)
            if (todayProfitPct >= 0) {
                tvTodayProfPct.text = "↑ ${"%.1f".format(todayProfitPct)}% vs kemarin"
                tvTodayProfPct.setTextColor(android.graphics.Color.parseColor("#4ADE80"))
            } else {
                tvTodayProfPct.text = "↓ ${"%.1f".format(Math.abs(todayProfitPct))}% vs kemarin"
                tvTodayProfPct.setTextColor(android.graphics.Color.parseColor("#F87171"))
            }
            
            val tvMonthPct = cardView.findViewById<TextView>(R.id.tvStoreMonthPct)
            // Both monthly badges show b.growth.
            if (b.growth >= 0) {
                tvMonthPct.text = "↑ ${"%.1f".format(b.growth)}% vs bulan lalu"
                tvMonthPct.setTextColor(android.graphics.Color.parseColor("#4ADE80"))
            } else {
                tvMonthPct.text = "↓ ${"%.1f".format(Math.abs(b.growth))}% vs bulan lalu"
                tvMonthPct.setTextColor(android.graphics.Color.parseColor("#F87171"))
            }
            
            val tvMonthProfPct = cardView.findViewById<TextView>(R.id.tvStoreMonthNetProfitPct)
            if (b.growth >= 0) {
                tvMonthProfPct.text = "↑ ${"%.1f".format(b.growth)}% vs bulan lalu"
                tvMonthProfPct.setTextColor(android.graphics.Color.parseColor("#4ADE80"))
            } else {
                tvMonthProfPct.text = "↓ ${"%.1f".format(Math.abs(b.growth))}% vs bulan lalu"
                tvMonthProfPct.setTextColor(android.graphics.Color.parseColor("#F87171"))
            }

            // Find parent cards to make the entire card clickable
            val cardMonthRevenue = cardView.findViewById<View>(R.id.cardStoreMonthRevenue)
            val cardTodayRevenue = cardView.findViewById<View>(R.id.cardStoreTodayRevenue)
            val cardMonthNetProfit = cardView.findViewById<View>(R.id.cardStoreMonthNetProfit)
            val cardTodayNetProfit = cardView.findViewById<View>(R.id.cardStoreTodayNetProfit)

            // Hitung nilai cabang bulan lalu untuk kebutuhan dialog perbandingan persentase
            val prevMonthRev = if (b.growth == 0.0) {
                b.revenue
            } else {
                b.revenue / (1.0 + b.growth / 100.0)
            }

            val prevMonthProf = if (b.growth == 0.0) {
                b.profit
            } else {
                b.profit / (1.0 + b.growth / 100.0)
            }

            // Setup Listener untuk Nominal & Persen Omzet Bulan Ini
            val branchMonthRevenueListener = View.OnClickListener {
                // Monthly branch dialogs pass no discount and a modal of revenue minus profit,
                // floored at 0.
                showStatComparisonDialog(
                    title = "Perbandingan Penjualan Bulan Ini",
                    subtitle = "Bulan Ini vs Bulan Lalu (${b.name})",
                    currentTitle = "Penjualan Bulan Ini",
                    currentValue = b.revenue,
                    previousTitle = "Penjualan Bulan Lalu",
                    previousValue = prevMonthRev,
                    diffPercent = b.growth,
                    discount = 0.0,
                    modal = Math.max(0.0, b.revenue - b.profit),
                    laba = b.profit
                )
            }
            // The card views are null-checked, but the figure text views are not and must exist in
            // the item layout.
            cardMonthRevenue?.setOnClickListener(branchMonthRevenueListener)
            tvMonthRev.setOnClickListener(branchMonthRevenueListener)

            // Setup Listener untuk Nominal & Persen Omzet Hari Ini
            val branchTodayRevenueListener = View.OnClickListener {
                // Daily branch dialogs use yesterday's stored figures directly and the local
                // total_discount, so nothing is rebuilt from percentages.
                showStatComparisonDialog(
                    title = "Perbandingan Penjualan Hari Ini",
                    subtitle = "Hari Ini vs Kemarin (${b.name})",
                    currentTitle = "Penjualan Hari Ini",
                    currentValue = todayRev,
                    previousTitle = "Penjualan Kemarin",
                    previousValue = yesterdayRev,
                    diffPercent = todayPct,
                    discount = todayStats.optDouble("total_discount", 0.0),
                    modal = Math.max(0.0, todayRev - todayProfit),
                    laba = todayProfit
                )
            }
            cardTodayRevenue?.setOnClickListener(branchTodayRevenueListener)
            tvTodayRev.setOnClickListener(branchTodayRevenueListener)

            // Setup Listener untuk Nominal & Persen Laba Bersih Bulan Ini
            val branchMonthProfitListener = View.OnClickListener {
                showStatComparisonDialog(
                    title = "Perbandingan Laba Bersih Bulan Ini",
                    subtitle = "Bulan Ini vs Bulan Lalu (${b.name})",
                    currentTitle = "Laba Bersih Bulan Ini",
                    currentValue = b.profit,
                    previousTitle = "Laba Bersih Bulan Lalu",
                    previousValue = prevMonthProf,
                    diffPercent = b.growth,
                    discount = 0.0,
                    modal = Math.max(0.0, b.revenue - b.profit),
                    laba = b.profit
                )
            }
            cardMonthNetProfit?.setOnClickListener(branchMonthProfitListener)
            tvMonthProf.setOnClickListener(branchMonthProfitListener)

            // Setup Listener untuk Nominal & Persen Laba Bersih Hari Ini
            val branchTodayProfitListener = View.OnClickListener {
                showStatComparisonDialog(
                    title = "Perbandingan Laba Bersih Hari Ini",
                    subtitle = "Hari Ini vs Kemarin (${b.name})",
                    currentTitle = "Laba Bersih Hari Ini",
                    currentValue = todayProfit,
                    previousTitle = "Laba Bersih Kemarin",
                    previousValue = yesterdayProfit,
                    diffPercent = todayProfitPct,
                    discount = todayStats.optDouble("total_discount", 0.0),
                    modal = Math.max(0.0, todayRev - todayProfit),
                    laba = todayProfit
                )
            }
            cardTodayNetProfit?.setOnClickListener(branchTodayProfitListener)
            tvTodayProf.setOnClickListener(branchTodayProfitListener)

            newCards.add(cardView)
        }

        // The container is cleared only after every card is built, so the old set is swapped for
        // the new one in one step.
        llOwnerPerStoreContainer.removeAllViews()
        for (card in newCards) {
            llOwnerPerStoreContainer.addView(card)
        }
    }

    /**
     * Converts dp to pixels by truncation. Example: 8 dp at density 2.75 gives 22 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Counts transfers whose status is exactly PENDING and turns the bell red when there is at
     * least one; otherwise it clears the tint. A failed request leaves the current tint in place.
     */
    fun checkIncomingTransfers(button: android.widget.ImageButton) {
        val serverUrl = prefs.getString("server_url", "") ?: return
        val syncToken = prefs.getString("sync_token", "") ?: return
        // Store id falls back from "selected_store_id" to "store_id" to 0, and owner id defaults to
        // 1.
        val storeId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
        val ownerId = prefs.getInt("owner_id", 1)

        NetworkClient.fetchIncomingTransfers(serverUrl, syncToken, storeId, ownerId, object : NetworkClient.StockTransfersCallback {
            override fun onResult(success: Boolean, transfers: List<StockTransfer>?, error: String?) {
                if (success && transfers != null) {
                    val pendingCount = transfers.count { it.status == "PENDING" }
                    if (pendingCount > 0) {
                        button.setColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.SRC_IN)
                    } else {
                        button.clearColorFilter()
                    }
                }
            }
        })
    }

    /**
     * Opens a full-width dialog listing incoming transfers. A nested loader fetches the list and
     * binds a new adapter, and each approve or reject calls the server, then reloads through the
     * same loader.
     */
    private fun showIncomingTransfersDialog() {
        fun loadIncomingTransfers(pb: android.widget.ProgressBar?, tvEmpty: TextView?, rv: androidx.recyclerview.widget.RecyclerView?) {
            // Each load shows only the progress bar and hides the empty text and the list until
            // the response arrives.
            pb?.visibility = View.VISIBLE
            tvEmpty?.visibility = View.GONE
            rv?.visibility = View.GONE

            val serverUrl = prefs.getString("server_url", "") ?: return
            val syncToken = prefs.getString("sync_token", "") ?: return
            // Store and owner ids use the same fallbacks as checkIncomingTransfers, so the dialog
            // asks for the same list the bell counted.
            val currentStoreId = prefs.getInt("selected_store_id", prefs.getInt("store_id", 0))
            val ownerId = prefs.getInt("owner_id", 1)

            NetworkClient.fetchIncomingTransfers(serverUrl, syncToken, currentStoreId, ownerId, object : NetworkClient.StockTransfersCallback {
                override fun onResult(success: Boolean, transfers: List<StockTransfer>?, error: String?) {
                    pb?.visibility = View.GONE
                    if (success && transfers != null) {
                        if (transfers.isEmpty()) {
                            tvEmpty?.visibility = View.VISIBLE
                            rv?.visibility = View.GONE
                        } else {
                            tvEmpty?.visibility = View.GONE
                            rv?.visibility = View.VISIBLE

                            // Ubah status transfer di server lalu muat ulang daftar
                            val updateStatus = { transferId: Int, newStatus: String ->
                                pb?.visibility = View.VISIBLE
                                tvEmpty?.visibility = View.GONE
                                rv?.visibility = View.GONE
                                NetworkClient.updateTransferStatus(serverUrl, syncToken, transferId, newStatus, currentStoreId, ownerId, object : NetworkClient.SyncActionCallback {
                                    override fun onResult(success: Boolean, message: String?) {
                                        // On success the server message is toasted and the list
                                        // reloaded. On failure the previous list is shown again
                                        // with the error.
                                        if (success) {
                                            Toast.makeText(this@OwnerMainActivity, message, Toast.LENGTH_SHORT).show()
                                            // Refresh list
                                            loadIncomingTransfers(pb, tvEmpty, rv)
                                        } else {
                                            pb?.visibility = View.GONE
                                            rv?.visibility = View.VISIBLE
                                            Toast.makeText(this@OwnerMainActivity, "Gagal: $message", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                })
                            }

                            // A new anonymous adapter is created on every load and binds directly
                            // from that response's transfers list.
                            rv?.adapter = object : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
                                override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
                                    val view = layoutInflater.inflate(R.layout.item_incoming_transfer, parent, false)
                                    return object : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {}
                                }

                                override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
                                    val t = transfers[position]
                                    val tvCode = holder.itemView.findViewById<TextView>(R.id.tvTransferCode)
                                    val tvStatus = holder.itemView.findViewById<TextView>(R.id.tvTransferStatus)
                                    val tvStores = holder.itemView.findViewById<TextView>(R.id.tvTransferStores)
                                    val tvDate = holder.itemView.findViewById<TextView>(R.id.tvTransferDate)
                                    val llItems = holder.itemView.findViewById<android.widget.LinearLayout>(R.id.llTransferItems)
                                    val llActions = holder.itemView.findViewById<View>(R.id.llTransferActions)
                                    val btnApprove = holder.itemView.findViewById<android.widget.Button>(R.id.btnApprove)
                                    val btnReject = holder.itemView.findViewById<android.widget.Button>(R.id.btnReject)

                                    tvCode.text = t.transferCode
                                    tvDate.text = t.createdAt
                                    // Missing store names fall back to placeholder labels.
                                    tvStores.text = "${t.fromStoreName ?: "Toko Pengirim"} ➔ ${t.toStoreName ?: "Toko Penerima"}"

                                    // The label is chosen from the uppercased status, so lowercase
                                    // values still map. Unknown statuses show their raw text in a
                                    // neutral colour.
                                    val (statusLabel, statusColor, bgColor) = when (t.status.uppercase()) {
                                        "APPROVED" -> Triple("Disetujui", "#10B981", "#10B98122")
                                        "SHIPPED" -> Triple("Permohonan Perlu Persetujuan", "#DC2626", "#DC262622")
                                        "RECEIVED" -> Triple("Diterima Kasir", "#047857", "#04785722")
                                        "COMPLETED" -> Triple("Selesai", "#059669", "#05966922")
                                        "REJECTED" -> Triple("Ditolak / Batal", "#EF4444", "#EF444422")
                                        "PENDING" -> Triple("Permohonan", "#3B82F6", "#3B82F622")
                                        else -> Triple(t.status, "#7F8C8D", "#7F8C8D22")
                                    }
                                    tvStatus.text = statusLabel
                                    tvStatus.setTextColor(android.graphics.Color.parseColor(statusColor))
                                    // Tints the status view's existing background, which the item
                                    // layout must supply.
                                    tvStatus.background.setTint(android.graphics.Color.parseColor(bgColor))

                                    // Fill items
                                    llItems.removeAllViews()
                                    // itemsJson is parsed as an array of objects with product_name
                                    // and quantity, each shown as a bullet line. The container is
                                    // cleared first because rows are recycled.
                                    val itemsArr = org.json.JSONArray(t.itemsJson)
                                    for (i in 0 until itemsArr.length()) {
                                        val itm = itemsArr.getJSONObject(i)
                                        val tvItem = TextView(this@OwnerMainActivity).apply {
                                            text = "• ${itm.optString("product_name")} : ${itm.optInt("quantity")} pcs"
                                            textSize = 12f
                                            setTextColor(android.graphics.Color.parseColor("#2C3E50"))
                                        }
                                        llItems.addView(tvItem)
                                    }

                                    // Actions appear for PENDING transfers, or for SHIPPED ones
                                    // whose destination is the current store; this comparison is
                                    // case-sensitive, unlike the label. Approve sends COMPLETED
                                    // for SHIPPED and APPROVED otherwise, and reject sends
                                    // REJECTED.
                                    val showActions = t.status == "PENDING" || (t.status == "SHIPPED" && t.toStoreId == currentStoreId)
                                    if (showActions) {
                                        llActions.visibility = View.VISIBLE
                                        btnApprove.setOnClickListener {
                                            val newStatus = if (t.status == "SHIPPED") "COMPLETED" else "APPROVED"
                                            updateStatus(t.id, newStatus)
                                        }
                                        btnReject.setOnClickListener {
                                            updateStatus(t.id, "REJECTED")
                                        }
                                    } else {
                                        // Hidden explicitly because a recycled row may still show
                                        // actions from an earlier binding.
                                        llActions.visibility = View.GONE
                                    }
                                }

                                override fun getItemCount(): Int = transfers.size
                            }
                        }
                    } else {
                        // A failed fetch reuses the empty-state text for the error, with a
                        // connection hint when no error text is given.
                        tvEmpty?.text = "Gagal: ${error ?: "Pastikan server terhubung"}"
                        tvEmpty?.visibility = View.VISIBLE
                    }
                }
            })
        }

        // A plain Dialog with no title bar, a transparent background and full-width layout.
        // Loading starts before show, so results may arrive while it is still appearing.
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_incoming_transfers)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        val btnClose = dialog.findViewById<android.widget.ImageButton>(R.id.btnDialogClose)
        val pb = dialog.findViewById<android.widget.ProgressBar>(R.id.pbDialogLoading)
        val tvEmpty = dialog.findViewById<TextView>(R.id.tvDialogEmpty)
        val rv = dialog.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvDialogTransfers)

        btnClose?.setOnClickListener { dialog.dismiss() }
        // The layout manager is set before the first load attaches an adapter.
        rv?.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)

        loadIncomingTransfers(pb, tvEmpty, rv)
        dialog.show()
    }
}
