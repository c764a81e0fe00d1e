/*
 * Builds the app's shared navigation drawer for whichever Activity calls it. It fills the header
 * from the "qasir_prefs" SharedPreferences, gives each menu row a click handler, highlights the
 * row for the current screen, and shows or hides owner-only rows based on the stored role.
 * setupDrawer calls setupProfilePicOnly, which also reloads the profile picture each time the
 * drawer opens. The logout row opens showLogoutConfirmDialog, which hands off to
 * AuthUtil.performLogout. Views are found by ID and used through safe calls, so a layout that
 * lacks a row or header view skips that step instead of failing.
 */
package com.syvofen.pos

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import java.io.File

object DrawerUtil {

    /**
     * Must run after the activity's content view holding these IDs is set. Each call adds fresh
     * click listeners, which replace the old ones, but through setupProfilePicOnly it also adds
     * one more drawer listener and one more indicator view.
     */
    fun setupDrawer(activity: Activity, drawerLayout: DrawerLayout) {
        // Close button inside drawer
        activity.findViewById<View>(R.id.btnDrawerClose)?.setOnClickListener {
            drawerLayout.closeDrawers()
        }
        // Profile Info in drawer
        val prefs = activity.getSharedPreferences("qasir_prefs", Activity.MODE_PRIVATE)
        // This value drives only the row visibility at the end. The click handlers re-read the
        // role, lowercase it the same way and compare it to "owner".
        val role = prefs.getString("role", "operator")?.lowercase() ?: "operator"
        val tvUsername = activity.findViewById<TextView>(R.id.tvDrawerUsername)
        val tvRole = activity.findViewById<TextView>(R.id.tvDrawerRole)
        val ivAvatar = activity.findViewById<TextView>(R.id.tvDrawerAvatar)
        val username = prefs.getString("username", "Pengguna") ?: "Pengguna"
        val brandName = prefs.getString("brand_name", "SyvoFen POS") ?: "SyvoFen POS"
        // The view with the username ID shows the brand name, and the view with the role ID shows
        // the username. setupProfilePicOnly writes the same pairing again.
        tvUsername?.text = brandName
        tvRole?.text = username
        // The avatar letter is the username's first character in upper case, for example "budi"
        // gives "B". A stored empty username has no first character, so it falls back to "U".
        ivAvatar?.text = username.firstOrNull()?.toString()?.uppercase() ?: "U"

        // This also styles the active row with menu_active_bg. The highlight step below runs
        // later, so for rows that both lookups pick, the #F0F4F8 color replaces that background.
        setupProfilePicOnly(activity, drawerLayout)

        // Logout Click
        activity.findViewById<View>(R.id.menuDrawerLogout)?.setOnClickListener {
            drawerLayout.closeDrawers()
            showLogoutConfirmDialog(activity)
        }

        // 1. Kasir Menu
        activity.findViewById<View>(R.id.menuCashier)?.setOnClickListener {
            drawerLayout.closeDrawers()
            // Tapping Kasir while already on MainActivity only closes the drawer.
            if (activity !is MainActivity) {
                val intent = Intent(activity, MainActivity::class.java)
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // screens above it are removed. The current screen is then finished as well, even
                // if it is a hub.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                activity.startActivity(intent)
                activity.finish()
            }
        }
        // 2. Kelola Produk
        activity.findViewById<View>(R.id.menuManage)?.setOnClickListener {
            drawerLayout.closeDrawers()
            // Any value other than "owner" in any letter case, including an unknown role, opens
            // OperatorStockActivity.
            val role = prefs.getString("role", "operator")?.lowercase() ?: "operator"
            // The owner check uses the role read at tap time, not the value captured when the
            // drawer was set up.
            if (role == "owner") {
                if (activity !is ProductActivity) {
                    activity.startActivity(Intent(activity, ProductActivity::class.java))
                    // This guard appears on every navigation row: MainActivity and
                    // OwnerMainActivity stay on the back stack beneath the new screen, so Back
                    // returns to them. Any other screen is finished and replaced, which keeps at
                    // most one non-hub screen above a hub.
                    if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
                }
            } else {
                if (activity !is OperatorStockActivity) {
                    activity.startActivity(Intent(activity, OperatorStockActivity::class.java))
                    if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
                }
            }
        }
        // 3. Riwayat Transaksi
        activity.findViewById<View>(R.id.menuHistory)?.setOnClickListener {
            drawerLayout.closeDrawers()
            if (activity !is HistoryActivity) {
                activity.startActivity(Intent(activity, HistoryActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        // 4. Laporan & Export (owner only)
        activity.findViewById<View>(R.id.menuReport)?.setOnClickListener {
            drawerLayout.closeDrawers()
            val role = prefs.getString("role", "operator")?.lowercase() ?: "operator"
            // Non-owners get a toast and stay put. The row is also hidden for them at the end of
            // setup, but this check still applies whenever the row is tapped.
            if (role != "owner") {
                Toast.makeText(activity, "Fitur Laporan & Export khusus untuk Owner", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (activity !is ReportActivity) {
                activity.startActivity(Intent(activity, ReportActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        activity.findViewById<View>(R.id.menuSettings)?.setOnClickListener {
            drawerLayout.closeDrawers()
            if (activity !is SettingsActivity) {
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        activity.findViewById<View>(R.id.menuCustomerService)?.setOnClickListener {
            drawerLayout.closeDrawers()
            if (activity !is CustomerServiceActivity) {
                activity.startActivity(Intent(activity, CustomerServiceActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        activity.findViewById<View>(R.id.menuSync)?.setOnClickListener {
            drawerLayout.closeDrawers()
            // Unlike the other rows, this one has no already-here check. Tapping it from
            // SyncActivity starts another SyncActivity and finishes the current one.
            activity.startActivity(Intent(activity, SyncActivity::class.java))
            if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
        }
        // 6. Dashboard & Analytics (Pro Feature)
        activity.findViewById<View>(R.id.menuDashboard)?.setOnClickListener {
            drawerLayout.closeDrawers()
            // The premium check comes first, so a non-premium user sees the paywall labelled with
            // this feature's name and no navigation happens.
            if (!PremiumUtil.isPremium(activity)) {
                PremiumUtil.showPremiumPaywall(activity, "Dashboard & Analitik Rapor")
                return@setOnClickListener
            }
            if (activity !is DashboardActivity) {
                activity.startActivity(Intent(activity, DashboardActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        // 7. Asisten AI (Pro Feature)
        activity.findViewById<View>(R.id.menuAi)?.setOnClickListener {
            drawerLayout.closeDrawers()
            if (!PremiumUtil.isPremium(activity)) {
                PremiumUtil.showPremiumPaywall(activity, "Asisten AI Cerdas")
                return@setOnClickListener
            }
            if (activity !is AiChatActivity) {
                activity.startActivity(Intent(activity, AiChatActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        // 8. Kompetisi / Battle Cabang (Pro Feature)
        activity.findViewById<View>(R.id.menuBranchBattle)?.setOnClickListener {
            drawerLayout.closeDrawers()
            if (!PremiumUtil.isPremium(activity)) {
                PremiumUtil.showPremiumPaywall(activity, "Kompetisi Branch Battle")
                return@setOnClickListener
            }
            if (activity !is BranchBattleActivity) {
                activity.startActivity(Intent(activity, BranchBattleActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        // 9. Stock Transfer
        activity.findViewById<View>(R.id.menuStockTransfer)?.setOnClickListener {
            drawerLayout.closeDrawers()
            if (activity !is StockTransferActivity) {
                activity.startActivity(Intent(activity, StockTransferActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        // 10. Security Audit Monitor
        activity.findViewById<View>(R.id.menuAudit)?.setOnClickListener {
            drawerLayout.closeDrawers()
            if (activity !is AuditActivity) {
                activity.startActivity(Intent(activity, AuditActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        // 11. Panel Admin
        activity.findViewById<View>(R.id.menuAdmin)?.setOnClickListener {
            drawerLayout.closeDrawers()
            if (activity !is AdminPanelActivity) {
                activity.startActivity(Intent(activity, AdminPanelActivity::class.java))
                if (activity !is MainActivity && activity !is OwnerMainActivity) activity.finish()
            }
        }
        // 12. Periksa Pembaruan Aplikasi
        activity.findViewById<View>(R.id.menuCheckUpdate)?.setOnClickListener {
            drawerLayout.closeDrawers()
            // Delegates to UpdateHelper. No screen is started or finished here.
            UpdateHelper.INSTANCE.checkAppUpdate(activity)
        }
        // Set active menu based on activity type
        val activeMenuId = when (activity) {
            is MainActivity -> R.id.menuCashier
            is OwnerMainActivity -> R.id.menuCashier
            is ProductActivity -> R.id.menuManage
            is SelectStoreProductsActivity -> R.id.menuManage
            is HistoryActivity -> R.id.menuHistory
            is ReportActivity -> R.id.menuReport
            is SettingsActivity -> R.id.menuSettings
            is CustomerServiceActivity -> R.id.menuCustomerService
            is SyncActivity -> R.id.menuSync
            is DashboardActivity -> R.id.menuDashboard
            is AiChatActivity -> R.id.menuAi
            is BranchBattleActivity -> R.id.menuBranchBattle
            is StockTransferActivity -> R.id.menuStockTransfer
            is AuditActivity -> R.id.menuAudit
            is AdminPanelActivity -> R.id.menuAdmin
            else -> null
        }
        // For activities outside the lookup above, such as OperatorStockActivity, neither the
        // highlight nor the report indicator is touched.
        if (activeMenuId != null) {
            activity.findViewById<View>(activeMenuId)?.setBackgroundColor(android.graphics.Color.parseColor("#F0F4F8"))
            val reportIndicator = activity.findViewById<View>(R.id.menuReportIndicator)
            // The report indicator is shown only while on ReportActivity and hidden on every other
            // matched screen.
            if (activeMenuId == R.id.menuReport) {
                reportIndicator?.visibility = View.VISIBLE
            } else {
                reportIndicator?.visibility = View.GONE
            }
        }
// Role-based visibility
        if (role == "owner") {
            activity.findViewById<View>(R.id.menuHome)?.visibility =
                View.VISIBLE
            // menuHome gets a click handler only for owners. For other roles it is hidden and has
            // no listener from this code.
            activity.findViewById<View>(R.id.menuHome)?.setOnClickListener {
                drawerLayout.closeDrawers()
                if (activity !is OwnerMainActivity) {
                    val intent =
                        Intent(activity, OwnerMainActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    activity.startActivity(intent)
                    activity.finish()
                }
            }
            activity.findViewById<View>(R.id.menuDashboard)?.visibility =
                View.VISIBLE
            activity.findViewById<View>(R.id.menuBranchBattle)?.visibility =
                View.VISIBLE
            activity.findViewById<View>(R.id.menuStockTransfer)?.visibility =
                View.VISIBLE
            activity.findViewById<View>(R.id.menuReport)?.visibility =
                View.VISIBLE
            activity.findViewById<View>(R.id.menuAudit)?.visibility =
                View.VISIBLE
            activity.findViewById<View>(R.id.menuAdmin)?.visibility =
                View.VISIBLE
        } else {
            activity.findViewById<View>(R.id.menuHome)?.visibility =
                View.GONE
            activity.findViewById<View>(R.id.menuDashboard)?.visibility =
                View.GONE
            activity.findViewById<View>(R.id.menuBranchBattle)?.visibility =
                View.GONE
            activity.findViewById<View>(R.id.menuStockTransfer)?.visibility =
                View.GONE
            activity.findViewById<View>(R.id.menuReport)?.visibility =
                View.GONE
            activity.findViewById<View>(R.id.menuAudit)?.visibility =
                View.GONE
            activity.findViewById<View>(R.id.menuAdmin)?.visibility =
                View.GONE
        }
    }

    /**
     * Fills the header, shows either the picture or the letter avatar, styles the active row and
     * registers a reload on drawer open. Its screen-to-row lookup differs from setupDrawer's:
     * OwnerMainActivity maps to menuHome here, and OperatorStockActivity is included while
     * SelectStoreProductsActivity and ReportActivity are not.
     */
    fun setupProfilePicOnly(activity: Activity, drawerLayout: DrawerLayout) {
        val prefs = activity.getSharedPreferences("qasir_prefs", Activity.MODE_PRIVATE)
        val ivAvatar = activity.findViewById<ImageView>(R.id.ivDrawerAvatar)
        val tvAvatar = activity.findViewById<TextView>(R.id.tvDrawerAvatar)
        val tvUsername = activity.findViewById<TextView>(R.id.tvDrawerUsername)
        val tvRole = activity.findViewById<TextView>(R.id.tvDrawerRole)
        val username = prefs.getString("username", "Pengguna") ?: "Pengguna"
        val brand = prefs.getString("brand_name", "SyvoFen POS") ?: "SyvoFen POS"
        tvUsername?.text = brand
        tvRole?.text = username
        tvAvatar?.text = username.firstOrNull()?.toString()?.uppercase() ?: "U"
        // Re-reads the stored image path each time it runs
        val loadProfilePic = {
            val profileImagePath = prefs.getString("profile_image_path", "") ?: ""
            if (profileImagePath.isNotEmpty()) {
                // The picture is used only when a path is stored and the file exists. An empty
                // path or a missing file shows the letter avatar instead.
                val imgFile = File(profileImagePath)
                if (imgFile.exists()) {
                    val myBitmap = BitmapFactory.decodeFile(profileImagePath)
                    ivAvatar?.setImageBitmap(myBitmap)
                    ivAvatar?.visibility = View.VISIBLE
                    tvAvatar?.visibility = View.GONE
                } else {
                    ivAvatar?.visibility = View.GONE
                    tvAvatar?.visibility = View.VISIBLE
                }
            } else {
                ivAvatar?.visibility = View.GONE
                tvAvatar?.visibility = View.VISIBLE
            }
        }
        // Runs once now so the header is correct before the drawer is first opened.
        loadProfilePic()
        // -1 marks "no row to highlight" for activities not listed.
        val activeMenuId = when (activity) {
            is MainActivity -> R.id.menuCashier
            is OwnerMainActivity -> R.id.menuHome
            is ProductActivity -> R.id.menuManage
            is OperatorStockActivity -> R.id.menuManage
            is HistoryActivity -> R.id.menuHistory
            is SyncActivity -> R.id.menuSync
            is DashboardActivity -> R.id.menuDashboard
            is BranchBattleActivity -> R.id.menuBranchBattle
            is StockTransferActivity -> R.id.menuStockTransfer
            is AiChatActivity -> R.id.menuAi
            is AuditActivity -> R.id.menuAudit
            is AdminPanelActivity -> R.id.menuAdmin
            is CustomerServiceActivity -> R.id.menuCustomerService
            is SettingsActivity -> R.id.menuSettings
            else -> -1
        }
        if (activeMenuId != -1) {
            // Only rows whose view is a RelativeLayout get styled. Any other view type, or a
            // missing ID, is skipped quietly.
            val activeLayout = activity.findViewById<View>(activeMenuId) as? android.widget.RelativeLayout
            if (activeLayout != null) {
                activeLayout.setBackgroundResource(R.color.menu_active_bg)
                // Only direct children are recolored. Text becomes bold in the active color, and
                // icons are tinted the same color at full opacity.
                for (i in 0 until activeLayout.childCount) {
                    val child = activeLayout.getChildAt(i)
                    if (child is TextView) {
                        child.setTextColor(activity.resources.getColor(R.color.menu_active_text, null))
                        child.setTypeface(null, android.graphics.Typeface.BOLD)
                    } else if (child is ImageView) {
                        child.setColorFilter(activity.resources.getColor(R.color.menu_active_text, null))
                        child.setAlpha(1.0f)
                    }
                }
                val indicatorView = View(activity)
                val density = activity.resources.displayMetrics.density
                // The accent bar is 4dp wide and as tall as the row. For example, at density 2.0
                // it is 8 px wide, and its start margin of -20dp (-40 px) pulls it 40 px before
                // the row's start edge.
                val lp = android.widget.RelativeLayout.LayoutParams((4 * density).toInt(), android.widget.RelativeLayout.LayoutParams.MATCH_PARENT)
                lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_START)
                lp.marginStart = -(20 * density).toInt()
                indicatorView.layoutParams = lp
                indicatorView.setBackgroundResource(R.color.menu_active_indicator)
                // A new bar is added on every call, so running this twice on the same screen
                // stacks two bars.
                activeLayout.addView(indicatorView)
            }
        }
        // Each drawer open re-reads profile_image_path, so a picture changed elsewhere appears
        // without rebuilding the drawer. Listeners accumulate with each call to this method.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                loadProfilePic()
            }
        })
    }

    /**
     * Shows a custom confirmation dialog with the user's name, role and initial. Only the confirm
     * button logs out, and cancel just dismisses.
     */
    fun showLogoutConfirmDialog(activity: Activity) {
        val prefs = activity.getSharedPreferences("qasir_prefs", Activity.MODE_PRIVATE)
        val username = prefs.getString("username", "Pengguna") ?: "Pengguna"
        val rawRole = prefs.getString("role", "operator")?.lowercase() ?: "operator"
        // The role is lowercased before matching, so "OWNER" shows "Owner". Any unrecognised
        // value, for example "manager", shows "Pengguna".
        val displayRole = when (rawRole) {
            "owner" -> "Owner"
            "operator" -> "Kasir / Operator"
            else -> "Pengguna"
        }
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_logout_confirm, null)
        val dialog = android.app.AlertDialog.Builder(activity)
            .setView(dialogView)
            .create()
        // A transparent window background lets the inflated layout's own background be the visible
        // edge of the dialog.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvLogoutUsername = dialogView.findViewById<TextView>(R.id.tvLogoutUsername)
        val tvLogoutRole = dialogView.findViewById<TextView>(R.id.tvLogoutRole)
        val tvLogoutAvatar = dialogView.findViewById<TextView>(R.id.tvLogoutAvatar)
        val btnCancel = dialogView.findViewById<View>(R.id.btnCancelLogout)
        val btnConfirm = dialogView.findViewById<View>(R.id.btnConfirmLogout)
        tvLogoutUsername?.text = username
        tvLogoutRole?.text = displayRole
        // Uses the same initial rule as the drawer header: the upper-cased first character, or "U"
        // for an empty name.
        tvLogoutAvatar?.text = username.firstOrNull()?.toString()?.uppercase() ?: "U"
        btnCancel?.setOnClickListener {
            dialog.dismiss()
        }
        btnConfirm?.setOnClickListener {
            // The dialog is dismissed before AuthUtil.performLogout runs, so it does not stay
            // attached to an activity that logout may leave.
            dialog.dismiss()
            AuthUtil.performLogout(activity)
        }
        // The size is set after show() so it applies to the window that is actually displayed.
        dialog.show()
        val displayMetrics = activity.resources.displayMetrics
        // The width is 88% of the screen, capped at 420dp. For example, a 1080 px screen at
        // density 2.625 gives 950 against a cap of 1102, so 950 is used. A 2560 px screen at
        // density 2.0 gives 2252 against a cap of 840, so 840 is used.
        val width = (displayMetrics.widthPixels * 0.88).toInt()
        val maxWidth = (420 * displayMetrics.density).toInt()
        val finalWidth = if (width > maxWidth) maxWidth else width
        // The height wraps the content, so only the width is fixed here.
        dialog.window?.setLayout(finalWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

}
