/*
 * Runs a chat screen where each sent question is shown as a user bubble, answered by runAiQuery on
 * a new background thread, and the answer is posted back to the UI thread as an answer bubble. The
 * role and branch read from prefs in onCreate are reused for every query and for the restock sync.
 * fetchAndSyncServerRestockLogs runs once per onCreate, and only when both a server URL and a sync
 * token are stored. It hands the fetched audit logs to processRestockLogs on another thread, which
 * writes each parsed restock entry through DatabaseHelper.
 */
package com.syvofen.pos

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

/**
 * "Asisten AI Cerdas": questions are answered by LocalAiEngine from the local database, off the
 * main thread. On opening, the server's restock logs are pulled into the local stock log so
 * restock questions see them.
 */
class AiChatActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var prefs: SharedPreferences
    private lateinit var llMessages: LinearLayout
    private lateinit var svChat: ScrollView
    /**
     * Read once in onCreate; both the queries and the restock sync use this value, so a branch
     * change elsewhere only takes effect after the activity is recreated.
     */
    private var storeId = 0
    private var role = "operator"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so the inflated layout already uses the
        // chosen theme.
        ThemeHelper.INSTANCE.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_chat)
        dbHelper = DatabaseHelper(this)
        prefs = getSharedPreferences("qasir_prefs", MODE_PRIVATE)
        // Falls back to "operator" both when the key is absent and when it is stored as null.
        role = prefs.getString("role", "operator") ?: "operator"
        // The owner asks about the branch picked elsewhere (0 = all branches), others about their own.
        storeId = if (role == "owner") prefs.getInt("selected_store_id", 0) else prefs.getInt("store_id", 0)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayoutAiChat)
        findViewById<View>(R.id.btnNavAiChat).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        DrawerUtil.setupDrawer(this, drawerLayout)

        llMessages = findViewById(R.id.llAiChatMessages)
        svChat = findViewById(R.id.svAiChat)
        val etInput = findViewById<EditText>(R.id.etAiChatInput)
        findViewById<View>(R.id.btnAiChatSend).setOnClickListener {
            val question = etInput.text.toString().trim()
            // Blank or whitespace-only input sends nothing and leaves the field as it is.
            if (question.isEmpty()) return@setOnClickListener
            etInput.setText("")
            addMessage(question, true)
            // Each send starts its own thread, so two quick questions run at the same time and
            // their answers can appear in either order.
            Thread { runAiQuery(prefs, question, storeId, role, this, dbHelper) }.start()
        }

        // Runs on every onCreate, so a recreation of the activity fetches the logs again.
        fetchAndSyncServerRestockLogs()
    }

    private fun addMessage(text: String, fromUser: Boolean) {
        val row = layoutInflater.inflate(R.layout.item_ai_chat_message, llMessages, false)
        val tv = row.findViewById<TextView>(R.id.tvChatMessage)
        tv.text = text
        // fromUser picks one of two fixed background colours.
        tv.setBackgroundColor(if (fromUser) 0xFFDCF8C6.toInt() else 0xFFF1F5F9.toInt())
        (row as LinearLayout).gravity = if (fromUser) Gravity.END else Gravity.START
        llMessages.addView(row)
        // Posted so the scroll runs after the new row has been laid out; scrolling at once would
        // stop short of it.
        svChat.post { svChat.fullScroll(View.FOCUS_DOWN) }
    }

    private fun fetchAndSyncServerRestockLogs() {
        val serverUrl = prefs.getString("server_url", "") ?: ""
        val syncToken = prefs.getString("sync_token", "") ?: ""
        // No request is made unless both values are stored.
        if (serverUrl.isEmpty() || syncToken.isEmpty()) return
        // A missing user_id is sent as 0, and at most 500 log entries are requested.
        NetworkClient.fetchAuditLogs(serverUrl, syncToken, prefs.getInt("user_id", 0), role,
            object : NetworkClient.AuditLogsCallback {
                override fun onResult(success: Boolean, logs: List<AuditLog>?, message: String?) {
                    // A failed call or a null list is dropped without any message; the database
                    // work stays off the callback's thread.
                    if (success && logs != null) Thread { processRestockLogs(logs, dbHelper, storeId) }.start()
                }
            }, storeId, limit = 500)
    }

    companion object {
        /**
         * Background thread: the local engine answers; a question it cannot answer goes to the
         * server's assistant (action ai_chat), and without a reply the local answer stands.
         */
        @JvmStatic
        fun runAiQuery(prefs: SharedPreferences, question: String, storeId: Int, role: String, activity: AiChatActivity, dbHelper: DatabaseHelper) {
            // The local engine always runs first; the server is only asked when its reply is the
            // fixed refusal text checked below.
            var answer = LocalAiEngine.processQuestion(question, dbHelper, storeId, role, activity)
            val serverUrl = prefs.getString("server_url", "") ?: ""
            // Only a local answer that starts with exactly this text counts as unanswered; any
            // other answer is shown as it is, even when a server is set.
            if (answer.startsWith("Maaf, saya belum bisa menjawab") && serverUrl.isNotEmpty()) {
                // A null or blank server reply leaves the local answer, so the user always gets
                // some message.
                NetworkClient.askServerAi(serverUrl, prefs.getString("sync_token", "") ?: "", storeId, role, question)
                    ?.takeIf { it.isNotBlank() }?.let { answer = it }
            }
            // This method runs on a background thread, so the view change is handed to the UI
            // thread.
            activity.runOnUiThread { activity.addMessage(answer, false) }
        }

        /** Background thread: restock entries found in the server's audit log go into the local stock log. */
        @JvmStatic
        fun processRestockLogs(logs: List<AuditLog>, dbHelper: DatabaseHelper, storeId: Int) {
            for (log in logs) {
                // Entries that parseAuditLog returns null for are skipped.
                val parsed = ProductHistoryHelper.parseAuditLog(log) ?: continue
                // Every entry is written with 0 as its first argument and the screen's storeId,
                // and the log's own created_at is kept as its time.
                dbHelper.syncRestockLogFromServer(0, parsed.productName, parsed.qtyAdded, parsed.stockBefore, parsed.stockAfter, log.created_at, parsed.source, storeId)
            }
        }
    }
}
