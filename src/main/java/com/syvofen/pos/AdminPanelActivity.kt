/*
 * Lets a user whose stored role is owner or superlayy list, add, edit and delete cashier operator
 * accounts and store branches through JSON calls to an api.php endpoint. onCreate runs a role
 * guard, then builds a two-page ViewPager2 whose pages each hold a RecyclerView bound to one
 * AdminListAdapter, backed by operatorList or storeList. Changing page sets currentTab and calls
 * loadData. loadData fetches on a single-thread executor and hands results back to the UI thread,
 * which replaces the list contents. The add and edit bottom sheets read currentTab to choose
 * fields, validation and endpoint, then go through sendPostRequest, which reloads the lists after
 * a successful save.
 */
package com.syvofen.pos

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import org.json.JSONArray
import org.json.JSONObject
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class AdminPanelActivity : AppCompatActivity() {

    /**
     * Holds the "qasir_prefs" store, which supplies role, server_url, sync_token, owner_id,
     * user_id and is_premium; checkOwnerRoleGuard can assign it itself if it is still
     * uninitialized.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var pbLoading: ProgressBar
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var operatorAdapter: AdminListAdapter
    private lateinit var storeAdapter: AdminListAdapter

    /**
     * Read on the UI thread by both dialogs to pick the form, payload and action, and compared in
     * loadData against a snapshot so results for a page the user has left are partly dropped.
     */
    private var currentTab = 0 // 0: Operators, 1: Stores

    /**
     * One worker thread runs every loadData and sendPostRequest task in submission order, so two
     * requests never overlap and a reload queued after a save starts only once the save's request
     * has finished.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Both lists are changed only inside loadData's runOnUiThread block and are shared by
     * reference with the adapters; AdminListAdapter compares its list to operatorList by identity
     * to decide how to draw a row.
     */
    private val operatorList = mutableListOf<JSONObject>()
    private val storeList = mutableListOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place when the window and its
        // views are created.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)

        // On failure the guard has already redirected and finished, so returning here skips
        // inflating the layout and leaves the lateinit views unassigned, which nothing later
        // touches on this path.
        if (!checkOwnerRoleGuard()) return

        setContentView(R.layout.activity_admin_panel)

        drawerLayout = findViewById(R.id.drawerLayoutAdmin)
        findViewById<android.view.View>(R.id.btnNavAdmin).setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
        // Safe call: the handler is attached only if the layout contains a back button.
        findViewById<android.view.View>(R.id.btnBackAdmin)?.setOnClickListener {
            finish()
        }
        DrawerUtil.setupDrawer(this, drawerLayout)

        tabLayout = findViewById(R.id.tabLayoutAdmin)
        pbLoading = findViewById(R.id.pbAdminLoading)
        fabAdd = findViewById(R.id.fabAddAdmin)
        viewPager = findViewById(R.id.viewPagerAdmin)

        // Each adapter keeps a reference to its live list, so clearing and refilling that list and
        // then calling notifyDataSetChanged refreshes the rows; the edit callback does not say
        // which list the item came from, so showEditDialog relies on currentTab for that.
        operatorAdapter = AdminListAdapter(operatorList) { json -> showEditDialog(json) }
        storeAdapter = AdminListAdapter(storeList) { json -> showEditDialog(json) }

        // The pager shows two fixed pages, and AdminPagerAdapter gives page 0 the operator adapter
        // and page 1 the store adapter.
        val adapter = AdminPagerAdapter()
        viewPager.adapter = adapter

        // Position 0 is labelled as cashier operators and any other position as store branches,
        // matching the adapter assignment in AdminPagerAdapter.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = if (position == 0) "👤 Operator Kasir" else "🏪 Cabang Toko"
        }.attach()

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // currentTab must be updated before loadData runs, because loadData takes its tab
                // snapshot from this field.
                currentTab = position
                loadData()
            }
        })

        fabAdd.setOnClickListener {
            showAddDialog()
        }

        // First load for tab 0, which also fetches stores, so the operator form's store spinner
        // has entries to offer.
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the role each time the activity comes back to the foreground; if it is no
        // longer owner or superlayy the guard redirects and finishes, and the return value is not
        // needed here.
        checkOwnerRoleGuard()
    }

    override fun onDestroy() {
        // shutdown rejects new tasks but lets queued and running ones finish.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Returns true only for the roles "owner" and "superlayy"; a missing role defaults to
     * "operator" and fails. The redirect clears the task, so Back cannot return to this screen.
     */
    private fun checkOwnerRoleGuard(): Boolean {
        if (!::prefs.isInitialized) {
            prefs = getSharedPreferences("qasir_prefs", Context.MODE_PRIVATE)
        }
        val currentRole = prefs.getString("role", "operator") ?: "operator"
        if (currentRole != "owner" && currentRole != "superlayy") {
            Toast.makeText(this, "Hanya Owner/Superlayy yang dapat mengakses halaman ini", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
            return false
        }
        return true
    }

    /**
     * Shows the progress bar, reads connection settings on the UI thread, and then in the
     * background always fetches stores and fetches operators only for tab 0. An empty server_url
     * hides the bar and returns without touching either list.
     */
    private fun loadData() {
        pbLoading.visibility = android.view.View.VISIBLE
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        // Owner id falls back to user_id and then to 1; with user_id 7 and no owner_id stored,
        // requests send owner_id=7.
        val activeOwnerId = prefs.getInt("owner_id", prefs.getInt("user_id", 1))

        if (serverUrl.isEmpty()) {
            pbLoading.visibility = android.view.View.GONE
            return
        }

        // Snapshot of the tab at call time. If the user starts on tab 0 and moves to tab 1 before
        // the reply, stores are still replaced, but the operator list and the progress bar are
        // left alone because 0 no longer equals currentTab.
        val tabPos = currentTab

        executor.execute {
            try {
                // The endpoint comes from NetworkClient.resolveUrl, and the action, token and
                // owner id are appended as query parameters.
                val baseApiUrl = NetworkClient.resolveUrl(serverUrl, "api.php")
                
                // 1. Fetch Stores
                val fetchedStores = mutableListOf<JSONObject>()
                var serverOwnerIdOverride: Int? = null
                val currentRole = prefs.getString("role", "operator") ?: "operator"
                // For the superlayy role both requests send owner_id=-1 instead of the stored id;
                // for an owner with owner_id 3 they send owner_id=3.
                if (currentRole == "superlayy") {
                    serverOwnerIdOverride = -1 // Super Admin Override
                }
                
                val urlStores = URL("$baseApiUrl?action=get_stores&token=$syncToken&owner_id=${serverOwnerIdOverride ?: activeOwnerId}")
                val connStores = urlStores.openConnection() as HttpURLConnection
                try {
                    connStores.requestMethod = "GET"
                    connStores.connectTimeout = 8000
                    connStores.readTimeout = 8000
                    // A non-200 reply or a status other than "success" leaves fetchedStores empty
                    // without throwing, so the UI step then clears storeList. Malformed JSON
                    // throws instead and lands in the catch, which keeps the old lists.
                    if (connStores.responseCode == 200) {
                        val reader = BufferedReader(InputStreamReader(connStores.inputStream))
                        // use closes the reader even if reading fails; lines are joined without
                        // separators, which removes newlines but leaves JSON parseable.
                        val rawStoresStr = reader.use { it.readLines().joinToString("") }
                        val sObj = JSONObject(rawStoresStr)
                        if (sObj.optString("status") == "success") {
                            val dataArr = sObj.optJSONArray("data") ?: JSONArray()
                            // getJSONObject throws if an element is not an object, which aborts
                            // the whole load into the catch block.
                            for (i in 0 until dataArr.length()) {
                                fetchedStores.add(dataArr.getJSONObject(i))
                            }
                        }
                    }
                } finally {
                    connStores.disconnect()
                }

                // 2. Fetch Users (Operators)
                val fetchedOperators = mutableListOf<JSONObject>()
                // Operators are requested only when the snapshot is tab 0; otherwise
                // fetchedOperators stays empty and operatorList is not touched below.
                if (tabPos == 0) {
                    val urlUsers = URL("$baseApiUrl?action=get_users&token=$syncToken&owner_id=${serverOwnerIdOverride ?: activeOwnerId}")
                    val connUsers = urlUsers.openConnection() as HttpURLConnection
                    connUsers.requestMethod = "GET"
                    connUsers.connectTimeout = 8000
                    connUsers.readTimeout = 8000
                    if (connUsers.responseCode == 200) {
                        val reader = BufferedReader(InputStreamReader(connUsers.inputStream))
                        val rawUsersStr = reader.readLines().joinToString("")
                        reader.close()
                        val uObj = JSONObject(rawUsersStr)
                        if (uObj.optString("status") == "success") {
                            val dataArr = uObj.optJSONArray("data") ?: JSONArray()
                            for (i in 0 until dataArr.length()) {
                                fetchedOperators.add(dataArr.getJSONObject(i))
                            }
                        }
                    }
                    // The connection is released after the users response has been read.
                    connUsers.disconnect()
                }

                // Stores are replaced whatever the current tab is, because the operator dialogs
                // build their store spinner from storeList.
                runOnUiThread {
                    storeList.clear()
                    storeList.addAll(fetchedStores)
                    storeAdapter.notifyDataSetChanged()

                    // Only update the UI if the active tab hasn't changed
                    if (tabPos == currentTab) {
                        // The bar is hidden only for a matching tab, so a newer load started by a
                        // page change keeps its own spinner visible.
                        pbLoading.visibility = android.view.View.GONE

                        if (currentTab == 0) {
                            operatorList.clear()
                            operatorList.addAll(fetchedOperators)
                            operatorAdapter.notifyDataSetChanged()
                        }
                    }
                }
            } catch (e: Exception) {
                // On any exception both lists keep their previous contents, and the error toast
                // shows only if the user is still on the same tab.
                e.printStackTrace()
                runOnUiThread {
                    if (tabPos == currentTab) {
                        pbLoading.visibility = android.view.View.GONE
                        Toast.makeText(this, "Gagal mengambil data: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Returns the default for a missing key, a JSON null, or the text "null" in any case;
     * otherwise the trimmed value. For example {"phone":" NULL "} gives "" and {"phone":" abc "}
     * gives "abc".
     */
    private fun safeOptString(json: JSONObject, key: String, defaultValue: String = ""): String {
        if (!json.has(key) || json.isNull(key)) return defaultValue
        val value = json.optString(key, defaultValue).trim()
        return if (value.equals("null", ignoreCase = true)) defaultValue else value
    }

    /**
     * Sends the payload as a JSON body with the action and token in the query string. saveBtn is
     * disabled while the request runs and re-enabled when the result arrives. Success needs HTTP
     * 200 plus status "success"; a successful save dismisses the dialog and reloads the lists.
     */
    private fun sendPostRequest(action: String, payload: JSONObject, dialog: Dialog, saveBtn: Button? = null) {
        pbLoading.visibility = android.view.View.VISIBLE
        saveBtn?.isEnabled = false

        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""

        executor.execute {
            try {
                val baseApiUrl = NetworkClient.resolveUrl(serverUrl, "api.php")
                val url = URL("$baseApiUrl?action=$action&token=$syncToken")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                // The body is written and closed before responseCode is read, because reading the
                // code is what sends the request and waits for the reply.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(payload.toString())
                writer.flush()
                writer.close()

                val code = conn.responseCode
                var success = false
                var msg = "Berhasil"

                if (code == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val raw = reader.readLines().joinToString("")
                    reader.close()
                    val rObj = JSONObject(raw)
                    // With HTTP 200 the server's status decides success, and its message replaces
                    // the default text shown in the toast.
                    success = rObj.optString("status") == "success"
                    msg = rObj.optString("message", "Berhasil disimpan")
                    // A failure with error_code LIMIT_CABANG_PENUH replaces the message with that
                    // code, and the UI block checks for it to show the branch-limit paywall
                    // instead of a toast.
                    if (!success && rObj.optString("error_code") == "LIMIT_CABANG_PENUH") {
                        msg = "LIMIT_CABANG_PENUH"
                    }
                } else {
                    // For error codes, errorStream usually carries the body. If it is null,
                    // HttpURLConnection's inputStream throws for 4xx and 5xx codes, and that
                    // exception reaches the outer catch and its generic connection-failure toast.
                    val errorStream = conn.errorStream ?: conn.inputStream
                    if (errorStream != null) {
                        val reader = BufferedReader(InputStreamReader(errorStream))
                        val raw = reader.readLines().joinToString("")
                        reader.close()
                        // A JSON error body supplies its message; otherwise the raw text is
                        // appended, so a 500 reply with body "oops" shows "HTTP Error 500: oops".
                        try {
                            val rObj = JSONObject(raw)
                            msg = rObj.optString("message", "HTTP Error $code")
                        } catch (ex: Exception) {
                            msg = "HTTP Error $code: $raw"
                        }
                    } else {
                        msg = "HTTP Error: $code"
                    }
                }
                conn.disconnect()

                runOnUiThread {
                    pbLoading.visibility = android.view.View.GONE
                    saveBtn?.isEnabled = true

                    // In the branch-limit case the dialog is closed and the paywall replaces the
                    // toast; the lists are not reloaded.
                    if (msg == "LIMIT_CABANG_PENUH") {
                        dialog.dismiss()
                        PremiumUtil.showBranchLimitPaywall(this, false)
                        return@runOnUiThread
                    }

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    // The message is toasted in every non-limit case, but the dialog stays open on
                    // failure so the user can correct the input and retry.
                    if (success) {
                        dialog.dismiss()
                        loadData() // Reload lists
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    pbLoading.visibility = android.view.View.GONE
                    saveBtn?.isEnabled = true
                    Toast.makeText(this, "Gagal koneksi ke server.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Builds the add form from the layout shared with editing; currentTab chooses operator or
     * store fields, and the save handler validates and then posts add_user or add_store.
     */
    private fun showAddDialog() {
        val dialog: Dialog = BottomSheetDialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_edit_admin)

        val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogAdminTitle)
        val tvSubtitle = dialog.findViewById<TextView>(R.id.tvDialogAdminSubtitle)
        dialog.findViewById<android.view.View>(R.id.btnDialogAdminClose)?.setOnClickListener { dialog.dismiss() }
        val etName = dialog.findViewById<EditText>(R.id.etAdminName)
        val etInfo = dialog.findViewById<EditText>(R.id.etAdminInfo)
        val etPhone = dialog.findViewById<EditText>(R.id.etAdminPhone)
        val etDob = dialog.findViewById<EditText>(R.id.etAdminDob)
        val etNik = dialog.findViewById<EditText>(R.id.etAdminNik)
        val etEmail = dialog.findViewById<EditText>(R.id.etAdminEmail)
        val etAddress = dialog.findViewById<EditText>(R.id.etAdminAddress)
        val cbVerified = dialog.findViewById<CheckBox>(R.id.cbAdminVerified)
        val etPassword = dialog.findViewById<EditText>(R.id.etAdminPassword)
        val btnSave = dialog.findViewById<Button>(R.id.btnAdminSave)

        val tilPhone = dialog.findViewById<android.view.View>(R.id.tilAdminPhone)
        val tilDob = dialog.findViewById<android.view.View>(R.id.tilAdminDob)
        val tilNik = dialog.findViewById<android.view.View>(R.id.tilAdminNik)
        val tilEmail = dialog.findViewById<android.view.View>(R.id.tilAdminEmail)
        val tilAddress = dialog.findViewById<android.view.View>(R.id.tilAdminAddress)
        val tilPassword = dialog.findViewById<android.view.View>(R.id.tilAdminPassword)
        val tilInfo = dialog.findViewById<android.view.View>(R.id.tilAdminInfo)
        val etRole = dialog.findViewById<EditText>(R.id.etAdminRole)
        val tilRole = dialog.findViewById<android.view.View>(R.id.tilAdminRole)

        val llStoreSpinner = dialog.findViewById<android.view.View>(R.id.llStoreSpinner)
        val spinnerStoreId = dialog.findViewById<android.widget.Spinner>(R.id.spinnerStoreId)

        // Setup DatePicker Dialog
        etDob.setOnClickListener { showAddDatePicker(etDob) }

        if (currentTab == 0) {
            tvTitle.text = "Tambah Operator"
            tvSubtitle?.text = "Lengkapi data akun operator kasir baru"
            etName.hint = "Username"
            // Operators have no separate info field; their address uses tilAddress instead.
            tilInfo.visibility = android.view.View.GONE
            
            // Setup store spinner
            llStoreSpinner.visibility = android.view.View.VISIBLE
            
            // Locked role to Operator
            tilRole.visibility = android.view.View.VISIBLE
            // The role field only displays OPERATOR; the payload below hard-codes "operator", so
            // text in this field is never sent.
            etRole.setText("OPERATOR")

            // Spinner entries are built in storeList order, so a spinner position indexes
            // storeList directly. With no stores a single placeholder is shown, but saving is then
            // refused because storeList is empty.
            val items = if (storeList.isNotEmpty()) {
                storeList.map { safeOptString(it, "store_name", "Unknown") }
            } else {
                listOf("Utama / Pusat (Toko 1)")
            }
            val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerStoreId.adapter = spinnerAdapter

            tilPhone.visibility = android.view.View.VISIBLE
            tilDob.visibility = android.view.View.VISIBLE
            tilNik.visibility = android.view.View.VISIBLE
            tilEmail.visibility = android.view.View.VISIBLE
            tilAddress.visibility = android.view.View.VISIBLE
            cbVerified.visibility = android.view.View.VISIBLE
            tilPassword.visibility = android.view.View.VISIBLE
        } else {
            tvTitle.text = "Tambah Cabang Toko"
            tvSubtitle?.text = "Lengkapi data cabang toko baru"
            etName.hint = "Nama Cabang"
            etInfo.hint = "Alamat"
            tilInfo.visibility = android.view.View.VISIBLE
            
            llStoreSpinner.visibility = android.view.View.GONE
            
            tilPhone.visibility = android.view.View.GONE
            tilDob.visibility = android.view.View.GONE
            tilNik.visibility = android.view.View.GONE
            tilEmail.visibility = android.view.View.GONE
            tilAddress.visibility = android.view.View.GONE
            cbVerified.visibility = android.view.View.GONE
            tilPassword.visibility = android.view.View.GONE
            tilRole.visibility = android.view.View.GONE
        }

        // Checks run in order: store selection for operators, a non-empty name, email format if
        // one is given, a password of at least 8 characters, and the free-tier quota. Each failure
        // shows a toast and returns, and apart from the quota case the dialog stays open.
        btnSave.setOnClickListener {
            val name = etName.text.toString().trim()
            val info = etInfo.text.toString().trim()
            val phone = etPhone.text.toString().trim()
            val dob = etDob.text.toString().trim()
            val nik = etNik.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val address = etAddress.text.toString().trim()
            val isVerified = if (cbVerified.isChecked) 1 else 0
            val password = etPassword.text.toString().trim()

            // Stays 0 for the store tab, where it is neither checked nor sent.
            var selectedStoreId = 0
            if (currentTab == 0) {
                if (storeList.isEmpty()) {
                    Toast.makeText(this, "Silakan buat cabang toko terlebih dahulu sebelum menambah operator!", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                val pos = spinnerStoreId.selectedItemPosition
                // The position is range-checked against storeList; a store without an id, or with
                // id 0 or less, is rejected.
                if (pos >= 0 && pos < storeList.size) {
                    selectedStoreId = storeList[pos].optInt("id", 0)
                }
                if (selectedStoreId <= 0) {
                    Toast.makeText(this, "Operator wajib memilih cabang toko!", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            if (name.isEmpty()) {
                Toast.makeText(this, "Nama/Username tidak boleh kosong", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Logic Limit Operator
            if (currentTab == 0) {
                if (email.isNotEmpty() && !ValidationUtils.INSTANCE.isValidEmail(email)) {
                    Toast.makeText(this, "Format email tidak valid (contoh: nama@email.com)", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (password.isEmpty()) {
                    Toast.makeText(this, "Password wajib diisi untuk operator baru", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (password.length < 8) {
                    Toast.makeText(this, "Password wajib minimal 8 karakter", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Counts operators in the last loaded operatorList whose store_id equals the
                // chosen store. Without premium, a count of 2 or more closes the dialog and shows
                // the paywall. For example, a store with two listed operators is blocked and one
                // with a single operator proceeds.
                val isPremium = prefs.getBoolean("is_premium", false)
                val storeId = selectedStoreId
                var count = 0
                for (op in operatorList) {
                    if (op.optInt("store_id") == storeId) {
                        count++
                    }
                }
                if (count >= 2 && !isPremium) {
                    dialog.dismiss()
                    PremiumUtil.showPremiumPaywall(
                        this,
                        "Tambah Operator (Batas kuota standar: 2 operator/toko)"
                    )
                    return@setOnClickListener
                }
            }

            val payload = JSONObject()
            // Same owner id fallback chain as loadData: owner_id, then user_id, then 1.
            payload.put("owner_id", prefs.getInt("owner_id", prefs.getInt("user_id", 1)))
            if (currentTab == 0) {
                payload.put("username", name)
                payload.put("store_id", selectedStoreId)
                payload.put("phone", phone)
                payload.put("dob", dob)
                payload.put("nik", nik)
                payload.put("email", email)
                payload.put("address", address)
                payload.put("is_verified", isVerified)
                payload.put("password", password)
                payload.put("role", "operator") // Always operator
                sendPostRequest("add_user", payload, dialog, btnSave)
            } else {
                payload.put("store_name", name)
                payload.put("address", info)
                sendPostRequest("add_store", payload, dialog, btnSave)
            }
        }

        // The sheet's container view exists once the dialog is showing, so expansion is done in
        // the show listener.
        dialog.setOnShowListener { expandSheet(it) }
        dialog.show()
    }

    /**
     * Opens on today's date. Calendar months start at 0, so the chosen month is incremented before
     * formatting and month index 0 is written as "01".
     */
    private fun showAddDatePicker(targetEt: EditText) {
        val cal = java.util.Calendar.getInstance()
        val year = cal.get(java.util.Calendar.YEAR)
        val month = cal.get(java.util.Calendar.MONTH)
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH)

        DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
            val formatted = String.format("%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
            targetEt.setText(formatted)
        }, year, month, day).show()
    }

    /**
     * Reuses the add layout, prefilled from the tapped item. currentTab decides whether the item
     * is treated as an operator or a store. Save posts edit_user or edit_store, and delete posts
     * delete_user or delete_store after confirmation.
     */
    private fun showEditDialog(item: JSONObject) {
        val dialog: Dialog = BottomSheetDialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_edit_admin)

        val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogAdminTitle)
        val tvSubtitle = dialog.findViewById<TextView>(R.id.tvDialogAdminSubtitle)
        dialog.findViewById<android.view.View>(R.id.btnDialogAdminClose)?.setOnClickListener { dialog.dismiss() }
        val etName = dialog.findViewById<EditText>(R.id.etAdminName)
        val etInfo = dialog.findViewById<EditText>(R.id.etAdminInfo)
        val etPhone = dialog.findViewById<EditText>(R.id.etAdminPhone)
        val etDob = dialog.findViewById<EditText>(R.id.etAdminDob)
        val etNik = dialog.findViewById<EditText>(R.id.etAdminNik)
        val etEmail = dialog.findViewById<EditText>(R.id.etAdminEmail)
        val etAddress = dialog.findViewById<EditText>(R.id.etAdminAddress)
        val cbVerified = dialog.findViewById<CheckBox>(R.id.cbAdminVerified)
        val etPassword = dialog.findViewById<EditText>(R.id.etAdminPassword)
        val btnSave = dialog.findViewById<Button>(R.id.btnAdminSave)
        val btnDelete = dialog.findViewById<Button>(R.id.btnAdminDelete)

        val tilPhone = dialog.findViewById<android.view.View>(R.id.tilAdminPhone)
        val tilDob = dialog.findViewById<android.view.View>(R.id.tilAdminDob)
        val tilNik = dialog.findViewById<android.view.View>(R.id.tilAdminNik)
        val tilEmail = dialog.findViewById<android.view.View>(R.id.tilAdminEmail)
        val tilAddress = dialog.findViewById<android.view.View>(R.id.tilAdminAddress)
        val tilPassword = dialog.findViewById<android.view.View>(R.id.tilAdminPassword)
        val tilInfo = dialog.findViewById<android.view.View>(R.id.tilAdminInfo)
        val etRole = dialog.findViewById<EditText>(R.id.etAdminRole)
        val tilRole = dialog.findViewById<android.view.View>(R.id.tilAdminRole)

        val llStoreSpinner = dialog.findViewById<android.view.View>(R.id.llStoreSpinner)
        val spinnerStoreId = dialog.findViewById<android.widget.Spinner>(R.id.spinnerStoreId)

        // Only the role text "owner" counts as owner, so superlayy rows still get the delete
        // button and the store spinner.
        val currentRoleValue = safeOptString(item, "role", "operator")
        val isOwner = currentRoleValue.equals("owner", ignoreCase = true)
        if (isOwner) {
            btnDelete.visibility = android.view.View.GONE
        } else {
            btnDelete.visibility = android.view.View.VISIBLE
        }

        etDob.setOnClickListener { showEditDatePicker(etDob) }

        // A missing id becomes 0 and is still sent as the record id in edit and delete payloads.
        val itemId = item.optInt("id", 0)
        // Only an is_verified value of 1 checks the box; any other value leaves it unchecked.
        val isVerified = item.optInt("is_verified", 0) == 1

        if (currentTab == 0) {
            if (isOwner) {
                tvTitle.text = "Edit Profil Owner"
                tvSubtitle?.text = "Perbarui data akun pemilik usaha"
                llStoreSpinner.visibility = android.view.View.GONE
            } else {
                tvTitle.text = "Edit Operator"
                tvSubtitle?.text = "Perbarui profil dan akses operator kasir"
                
                // Setup store spinner
                llStoreSpinner.visibility = android.view.View.VISIBLE
                
                val items = if (storeList.isNotEmpty()) {
                    storeList.map { safeOptString(it, "store_name", "Unknown") }
                } else {
                    listOf("Utama / Pusat (Toko 1)")
                }
                val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerStoreId.adapter = spinnerAdapter
                
                val opStoreId = item.optInt("store_id", 0)
                // Preselects the operator's current store by matching ids; with no match the
                // spinner stays on its first entry.
                val selectedIdx = storeList.indexOfFirst { it.optInt("id") == opStoreId }
                if (selectedIdx >= 0) {
                    spinnerStoreId.setSelection(selectedIdx)
                }
            }
            etName.hint = "Username"
            etName.setText(safeOptString(item, "username"))
            tilInfo.visibility = android.view.View.GONE
            tilRole.visibility = android.view.View.VISIBLE
            // The role is shown in upper case, but the payload sends the original
            // currentRoleValue, so editing this field does not change the role.
            etRole.setText(currentRoleValue.uppercase())
            
            tilPhone.visibility = android.view.View.VISIBLE
            etPhone.setText(safeOptString(item, "phone"))
            tilDob.visibility = android.view.View.VISIBLE
            etDob.setText(safeOptString(item, "dob"))
            tilNik.visibility = android.view.View.VISIBLE
            etNik.setText(safeOptString(item, "nik"))
            tilEmail.visibility = android.view.View.VISIBLE
            etEmail.setText(safeOptString(item, "email"))
            tilAddress.visibility = android.view.View.VISIBLE
            etAddress.setText(safeOptString(item, "address"))
            cbVerified.visibility = android.view.View.VISIBLE
            cbVerified.isChecked = isVerified
            tilPassword.visibility = android.view.View.VISIBLE
            // A blank password means "keep the current one"; it is added to the payload only when
            // something was typed.
            etPassword.hint = "Password (kosongkan jika tidak diubah)"
        } else {
            tvTitle.text = "Edit Cabang Toko"
            tvSubtitle?.text = "Perbarui detail informasi cabang toko"
            etName.hint = "Nama Cabang"
            etName.setText(safeOptString(item, "store_name"))
            tilInfo.visibility = android.view.View.VISIBLE
            
            llStoreSpinner.visibility = android.view.View.GONE
            
            etInfo.hint = "Alamat"
            etInfo.setText(safeOptString(item, "address"))
            
            tilPhone.visibility = android.view.View.GONE
            tilDob.visibility = android.view.View.GONE
            tilNik.visibility = android.view.View.GONE
            tilEmail.visibility = android.view.View.GONE
            tilAddress.visibility = android.view.View.GONE
            cbVerified.visibility = android.view.View.GONE
            tilPassword.visibility = android.view.View.GONE
            tilRole.visibility = android.view.View.GONE
        }

        // The name must be non-empty for both tabs; for operators the email must be valid if
        // given, and a new password must have at least 8 characters if entered.
        btnSave.setOnClickListener {
            val name = etName.text.toString().trim()
            val info = etInfo.text.toString().trim()
            val phone = etPhone.text.toString().trim()
            val dob = etDob.text.toString().trim()
            val nik = etNik.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val address = etAddress.text.toString().trim()
            val isVerifiedValue = if (cbVerified.isChecked) 1 else 0
            val password = etPassword.text.toString().trim()

            if (name.isEmpty()) {
                Toast.makeText(this, "Nama tidak boleh kosong", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (currentTab == 0) {
                if (email.isNotEmpty() && !ValidationUtils.INSTANCE.isValidEmail(email)) {
                    Toast.makeText(this, "Format email tidak valid (contoh: nama@email.com)", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (password.isNotEmpty() && password.length < 8) {
                    Toast.makeText(this, "Password baru wajib minimal 8 karakter", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            val payload = JSONObject()
            val activeOwnerId = prefs.getInt("owner_id", prefs.getInt("user_id", 1))
            payload.put("id", itemId)
            payload.put("owner_id", activeOwnerId)

            if (currentTab == 0) {
                payload.put("username", name)
                // Owner edits send no store_id. Other accounts need a resolved store id above 0,
                // so with an empty storeList the placeholder entry gives 0 and the save is
                // refused.
                if (!isOwner) {
                    var selectedStoreIdEdit = 0
                    if (storeList.isNotEmpty()) {
                        val posEdit = spinnerStoreId.selectedItemPosition
                        if (posEdit >= 0 && posEdit < storeList.size) {
                            selectedStoreIdEdit = storeList[posEdit].optInt("id", 0)
                        }
                    }
                    if (selectedStoreIdEdit <= 0) {
                        Toast.makeText(this, "Operator wajib memilih cabang toko!", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    payload.put("store_id", selectedStoreIdEdit)
                }
                payload.put("phone", phone)
                payload.put("dob", dob)
                payload.put("nik", nik)
                payload.put("email", email)
                payload.put("address", address)
                payload.put("is_verified", isVerifiedValue)
                payload.put("role", currentRoleValue)
                if (password.isNotEmpty()) {
                    payload.put("password", password)
                }
                // No button is passed here, so the save button stays enabled while the edit
                // request runs.
                sendPostRequest("edit_user", payload, dialog, null)
            } else {
                payload.put("store_name", name)
                payload.put("address", info)
                sendPostRequest("edit_store", payload, dialog, null)
            }
        }

        // Delete asks for confirmation first and then sends only the id; the delete button is
        // disabled until the request finishes.
        btnDelete.setOnClickListener {
            android.app.AlertDialog.Builder(this)
                .setTitle("Konfirmasi Hapus")
                .setMessage("Apakah Anda yakin ingin menghapus data ini?")
                .setPositiveButton("Hapus") { _, _ ->
                    val payload = JSONObject()
                    payload.put("id", itemId)
                    if (currentTab == 0) {
                        sendPostRequest("delete_user", payload, dialog, btnDelete)
                    } else {
                        sendPostRequest("delete_store", payload, dialog, btnDelete)
                    }
                }
                .setNegativeButton("Batal", null)
                .show()
        }

        dialog.setOnShowListener { expandSheet(it) }
        dialog.show()
    }

    /**
     * Same behaviour as showAddDatePicker: opens on today's date and writes the zero-padded
     * year-month-day with the 0-based month incremented.
     */
    private fun showEditDatePicker(targetEt: EditText) {
        val cal = java.util.Calendar.getInstance()
        val year = cal.get(java.util.Calendar.YEAR)
        val month = cal.get(java.util.Calendar.MONTH)
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH)

        DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
            val formatted = String.format("%04d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
            targetEt.setText(formatted)
        }, year, month, day).show()
    }

    /**
     * Assumes the dialog is a BottomSheetDialog, as both callers create. It looks up Material's
     * sheet container, clears its background and insets listener, and then forces the expanded
     * state. skipCollapsed makes a downward drag hide the sheet instead of stopping at the
     * collapsed height.
     */
    private fun expandSheet(di: android.content.DialogInterface) {
        val dialog = di as BottomSheetDialog
        val bottomSheet = dialog.findViewById<android.view.View>(com.google.android.material.R.id.design_bottom_sheet)
        bottomSheet?.let {
            it.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            
            // Remove any window insets listener from the sheet
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(it, null)

            val behavior = BottomSheetBehavior.from(it)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        }
    }

    // ==========================================
    // Tab Pager Adapter
    // ==========================================
    inner class AdminPagerAdapter : RecyclerView.Adapter<AdminPagerAdapter.PageViewHolder>() {
        /**
         * Two fixed pages, matching the two tab labels and the two lists.
         */
        override fun getItemCount(): Int = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_admin_page, parent, false)
            return PageViewHolder(view)
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val rv = holder.rv
            // A fresh vertical layout manager is set on every bind; page 0 gets the operator
            // adapter and any other page gets the store adapter.
            rv.layoutManager = LinearLayoutManager(this@AdminPanelActivity, RecyclerView.VERTICAL, false)
            if (position == 0) {
                rv.adapter = operatorAdapter
            } else {
                rv.adapter = storeAdapter
            }
        }

        inner class PageViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            /**
             * Each page layout holds a single RecyclerView with id rvPage.
             */
            val rv: RecyclerView = view.findViewById(R.id.rvPage)
        }
    }

    // ==========================================
    // List Adapter
    // ==========================================
    inner class AdminListAdapter(
        private val list: List<JSONObject>,
        private val onClickEdit: (JSONObject) -> Unit
    ) : RecyclerView.Adapter<AdminListAdapter.ViewHolder>() {

        /**
         * Every row uses the same item layout, and onBindViewHolder decides which parts of it are
         * shown.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_admin_list, parent, false)
            return ViewHolder(view)
        }

        /**
         * The row style is picked by reference identity with operatorList, not by the data, so any
         * other list is drawn as stores. optString returns JSON null as the text "null", which is
         * why the phone and address checks below test for it.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]

            if (list === operatorList) {
                val name = item.optString("username", "Unknown")
                val role = item.optString("role", "operator")
                val storeName = item.optString("store_name", "-")
                val phone = item.optString("phone", "")

                holder.initial.visibility = android.view.View.VISIBLE
                holder.icon.visibility = android.view.View.GONE
                
                holder.initial.text = getInitials(name)
                holder.initial.background = getAvatarDrawable(name, role)

                holder.title.text = name
                holder.badge.visibility = android.view.View.VISIBLE
                holder.badge.text = role.uppercase()
                
                val bgShape = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 24f
                }
                
                // Role decides the badge colours and subtitle; any role other than owner or
                // superlayy gets the branch style and shows its store_name, or "-" when it is
                // absent.
                when (role.lowercase()) {
                    "owner" -> {
                        bgShape.setColor(android.graphics.Color.parseColor("#FEF3C7")) // Amber 100
                        holder.badge.setTextColor(android.graphics.Color.parseColor("#B45309")) // Amber 700
                        holder.subtitle.text = "👑 Hak Akses Penuh (Owner)"
                    }
                    "superlayy" -> {
                        bgShape.setColor(android.graphics.Color.parseColor("#F3E8FF")) // Purple 100
                        holder.badge.setTextColor(android.graphics.Color.parseColor("#7E22CE")) // Purple 700
                        holder.subtitle.text = "⚡ Akses Super Admin"
                    }
                    else -> {
                        bgShape.setColor(android.graphics.Color.parseColor("#E0F2FE")) // Sky 100
                        holder.badge.setTextColor(android.graphics.Color.parseColor("#0369A1")) // Sky 700
                        holder.subtitle.text = "🏪 Cabang: $storeName"
                    }
                }
                holder.badge.background = bgShape

                // The phone line is hidden when the phone is blank, "null" or "-".
                if (phone.isNotBlank() && phone != "null" && phone != "-") {
                    holder.extra.visibility = android.view.View.VISIBLE
                    holder.extra.text = "📞 $phone"
                } else {
                    holder.extra.visibility = android.view.View.GONE
                }
            } else {
                val name = item.optString("store_name", "Unknown")
                val address = item.optString("address", "-")
                val phone = item.optString("phone", "")

                holder.initial.visibility = android.view.View.GONE
                holder.icon.visibility = android.view.View.VISIBLE
                holder.icon.setImageResource(R.drawable.ic_store_branch)
                
                // Set icon background based on index
                val iconBgShape = android.graphics.drawable.GradientDrawable().apply {
                    // Styling is by position: row 0 gets the blue main-branch look and every later
                    // row the emerald look, so which store counts as main depends on the order the
                    // server returns.
                    setColor(if (position == 0) android.graphics.Color.parseColor("#EFF6FF") else android.graphics.Color.parseColor("#ECFDF5")) // Blue or Emerald light
                    cornerRadius = 24f
                }
                holder.icon.background = iconBgShape
                holder.icon.setColorFilter(if (position == 0) android.graphics.Color.parseColor("#0284C7") else android.graphics.Color.parseColor("#059669")) // Sky 600 or Emerald 600

                // Numbering starts at 1: position 0 is shown as "Cabang ke-1: " followed by the
                // store name.
                holder.title.text = "Cabang ke-${position + 1}: $name"
                holder.badge.visibility = android.view.View.VISIBLE
                
                val bgShape = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 24f
                }
                
                if (position == 0) {
                    holder.badge.text = "PUSAT / UTAMA"
                    bgShape.setColor(android.graphics.Color.parseColor("#EFF6FF")) // Blue
                    holder.badge.setTextColor(android.graphics.Color.parseColor("#1D4ED8")) // Blue 700
                } else {
                    holder.badge.text = "CABANG AKTIF"
                    bgShape.setColor(android.graphics.Color.parseColor("#ECFDF5")) // Emerald
                    holder.badge.setTextColor(android.graphics.Color.parseColor("#047857")) // Emerald 700
                }
                holder.badge.background = bgShape

                // A blank address or the text "null" is replaced with a "not set" placeholder.
                val safeAddress = if (address.isBlank() || address == "null") "Alamat belum diatur" else address
                holder.subtitle.text = "📍 $safeAddress"

                if (phone.isNotBlank() && phone != "null" && phone != "-") {
                    holder.extra.visibility = android.view.View.VISIBLE
                    holder.extra.text = "📞 $phone"
                } else {
                    holder.extra.visibility = android.view.View.GONE
                }
            }

            // The listener is reattached on each bind, so a recycled holder always edits the item
            // it currently shows.
            holder.btnEdit.setOnClickListener {
                onClickEdit(item)
            }
        }

        /**
         * Two or more words give their first letters, one word of two or more letters gives its
         * first two letters, and a single letter is upper-cased alone. For example "kasir satu"
         * gives "KS", "admin" gives "AD" and a blank name gives "?".
         */
        private fun getInitials(name: String): String {
            val cleanName = name.trim()
            if (cleanName.isEmpty()) return "?"
            val parts = cleanName.split("\\s+".toRegex())
            val validParts = parts.filter { it.isNotEmpty() }
            return if (validParts.size >= 2) {
                "" + Character.toUpperCase(validParts[0][0]) + Character.toUpperCase(validParts[1][0])
            } else if (validParts[0].length >= 2) {
                validParts[0].substring(0, 2).uppercase()
            } else {
                validParts[0].uppercase()
            }
        }

        /**
         * Owner and superlayy get fixed colour pairs. Other roles pick from the six-pair palette
         * by the absolute name hash modulo 6, so the same name keeps the same colours; a hash of
         * 13 selects index 1, the second pair.
         */
        private fun getAvatarDrawable(name: String, role: String): android.graphics.drawable.GradientDrawable {
            val normalizedRole = role.lowercase()
            val colors = when (normalizedRole) {
                "owner" -> Pair(android.graphics.Color.parseColor("#F59E0B"), android.graphics.Color.parseColor("#D97706")) // Amber/Premium Gold
                "superlayy" -> Pair(android.graphics.Color.parseColor("#8B5CF6"), android.graphics.Color.parseColor("#6D28D9")) // Purple/Indigo
                else -> {
                    val palette = listOf(
                        Pair(android.graphics.Color.parseColor("#0EA5E9"), android.graphics.Color.parseColor("#0284C7")), // Sky
                        Pair(android.graphics.Color.parseColor("#10B981"), android.graphics.Color.parseColor("#059669")), // Emerald
                        Pair(android.graphics.Color.parseColor("#6366F1"), android.graphics.Color.parseColor("#4F46E5")), // Indigo
                        Pair(android.graphics.Color.parseColor("#EC4899"), android.graphics.Color.parseColor("#DB2777")), // Pink
                        Pair(android.graphics.Color.parseColor("#14B8A6"), android.graphics.Color.parseColor("#0D9488")), // Teal
                        Pair(android.graphics.Color.parseColor("#F97316"), android.graphics.Color.parseColor("#EA580C"))  // Orange
                    )
                    val hash = kotlin.math.abs(name.hashCode())
                    palette[hash % palette.size]
                }
            }

            // A two-colour oval gradient running from top-left to bottom-right, drawn behind the
            // initials.
            return android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                intArrayOf(colors.first, colors.second)
            ).apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
            }
        }

        /**
         * The count comes from the shared list, so it changes as soon as loadData refills that
         * list.
         */
        override fun getItemCount(): Int = list.size

        /**
         * Caches the row's views once so binding does not repeat findViewById.
         */
        inner class ViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            val initial: TextView = view.findViewById(R.id.tvAdminItemInitial)
            val icon: android.widget.ImageView = view.findViewById(R.id.ivAdminItemIcon)
            val title: TextView = view.findViewById(R.id.tvAdminItemTitle)
            val badge: TextView = view.findViewById(R.id.tvAdminItemBadge)
            val subtitle: TextView = view.findViewById(R.id.tvAdminItemSubtitle)
            val extra: TextView = view.findViewById(R.id.tvAdminItemExtra)
            val btnEdit: android.widget.ImageButton = view.findViewById(R.id.btnAdminItemEdit)
        }
    }
}
